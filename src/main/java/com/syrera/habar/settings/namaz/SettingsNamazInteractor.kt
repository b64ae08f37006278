/*
 * Supplies the friday postcard image as an rx Single. A file in the app root directory is reused
 * when it exists. Otherwise the postcards list is fetched, the first URL containing the server
 * file name is downloaded, and its bytes are written to that local file before the file is
 * emitted.
 */
package com.syrera.habar.settings.namaz

import com.syrera.habar.rest.services.FileService
import com.syrera.habar.rest.services.PostCardsService
import com.syrera.habar.utils.FileUtils
import rx.Single
import java.io.File

class SettingsNamazInteractor : ISettingsNamazInteractor {

    val postcardsApi = PostCardsService.getApi()
    val fileApi: FileService.Api = FileService.api

    // Returns the cached friday postcard, downloading it from the postcards list when missing
    override fun getPostcardFile(): Single<File> {
        val file = File("${FileUtils.getRootDir().absolutePath}/$FRIDAY_POSTCARD_FILE_NAME")
        return if (file.exists()) {
            Single.just(file)
        } else {
            postcardsApi.getPostCards()
                    .flatMap { it ->
                        val fridayPostcardUrl = it.firstOrNull { it.contains(FRIDAY_POSTCARD_SERVER_FILE_NAME) }
                                ?: throw IllegalArgumentException("not url with friday name $FRIDAY_POSTCARD_SERVER_FILE_NAME)")
                        // If no URL contains the server name, the exception thrown above ends the
                        // stream as an error and this download never runs.
                        fileApi.downloadFile(fridayPostcardUrl!!)
                                .map { responce ->
                                    val bytes: ByteArray = responce.body()!!.bytes()
                                    // The file is written only after a response arrives, so later
                                    // calls find it and skip the network.
                                    FileUtils.writeBytesInFile(file, bytes)
                                    file
                                }
                    }
                    .toSingle()
        }
    }

    companion object {
        val TAG = "#HABAR " + SettingsNamazInteractor::class.java.simpleName

        const val FRIDAY_POSTCARD_SERVER_FILE_NAME = "26.jpg"
        const val FRIDAY_POSTCARD_FILE_NAME = "friday.png"
    }
}
