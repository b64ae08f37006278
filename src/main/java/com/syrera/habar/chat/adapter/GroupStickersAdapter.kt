/*
 * Shows a fixed list of prebuilt views as pager pages. Each view is its own page key: it is added
 * to the container when the pager asks for it and removed when the pager discards it.
 */
package com.syrera.habar.chat.adapter

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

/**
 * One page per sticker group; the pages are views made beforehand.
 */
class GroupStickersAdapter(private val pages: List<View>) : PagerAdapter() {
    override fun getCount() = pages.size

    override fun isViewFromObject(view: View, page: Any) = view === page

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        container.addView(pages[position])
        return pages[position]
    }

    override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
        container.removeView(page as View)
    }
}
