/*
 * Provides the shared base for Quran screens that have a right-side drawer of saved ayat, an ayah
 * search mode and a mini audio player, while the subclass supplies the layout and the player
 * views. The presenter pushes data in through the view callbacks, such as drawerDataLoaded,
 * searchCompleted and the audio* methods, and this class turns them into drawer items, search
 * results and player states. User actions go back to the presenter, including drawer clicks,
 * long-press removal dialogs, search text and player events. A subclass should call initDrawer and
 * assign mSearchRecyclerView before the presenter delivers data, because every drawer and search
 * update is a safe call that does nothing while those fields are null.
 */
package com.syrera.habar.koran.mvp.view

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.support.v7.view.ActionMode
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SearchView

import com.afollestad.materialdialogs.MaterialDialog
import com.syrera.habar.R
import com.syrera.habar.base.mvp.view.PresenterActivity
import com.syrera.habar.calls.CallsManager
import com.syrera.habar.events.AnalyticsService
import com.syrera.habar.events.AnalyticsService.Companion.EventsNames
import com.syrera.habar.koran.mvp.model.AudioIndex
import com.syrera.habar.koran.mvp.model.AyatViewModel
import com.syrera.habar.koran.mvp.model.DrawerAyatViewModel
import com.syrera.habar.koran.mvp.model.JuzViewModel
import com.syrera.habar.koran.mvp.model.SearchAyatViewModel
import com.syrera.habar.koran.mvp.presenter.IKoranDrawerPresenter
import com.syrera.habar.utils.RxUtils
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.extensions.makeVisible
import com.syrera.habar.view.CircleAudioPlayButton
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.DrawerBuilder
import com.mikepenz.materialdrawer.model.DividerDrawerItem
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.onClick
import org.json.JSONObject

import rx.Observable
import rx.Subscription

/**
 * P is the presenter type, and every drawer, search and audio action is forwarded to it; the class
 * also receives player events through OnPlayerEventsListener.
 */
abstract class KoranDrawerActivity<P : IKoranDrawerPresenter> : PresenterActivity<P>(), IKoranDrawerView, OnPlayerEventsListener {

    /**
     * Assigned in initViews; checkPhoneState reads it on every poll tick, so polling must not
     * start before initViews has run.
     */
    lateinit var audioManager: AudioManager

    /**
     * Holds the interval polling started in onStop; it is unsubscribed before each reassignment so
     * this field never leaves an older interval running.
     */
    var audioStatesUpdateSubscription: Subscription? = null

    companion object {
        val TAG = "#HABAR " + KoranDrawerActivity::class.java.simpleName
        /**
         * Adapter indexes of the section headers while every section is collapsed: addDrawerItems
         * puts a divider after each header, so the headers land on 0, 2, 4, 6 and 8.
         */
        const val JUZ_DRAWER_POSITION = 0
        const val VIEWED_DRAWER_POSITION = 2
        const val FAVORITES_DRAWER_POSITION = 4
        const val NOTES_DRAWER_POSITION = 6
        const val HIGHLIGHT_DRAWER_POSITION = 8

        /**
         * Stored as the tag of every AyatDrawerItem so the long-click handler knows which removal
         * dialog and presenter call apply.
         */
        enum class DrawerAyatType {
            VIEWED, FAVORITE, NOTE, HIGHLIGHT
        }
    }

    var mDrawer: Drawer? = null

    private var mJuzItem: PrimaryDrawerItem? = null
    private var mViewedItem: PrimaryDrawerItem? = null
    private var mFavoriteItem: PrimaryDrawerItem? = null
    private var mNotesItem: PrimaryDrawerItem? = null
    private var mHighlightsItem: PrimaryDrawerItem? = null
    /**
     * Overflow item that toggles the drawer open or closed.
     */
    private var mHamburgerItem: MenuItem? = null

    /**
     * The subclass is expected to assign this before initViews, which attaches the adapter and
     * layout manager only when it is non-null.
     */
    protected var mSearchRecyclerView: RecyclerView? = null
    var mSearchAdapter: SearchAyatAdapter? = null
    private var mSearchItem: MenuItem? = null
    private var mActionMode: ActionMode? = null

    private val callsManager: CallsManager = CallsManager.getInstance()

    /**
     * Last text typed into the search field, kept so onDestroyActionMode can log it when search
     * closes.
     */
    var mSearchText = ""

    /**
     * Search submissions come back here as an ACTION_SEARCH intent, because the SearchView built
     * in ActionModeCallback has searchable info and lets submit fall through to its default
     * handling.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (Intent.ACTION_SEARCH == intent?.action) {
            val intent = intent ?: return
            val query = intent.getStringExtra(SearchManager.QUERY)
            presenter.search(query)
        }
    }

    /**
     * The search adapter receives the presenter so it can report result taps directly to it.
     */
    override fun initViews() {
        super.initViews()
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        mSearchAdapter = SearchAyatAdapter(presenter)
        mSearchRecyclerView?.adapter = mSearchAdapter
        mSearchRecyclerView?.layoutManager = LinearLayoutManager(this)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Rebuilds all five drawer sections from scratch, so calling it again with new lists replaces
     * the sub-items rather than appending to them. Each section is cleared and notified, then
     * refilled and notified, so the adapter drops the old rows before the new ones are counted.
     */
    override fun drawerDataLoaded(juzes: List<JuzViewModel>,
                                  favorites: List<DrawerAyatViewModel>,
                                  viewed: List<DrawerAyatViewModel>,
                                  notes: List<DrawerAyatViewModel>,
                                  highlights: List<DrawerAyatViewModel>) {
        mJuzItem?.subItems?.clear()
        mDrawer?.adapter?.notifyAdapterSubItemsChanged(JUZ_DRAWER_POSITION)
        for (juzViewModel in juzes) {
            // Juz rows open the reader at the juz's Quran position and close the drawer
            // themselves, because the drawer is built with closeOnClick disabled.
            mJuzItem?.subItems?.add(JuzDrawerItem(juzViewModel)
                    .withTextColor(resources.getColor(R.color.white))
                    .withSelectable(false).withOnDrawerItemClickListener { view, position, drawerItem ->
                AyatActivity.startActivity(this@KoranDrawerActivity, juzViewModel.koranPosition)
                mDrawer?.closeDrawer()
                true
            })
        }
        mDrawer?.adapter?.notifyAdapterSubItemsChanged(JUZ_DRAWER_POSITION)

        mViewedItem?.subItems?.clear()
        mDrawer?.adapter?.notifyAdapterSubItemsChanged(VIEWED_DRAWER_POSITION)
        for (viewedVM in viewed) {
            mViewedItem?.subItems?.add(createAyatDrawerItem(viewedVM, DrawerAyatType.VIEWED))
        }
        mDrawer?.adapter?.notifyAdapterSubItemsChanged(VIEWED_DRAWER_POSITION)

        mFavoriteItem?.subItems?.clear()
        mDrawer?.adapter?.notifyAdapterSubItemsChanged(FAVORITES_DRAWER_POSITION)
        for (favoritesVM in favorites) {
            mFavoriteItem?.subItems?.add(createAyatDrawerItem(favoritesVM,
                    DrawerAyatType.FAVORITE))
        }
        mDrawer?.adapter?.notifyAdapterSubItemsChanged(FAVORITES_DRAWER_POSITION)

        mNotesItem?.subItems?.clear()
        mDrawer?.adapter?.notifyAdapterSubItemsChanged(NOTES_DRAWER_POSITION)

        for (noteVM in notes) {
            mNotesItem?.subItems?.add(createAyatDrawerItem(noteVM, DrawerAyatType.NOTE))
        }
        mDrawer?.adapter?.notifyAdapterSubItemsChanged(NOTES_DRAWER_POSITION)

        mHighlightsItem?.subItems?.clear()
        mDrawer?.adapter?.notifyAdapterSubItemsChanged(HIGHLIGHT_DRAWER_POSITION)
        for (highlightVM in highlights) {
            mHighlightsItem?.subItems?.add(createAyatDrawerItem(highlightVM,
                    DrawerAyatType.HIGHLIGHT))
        }
        mDrawer?.adapter?.notifyAdapterSubItemsChanged(HIGHLIGHT_DRAWER_POSITION)

        // The juz section gets no badge; each of the other four shows its list size, or an empty
        // badge when its list is empty.
        updateDrawerBadge(mViewedItem, viewed)
        updateDrawerBadge(mFavoriteItem, favorites)
        updateDrawerBadge(mNotesItem, notes)
        updateDrawerBadge(mHighlightsItem, highlights)
        // A full refresh is sent after the per-section notifications so the headers redraw with
        // their new badges.
        mDrawer?.adapter?.notifyAdapterDataSetChanged()
    }

    /**
     * Replaces the whole result list; an empty list clears the results.
     */
    override fun searchCompleted(searchResults: List<SearchAyatViewModel>) {
        mSearchAdapter?.swap(searchResults)
    }

    /**
     * Finishing the action mode runs onDestroyActionMode, which hides the result list before the
     * chosen ayah opens.
     */
    override fun searchResultOpening() {
        mActionMode?.finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_koran, menu)
        // Tapping the item closes the drawer when it is open and opens it otherwise, and returning
        // true marks the click as handled.
        mHamburgerItem = menu.findItem(R.id.menu_koran_hamburger)
                .apply {
                    setOnMenuItemClickListener {
                        if (mDrawer?.isDrawerOpen ?: false) {
                            mDrawer?.closeDrawer()
                        } else {
                            mDrawer?.openDrawer()
                        }
                        true
                    }
                }

        // Starts search mode: it opens the action mode, clears results left from an earlier
        // search, shows the result list and closes the drawer.
        mSearchItem = menu.findItem(R.id.menu_koran_search)
                .apply {
                    setOnMenuItemClickListener {
                        mActionMode = startSupportActionMode(ActionModeCallback())
                        mSearchAdapter?.swap(listOf())
                        mSearchRecyclerView?.visibility = View.VISIBLE
                        mDrawer?.closeDrawer()
                        true
                    }
                }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Only home is routed to onBackPressed, so the toolbar arrow first closes an open drawer, just
     * like the hardware back key.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return true
    }

    /**
     * Builds the section headers and the drawer. It must run before drawerDataLoaded,
     * removeNoteFromDrawer or the menu toggle, all of which do nothing while the drawer fields are
     * null.
     */
    protected fun initDrawer() {
        val whiteColor = resources.getColor(R.color.white)

        mJuzItem = PrimaryDrawerItem()
                .withName(R.string.QuranRearJuz)
                .withIcon(R.drawable.ic_koran_djuz)
                .withTextColor(whiteColor).withSelectable(false).withSubItems()
                .let { it as PrimaryDrawerItem }

        mViewedItem = PrimaryDrawerItem()
                .withName(R.string.QuranMenuViewTitle)
                .withIcon(R.drawable.ic_koran_viewed)
                .withTextColor(whiteColor).withSelectable(false).withSubItems()
                .let { it as PrimaryDrawerItem }

        mFavoriteItem = PrimaryDrawerItem()
                .withName(R.string.QuranRearFavorite)
                .withIcon(R.drawable.ic_koran_favorite)
                .withTextColor(whiteColor).withSelectable(false).withSubItems()
                .let { it as PrimaryDrawerItem }

        mNotesItem = PrimaryDrawerItem()
                .withName(R.string.QuranMenuNoticeTitle)
                .withIcon(R.drawable.ic_koran_notes)
                .withTextColor(whiteColor).withSelectable(false).withSubItems()
                .let { it as PrimaryDrawerItem }

        mHighlightsItem = PrimaryDrawerItem()
                .withName(R.string.QuranRearMarkColor)
                .withIcon(R.drawable.ic_koran_highlights)
                .withTextColor(whiteColor).withSelectable(false).withSubItems()
                .let { it as PrimaryDrawerItem }

        // The drawer slides in from the end edge, starts with no item selected (-1L) and stays
        // open on clicks, so each item listener decides for itself whether to close it.
        mDrawer = DrawerBuilder()
                .withActivity(this)
                .withDisplayBelowStatusBar(false)
                .withTranslucentStatusBar(false)
                .withDrawerLayout(R.layout.material_drawer_fits_not)
                .withDrawerGravity(Gravity.END)
                .withSelectedItem(-1L)
                .withCloseOnClick(false)
                .withSliderBackgroundDrawable(getDrawable(R.drawable.koran_menu_bg))
                .withOnDrawerItemLongClickListener { _: View, _: Int, iDrawerItem: IDrawerItem<*, *> ->
                    if (iDrawerItem is AyatDrawerItem) {
                        // Only ayah rows open a removal dialog; a long press on a header, juz or
                        // divider is consumed and does nothing.
                        val ayatDrawerItem = iDrawerItem as AyatDrawerItem
                        // This cast depends on createAyatDrawerItem, which sets a DrawerAyatType
                        // tag on every ayah row.
                        val ayatType = ayatDrawerItem.tag as DrawerAyatType
                        val idAyat = ayatDrawerItem.drawerAyatViewModel.idAyat
                        removeDrawerItemDialog(ayatType, idAyat)
                    }
                    return@withOnDrawerItemLongClickListener true
                }
                .addDrawerItems(
                        mJuzItem,
                        DividerDrawerItem(),
                        mViewedItem,
                        DividerDrawerItem(),
                        mFavoriteItem,
                        DividerDrawerItem(),
                        mNotesItem,
                        DividerDrawerItem(),
                        mHighlightsItem,
                        DividerDrawerItem()
                )
                .build()
    }

    /**
     * Presenter callback after a note is removed; only notes are taken out of the drawer by this
     * class, and the other update callbacks below leave it unchanged.
     */
    override fun noteDeleted(idAyat: Int) {
        removeNoteFromDrawer(idAyat)
    }

    override fun noteUpdated(ayat: AyatViewModel) {

    }

    override fun viewedUpdated(idAyat: Int, isViewed: Boolean) {

    }

    override fun highlightDeleted(idAyat: Int) {

    }

    override fun favoriteUpdated(idAyat: Int, isFavorite: Boolean) {

    }

    /**
     * Removes the note row for idAyat from the notes section and then sets the header badge to the
     * new count. For example, removing one of 3 notes leaves the badge at "2", and removing the
     * last note sets it to "".
     */
    private fun removeNoteFromDrawer(idAyat: Int) {
        val mNotesItems = mNotesItem!!.subItems!!
        // The notes section is collapsed before its sub-item list changes, and expanded again
        // afterwards if it was open.
        val wasNotesExpanded = mNotesItem?.isExpanded ?: false
        // Found each time because expanded sections above shift the notes header below its
        // collapsed index.
        val notesPosition = notesDrawerPosition()
        mDrawer?.adapter?.collapse(notesPosition)
        // Matches on both the ayah id and the NOTE tag; when no row matches, only the
        // collapse/expand and badge steps run.
        val ayatDrawer = mNotesItems.firstOrNull({
            val ayatDrawer = it as AyatDrawerItem
            ayatDrawer.drawerAyatViewModel.idAyat == idAyat &&
                    ayatDrawer.tag == KoranDrawerActivity.Companion.DrawerAyatType.NOTE
        })
        if (ayatDrawer != null) {
            mNotesItems.remove(ayatDrawer)
            mDrawer?.adapter?.notifyAdapterSubItemsChanged(notesPosition)
        }
        if (wasNotesExpanded) {
            mDrawer?.adapter?.expand(notesPosition)
        }
        // The count badge is always set, even when no row was removed, so it stays in step with
        // the list.
        if (mNotesItems.isNotEmpty()) {
            mNotesItem!!.withBadge(mNotesItems.size.toString())
        } else {
            mNotesItem!!.withBadge("")
        }
        mDrawer?.adapter?.notifyAdapterItemChanged(notesPosition)
    }

    /**
     * Scans the adapter for the exact notes header object. It falls back to NOTES_DRAWER_POSITION
     * when the drawer has no adapter yet or the header is not found, which gives the right index
     * only when every section above is collapsed.
     */
    private fun notesDrawerPosition(): Int {
        val adapter = mDrawer?.adapter ?: return NOTES_DRAWER_POSITION
        return (0 until adapter.itemCount).firstOrNull { adapter.getItem(it) === mNotesItem }
                ?: NOTES_DRAWER_POSITION
    }

    /**
     * Asks the user to confirm removal, and on Yes calls the presenter method for that type; the
     * drawer changes only when the presenter reports back, through noteDeleted for notes and
     * drawerDataLoaded for the full lists.
     */
    private fun removeDrawerItemDialog(drawerAyatType: KoranDrawerActivity.Companion.DrawerAyatType, ayatID: Int) {
        when (drawerAyatType) {
            // Viewed and favorite entries are removed by setting the flag to false, while notes
            // and highlights have their own removal calls.
            KoranDrawerActivity.Companion.DrawerAyatType.VIEWED -> MaterialDialog.Builder(this)
                    .content(getString(R.string.RemoveViewed))
                    .positiveText(getString(R.string.ButtonYes))
                    .negativeText(getString(R.string.ButtonNo))
                    .onPositive { dialog, which -> presenter.setViewed(ayatID, false) }
                    .onNegative({ dialog, _ -> dialog.dismiss() })
                    .show()
            KoranDrawerActivity.Companion.DrawerAyatType.FAVORITE -> MaterialDialog.Builder(this)
                    .content(getString(R.string.RemoveFavorite))
                    .positiveText(getString(R.string.ButtonYes))
                    .negativeText(getString(R.string.ButtonNo))
                    .onPositive { _, _ -> presenter.setFavorite(ayatID, false) }
                    .onNegative { dialog, _ -> dialog.dismiss() }
                    .show()
            KoranDrawerActivity.Companion.DrawerAyatType.NOTE -> MaterialDialog.Builder(this)
                    .content(getString(R.string.RemoveNote))
                    .positiveText(getString(R.string.ButtonYes))
                    .negativeText(getString(R.string.ButtonNo))
                    .onPositive { _, _ -> presenter.removeNote(ayatID) }
                    .onNegative { dialog, _ -> dialog.dismiss() }
                    .show()
            KoranDrawerActivity.Companion.DrawerAyatType.HIGHLIGHT -> MaterialDialog.Builder(this)
                    .content(getString(R.string.RemoveHighlight))
                    .positiveText(getString(R.string.ButtonYes))
                    .negativeText(getString(R.string.ButtonNo))
                    .onPositive { _, _ -> presenter.removeHighlights(ayatID) }
                    .onNegative { dialog, _ -> dialog.dismiss() }
                    .show()
        }
    }

    /**
     * Back closes an open drawer first and leaves the screen only when the drawer is already
     * closed.
     */
    override fun onBackPressed() {
        if (mDrawer?.isDrawerOpen ?: false) {
            mDrawer?.closeDrawer()
            return
        }
        super.onBackPressed()
    }

    /**
     * Lets subclasses leave search mode through the same path as searchResultOpening.
     */
    protected fun closeSearch() {
        mActionMode?.finish()
    }

    override fun onStart() {
        super.onStart()

        // Stops the call-state polling once the screen is visible again.
        audioStatesUpdateSubscription?.unsubscribe()
    }

    // While stopped, poll the audio mode to report messenger call states
    override fun onStop() {
        super.onStop()

        audioStatesUpdateSubscription?.unsubscribe()
        audioStatesUpdateSubscription = Observable
                .interval(2, TimeUnit.SECONDS)
                .compose(RxUtils.applySchedulers())
                .subscribe({
                    checkPhoneState()
                })
    }

    /**
     * Maps the audio mode to a call event on every tick, even when it has not changed: MODE_NORMAL
     * sends idle and MODE_IN_COMMUNICATION sends off-hook. Any other mode sends nothing.
     */
    private fun checkPhoneState() {
        val mode = audioManager.mode
        when (mode) {
            AudioManager.MODE_NORMAL -> {
                callsManager.getPhoneEventsObservable().onNext(CallsManager.PhoneEvent.STATE_MESSENGER_CALL_IDLE)
            }
            AudioManager.MODE_IN_COMMUNICATION -> {
                callsManager.getPhoneEventsObservable().onNext(CallsManager.PhoneEvent.STATE_MESSENGER_CALL_OFFHOOK)
            }
        }
    }

    /**
     * Cancels polling so the interval cannot keep a destroyed activity alive, then drops the
     * search view references.
     */
    override fun onDestroy() {
        super.onDestroy()

        audioStatesUpdateSubscription?.unsubscribe()
        audioStatesUpdateSubscription = null

        mSearchAdapter = null
        mSearchRecyclerView = null
        mSearchItem = null
        mActionMode = null
    }

    /**
     * Sets the badge text to the collection size, for example 4 items gives "4"; a null or empty
     * collection gives an empty badge.
     */
    private fun updateDrawerBadge(
            drawerItem: PrimaryDrawerItem?,
            collectionToCalculateSize: Collection<Any>?
    ) {
        if (collectionToCalculateSize?.isNotEmpty() ?: false) {
            drawerItem?.withBadge(collectionToCalculateSize!!.size.toString())
        } else {
            drawerItem?.withBadge("")
        }
    }

    /**
     * Each ayah row carries its section type as a tag for the long-click handler, and a tap opens
     * the reader at the ayah's Quran position.
     */
    private fun createAyatDrawerItem(drawerAyatViewModel: DrawerAyatViewModel,
                                     drawerAyatType: DrawerAyatType): AyatDrawerItem {
        return AyatDrawerItem(drawerAyatViewModel)
                .withTextColor(resources.getColor(R.color.white))
                .withSelectable(false)
                .withTag(drawerAyatType)
                .withOnDrawerItemClickListener { view, position, drawerItem ->
                    AyatActivity.startActivity(this@KoranDrawerActivity,
                            drawerAyatViewModel.koranPosition)
                    // Needed because the drawer does not close on clicks by itself.
                    mDrawer?.closeDrawer()
                    return@withOnDrawerItemClickListener true
                }
    }

    /**
     * The three views below belong to the subclass layout; this class only shows, hides and
     * updates them.
     */
    abstract fun getAudioBtn(): CircleAudioPlayButton

    abstract fun getAudioPlayer(): KoranPlayerView

    /**
     * Returns the overlay shown behind the open player; tapping it hides the player.
     */
    abstract fun getObfuscator(): View

    /**
     * Shows the play button and sets its click so it shows the overlay, makes the overlay close
     * the player on tap, and opens the player.
     */
    override fun audioShow() {
        getAudioBtn().makeVisible()
        getAudioBtn().onClick {
            val audioPlayer = getAudioPlayer()
            val obfuscator = getObfuscator()
            obfuscator.makeVisible()
            obfuscator.onClick { audioHide() }
            audioPlayer.open()
        }
    }

    /**
     * The overlay fades over 200 ms and is then hidden with its alpha put back to 1, so the next
     * show is fully opaque. The player closes at once, without waiting for the fade.
     */
    override fun audioHide() {
        val audioPlayer = getAudioPlayer()
        val obfuscator = getObfuscator()
        obfuscator.animate().alpha(0F).setDuration(200).withEndAction {
            obfuscator.makeGone()
            obfuscator.alpha = 1F
        }.start()
        audioPlayer.close()
    }

    /**
     * A newly loaded index puts the player back at zero progress in the paused state; totalTime is
     * multiplied by 1000 before refreshTotal gets it.
     */
    override fun audioIndexLoaded(audioIndex: AudioIndex) {
        val audioPlayer = getAudioPlayer()
        audioPlayer.refreshProgress(0, 0)
        audioPlayer.refreshTotal(audioIndex.totalTime * 1000)
        audioPlayer.state = KoranPlayerView.Companion.AudioPlayerStates.PAUSED
    }

    override fun audioFailure() {
        getAudioPlayer().state = KoranPlayerView.Companion.AudioPlayerStates.FAILED
    }

    /**
     * Builds the label from the presenter's current position as "suraIndex. suraName ayatIndex",
     * for example "2. Al-Baqara 255", with the Quran variant name passed separately.
     */
    override fun audioStarting(withScrollToAyat: Boolean) {
        getAudioPlayer().state = KoranPlayerView.Companion.AudioPlayerStates.RUNNING
        presenter.getAudioPosition().apply {
            getAudioPlayer().setSuraNameAndKoranVariant("$suraIndex. $suraName $ayatIndex",
                    koranVariantName)
        }
    }

    override fun audioPaused() {
        getAudioPlayer().state = KoranPlayerView.Companion.AudioPlayerStates.PAUSED
    }

    /**
     * The round button shows a whole percentage: progress 30000 of total 120000 gives 0.25 × 100 =
     * 25. Because of the float division, a zero total gives NaN and then 0, unless progress is
     * positive, in which case it gives Int.MAX_VALUE.
     */
    override fun audioUpdateProgress(progress: Int, buffered: Int,
                                     total: Int) {
        getAudioBtn().progress = progress.toFloat()
                .div(total).times(100).toInt()
        getAudioPlayer().refreshProgress(progress, buffered)
    }

    override fun audioSettingsUpdated() {
        getAudioPlayer().refreshAllSettingsFields()
    }

    override fun onStartPlay() {
        presenter.audioStart()
    }

    override fun onPausePlay() {
        presenter.audioPause()
    }

    /**
     * Resets the player UI to its loading state with zero progress, hides the play button and then
     * has the presenter release the player, so a later audioShow starts clean.
     */
    override fun onStopPlay() {
        audioHide()
        getAudioPlayer().state = KoranPlayerView.Companion.AudioPlayerStates.LOADING
        getAudioPlayer().refreshProgress(0, 0)
        getAudioBtn().progress = 0
        getAudioBtn().makeGone()
        presenter.releasePlayer()
    }

    override fun onClose() {
        presenter.audioClose()
    }

    override fun onNext() {
        presenter.audioNext()
    }

    override fun onPrev() {
        presenter.audioPrev()
    }

    /**
     * Only seeks made by the user reach the presenter; position changes reported with fromUser
     * false are ignored.
     */
    override fun onNewPosition(position: Int, fromUser: Boolean) {
        if (fromUser) {
            presenter.audioNewPosition(position)
            Log.d(TAG, "new position ${position}")
        }
    }

    override fun onSettingsChanged() {
        presenter.audioSettingsChanged()
    }

    /**
     * The action mode that shows the search field; it lives from the search menu tap until
     * finish() is called or the user dismisses it.
     */
    inner class ActionModeCallback : ActionMode.Callback {

        override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            actionMode.menuInflater.inflate(R.menu.menu_koran_search, menu)

            val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
            // The item is expanded right away so the search field opens already focused and ready
            // for typing.
            actionMode.menu.findItem(R.id.menu_koran_search_expanded).apply {
                expandActionView()
                (actionView as SearchView).apply {
                    // Searchable info makes submits come back through onNewIntent as an
                    // ACTION_SEARCH intent.
                    setSearchableInfo(searchManager.getSearchableInfo(componentName))
                    setIconifiedByDefault(false)
                    isIconified = false
                    isFocusable = true
                    queryHint = getString(R.string.SearchTitle)
                    // Without this limit the SearchView would not fill the width of the action
                    // bar.
                    maxWidth = Integer.MAX_VALUE
                    setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                        // Returning false leaves submit to the SearchView's default handling,
                        // which sends the search intent.
                        override fun onQueryTextSubmit(text: String?) = false

                        override fun onQueryTextChange(text: String)
                                = text.apply {
                            this@KoranDrawerActivity.mSearchText = text
                            // A search runs only once there are at least 3 characters: "ab" clears
                            // the results, and "abc" asks the presenter to search.
                            if (length > 2) {
                                presenter.search(text)
                            } else {
                                mSearchAdapter?.swap(emptyList())
                            }
                        }.let { true }
                    })
                    val parentContext: Context = context
                    // Looks up the platform's magnifier icon id inside this SearchView and removes
                    // the icon from its parent, so no leading search icon is shown.
                    val searchClose = findViewById(parentContext.resources
                            .getIdentifier("android:id/search_mag_icon", null, null)) as ImageView
                    val parent = searchClose.parent as ViewGroup
                    parent.removeView(searchClose)
                }
            }
            return true
        }

        /**
         * Returning false means nothing in the menu changes when the mode is refreshed.
         */
        override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu) = false

        /**
         * Clicks on action-mode items are only logged and consumed.
         */
        override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
            Log.d(TAG, "on item clicked = " + menuItem.itemId)
            return true
        }

        /**
         * Runs on every exit from search mode, so each session logs one event with the last typed
         * text.
         */
        override fun onDestroyActionMode(actionMode: ActionMode) {
            val jsonParams = JSONObject().apply {
                put("Строка поиска", mSearchText)
            }
            AnalyticsService.logEvent(EventsNames.KORAN_SEARCH.eventName, jsonParams)

            // Hides the result list and clears mActionMode, so the next search tap starts a new
            // action mode.
            mSearchRecyclerView!!.visibility = View.GONE
            mActionMode = null
        }
    }

}
