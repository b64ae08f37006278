/*
 * Base fragment that shows a list of M items in a RecyclerView with pull-to-refresh, a progress
 * view and an empty view. The view is inflated in onCreateView and wired in onViewCreated through
 * initViews, which attaches the subclass's adapter. showData then keeps dataset in step with each
 * incoming list and pushes a DiffUtil result to that adapter. Messages and errors appear as
 * snackbars on the activity's content view.
 */
package com.syrera.habar.base.mvp

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.util.DiffUtil
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syrera.habar.R
import com.syrera.habar.base.mvp.view.BaseListView
import com.syrera.habar.chat.adapter.DefaultDiffCallback
import com.syrera.habar.utils.extensions.makeVisibleOrGone

abstract class BaseListFragment<M> : BaseFragment(), BaseListView<M> {

    // <editor-fold desc="Variables">
    protected var adapter: RecyclerView.Adapter<*>? = null

    protected var dataset = mutableListOf<M>()

    /**
     * The setter reads view!!, so assign it only while the fragment's view exists, that is, after
     * onCreateView.
     */
    protected var swipeToRefreshEnabled = false
        set(isEnabled) {
            field = isEnabled
            view!!.findViewById<SwipeRefreshLayout>(R.id.layout_recycler_view_swipe_refresh_layout).isEnabled = isEnabled
        }

    // </editor-fold>

    // <editor-fold desc="LifeCycle">
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_recycler_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    protected open fun onSwipeToRefresh() {
    }
    // </editor-fold>

    // <editor-fold desc="Toaster">
    override fun showMessage(message: String) {
        snackbar(activity?.findViewById(android.R.id.content), message)?.show()
    }

    override fun showError(error: String) {
        errorSnackbar(activity?.findViewById(android.R.id.content), error)?.show()
    }

    override fun dispatchException(throwable: Throwable?) {
    }
    // </editor-fold>

    // <editor-fold desc="Init Recycler">
    protected abstract fun createAdapter(): RecyclerView.Adapter<*>

    protected open fun initViews() {
        // Subclasses supply the adapter here, once per created view.
        adapter = createAdapter()

        if (adapter == null) {
            throw IllegalArgumentException("createAdapter() should return adapter instance.")
        }

        with(view!!.findViewById<SwipeRefreshLayout>(R.id.layout_recycler_view_swipe_refresh_layout)) {
            isEnabled = swipeToRefreshEnabled
            setOnRefreshListener { onSwipeToRefresh() }
            setColorSchemeColors(ContextCompat.getColor(context, R.color.colorPrimary))
        }

        with(view!!.findViewById<RecyclerView>(R.id.layout_recycler_view_recycler)) {
            layoutManager = LinearLayoutManager(activity)
            setHasFixedSize(true)
            adapter = this@BaseListFragment.adapter
        }
    }
    // </editor-fold>

    // <editor-fold desc="Loading">
    override fun setLoadingVisible(isVisible: Boolean) {
        with(view!!.findViewById<SwipeRefreshLayout>(R.id.layout_recycler_view_swipe_refresh_layout)) {
            // A running pull-to-refresh keeps its own spinner, which isVisible only toggles;
            // otherwise the progress view is shown or hidden.
            if (!isRefreshing) {
                this@BaseListFragment.view!!.findViewById<View>(R.id.layout_recycler_view_container_progress).makeVisibleOrGone(isVisible)
            } else {
                isRefreshing = isVisible
            }
        }
    }
    // </editor-fold>

    // <editor-fold desc="Show Data">
    override fun showData(newItems: List<M>) {
        // The diff is computed before dataset is overwritten, because dataset still holds the list
        // the adapter currently shows.
        val result = DiffUtil.calculateDiff(DefaultDiffCallback(newItems, dataset))
        dataset.clear()
        dataset.addAll(newItems)
        // Stopping the refresh spinner first makes setLoadingVisible(false) hide the progress
        // view, so both indicators end up hidden.
        view!!.findViewById<SwipeRefreshLayout>(R.id.layout_recycler_view_swipe_refresh_layout).isRefreshing = false
        setLoadingVisible(false)
        setEmptyViewVisible(dataset.isEmpty())
        // Dispatched last, once dataset already holds newItems, so an adapter backed by dataset
        // reads the new contents while it applies the changes.
        result.dispatchUpdatesTo(adapter!!)
    }

    /**
     * Open so subclasses can replace the empty-state handling; by default it toggles the
     * layout_empty frame, which shows when newItems is empty.
     */
    protected open fun setEmptyViewVisible(isVisible: Boolean) {
        view!!.findViewById<FrameLayout>(R.id.layout_empty).makeVisibleOrGone(isVisible)
    }
    // </editor-fold>
}
