/*
 * Copies a byte array into a new temporary file and returns that file.
 */
package com.syrera.habar.utils.extensions

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

fun ByteArray.toFile(): File {
    // Both the prefix and the suffix are random UUIDs, so the file name has no extension.
    val file = File.createTempFile(UUID.randomUUID().toString(), UUID.randomUUID().toString())
    val outputStream = BufferedOutputStream(FileOutputStream(file)).apply {
        write(this@toFile)
        flush()
        close()
    }
    return file
}
