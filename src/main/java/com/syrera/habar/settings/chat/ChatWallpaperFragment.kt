/*
 * Shows a three-column grid of six wallpaper drawables. When an ImageConfirmEvent arrives on the
 * default EventBus, it saves the event's resource id under KEY_CHAT_SETTINGS_WALLPAPER and redraws
 * the grid. The bus subscription runs from onCreate to onDestroy, so confirmations are stored even
 * while the view is absent. initViews builds the adapter that the event handler refreshes.
 */
package com.syrera.habar.settings.chat

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.syrera.habar.BaseFragment
import com.syrera.habar.R
import com.syrera.habar.base.select.SelectableImagesAdapter
import com.syrera.habar.events.ImageConfirmEvent
import com.pixplicity.easyprefs.library.Prefs

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ChatWallpaperFragment : BaseFragment<ChatWallpaperFragment>() {

    /**
     * Assigned only in initViews and null until then, which is why imageConfirm checks it before
     * refreshing.
     */
    private var selectableImagesAdapter: RecyclerView.Adapter<*>? = null

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registering before super.onCreate keeps the subscription for the fragment's whole life,
        // and onDestroy removes it so the bus no longer holds this fragment.
        EventBus.getDefault().register(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_chat_wallpaper, container, false)
    }

    companion object {
        fun newInstance(): ChatWallpaperFragment {
            val fragment = ChatWallpaperFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    @Subscribe
    fun imageConfirm(confirmEvent: ImageConfirmEvent) {
        // The id is saved whether or not the grid exists, and the refresh runs only once initViews
        // has built the adapter.
        Prefs.putInt("KEY_CHAT_SETTINGS_WALLPAPER", confirmEvent.resId)
        if (selectableImagesAdapter != null) {
            selectableImagesAdapter!!.notifyDataSetChanged()
        }
    }

    override fun initViews() {

        val images: MutableList<Int> = ArrayList()
        images.add(R.drawable.bg_6)
        images.add(R.drawable.bg_7)
        images.add(R.drawable.bg_8)
        images.add(R.drawable.bg_9)
        images.add(R.drawable.bg_4)
        images.add(R.drawable.bg_5)

        selectableImagesAdapter = SelectableImagesAdapter(images)

        // Three spans with six images give two full rows.
        view!!.findViewById<RecyclerView>(R.id.wallpapers_list).layoutManager = GridLayoutManager(activity, 3)
        view!!.findViewById<RecyclerView>(R.id.wallpapers_list).adapter = selectableImagesAdapter
    }
}
