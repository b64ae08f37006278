/*
 * Shows one feed post in detail: its text, a link preview for the first URL in the text, likes,
 * recent comments and attachments, plus edit and remove menu actions for the post's owner and a
 * report action for everyone else. The post model comes from the launching intent, and the
 * presenter is created in init so it is ready when initViews runs. initViews sets up the comments
 * list, draws the intent model at once and asks the presenter for full details. Each presenter
 * callback replaces the immutable model with a copy and redraws through refresh, refreshLikes or
 * refreshAttachments.
 */
package com.syrera.habar.lent.detail.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSnapHelper
import android.support.v7.widget.RecyclerView
import android.view.Menu

import com.afollestad.materialdialogs.MaterialDialog
import com.syrera.habar.R
import com.syrera.habar.base.mvp.view.PresenterActivity
import com.syrera.habar.extensions.BundleExtractorDelegate
import com.syrera.habar.lent.LentUtils
import com.syrera.habar.lent.base.model.LentPostDetailModel
import com.syrera.habar.lent.base.viewmodel.LentAttachmentViewModel
import com.syrera.habar.lent.base.viewmodel.LentCommentViewModel
import com.syrera.habar.lent.base.viewmodel.LentPostViewModel
import com.syrera.habar.lent.comment.view.LentCommentsActivity
import com.syrera.habar.lent.create.view.LentCreatePostActivity
import com.syrera.habar.lent.detail.presenter.ILentDetailPresenter
import com.syrera.habar.lent.detail.presenter.LentDetailPresenter
import com.syrera.habar.lent.detail.view.attachment.LentAttachmentsDelegateAdapter
import com.syrera.habar.lent.detail.view.comment.LentCommentDetailDelegateAdapter
import com.syrera.habar.lent.report.view.ReportActivity
import com.syrera.habar.utils.StringUtils
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.extensions.makeVisible
import com.syrera.habar.view.previewUrl.LoadListener
import com.syrera.habar.view.previewUrl.PreviewUrlView

import kotlin.reflect.KProperty

import kotlinx.android.synthetic.main.activity_lent_detail.*

import org.jetbrains.anko.onClick

class LentDetailActivity : PresenterActivity<ILentDetailPresenter>(), ILentDetailView {

    // Reads the post model from the launching intent's extras
    var model: LentPostViewModel by BundleExtractorDelegate { thisRef: Activity, property: KProperty<*> ->
        val key = KEY_POST_MODEL_EXTRA
        // If the extra is missing, value is null and the cast below fails, so the activity must be
        // opened through start or another intent that carries this key.
        val value = thisRef.intent?.extras?.get(key)
        // A value of any other type is rejected with an explicit ClassCastException that names the
        // key.
        if (value != null && value !is LentPostViewModel) {
            throw ClassCastException("Property for $key has different class type")
        }
        value as LentPostViewModel
    }
        /**
         * Only this activity reassigns the model, always with a copy built from presenter results
         * or an edit result.
         */
        private set
    private var mAttachmentsAdapter: LentAttachmentsDelegateAdapter? = null
    private var mCommentsAdapter: LentCommentDetailDelegateAdapter? = null

    /**
     * Set once in initViews from the presenter's id check; onCreateOptionsMenu uses it to choose
     * which menu items to show.
     */
    private var isMyPost = false
    /**
     * refreshAttachments runs on every refresh, and attaching a second LinearSnapHelper to a list
     * that already has a fling listener throws IllegalStateException, so the one-time setup is
     * guarded by this flag.
     */
    private var isAttachmentsInited = false

    override fun getResId() = R.layout.activity_lent_detail

    init {
        // The presenter is built during construction, before any lifecycle callback can use it.
        presenter = LentDetailPresenter(this)
    }

    companion object {
        val TAG = "#HABAR ${LentDetailActivity::class.java.simpleName}"

        const val KEY_POST_MODEL_EXTRA = "KEY_POST_MODEL_EXTRA"

        /**
         * Places the post model in the extras under the key the model delegate reads.
         */
        fun start(context: Context, lentPostViewModel: LentPostViewModel) {
            val starter = Intent(context, LentDetailActivity::class.java)
            starter.putExtra(KEY_POST_MODEL_EXTRA, lentPostViewModel)
            context.startActivity(starter)
        }
    }


    override fun initViews() {
        super.initViews()
        isMyPost = presenter.isMyId(model.userId)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mAttachmentsAdapter = LentAttachmentsDelegateAdapter()
        mCommentsAdapter = LentCommentDetailDelegateAdapter(presenter)

        lent_detail_comments_rv.adapter = mCommentsAdapter
        // reverseLayout is true, so the first comment in the adapter's list is drawn at the
        // bottom.
        lent_detail_comments_rv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true)
        // Change animations are always forced off, whatever value is passed in, and updated
        // holders are reused. A changed comment, such as a new like, is rebound in place instead
        // of cross-faded into a copy.
        lent_detail_comments_rv.itemAnimator = object : DefaultItemAnimator() {

            override fun setSupportsChangeAnimations(supportsChangeAnimations: Boolean) {
                super.setSupportsChangeAnimations(false)
            }

            override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean {
                return true
            }
        }
        lent_detail_userinfo.refreshFromNetwork(model.userId)
        // Draws the intent's model right away; loadedDetailInfo later replaces it with server data
        // and draws again.
        refresh()

        presenter.getDetailInfo(model.id)

        lent_detail_comments_btn.onClick {
            LentCommentsActivity.start(this@LentDetailActivity, model.id, model.text)
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs each time the screen becomes visible again, such as on return from the comments
        // screen, so recent comments are reloaded each time.
        presenter.loadLastComments(model.id)
    }

    override fun onDestroy() {
        super.onDestroy()
        mAttachmentsAdapter = null
        mCommentsAdapter = null
        // Stops a pending preview crawl so that it ends along with the screen.
        lent_detail_preview_url.textCrawler?.cancel()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_lent_detail, menu)
        val editMenu = menu.findItem(R.id.menu_lent_detail_edit)
        val reportMenu = menu.findItem(R.id.menu_lent_detail_report)
        val removeMenu = menu.findItem(R.id.menu_lent_detail_remove)
        // Owners get edit and remove, and report is hidden; other users get only report.
        if (isMyPost) {
            removeMenu.setOnMenuItemClickListener {
                // Removal happens only on the positive button. A successful removal reaches
                // postRemoved, which closes the screen.
                MaterialDialog.Builder(this)
                        .content(getString(R.string.FeedRemovePostQuestion))
                        .autoDismiss(true)
                        .negativeText(getString(R.string.ButtonNo))
                        .positiveText(getString(R.string.ButtonYes))
                        .onNegative { dialog, _ ->
                            dialog.dismiss()
                        }
                        .onPositive { _, _ ->
                            presenter.removePost(model.id)
                        }
                        .show()
                // Returning true marks the menu click as handled.
                true
            }
            editMenu.setOnMenuItemClickListener {
                LentCreatePostActivity.startForEdit(this, model)
                true
            }
            reportMenu.isVisible = false
        } else {
            reportMenu.setOnMenuItemClickListener {
                ReportActivity.startActivity(this, model.id, null, model.userId)
                true
            }
            removeMenu.isVisible = false
            editMenu.isVisible = false
        }


        return super.onCreateOptionsMenu(menu)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 1 is handled. A result without an EXTRA_MODEL parcel changes nothing;
        // otherwise only the text is copied over and full details are fetched again.
        if (requestCode == 1) {
            val changedModel = data?.getParcelableExtra<LentPostViewModel>("EXTRA_MODEL")
            changedModel?.let { post ->
                model = model.copy(text = post.text)
                lent_detail_text.text = model.text
                presenter.getDetailInfo(model.id)
            }
        }
    }

    override fun liked() {
        // Called after a like succeeds. For example, likes 4 becomes 5 and isLiked becomes true;
        // the new count is saved locally and the like views are redrawn.
        model = model.copy(likes = model.likes + 1, isLiked = true)
        presenter.saveLocalLikes(model.id, model.likes)
        refreshLikes()
    }

    override fun markRemoved() {
        // Undoes a like: for example, 5 becomes 4 and isLiked becomes false, and the count is
        // saved the same way as in liked.
        model = model.copy(likes = model.likes - 1, isLiked = false)
        presenter.saveLocalLikes(model.id, model.likes)
        refreshLikes()
    }

    override fun disliked() {

    }

    override fun lastCommentsLoaded(comments: List<LentCommentViewModel>) {
        mCommentsAdapter?.swap(comments)
        // The counter is replaced by the loaded list size only when the post reports fewer than 3
        // comments. With model.comments 2 and two comments loaded it shows 2; with 10 it keeps the
        // value set by refresh.
        if (model.comments < 3) lent_detail_comments.text = comments.size.toString()

        if (comments.isNotEmpty()) {
            lent_detail_comments_btn_text.text = getString(R.string.FeedAllComments)
        } else {
            lent_detail_comments_btn_text.text = getString(R.string.FeedAddComment)
        }
    }

    override fun postRemoved() {
        finish()
    }

    override fun loadedDetailInfo(detailModel: LentPostDetailModel) {
        // The files are copied into a mutable list so the preview file can go first. Files [a, b]
        // with preview p become [p, a, b]. If files is null, the preview is not added and the
        // model's files become empty.
        val files = detailModel.files?.toMutableList()
        val previewFile = detailModel.previewFile
        if (previewFile != null && files != null) {
            files.add(0, previewFile)
        }

        // Only the first hashtag name is kept as tags, or an empty string when the post has none.
        model = model.copy(
                text = detailModel.body,
                tags = detailModel.hashtags.map { it.name }.firstOrNull() ?: "",
                previewFile = detailModel.previewFile?.let { LentAttachmentViewModel(it) },
                likes = detailModel.likes,
                dislikes = detailModel.dislikes,
                comments = detailModel.comments,
                files = files?.map { LentAttachmentViewModel(it) } ?: emptyList()
        )

        refresh()
    }

    override fun commentLiked(idComment: Int) {
        mCommentsAdapter?.commentLiked(idComment)
    }

    override fun commentMarkRemoved(idComment: Int) {
        mCommentsAdapter?.commentMarkRemoved(idComment)
    }


    /**
     * Redraws every part of the screen from the current model; it is called at setup and after
     * detail info loads.
     */
    private fun refresh() {
        refreshLikes()
        lent_detail_comments.text = model.comments.toString()
        val source = model.text
        val previewText = StringUtils.searchFirstUrl(source)
        // A pending crawl is cancelled first, so an earlier URL's result cannot reach the view
        // after a new load. When no URL is found, the preview view is hidden.
        lent_detail_preview_url.textCrawler?.cancel()
        if (previewText != null) {
            lent_detail_preview_url.listener = object : LoadListener {
                override fun successful() {
                    lent_detail_preview_url.makeVisible()
                }

                override fun notSuccessfull() {
                    lent_detail_preview_url.makeGone()
                }
            }
            lent_detail_preview_url.loadPreview(previewText)
        } else {
            lent_detail_preview_url.makeGone()
        }
        lent_detail_text.text = source
        // The button label here comes from the model's count; lastCommentsLoaded may later set it
        // again from the loaded list.
        if (model.comments == 0) {
            lent_detail_comments_btn_text.text = getString(R.string.FeedAddComment)
        } else {
            lent_detail_comments_btn_text.text = getString(R.string.FeedAllComments)
        }
        refreshAttachments()
    }

    private fun refreshLikes() {
        if (model.isLiked) {
            lent_detail_likes_img.setColorFilter(ContextCompat.getColor(this, R.color.lent_liked), PorterDuff.Mode.SRC_IN)
        } else {
            lent_detail_likes_img.setColorFilter(ContextCompat.getColor(this, R.color.lent_grey_color), PorterDuff.Mode.SRC_IN)
        }
        lent_detail_likes.text = LentUtils.getCorrectLikesCount(model.likes, model.isLiked)
        // The listener is set again on each redraw but reads the model when clicked, so a click
        // removes the mark if the post is liked and likes it otherwise. The presenter's reply
        // arrives at markRemoved or liked.
        lent_detail_likes_mask.onClick {
            if (model.isLiked) {
                presenter.removeMark(model.id)
            } else {
                presenter.like(model.id)
            }
        }
    }

    private fun refreshAttachments() {
        if (model.files.isNotEmpty()) {
            if (!isAttachmentsInited) {
                isAttachmentsInited = true
                LinearSnapHelper().attachToRecyclerView(lent_detail_attachments_rv)
                val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
                // Auto-measure is turned off for the horizontal attachments list.
                layoutManager.isAutoMeasureEnabled = false
                lent_detail_attachments_rv.layoutManager = layoutManager
                lent_detail_attachments_rv.adapter = mAttachmentsAdapter
                // A maximum of 0 for view type 0 means no holders of that type are kept in the
                // pool for reuse.
                lent_detail_attachments_rv.recycledViewPool.setMaxRecycledViews(0, 0)
            }
            mAttachmentsAdapter?.swap(model.files)
            lent_detail_attachments_pager_indicator.attachTo(lent_detail_attachments_rv)

            lent_detail_attachments_rv.makeVisible()
            lent_detail_attachments_pager_indicator.makeVisible()
        } else {
            // When the post has no attachments, the list and its pager indicator are both hidden.
            lent_detail_attachments_rv.makeGone()
            lent_detail_attachments_pager_indicator.makeGone()
        }
    }


}
