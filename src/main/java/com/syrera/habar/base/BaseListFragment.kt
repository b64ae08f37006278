package com.syrera.habar.base

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.syrera.habar.R

/**
 * A fragment showing dataset in the recycler of layout_recycler_view, which the layout of
 * getLayoutResId includes. The adapter from createAdapter is built in initViews.
 */
abstract class BaseListFragment<M> : Fragment() {

    protected var adapter: RecyclerView.Adapter<*>? = null

    /**
     * The items last given to showData; adapters may show this list directly.
     */
    val dataset = mutableListOf<M>()

    open fun getLayoutResId(): Int = R.layout.layout_recycler_view

    abstract fun createAdapter(): RecyclerView.Adapter<*>?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(getLayoutResId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    protected open fun initViews() {
        adapter = createAdapter()
        with(view!!.findViewById<RecyclerView>(R.id.layout_recycler_view_recycler)) {
            layoutManager = LinearLayoutManager(context)
            adapter = this@BaseListFragment.adapter
        }
    }

    fun showData(data: List<M>) {
        dataset.clear()
        dataset.addAll(data)
        adapter?.notifyDataSetChanged()
    }
}
