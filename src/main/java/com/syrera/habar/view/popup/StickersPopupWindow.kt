/*
 * Shows a popup over the keyboard with two sticker pages in a pager and keeps two tab icons in
 * step with the page shown. onCreateView supplies the popup layout. onViewCreated inflates each
 * sticker page, wires its sticker clicks to the hosting context and hands both pages to a
 * GroupStickersAdapter on the pager. Tab taps move the pager, and page changes set the icons'
 * selected state, so tabs and pages agree whichever one the user touches.
 */
package com.syrera.habar.view.popup

import android.content.Context
import android.support.v4.view.BetterViewPager
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import com.syrera.habar.R
import com.syrera.habar.chat.adapter.GroupStickersAdapter
import com.syrera.habar.chat.sticker.StickersRecyclerView1
import com.syrera.habar.chat.sticker.StickersRecyclerView2
import com.syrera.habar.keyboard.HabarKeyboardView

class StickersPopupWindow(
    context: Context,
    rootView: View,
    habarKeyboardView: HabarKeyboardView?
) : OverKeyboardPopupWindow(context, rootView, habarKeyboardView) {

    /**
     * Holds the two-page adapter built in onViewCreated; it is null until then.
     */
    private var adapter: GroupStickersAdapter? = null

    override fun onCreateView(inflater: LayoutInflater): View {
        return inflater.inflate(R.layout.popup_stickers, null, false)
    }

    override fun onViewCreated(view: View) {
        val inflater = LayoutInflater.from(view.context)
        val view1 = inflater.inflate(R.layout.view_sticker_group_1, null, false)
        // The view's context must implement OnStickerClickListener, or this cast throws
        // ClassCastException; both pages report to that same listener.
        view1.findViewById<StickersRecyclerView1>(R.id.rv_stickers1).setOnStickerClickListener(view.context as OnStickerClickListener)
        val view2 = inflater.inflate(R.layout.view_sticker_group_2, null, false)
        view2.findViewById<StickersRecyclerView2>(R.id.rv_stickers2).setOnStickerClickListener(view.context as OnStickerClickListener)

        // Page 0 is shown first, so its tab starts out selected to match.
        view.findViewById<ImageView>(R.id.ivFirst).isSelected = true
        adapter =
                GroupStickersAdapter(listOf(view1, view2))
        val viewPager = view.findViewById<BetterViewPager>(R.id.sticker_view_pager)
        viewPager.adapter = adapter
        // Each tap sets both icons explicitly and jumps the pager: ivFirst maps to page 0 and
        // ivSecond to page 1.
        view.findViewById<ImageView>(R.id.ivFirst).setOnClickListener {
                view.findViewById<ImageView>(R.id.ivFirst).isSelected = true
                view.findViewById<ImageView>(R.id.ivSecond).isSelected = false
                view.findViewById<BetterViewPager>(R.id.sticker_view_pager).currentItem = 0
        }
        view.findViewById<ImageView>(R.id.ivSecond).setOnClickListener {
            view.findViewById<ImageView>(R.id.ivFirst).isSelected = false
            view.findViewById<ImageView>(R.id.ivSecond).isSelected = true
            view.findViewById<BetterViewPager>(R.id.sticker_view_pager).currentItem = 1
        }

        view.findViewById<BetterViewPager>(R.id.sticker_view_pager).addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            // This also covers swipes; only positions 0 and 1 are handled, matching the two pages
            // given to the adapter.
            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> {
                        view.findViewById<ImageView>(R.id.ivFirst).isSelected = true
                        view.findViewById<ImageView>(R.id.ivSecond).isSelected = false
                    }
                    1 -> {
                        view.findViewById<ImageView>(R.id.ivFirst).isSelected = false
                        view.findViewById<ImageView>(R.id.ivSecond).isSelected = true
                    }
                }
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }
        })
    }
}
