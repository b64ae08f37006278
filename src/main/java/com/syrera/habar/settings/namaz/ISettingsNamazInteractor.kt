/*
 * Supplies the Friday postcard file as an RxJava Single that emits one File or an error.
 */
package com.syrera.habar.settings.namaz

import java.io.File

import rx.Single

interface ISettingsNamazInteractor {
    fun getPostcardFile(): Single<File>
}
