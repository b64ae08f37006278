/*
 * Shows the complaint screen: a list of reasons, a free-text note and a done action that sends the
 * report through the presenter. The post, comment and violator ids arrive as intent extras written
 * by startActivity and are read back through extractors keyed by the same constants. The presenter
 * answers with wasReported, which toasts and closes the screen, or errExternal, which toasts a
 * connection error and leaves it open.
 */
package com.syrera.habar.lent.report.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.LinearLayoutManager
import android.view.Menu
import android.view.MenuItem
import com.syrera.habar.R
import com.syrera.habar.base.mvp.view.PresenterActivity
import com.syrera.habar.extensions.BundleExtractorDelegate
import com.syrera.habar.extensions.hideKeyboard
import com.syrera.habar.lent.report.presenter.IReportPresenter
import com.syrera.habar.lent.report.presenter.ReportPresenter
import com.syrera.habar.utils.Toaster
import kotlinx.android.synthetic.main.activity_report.*

class ReportActivity : PresenterActivity<IReportPresenter>(), IReportView {
    companion object {
        val TAG = "#HABAR ${ReportActivity::class.java.simpleName}"

        private const val EXTRA_ID_POST = "EXTRA_ID_POST"
        private const val EXTRA_ID_COMMENT = "EXTRA_ID_COMMENT"

        private const val EXTRA_ID_VIOLATOR = "EXTRA_ID_VIOLATOR"

        /**
         * Returns without starting anything when both the post id and the comment id are null, so
         * a report started here names a post or a comment; only the non-null ids are put as
         * extras.
         */
        fun startActivity(context: Context, idPost: Int?, idComment: Int?, idViolator: Int) {
            val intent = Intent(context, ReportActivity::class.java)
            if (idPost == null && idComment == null) {
                return
            } else {
                idPost?.let { intent.putExtra(EXTRA_ID_POST, it) }
                idComment?.let { intent.putExtra(EXTRA_ID_COMMENT, it) }
            }
            intent.putExtra(EXTRA_ID_VIOLATOR, idViolator)
            context.startActivity(intent)
        }
    }

    // Null when the extra is absent; an extra of a non-Int type makes the extractor throw
    // ClassCastException.
    private val idPost: Int? by BundleExtractorDelegate(PostIdExtractor(EXTRA_ID_POST, null))
    private val idComment: Int? by BundleExtractorDelegate(CommentIdExtractor(EXTRA_ID_COMMENT, null))
    // Falls back to 0 when the violator extra is missing.
    private val idViolator: Int by BundleExtractorDelegate(ViolatorIdExtractor(EXTRA_ID_VIOLATOR, 0))

    init {
        // Assigned at construction, before onCreate, so the presenter is ready when the done
        // action runs.
        presenter = ReportPresenter(this)
    }

    override fun getResId(): Int = R.layout.activity_report

    private var mAdapter: ReportAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        lent_report_rv.layoutManager = LinearLayoutManager(this)
        mAdapter = ReportAdapter()
        lent_report_rv.adapter = mAdapter
    }


    override fun onDestroy() {
        super.onDestroy()

        mAdapter = null
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_report, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_lent_report_done -> {
                // checkedId is null both when no reason is picked and when the adapter is gone;
                // either way only a toast is shown and nothing is sent.
                val idReason = mAdapter?.checkedId
                if (idReason == null) {
                    Toaster.shortToast(getString(R.string.ReportNeedChooseReason))
                } else {
                    // A blank note, such as three spaces, is sent as null instead of whitespace.
                    val note = lent_report_note_inp.text.toString().let {
                        if (it.isBlank()) {
                            null
                        } else {
                            it
                        }
                    }
                    presenter.report(
                            idPost,
                            idComment,
                            idViolator,
                            idReason,
                            note
                    )
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun wasReported() {
        Toaster.longToast(getString(R.string.ComplaintSent))

        // The Handler binds to the main looper because wasReported arrives on the main thread.
        val handler = Handler()
        handler.postDelayed(
                {
                    hideKeyboard()
                    finish()
                },
                500
        )
    }

    override fun errExternal() {
        // The screen stays open, so the user can tap done again with the same reason and note.
        hideKeyboard()
        Toaster.longToast(getString(R.string.NoConnectionWithServer))
    }
}
