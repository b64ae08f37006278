package com.syrera.habar.utils

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.webkit.MimeTypeMap
import com.pixplicity.easyprefs.library.Prefs
import com.syrera.habar.R
import java.io.File

object ImageUtils {

    /**
     * Request code of the video camera; the screens that start it handle this code.
     */
    private const val REQUEST_VIDEO_CAMERA = 212
    private const val KEY_LAST_CAMERA_FILE = "last_used_camera_file"

    /**
     * The file the camera was last asked to write, kept in preferences so it survives the app
     * being stopped while the camera runs.
     */
    fun getLastUsedCameraFile(): File? = Prefs.getString(KEY_LAST_CAMERA_FILE, null)?.let { File(it) }

    /**
     * The MIME type of the path's extension, or "" when it is unknown.
     */
    fun getMimeType(path: String): String =
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substringAfterLast('.', "").lowercase()) ?: ""

    /**
     * Opens the camera to record a video into a new file in the app's cache.
     */
    fun startVideoCameraForResult(activity: Activity) {
        // The cache is one of the file provider's roots; the picked video is moved to the media folder afterwards.
        val dir = File(activity.cacheDir, "camera")
        dir.mkdirs()
        val file = File(dir, "VID_${System.currentTimeMillis()}.mp4")
        Prefs.putString(KEY_LAST_CAMERA_FILE, file.path)
        val uri = FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authority), file)
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivityForResult(intent, REQUEST_VIDEO_CAMERA)
        }
    }
}
