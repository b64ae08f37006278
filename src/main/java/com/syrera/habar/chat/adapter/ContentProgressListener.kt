/*
 * Callback for reporting sending and download progress as integer values.
 */
package com.syrera.habar.chat.adapter

interface ContentProgressListener {
    fun onSendingProgressChanged(progress:Int)
    fun onDownloadProgressChanged(progress:Int)
}
