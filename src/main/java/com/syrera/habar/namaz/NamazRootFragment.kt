/*
 * Shows the day's namaz times as a swipeable pager, a row of icons that open related screens, and
 * a strip for azan playback. onStart checks GPS and asks HabarLocationManager for a single fix.
 * NamazManager turns that fix into the day's namazes, which are bound to a pager that opens near
 * the current prayer. EventBus events for a custom location, GPS state and azan playback re-run
 * the matching step, and the fragment stays registered from onCreateView until onDestroyView. A
 * one-second ticker keeps the player strip in step with AzanPlayerHelper's media player, and
 * leaving the page or destroying the view stops playback.
 */
package com.syrera.habar.namaz

import android.annotation.SuppressLint
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v4.widget.ContentLoadingProgressBar
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.syrera.habar.BaseFragment
import com.syrera.habar.R
import com.syrera.habar.events.AnalyticsService
import com.syrera.habar.events.CustomLocationSet
import com.syrera.habar.extensions.applySchedulers
import com.syrera.habar.koran.mvp.view.SuraActivity
import com.syrera.habar.location.HabarLocationManager
import com.syrera.habar.location.LocationEvent
import com.syrera.habar.namaz.calendar.CalendarActivity
import com.syrera.habar.namaz.meck.MecksActivity
import com.syrera.habar.namaz.place.PlaceActivity
import com.syrera.habar.namaz.postcards.PostcardListActivity
import com.syrera.habar.namaz.schedule.ScheduleActivity
import com.syrera.habar.rest.models.NamazesDaily
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.extensions.makeVisibleOrGone
import com.syrera.habar.utils.namaz.Namaz
import com.syrera.habar.utils.player.AzanPlayerHelper
import com.syrera.habar.utils.player.AzanPlayerPlayEvent
import com.pixelcan.inkpageindicator.InkPageIndicator
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.onClick
import rx.Observable
import rx.Subscription
import rx.functions.Action1
import java.util.concurrent.TimeUnit

class NamazRootFragment : BaseFragment<NamazRootFragment>() {

    companion object {
        val TAG = "#HABAR " + NamazRootFragment::class.java.simpleName
        fun newInstance() = NamazRootFragment()
    }

    /**
     * Shared singletons; this fragment only reads their state and triggers calculations.
     */
    private var locationManager: HabarLocationManager = HabarLocationManager.getInstance()
    private var namazManager: NamazManager = NamazManager.getInstance()

    /**
     * Last non-null fix delivered by initLocation.
     */
    private var location: Location? = null

    /**
     * Replaced with a new adapter each time initNamazesPager runs.
     */
    private var mNamazFragmentPagerAdapter: NamazFragmentPagerAdapter? = null

    private var gpsEnabledHandler: Handler? = null

    /**
     * At most one location request is live; initLocation cancels the previous one before starting
     * another.
     */
    private var locationSubscription: Subscription? =  null
    /**
     * One-second ticker that refreshes the player strip, replaced on every initPlayer call.
     */
    private var azanSubscription: Subscription? =  null

    /**
     * Last selection state seen by onPageSelected, so that only changes between selected and
     * unselected act.
     */
    private var wasSelected = false

    /**
     * Each shortcut logs an analytics event where one is defined, then opens its activity.
     */
    private fun onCalendarClick() {
        AnalyticsService.logEvent(AnalyticsService.Companion.EventsNames.SCREEN_OPEN_CALENDAR.eventName)
        startActivity(Intent(activity, CalendarActivity::class.java))
    }

    private fun onPlacesClick() {
        AnalyticsService.logEvent(AnalyticsService.Companion.EventsNames.SCREEN_OPEN_PLACES.eventName)
        startActivity(Intent(activity, PlaceActivity::class.java))
    }

    private fun onScheduleClick() {
        AnalyticsService.logEvent(AnalyticsService.Companion.EventsNames.SCREEN_OPEN_SCHEDULE.eventName)
        startActivity(Intent(activity, ScheduleActivity::class.java))
    }

    private fun onPostcardsClick() {
        startActivity(Intent(activity, PostcardListActivity::class.java))
    }

    private fun onMeckClick() {
        AnalyticsService.logEvent(AnalyticsService.Companion.EventsNames.SCREEN_OPEN_MECKS.eventName)
        startActivity(Intent(activity, MecksActivity::class.java))
    }

    private fun openKoran(){
        startActivity(Intent(activity, SuraActivity::class.java))
    }

    /**
     * The GPS check runs first so that the spinner or error text is set before the location
     * request starts.
     */
    override fun onStart() {
        super.onStart()
        checkGPSEnabled()
        initLocation()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(TAG, "created namaz root fragment")
        // Registered with the view and unregistered with it in onDestroyView.
        EventBus.getDefault().register(this)
        return inflater.inflate(R.layout.fragment_namaz_root, container, false)
    }

    /**
     * Rebinds click listeners and the player strip on every resume, and fills the pager from
     * namazes already computed.
     */
    override fun onResume() {
        super.onResume()
        initViews()
    }

    /**
     * Requests a new fix; because initLocation cancels the pending one, an older result cannot
     * arrive after the new request.
     */
    @Subscribe
    fun onCustomLocation(locationSet: CustomLocationSet){
        initLocation()
    }

    /**
     * Rebuilds the player strip so that it appears once playback starts.
     */
    @Subscribe
    fun onAzanPlayerPlayEvent(event: AzanPlayerPlayEvent){
        initPlayer()
    }

    /**
     * Delivered on the main thread because the handler touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLocationEvent(event: LocationEvent) {
        when (event.type) {
            LocationEvent.Type.STATE_CHANGED -> checkGPSEnabled()
            // The spinner is hidden, but the error text appears only when nothing has been
            // computed yet, so an existing schedule stays on screen.
            LocationEvent.Type.DISMISS_ENABLING_GPS -> {
                val view = view!!
                val progressBar = view.findViewById<ContentLoadingProgressBar>(R.id.namazProgressBar)
                progressBar.hide()
                if (!namazManager.isInited) {
                    val emptyView = view.findViewById<TextView>(R.id.tvErrorMsg)
                    emptyView.visibility = View.VISIBLE
                }
            }
            else -> {}
        }
    }

    /**
     * Returns without doing anything while detached. With GPS off, the spinner is hidden and the
     * error shows only if no namazes exist. With GPS on, the error is hidden and the spinner shows
     * only while nothing is computed.
     */
    private fun checkGPSEnabled() {
        val activity = activity ?: return
        if (!locationManager.isGPSEnabled(activity)) {
            val view = view!!
            val progressBar = view.findViewById<ContentLoadingProgressBar>(R.id.namazProgressBar)
            progressBar.hide()
            if (!namazManager.isInited) {
                val emptyView = view.findViewById<TextView>(R.id.tvErrorMsg)
                emptyView.visibility = View.VISIBLE
            }
        } else {
            if (!namazManager.isInited) {
                val progressBar = view!!.findViewById<ContentLoadingProgressBar>(R.id.namazProgressBar)
                progressBar.show()
            }
            val emptyView = view!!.findViewById<TextView>(R.id.tvErrorMsg)
            emptyView.visibility = View.GONE
        }
    }

    override fun initViews() {
        val namazCalendarTextView = view!!.findViewById<ImageView>(R.id.namazCalendarTextView)
        namazCalendarTextView.onClick { onCalendarClick() }
        val namazPlacesTextView = view!!.findViewById<ImageView>(R.id.namazPlacesTextView)
        namazPlacesTextView.onClick { onPlacesClick() }
        val namazScheduleTextView = view!!.findViewById<ImageView>(R.id.namazScheduleTextView)
        namazScheduleTextView.onClick { onScheduleClick() }
        val namazQuranTextView = view!!.findViewById<ImageView>(R.id.namazQuranTextView)
        namazQuranTextView.onClick { openKoran() }
        val namazPostcardsTextView = view!!.findViewById<ImageView>(R.id.namazPostcardsTextView)
        namazPostcardsTextView.onClick { onPostcardsClick() }
        val namazMeckTextView = view!!.findViewById<ImageView>(R.id.namazMeckTextView)
        namazMeckTextView.onClick { onMeckClick() }

        initPlayer()

        // With no namazes calculated yet, the pager is left empty until a fix arrives through
        // initLocation.
        val daily = namazManager.getActualNamazes() ?: return
        initNamazesPager(daily)
    }

    private fun initLocation() {
        locationSubscription?.unsubscribe()

        val activity = this.activity ?: return
        // On success, the spinner and error text are hidden first. A non-null fix is stored and
        // used to compute the namazes, then the pager is rebuilt. A null fix shows the error text
        // and asks for geoposition. A failed request shows the throwable's message.
        locationSubscription = locationManager.getSingleLocation(activity)
                .subscribe(Action1 {
                    view!!.findViewById<ContentLoadingProgressBar>(R.id.namazProgressBar).hide()
                    view!!.findViewById<TextView>(R.id.tvErrorMsg).visibility = View.GONE

                    if (it != null) {
                        location = it
                        namazManager.calculateNamazes(it.latitude, it.longitude)
                        // Relies on calculateNamazes having just filled the actual namazes.
                        initNamazesPager(namazManager.getActualNamazes()!!)
                    } else {
                        Log.d(TAG, "on location null")
                        view!!.findViewById<TextView>(R.id.tvErrorMsg).visibility = View.VISIBLE
                        showMessage(R.string.GeopositionRequired)
                    }
                }, Action1 {
                    showMessage(it.localizedMessage)
                })
    }

    /**
     * Shows the strip only while AzanPlayerHelper holds a media player; otherwise it is hidden and
     * nothing else is set up.
     */
    @SuppressLint("SetTextI18n")
    private fun initPlayer() {
        val view = view!!
        val containerPlayer = view.findViewById<ConstraintLayout>(R.id.fragment_namaz_root_container_player)
        containerPlayer.makeVisibleOrGone(AzanPlayerHelper.player.mediaPlayer != null)
        if (AzanPlayerHelper.player.mediaPlayer != null) {
            // Tapping while playing pauses and rewinds to 0, which acts as stop, and tapping while
            // stopped starts playback. The icon is then read back from the player's new state.
            view.findViewById<ImageView>(R.id.fragment_namaz_root_image_azan).setOnClickListener {
                AzanPlayerHelper.player.mediaPlayer?.let {
                    if (it.isPlaying) {
                        it.pause()
                        it.seekTo(0)
                    } else it.start()
                }
                val icon = if (AzanPlayerHelper.player.mediaPlayer!!.isPlaying) R.drawable.ic_azan_stop
                else R.drawable.ic_azan_play
                view.findViewById<ImageView>(R.id.fragment_namaz_root_image_azan).setImageResource(icon)
            }
            val icon = if (AzanPlayerHelper.player.mediaPlayer!!.isPlaying) R.drawable.ic_azan_stop
            else R.drawable.ic_azan_play
            view.findViewById<ImageView>(R.id.fragment_namaz_root_image_azan).setImageResource(icon)
            view.findViewById<TextView>(R.id.fragment_namaz_root_text_view_azan).text = AzanPlayerHelper.name

            // Cancelling first keeps repeated calls from resume, events and page selection from
            // stacking several tickers.
            azanSubscription?.unsubscribe()
            // Refresh the player progress every second while the view exists
            azanSubscription = Observable.interval(1, TimeUnit.SECONDS)
                    .applySchedulers()
                    .subscribe({
                        // The view can already be gone when a tick arrives, so that tick is
                        // skipped.
                        val currentView = this@NamazRootFragment.view
                        if (currentView != null) {
                            currentView.findViewById<SeekBar>(R.id.fragment_namaz_root_seekbar_azan).progress = AzanPlayerHelper.player.mediaPlayer!!.currentPosition
                            currentView.findViewById<TextView>(R.id.fragment_namaz_root_text_view_azan_start).text = AzanPlayerHelper.currentTime()
                            currentView.findViewById<TextView>(R.id.fragment_namaz_root_text_view_azan_end).text = "-" + AzanPlayerHelper.toEnd()

                            // When the position reaches the duration, playback has ended: the
                            // strip is hidden and the helper stops playing.
                            if (AzanPlayerHelper.player.mediaPlayer!!.duration == AzanPlayerHelper.player.mediaPlayer!!.currentPosition) {
                                currentView.findViewById<ConstraintLayout>(R.id.fragment_namaz_root_container_player).makeGone()
                                AzanPlayerHelper.stopPlay()
                            }
                        }
                    }, Throwable::printStackTrace)

            // The seekbar max is the duration and its progress is the position, both from
            // MediaPlayer in milliseconds. The bar is disabled, so it only displays progress.
            view.findViewById<SeekBar>(R.id.fragment_namaz_root_seekbar_azan).progress = AzanPlayerHelper.player.mediaPlayer!!.currentPosition
            view.findViewById<SeekBar>(R.id.fragment_namaz_root_seekbar_azan).isEnabled = false
            view.findViewById<SeekBar>(R.id.fragment_namaz_root_seekbar_azan).max = AzanPlayerHelper.player.mediaPlayer!!.duration
            view.findViewById<TextView>(R.id.fragment_namaz_root_text_view_azan_start).text = AzanPlayerHelper.currentTime()
            view.findViewById<TextView>(R.id.fragment_namaz_root_text_view_azan_end).text = "-" + AzanPlayerHelper.toEnd()
        }
    }

    /**
     * Builds a fresh adapter over the given day, so pages reflect the latest calculation.
     */
    private fun initNamazesPager(actualNamazes: NamazesDaily) {
        mNamazFragmentPagerAdapter = NamazFragmentPagerAdapter(childFragmentManager, actualNamazes)
        view!!.findViewById<ViewPager>(R.id.namazViewPager).adapter = mNamazFragmentPagerAdapter
        // Open the page of the namaz closest to half an hour ago
        view!!.findViewById<ViewPager>(R.id.namazViewPager).currentItem = actualNamazes
                .today.indexOf(NamazManager.getClosestNamaz(actualNamazes, System.currentTimeMillis() - (30 * 60 * 1000)))
        // The indicator is bound after the adapter is set so that it reads the current page count.
        val namazPageIndicator = view!!.findViewById<InkPageIndicator>(R.id.namazPageIndicator)
        namazPageIndicator.setViewPager(view!!.findViewById<ViewPager>(R.id.namazViewPager))
    }

    /**
     * Subscriptions, events and pending handler work are cleared before the view is released, and
     * playback ends with the view.
     */
    override fun onDestroyView() {
        // Nulling the location subscription lets the next initLocation start clean; its callback
        // dereferences view and must not run after this point.
        locationSubscription?.unsubscribe()
        locationSubscription = null
        azanSubscription?.unsubscribe()
        gpsEnabledHandler?.removeCallbacksAndMessages(null)
        // Playback does not outlive the view.
        AzanPlayerHelper.stopPlay()
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the listener reference held by BaseFragment once the fragment leaves its activity.
        mListener = null
    }

    /**
     * One page per Namaz value. Each page is a SplashNamazFragment for today's entry at the same
     * position, so today must hold at least as many entries as Namaz has values.
     */
    private inner class NamazFragmentPagerAdapter(fm: FragmentManager, private val namazesDaily: NamazesDaily) : FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return SplashNamazFragment.newInstance(namazesDaily.today[position])
        }

        override fun getCount(): Int {
            return Namaz.values().size
        }

        /**
         * POSITION_NONE makes the pager drop and recreate every page whenever the adapter reports
         * a change.
         */
        override fun getItemPosition(obj: Any): Int {
            return PagerAdapter.POSITION_NONE
        }
    }

    /**
     * Only transitions act: becoming selected rebuilds the player strip, becoming unselected stops
     * playback, and repeated calls with the same value do nothing.
     */
    fun onPageSelected(isSelected: Boolean){
        if (!wasSelected && isSelected) {
            wasSelected = true
            initPlayer()
        } else if (wasSelected && !isSelected) {
            wasSelected = false
            AzanPlayerHelper.stopPlay()
        }
    }
}
