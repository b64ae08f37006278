/*
 * Shows one news item's text above a reversed list of its comments, with an input field for
 * posting top-level comments or replies. initViews wires the presenter, adapter, layout manager
 * and a scroll listener. The presenter reports back through the ILentCommentsView callbacks, which
 * mostly forward results to the adapter. The reply target is set by focusInputComment, used by
 * createComment and cleared by eraseAnswerInfo. The header's collapse and expand are tracked by
 * isTextFieldShowed plus two in-flight animation fields. Multi-delete runs through a support
 * action mode whose callback confirms with a dialog before asking the presenter to remove the
 * checked comments.
 */
package com.syrera.habar.lent.comment.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.view.ActionMode
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.Transformation
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.syrera.habar.R
import com.syrera.habar.base.mvp.view.PresenterActivity
import com.syrera.habar.extensions.BundleExtractorDelegate
import com.syrera.habar.extensions.hideKeyboard
import com.syrera.habar.extensions.showKeyboard
import com.syrera.habar.lent.base.viewmodel.LentCommentViewModel
import com.syrera.habar.lent.comment.adapter.LentCommentsDelegateAdapter
import com.syrera.habar.lent.comment.presenter.ILentCommentsPresenter
import com.syrera.habar.lent.comment.presenter.LentCommentsPresenter
import org.jetbrains.anko.onClick
import kotlin.reflect.KProperty

class LentCommentsActivity : PresenterActivity<ILentCommentsPresenter>(), ILentCommentsView {

    // Values are read from the starting intent's extras
    private val newsId: Int by BundleExtractorDelegate { thisRef: Activity, _: KProperty<*> ->
        val key = EXTRA_NEWS_ID
        // A missing intent or extra yields null here, and the non-null cast on the last line of
        // this block then fails.
        val value = thisRef.intent?.extras?.get(key)
        // A present value of the wrong type fails here with a message naming the key, before the
        // cast is reached.
        if (value != null && value !is Int) throw ClassCastException("Property for $key has different class type")
        value as Int
    }
    private val newsText: String by BundleExtractorDelegate { thisRef: Activity, _: KProperty<*> ->
        val key = EXTRA_NEWS_TEXT
        val value = thisRef.intent?.extras?.get(key)
        if (value != null && value !is String) throw ClassCastException("Property for $key has different class type")
        value as String
    }
    /**
     * Measured header height in pixels, 0 until the delayed measurement in initViews. It is the
     * target height for the show animation and the start height for the hide animation.
     */
    private var textFieldHeight: Int = 0

    /**
     * Set to null in onDestroy, so presenter callbacks that arrive afterwards fall through the
     * null-safe calls and do nothing.
     */
    var mAdapter: LentCommentsDelegateAdapter? = null
    private var mLayoutManager: LinearLayoutManager? = null
    private var mRemoveActionMode: ActionMode? = null

    private var showingTextAnimation: Animation? = null
    private var hidingTextAnimation: Animation? = null
    /**
     * Starts true because the header is laid out at full height.
     */
    private var isTextFieldShowed: Boolean = true

    override fun getResId(): Int = R.layout.activity_lent_comments

    override fun initViews() {
        super.initViews()
        // The presenter is created before the adapter because the adapter constructor takes it.
        presenter = LentCommentsPresenter(this, newsId)
        findViewById<TextView>(R.id.lent_comment_text).text = newsText
        findViewById<TextView>(R.id.lent_comment_text).requestLayout()

        // After 200 ms the header has been laid out with the new text. Its height is then stored,
        // and the list's top padding is set to it while the existing bottom padding is kept.
        Handler().postDelayed({
            textFieldHeight = findViewById<TextView>(R.id.lent_comment_text).height
            findViewById<RecyclerView>(R.id.lent_comment_rv).setPadding(0, textFieldHeight, 0, findViewById<RecyclerView>(R.id.lent_comment_rv).paddingBottom)
        }, 200)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mAdapter = LentCommentsDelegateAdapter(this, presenter)
        findViewById<RecyclerView>(R.id.lent_comment_rv).itemAnimator = object : DefaultItemAnimator() {
            // Change animations stay off whatever is passed. Returning true below lets updated
            // items reuse their existing holder.
            override fun setSupportsChangeAnimations(supportsChangeAnimations: Boolean) {
                super.setSupportsChangeAnimations(false)
            }

            override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean {
                return true
            }
        }
        findViewById<RecyclerView>(R.id.lent_comment_rv).adapter = mAdapter
        mLayoutManager = LinearLayoutManager(this)
        // With reverseLayout, adapter position 0 sits at the bottom edge, and commentCreated
        // scrolls there after a top-level comment is added.
        mLayoutManager?.reverseLayout = true
        findViewById<RecyclerView>(R.id.lent_comment_rv).layoutManager = mLayoutManager
        findViewById<RecyclerView>(R.id.lent_comment_rv).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                mLayoutManager?.apply {
                    val firstCompletelyVisibleItem = findFirstCompletelyVisibleItemPosition()
                    val lastCompletelyVisibleItem = findLastCompletelyVisibleItemPosition()
                    val finalPosition = mAdapter!!.itemCount - 1
                    // The header is shown when position 0 is fully visible, or when the last
                    // position is fully visible and the adapter reports all comments loaded. For
                    // example, with 30 items, allCommentsLoaded true and last fully visible item
                    // 29, it is shown.
                    if (firstCompletelyVisibleItem == 0 || (lastCompletelyVisibleItem == finalPosition && mAdapter!!.allCommentsLoaded)) {
                        showCommentField()
                        return
                    }
                }

                // Otherwise any scroll step over 10 px, in either direction, asks to hide the
                // header; smaller steps are ignored.
                if (Math.abs(dy) > 10) hideCommentField()

            }
        })

        findViewById<ImageButton>(R.id.lent_comment_create_btn).onClick { createComment() }
        findViewById<EditText>(R.id.lent_comment_input).requestFocus()
        findViewById<EditText>(R.id.lent_comment_input).onClick { showKeyboard() }
        // Any editor action submits the text, and returning true consumes the event.
        findViewById<EditText>(R.id.lent_comment_input).setOnEditorActionListener { editView, actionID, event ->
            createComment()
            true
        }

        // Initial request for this news item's comments, made once the views are ready.
        presenter.getComments(newsId, null)
    }

    override fun onDestroy() {
        super.onDestroy()
        mAdapter = null
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Drops any pending reply target and closes the keyboard.
        eraseAnswerInfo()
        hideKeyboard()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // Stored under the same key strings as EXTRA_NEWS_ID and EXTRA_NEWS_TEXT.
        outState?.putInt("EXTRA_NEWS_ID", newsId)
        outState?.putString("EXTRA_NEWS_TEXT", newsText)
    }

    override fun commentsLoaded(comments: List<LentCommentViewModel>) {
        mAdapter?.swap(comments)
    }

    override fun commentsPortionLoaded(comments: List<LentCommentViewModel>) {
        mAdapter?.addPortion(comments)
    }

    override fun childCommentsLoaded(comments: List<LentCommentViewModel>) {
        // An empty batch is ignored. Otherwise the whole batch is attached under the first
        // element's idParent, which must be non-null.
        if(comments.isNotEmpty())
            mAdapter?.addChilds(comments, comments[0].idParent!!)
    }

    override fun commentsRemoved() {
        mAdapter?.removeAllChecked()
        // Finishing the mode runs onDestroyActionMode, which unchecks every item in the adapter.
        mRemoveActionMode?.finish()
    }

    override fun startRemoveActionMode() {
        // Any existing remove mode is ended before a new one starts, so at most one is held.
        mRemoveActionMode?.finish()
        mRemoveActionMode = startSupportActionMode(ActionModeCallback())
    }

    override fun closeRemoveActionMode() {
        mRemoveActionMode?.finish()
    }

    override fun setCountChecked(count: Int) {
        // The action mode title shows the number of checked comments.
        mRemoveActionMode?.title = count.toString()
    }

    /**
     * Reply target for the next submit; null means the next comment is top-level.
     */
    private var idCommentAnswer: Int? = null
    private var answerName: String? = null

    override fun focusInputComment(idCommentAnswer: Int, answerName: String, position: Int) {
        this.idCommentAnswer = idCommentAnswer
        this.answerName = answerName

        findViewById<EditText>(R.id.lent_comment_input).requestFocus()
        // A negative position means no scroll. Otherwise the scroll waits 200 ms, matching the
        // other delayed scrolls here.
        if (position >= 0) {
            Handler().postDelayed({
                findViewById<RecyclerView>(R.id.lent_comment_rv).smoothScrollToPosition(position)
            }, 200)
        }
        showKeyboard()
    }

    private fun createComment() {
        val et = findViewById<EditText>(R.id.lent_comment_input)
        // Null or blank text does nothing. The field is cleared only in commentCreated, not here.
        if (et.text?.isBlank() == false) {
            if (idCommentAnswer == null) {
                presenter.createComment(newsId, et.text.toString())
            } else {
                // The parent sent is the adapter's getParentId result, falling back to the target
                // id itself. For example, getParentId(7) = 3 sends parent 3 and answer 7, while a
                // null result sends 7 and 7.
                val idParentComment = mAdapter?.getParentId(idCommentAnswer!!) ?: idCommentAnswer!!
                Log.d(LentCommentsActivity.TAG, "creating child comment $idParentComment, $idCommentAnswer, $answerName")
                presenter.createChildComment(idParentComment, idCommentAnswer!!, answerName!!, et.text.toString())
                // The reply target is cleared right after sending, so the next submit is top-level
                // unless focusInputComment runs again.
                eraseAnswerInfo()
            }
        }
    }

    override fun commentCreated(comment: LentCommentViewModel) {
        hideKeyboard()
        findViewById<EditText>(R.id.lent_comment_input).setText("")

        // A null idParent marks a top-level comment; any other value is a reply.
        if (comment.idParent == null) {
            mAdapter?.addCreated(comment)
            Handler().postDelayed({
                findViewById<RecyclerView>(R.id.lent_comment_rv).smoothScrollToPosition(0)
            }, 200)
        } else {
            mAdapter?.let { adapter ->
                Handler().postDelayed({
                    // Inserting a reply is also delayed 200 ms. addChild returns the adapter
                    // position that the list then scrolls to.
                    val childPosition = adapter.addChild(comment)
                    findViewById<RecyclerView>(R.id.lent_comment_rv).smoothScrollToPosition(childPosition)
                }, 200)
            }
        }
    }

    override fun commentLiked(idComment: Int) {
        mAdapter?.commentLiked(idComment)
    }

    override fun commentMarkRemoved(idComment: Int) {
        mAdapter?.commentMarkRemoved(idComment)
    }

    private fun eraseAnswerInfo() {
        idCommentAnswer = null
        answerName = null
        hideKeyboard()
    }

    private fun showCommentField() {
        // Does nothing when the header is already marked shown or a show animation is running. A
        // running hide animation is cancelled and cleared from the view first.
        if (isTextFieldShowed || showingTextAnimation != null) return

        if (hidingTextAnimation != null) {
            hidingTextAnimation?.cancel()
            findViewById<TextView>(R.id.lent_comment_text).clearAnimation()
        }
        val animation = object : Animation(this@LentCommentsActivity, null) {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                // Height grows with interpolated time but never below 2 px. With textFieldHeight
                // 120: t 0 gives 2, t 0.5 gives 60, and t 1 gives 120.
                val resultHeight = Math.max((textFieldHeight * interpolatedTime).toInt(), 2)
                findViewById<TextView>(R.id.lent_comment_text).layoutParams.height = resultHeight
                findViewById<TextView>(R.id.lent_comment_text).requestLayout()
            }

            // Returning true declares that the animation changes the view's bounds, since it
            // rewrites the layout height.
            override fun willChangeBounds(): Boolean {
                return true
            }
        }.apply {
            duration = 300
            interpolator = AccelerateInterpolator()
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {

                }

                override fun onAnimationEnd(animation: Animation?) {
                    showingTextAnimation = null
                }

                override fun onAnimationStart(animation: Animation?) {

                }

            })
        }

        findViewById<TextView>(R.id.lent_comment_text).pivotY = .0f
        // State is set before starting, so scroll events during the animation see the header as
        // shown. onAnimationEnd clears the running-animation field.
        showingTextAnimation = animation
        isTextFieldShowed = true

        findViewById<TextView>(R.id.lent_comment_text).startAnimation(animation)
    }

    private fun hideCommentField() {
        // Does nothing when the header is already marked hidden or a hide animation is running.
        if (!isTextFieldShowed || hidingTextAnimation != null) return

        // Refuses to hide while the first or last adapter position is even partly visible, which
        // are the ends where the scroll listener shows the header.
        if (mLayoutManager != null && mLayoutManager!!.findFirstVisibleItemPosition() == 0
                || (mLayoutManager != null && mLayoutManager!!.findLastVisibleItemPosition() == mAdapter!!.itemCount - 1)) return

        if (showingTextAnimation != null) {
            findViewById<TextView>(R.id.lent_comment_text).clearAnimation()
        }

        // The start height is captured once, so the hide always shrinks from the stored full
        // height.
        val oldHeight = textFieldHeight
        val animation = object : Animation(this@LentCommentsActivity, null) {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                // Height shrinks toward a 1 px minimum. With 120: t 0.25 gives 90, and t 1 gives
                // 1.
                val resultHeight: Int = Math.max((oldHeight * (1 - interpolatedTime)).toInt(), 1)
                findViewById<TextView>(R.id.lent_comment_text).layoutParams.height = resultHeight
                findViewById<TextView>(R.id.lent_comment_text).requestLayout()
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }.apply {
            duration = 300
            interpolator = DecelerateInterpolator()
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {

                }

                override fun onAnimationEnd(animation: Animation?) {
                    hidingTextAnimation = null
                }

                override fun onAnimationStart(animation: Animation?) {

                }

            })
        }

        findViewById<TextView>(R.id.lent_comment_text).pivotY = .0f
        hidingTextAnimation = animation
        isTextFieldShowed = false

        findViewById<TextView>(R.id.lent_comment_text).startAnimation(animation)
    }

    /**
     * Callback for the remove-comments action mode started by startRemoveActionMode.
     */
    inner class ActionModeCallback : ActionMode.Callback {
        override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
            if (menuItem.itemId == R.id.menu_lent_comments_remove) {
                // The checked ids are read when the remove item is tapped. Confirming blocks
                // further checking in the adapter and passes those ids to the presenter.
                // commentsRemoved later removes the items and finishes the mode.
                mAdapter?.getCheckedIds()?.apply {
                    MaterialDialog.Builder(this@LentCommentsActivity)
                            .content(getString(R.string.FeedRemoveCommentsQuestion))
                            .autoDismiss(true)
                            .negativeText(getString(R.string.ButtonNo))
                            .positiveText(getString(R.string.ButtonYes))
                            .onNegative({ dialog, which ->
                                dialog.dismiss()
                            })
                            .onPositive({ dialog, which ->
                                mAdapter?.isBlockedForChecking = true
                                presenter.removeComments(this)
                            })
                            .show()
                }
            }

            // Reports every item click as handled, including items other than remove.
            return true
        }

        override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            actionMode.menuInflater.inflate(R.menu.menu_lent_comments_remove, menu)
            return true
        }

        override fun onDestroyActionMode(actionMode: ActionMode) {
            // However the mode ends, every item is unchecked.
            mAdapter?.uncheckAll()
        }

        override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            // Returning false means the menu was not changed when the mode is prepared.
            return false
        }
    }

    companion object {
        const val EXTRA_NEWS_ID = "EXTRA_NEWS_ID"
        const val EXTRA_NEWS_TEXT = "EXTRA_NEWS_TEXT"

        val TAG = "#HABAR " + LentCommentsActivity::class.java.simpleName

        /**
         * Starts the screen with the extras the property delegates read. The literal keys equal
         * EXTRA_NEWS_ID and EXTRA_NEWS_TEXT.
         */
        fun start(context: Context, newsId: Int, newsText: String) {
            Intent(context, LentCommentsActivity::class.java).apply {
                putExtra("EXTRA_NEWS_ID", newsId)
                putExtra("EXTRA_NEWS_TEXT", newsText)
                context.startActivity(this)
            }
        }
    }
}
