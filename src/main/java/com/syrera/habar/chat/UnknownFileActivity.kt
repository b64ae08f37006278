package com.syrera.habar.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.content.FileProvider
import android.view.Menu
import android.view.MenuItem
import android.webkit.MimeTypeMap

import com.syrera.habar.R
import com.syrera.habar.base.BaseActivity
import com.syrera.habar.utils.FileTypeIconProvider
import com.syrera.habar.utils.StringUtils

import kotlinx.android.synthetic.main.activity_unknown_file.*

import java.io.File

/**
 * Shows a file of an unknown format with its type icon, name and size and lets the user share it.
 */
class UnknownFileActivity : BaseActivity() {

    companion object {

        private const val FILE_URI = "pathToFile"

        /**
         * Create intent for unknown file activity to be started.
         *
         * @param context The context to start unknown file activity from.
         * @param pathToFile The path to the file.
         * @return Intent.
         */
        fun createIntent(context: Context, pathToFile: String): Intent {
            val intent = Intent(context, UnknownFileActivity::class.java)
            intent.putExtra(FILE_URI, pathToFile)
            return intent
        }
    }

    private lateinit var uri: Uri

    override fun initViews() {
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            this@UnknownFileActivity.title = getString(R.string.UnknownFileFormat)
            setDisplayHomeAsUpEnabled(true)
        }

        // createIntent stores the path under FILE_URI, so this extra must be present and a String;
        // anything else makes the cast throw.
        val pathToFile = intent.extras[FILE_URI] as String
        uri = Uri.parse(pathToFile)
        // File uses only the path part of the parsed URI, so both a plain path and a file URI
        // resolve to the same file.
        val file = File(uri.path)

        typeFileIcon.setImageResource(FileTypeIconProvider.getIconResourceByFileName(file.name))
        // Whole kilobytes, truncated: 1500 bytes gives 1, and anything under 1024 bytes gives 0.
        val size = (file.length() / 1024).toInt()
        val sizeTextView = fileParams
        fileName.text = file.name
        sizeTextView.text = "${StringUtils.createSizeString(size)}, ${FileTypeIconProvider.getShortTypeNameByFileName(file.name)}"
    }

    override fun getResId(): Int = R.layout.activity_unknown_file

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.share_menu_unknown_file, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.actionShare -> {
                // The MIME type is looked up from the extension of the URI path, so the share
                // target depends on the file name, not its contents.
                val mimeType = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(File(uri.path).extension)

                val intent = Intent(Intent.ACTION_SEND)
                // The receiving app reads the file through the app's FileProvider, with a read grant.
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), File(uri.path)))
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.type = mimeType
                startActivity(Intent.createChooser(intent, getString(R.string.ShareButton)))
            }
        }
        // The share branch also falls through here and returns the superclass result instead of
        // true.
        return super.onOptionsItemSelected(item)
    }
}
