/*
 * Base activity that shows Groupie groups in a RecyclerView inside a SwipeRefreshLayout, with a
 * separate progress view. onCreate inflates the layout, onStart wires the views through initViews,
 * and the view methods called by the presenter then drive loading state and replace the adapter
 * contents. Subclasses can swap the layout, enable pull-to-refresh and override onSwipeToRefresh.
 */
package com.syrera.habar.base.mvp

import android.os.Bundle
import android.support.annotation.CallSuper
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.arellomobile.mvp.MvpAppCompatActivity
import com.syrera.habar.R
import com.syrera.habar.base.mvp.view.BaseGroupieListView
import com.syrera.habar.utils.Toaster
import com.syrera.habar.utils.extensions.makeVisibleOrGone
import com.xwray.groupie.Group
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

abstract class BaseGroupieListActivity<M : Group> : MvpAppCompatActivity(), BaseGroupieListView<M> {

    // <editor-fold desc="Finails">
    protected open val layoutResourceId: Int
        get() = R.layout.layout_recycler_view
    // </editor-fold>

    // <editor-fold desc="Variables">
    protected var adapter: GroupAdapter<ViewHolder> = GroupAdapter()
    /**
     * The setter looks up the swipe layout, so assign it only after setContentView has run;
     * initViews applies the stored value again.
     */
    protected open var swipeToRefreshEnabled = false
        set(isEnabled) {
            field = isEnabled
            findViewById<SwipeRefreshLayout>(R.id.layout_recycler_view_swipe_refresh_layout).isEnabled = isEnabled
        }
    // </editor-fold>

    // <editor-fold desc="LifeCycle">
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutResourceId)
    }

    override fun onStart() {
        // Runs before super.onStart and on every start, so the listeners, layout manager and
        // adapter are bound again each time the activity starts.
        initViews()
        super.onStart()
    }

    protected open fun onSwipeToRefresh() {

    }
    // </editor-fold>

    // <editor-fold desc="Toaster">
    override fun showMessage(message: String) {
        Toaster.shortToast(message)
    }
    // </editor-fold>

    // <editor-fold desc="Init Recycler">
    @CallSuper
    open fun initViews() {
        // Any layout supplied through layoutResourceId must contain these view ids, or the lookups
        // fail.
        findViewById<SwipeRefreshLayout>(R.id.layout_recycler_view_swipe_refresh_layout).isEnabled = swipeToRefreshEnabled
        findViewById<SwipeRefreshLayout>(R.id.layout_recycler_view_swipe_refresh_layout).setOnRefreshListener { onSwipeToRefresh() }
        val color = ContextCompat.getColor(this, R.color.colorPrimary)
        findViewById<SwipeRefreshLayout>(R.id.layout_recycler_view_swipe_refresh_layout).setColorSchemeColors(color)

        findViewById<RecyclerView>(R.id.layout_recycler_view_recycler).apply {
            layoutManager = LinearLayoutManager(this@BaseGroupieListActivity)
            setHasFixedSize(true)
            adapter = this@BaseGroupieListActivity.adapter
        }
    }
    // </editor-fold>

    // <editor-fold desc="Loading">
    override fun setLoadingVisible(isVisible: Boolean) {
        with(findViewById<SwipeRefreshLayout>(R.id.layout_recycler_view_swipe_refresh_layout)) {
            // While a pull-to-refresh is running, its spinner stands in for loading and isVisible
            // only toggles it; otherwise the central progress view is shown or hidden.
            if (!isRefreshing) {
                this@BaseGroupieListActivity.findViewById<View>(R.id.layout_recycler_view_container_progress).makeVisibleOrGone(isVisible)
            } else {
                isRefreshing = isVisible
            }
        }
    }
    // </editor-fold>

    // <editor-fold desc="ScrollView">
    override fun scrollToPosition(position: Int) {
        findViewById<RecyclerView>(R.id.layout_recycler_view_recycler).smoothScrollToPosition(position)
    }
    // </editor-fold>

    // <editor-fold desc="Show Data">
    override fun showData(dataset: List<M>) {
        // Clearing isRefreshing first makes the next call take the progress-view branch. For
        // example, after a pull isRefreshing goes from true to false, and then the progress view
        // is set gone, so both indicators end up hidden.
        findViewById<SwipeRefreshLayout>(R.id.layout_recycler_view_swipe_refresh_layout).isRefreshing = false
        setLoadingVisible(false)
        adapter.clear()
        adapter.addAll(dataset)
    }
    // </editor-fold>
}
