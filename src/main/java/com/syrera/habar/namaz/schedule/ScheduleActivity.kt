/*
 * Shows a month of prayer times for the device's location as a list of days, one row per day. The
 * month comes from the shared calendar field, which the left and right arrows move by one month
 * before calling fetchData again. fetchData gets a location, either the cached last one or a
 * single fresh request, and passes it to fillData. fillData computes the month offline, builds
 * view models that flag at most one upcoming prayer, and scrolls to that prayer's day. Between
 * onStart and onStop, location events from EventBus switch the screen between the progress bar and
 * the enable-GPS message.
 */
package com.syrera.habar.namaz.schedule

import android.location.Location
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar
import com.syrera.habar.R
import com.syrera.habar.base.BaseListActivity
import com.syrera.habar.extensions.sameMonth
import com.syrera.habar.location.HabarLocationManager
import com.syrera.habar.location.LocationEvent
import com.syrera.habar.namaz.NamazManager
import com.syrera.habar.rest.models.MuslimMonths
import com.syrera.habar.rest.models.NamazDayViewModel
import com.syrera.habar.rest.models.NamazViewModel
import com.syrera.habar.utils.namaz.NamazWithTime
import com.syrera.habar.utils.ui.itemdecorator.SeparatorDecoration

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.onClick

class ScheduleActivity : BaseListActivity<NamazDayViewModel>() {
    /**
     * Set by the first prayer that qualifies in isNextNamaz and reset at the start of each
     * fillData, so each fill flags at most one prayer.
     */
    private var isDayHighlighted = false
    /**
     * Index of the flagged prayer's day in the month's day list; it stays 0 when nothing is
     * flagged, so the list then scrolls to the top.
     */
    private var positionToScroll = 0
    private var locationManager: HabarLocationManager = HabarLocationManager.getInstance()

    /**
     * Shared by the title, the list and the arrow handlers; the arrows change it in place, so
     * every later fetch uses the shifted month.
     */
    private val calendar by lazy { Calendar.getInstance() }

    override fun getResId(): Int {
        return R.layout.activity_schedule
    }

    override fun attachAdapter(recyclerView: RecyclerView) {
        mAdapter = ScheduleAdapter(mDataSet)
        recyclerView.adapter = mAdapter
    }

    override fun fetchData() {
        mProgressBarContainer.visibility = View.VISIBLE
        mEmptyView.visibility = View.INVISIBLE

        // With no cached location, one is requested once; a null result is ignored and an error is
        // only printed, so no data is filled in either case.
        if (locationManager.getLastLocation() == null) {
            locationManager.getSingleLocation(this)
                    .subscribe({ location ->
                        if (location != null) {
                            fillData(location)
                        }
                    }, { it.printStackTrace() }
                    )
        } else {
            fillData(locationManager.getLastLocation() ?: throw NullPointerException())
        }
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
        checkGPSEnabled()
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    private fun fillData(location: Location) {
        positionToScroll = 0
        isDayHighlighted = false
        // Computed offline from the coordinates and the month of calendar.time.
        val namazes = NamazManager.getMonthlyNamazesOffline(location.latitude, location.longitude, calendar.time)

        (findViewById<TextView>(R.id.scheduleTitle)).text = getMDate(calendar.time)
        // Days and then prayers are mapped in list order, so isNextNamaz sees earlier prayers
        // first; e.g. if the third prayer of the list's fifth day is the first that qualifies, it
        // is flagged and positionToScroll becomes 4.
        updateList(namazes.map { day ->
            NamazDayViewModel(day.timestamp, day.list.map { namaz ->
                val isNextNamaz = isNextNamaz(namaz)
                if (isNextNamaz) {
                    positionToScroll = namazes.indexOf(day)
                }
                NamazViewModel(isNextNamaz, namaz)
            })
        })
        mSwipeRefreshLayout.isEnabled = false
        mRecyclerView.scrollToPosition(positionToScroll)
    }

    // Only the first upcoming namaz of the currently shown month is highlighted
    private fun isNextNamaz(namaz: NamazWithTime): Boolean {
        // Once a prayer is flagged, every further call returns false, so no later prayer can also
        // be flagged.
        if (isDayHighlighted) return false
        isDayHighlighted = namaz.date.after(Date()) && calendar.time.sameMonth()
        return isDayHighlighted
    }

    override fun initViews() {
        super.initViews()
        findViewById<Toolbar>(R.id.toolbar).title = getMDate(calendar.time)
        findViewById<Toolbar>(R.id.toolbar).subtitle = getDate(calendar.time)
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        // This is the initial load; the toolbar title and subtitle above are set only here, while
        // fillData updates scheduleTitle for each month shown.
        fetchData()
        findViewById<ImageView>(R.id.ivLeft).onClick {
            calendar.add(Calendar.MONTH, -1)
            fetchData()
        }
        findViewById<ImageView>(R.id.ivRight).onClick {
            calendar.add(Calendar.MONTH, 1)
            fetchData()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLocationEvent(event: LocationEvent) {
        // Other event types are ignored.
        when (event.type) {
            LocationEvent.Type.STATE_CHANGED -> checkGPSEnabled()
            LocationEvent.Type.DISMISS_ENABLING_GPS -> {
                findViewById<ProgressBar>(R.id.listProgressbar).visibility = View.GONE
                findViewById<TextView>(R.id.ac_schedule_tvEnableGPS).visibility = View.VISIBLE
            }
            else -> {
            }
        }
    }

    /**
     * Swaps the progress bar and the enable-GPS hint according to the current GPS state; runs on
     * each onStart and on each STATE_CHANGED event.
     */
    private fun checkGPSEnabled() {
        if (!locationManager.isGPSEnabled(this)) {
            findViewById<ProgressBar>(R.id.listProgressbar).visibility = View.GONE
            findViewById<TextView>(R.id.ac_schedule_tvEnableGPS).visibility = View.VISIBLE
        } else {
            findViewById<ProgressBar>(R.id.listProgressbar).visibility = View.VISIBLE
            findViewById<TextView>(R.id.ac_schedule_tvEnableGPS).visibility = View.GONE
        }
    }

    override fun getDecorator(): RecyclerView.ItemDecoration = SeparatorDecoration(this, ContextCompat.getColor(this, R.color.black50), 1f)

    private fun getMDate(date: Date): String {
        return with(UmmalquraCalendar()) {
            time = date
            // Converts the date to the Umm al-Qura calendar and relies on the index of
            // MuslimMonths values matching that calendar's zero-based Calendar.MONTH.
            this@ScheduleActivity.getString(MuslimMonths.values()[get(Calendar.MONTH)].monthResId) + " " + get(Calendar.YEAR)
        }
    }

    /**
     * Returns the Hijri day of month, then the Gregorian day, short month name and year in the
     * default locale, followed by the г. suffix.
     */
    private fun getDate(date: Date): String {
        return with(UmmalquraCalendar()) {
            time = date
            "${get(Calendar.DAY_OF_MONTH)} (${SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(date)} г.)"
        }
    }
}
