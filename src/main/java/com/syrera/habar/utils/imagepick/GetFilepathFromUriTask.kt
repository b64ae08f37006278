/*
 * Resolves the Uri carried by a picked-image Intent to a File off the main thread and reports it
 * to the listener together with requestCode. A progress dialog is shown in onPreExecute and hidden
 * in both onResult and onException, so either outcome closes it.
 */
package com.syrera.habar.utils.imagepick

import android.content.Intent
import android.support.v4.app.FragmentManager
import android.util.Log
import com.syrera.habar.HabarApp
import com.syrera.habar.utils.async.BaseAsyncTask
import com.syrera.habar.utils.ui.ProgressDialogFragment
import java.io.File
import java.lang.ref.WeakReference

class GetFilepathFromUriTask(
    fm: FragmentManager,
    private val listener: OnImagePickedListener?,
    private val requestCode : Int) : BaseAsyncTask<Intent, Void, File>() {


    /**
     * Held weakly so the task does not keep the FragmentManager alive; once it is collected,
     * showing and hiding the progress dialog is silently skipped.
     */
    private val fmWeakReference : WeakReference<FragmentManager> = WeakReference( fm )

    override fun onPreExecute() {
        super.onPreExecute()
        showProgress()
    }

    override fun performInBackground(vararg params: Intent): File {
        val pathExtractor = PathExtractor()
        val uri = params[0].data
        val path = pathExtractor.getRealPathFromURI(HabarApp.getInstance(), uri)
        // A null path from the extractor makes this throw NullPointerException instead of
        // returning a File.
        val file = File( path!! )
        return file
    }

    override fun onResult(file: File) {
        hideProgress()
        listener?.onImagePicked( requestCode, file )
        Log.w(GetFilepathFromUriTask::class.java.simpleName, "onResult listener = $listener" );
    }

    override fun onException(e: Exception) {
        hideProgress()
        listener?.onImagePickError( requestCode , e )
        Log.w(GetFilepathFromUriTask::class.java.simpleName, "onException listener = $listener");
    }

    private fun showProgress() {
        fmWeakReference.get()?.run {
            ProgressDialogFragment.show( this )
        }
    }

    private fun hideProgress() {
        fmWeakReference.get()?.run {
            ProgressDialogFragment.hide( this )
        }
    }
}
