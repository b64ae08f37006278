/*
 * Shows the posts that carry one tag, with the tag name read from the launching intent. initViews
 * wires a RecyclerView to a LentPostsAdapter, shows the tag as title and header, and asks the
 * presenter for that tag's posts. The presenter answers through lentLoaded, which swaps the list
 * into the adapter. start builds the intent that opens this screen.
 */
package com.syrera.habar.lent.list.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

import com.syrera.habar.R
import com.syrera.habar.base.mvp.view.PresenterActivity
import com.syrera.habar.extensions.BundleExtractorDelegate
import com.syrera.habar.lent.base.viewmodel.LentPostViewModel
import com.syrera.habar.lent.list.presenter.ILentTagListPresenter
import com.syrera.habar.lent.list.presenter.LentTagListPresenter

import kotlinx.android.synthetic.main.activity_lent_tag_list.*

import kotlin.reflect.KProperty

class LentTagListActivity : PresenterActivity<ILentTagListPresenter>(), ILentTagListView {
    override fun getResId(): Int = R.layout.activity_lent_tag_list

    /**
     * The presenter is created at construction, before any lifecycle callback, and receives this
     * activity as its view.
     */
    init {
        presenter = LentTagListPresenter(this)
    }

    // Read from the launching intent's extras; a missing or mistyped value fails
    private val tagName: String by BundleExtractorDelegate { thisRef: Activity, _: KProperty<*> ->
        val key = EXTRA_TAG_NAME
        val value = thisRef.intent?.extras?.get(key)
        if (value != null && value !is String) {
            throw ClassCastException("Property for $key has different class type")
        }
        value as String
    }

    private var mAdapter: IPostsAdapter? = null

    override fun initViews() {
        super.initViews()

        // The adapter exists before loadPostsByTag below, so a result delivered through lentLoaded
        // has somewhere to go.
        mAdapter = LentPostsAdapter(true)

        lent_tag_posts_rv.layoutManager = LinearLayoutManager(this)
        lent_tag_posts_rv.adapter = mAdapter as RecyclerView.Adapter<*>
        // With no item animator, swapping in a whole new list redraws without change animations.
        lent_tag_posts_rv.itemAnimator = null

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = tagName

        presenter.loadPostsByTag(tagName)

        lent_tag_posts_tagname.text = tagName
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)

        outState?.putString(EXTRA_TAG_NAME, tagName)
    }

    override fun onDestroy() {
        super.onDestroy()

        // From here on lentLoaded does nothing, because of the safe call on mAdapter.
        mAdapter = null
    }

    override fun lentLoaded(posts: List<LentPostViewModel>) {
        mAdapter?.swap(posts)
    }

    companion object {
        val TAG = "#HABAR ${LentTagListActivity::class.java.simpleName}"

        fun start(context: Context, tagName: String) {
            // putExtra returns the same Intent, so let yields the intent that is started.
            context.startActivity(Intent(context, LentTagListActivity::class.java).let {
                it.putExtra(EXTRA_TAG_NAME, tagName)
            })
        }

        // Extras
        const val EXTRA_TAG_NAME = "EXTRA_TAG_NAME"
    }
}
