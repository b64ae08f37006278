/*
 * Activity base that forwards each lifecycle callback to its presenter after the framework's own
 * handling, and shows a blocking progress dialog. Subclasses must set presenter before
 * super.onCreate, because it is lateinit and read there.
 */
package com.syrera.habar.base.mvp.view

import android.os.Bundle
import android.view.MenuItem
import com.afollestad.materialdialogs.MaterialDialog
import com.syrera.habar.R
import com.syrera.habar.base.BaseActivity
import com.syrera.habar.base.mvp.presenter.IPresenter

abstract class PresenterActivity<P : IPresenter> : BaseActivity(), IView {

    companion object {
        val TAG = "#HABAR " + PresenterActivity::class.java.simpleName
    }

    /**
     * At most one dialog is held, because showProgress dismisses the previous one before replacing
     * it.
     */
    private var mProgressDialog: MaterialDialog? = null
    lateinit var presenter: P
        protected set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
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
        mProgressDialog = MaterialDialog.Builder(this)
                .content(R.string.PleaseWait)
                .cancelable(false)
                .progress(true, 0)
                .show()
    }

    /**
     * Dismisses without nulling, so the reference stays until the next showProgress or onDestroy.
     */
    override fun hideProgress() {
        mProgressDialog?.dismiss()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar Up arrow acts like Back, and the item is still passed to super, whose result
        // is returned.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

}
