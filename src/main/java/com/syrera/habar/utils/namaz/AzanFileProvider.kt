/*
 * Empty subclass of the support FileProvider that adds no behavior of its own.
 */
package com.syrera.habar.utils.namaz

import android.support.v4.content.FileProvider

class AzanFileProvider : FileProvider() {
}
