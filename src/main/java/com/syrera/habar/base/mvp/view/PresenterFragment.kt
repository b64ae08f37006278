/*
 * Fragment base that forwards lifecycle callbacks to its presenter. The presenter's onCreate is
 * tied to onViewCreated, and the progress dialog is built on the host activity.
 */
package com.syrera.habar.base.mvp.view

import android.os.Bundle
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.syrera.habar.BaseFragment
import com.syrera.habar.R
import com.syrera.habar.base.mvp.presenter.IPresenter

abstract class PresenterFragment<P : IPresenter> : BaseFragment<PresenterFragment.PresenterFragmentCallback>(), IView {

    companion object {
        val TAG = "#HABAR " + PresenterFragment::class.java.simpleName
    }

    private var mProgressDialog: MaterialDialog? = null
    lateinit var presenter: P

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on every view recreation, for example when the fragment returns from the back
        // stack, so presenter.onCreate can run more than once per fragment; presenter must be set
        // before this point.
        presenter.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        presenter.onStart()
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }

    override fun onPause() {
        super.onPause()
        presenter.onPause()
    }

    override fun onStop() {
        super.onStop()
        presenter.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
        mProgressDialog?.dismiss()
        mProgressDialog = null
    }

    override fun showProgress() {
        mProgressDialog?.dismiss()
        // With no attached activity, no new dialog is created, though the previous one has already
        // been dismissed.
        activity?.let {
            mProgressDialog = MaterialDialog.Builder(it)
                    .content(R.string.PleaseWait)
                    .cancelable(false)
                    .progress(true, 0)
                    .show()
        }
    }

    override fun hideProgress() {
        mProgressDialog?.dismiss()
    }

    /**
     * Empty marker type, used only as BaseFragment's callback type argument.
     */
    interface PresenterFragmentCallback

}
