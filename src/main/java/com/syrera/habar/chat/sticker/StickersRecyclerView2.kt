/*
 * Shows stickers with ids 16 through 30 as a four-column grid whose cells are each a quarter of
 * the screen width. Both constructors build the list in initViews, give it and the cell size to
 * the adapter, and attach a grid layout manager. The adapter forwards each tap to the listener
 * last set through setOnStickerClickListener.
 */
package com.syrera.habar.chat.sticker

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.DisplayMetrics
import com.syrera.habar.base.models.Sticker
import com.syrera.habar.chat.adapter.StickersAdapter
import com.syrera.habar.view.popup.OnStickerClickListener
import org.jetbrains.anko.windowManager

class StickersRecyclerView2 : RecyclerView {

    // Width of one grid cell: screen width split across SPAN_COUNT columns
    private val size: Int by lazy {
        val displayMetrics = DisplayMetrics()
        context.windowManager.defaultDisplay.getMetrics(displayMetrics)
        displayMetrics.widthPixels / SPAN_COUNT
    }

    private var stickersAdapter: StickersAdapter? = null
    private var stickerClickListener: OnStickerClickListener? = null

    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews()
    }

    private fun initViews() {
        val stickers = mutableListOf<Sticker>()
        // Builds fifteen stickers whose ids pick up where the 1 to 15 of StickersRecyclerView1
        // stop.
        for (i in 16..30) stickers.add(Sticker(i))
        stickersAdapter = StickersAdapter(size, stickers) { sticker ->
            stickerClickListener?.onStickerClick(sticker)
        }
        // The column count is the same constant that divides the screen width, so four cells fill
        // one row.
        layoutManager = GridLayoutManager(context, SPAN_COUNT)
        adapter = stickersAdapter
    }

    fun setOnStickerClickListener(stickerClickListener: OnStickerClickListener) {
        this.stickerClickListener = stickerClickListener
    }

    companion object {
        const val SPAN_COUNT = 4
    }
}
