/*
 * Keeps a ViewPager's fragments and their titles in one list. addPage appends a pair and notifies
 * the pager, and the item, count and title lookups all index that list by position.
 */
package com.syrera.habar.base

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

/**
 * Pages added with addPage, shown in the order they were added.
 */
class ViewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    private val pages = mutableListOf<Pair<Fragment, String>>()

    fun addPage(fragment: Fragment, title: String) {
        pages.add(fragment to title)
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Fragment = pages[position].first

    override fun getCount(): Int = pages.size

    override fun getPageTitle(position: Int): CharSequence = pages[position].second
}
