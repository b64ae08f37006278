/*
 * Serializable sticker reference that holds only its numeric id.
 */
package com.syrera.habar.base.models

import java.io.Serializable

open class Sticker (
   val id: Int
): Serializable
