/*
 * Turns a content or document Uri into a filesystem path by reading the media store's DATA column,
 * with the strategy chosen by the running SDK level. getRealPathFromURI is the public entry point.
 * On API 19 and above, document Uris go through getDocumentPath and all others through
 * getFilePath, which falls back to the below-API-11 query when its own lookup throws. The result
 * can be null, or empty, when nothing matches.
 */
package com.syrera.habar.utils.imagepick

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.support.v4.content.CursorLoader
import android.util.Log

 class PathExtractor {

    val TAG: String = PathExtractor::class.java.simpleName

    @SuppressLint("ObsoleteSdkInt")
    fun getRealPathFromURI(context: Context, uri : Uri) : String? {
        Log.d( TAG, uri.toString() )
        // Example: SDK 16 fails SDK_INT < 11 and matches < 19, so the CursorLoader variant runs,
        // while SDK 21 reaches the else branch.
        return when {
            Build.VERSION.SDK_INT < 11 -> getRealPathFromURI_BelowAPI11( context, uri )
            Build.VERSION.SDK_INT < 19 -> getRealPathFromURI_API11to18( context, uri )
            else -> getRealPathFromURI_API19( context, uri )
        }
    }

    @SuppressLint("NewApi")
    private fun getDocumentPath(context: Context, uri: Uri): String? {
        var filePath = ""
        try {
            val wholeID = DocumentsContract.getDocumentId(uri)

            // A document id such as "image:42" splits into ["image", "42"], and index 1 gives
            // "42"; an id with no colon throws, and the catch turns that into null.
            val id = wholeID.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]

            val column = arrayOf(MediaStore.Images.Media.DATA)

            val sel = MediaStore.Images.Media._ID + "=?"

            // Looks up the id by _ID in the external images table, so only an image row's DATA is
            // found; when no row matches, filePath stays empty.
            val cursor = context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    column, sel, arrayOf(id), null)

            if (cursor != null) {
                val columnIndex = cursor.getColumnIndex(column[0])

                if (cursor.moveToFirst()) {
                    filePath = cursor.getString(columnIndex)
                }
                cursor.close()
            }
            return filePath
        } catch ( e : Exception ) {
            return null
        }
    }
    private fun getFilePath(context : Context, uri : Uri) : String? {
        var cursor: Cursor? = null
        val column = arrayOf(MediaStore.Files.FileColumns.DATA)

        try {
            cursor = context.contentResolver.query(uri, column, null, null, null)

            // With no cursor at all, the Uri's own path is returned as it is.
            if (cursor == null)
                return uri.path!!

            cursor.moveToFirst()
            val path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA))!!
            cursor.close()
            return path
        } catch (e1 : Throwable) {
            e1.printStackTrace()
        }
        finally {
            cursor?.close()
        }
        // Reached only when the query threw, for example on an empty result or a missing column;
        // it retries with a plain images DATA query.
        return getRealPathFromURI_BelowAPI11( context, uri )
    }

    @SuppressLint("NewApi")
    private fun getRealPathFromURI_API19(context : Context, uri : Uri) : String? {
        return when ( DocumentsContract.isDocumentUri( context, uri ) ) {
            true -> getDocumentPath( context, uri )
            else -> getFilePath( context, uri )
        }
    }

    @SuppressLint("NewApi")
    private fun getRealPathFromURI_API11to18(context : Context, contentUri : Uri) : String? {
        val proj = arrayOf( MediaStore.Images.Media.DATA )
        var result : String? = null
        val cursorLoader = CursorLoader( context, contentUri, proj, null, null,
                null)
        // loadInBackground runs the query synchronously on the calling thread; a null cursor
        // leaves result null.
        val cursor = cursorLoader.loadInBackground()
        cursor?.apply {
            val column_index = getColumnIndexOrThrow( MediaStore.Images.Media.DATA )
            cursor.moveToFirst()
            result = cursor.getString( column_index )
            cursor.close()
        }
        return result
    }

    private fun getRealPathFromURI_BelowAPI11(context : Context, contentUri : Uri) : String? {
        val proj = arrayOf( MediaStore.Images.Media.DATA )
        var result : String? = null
        val cursor = context.contentResolver.query(contentUri, proj,
                null, null, null)
        cursor?.apply {
            val column_index = getColumnIndexOrThrow( MediaStore.Images.Media.DATA )
            cursor.moveToFirst()
            result = cursor.getString( column_index )
            cursor.close()
        }
        return result
    }

}
