/*
 * Runs the main screen: a ViewPager of payment, feed, calls, chats and, when the religion setting
 * is on, namaz pages, bound to a TabLayout whose tabs carry custom views with badge counters.
 * onCreate schedules a periodic job once and starts or stops location updates. initViews wires the
 * pager, tabs and floating button and picks the first page from the azan extra. onStart registers
 * for EventBus events, switches the toolbar and menu between normal and in-call states, and
 * rebuilds the tabs if the religion setting changed. The pager adapter records the calls and chats
 * fragments it creates, so tab handlers and activity results can reach them.
 */
package com.syrera.habar.home

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.PersistableBundle
import android.provider.ContactsContract
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.syrera.habar.R
import com.syrera.habar.base.EmptyFragment
import com.syrera.habar.base.SessionChatBaseActivity
import com.syrera.habar.calls.CallsManager
import com.syrera.habar.calls.fragment.CallListFragment
import com.syrera.habar.chat.CallsEvent
import com.syrera.habar.chat.ReturnToCallView
import com.syrera.habar.chat.SelectUsersActivity
import com.syrera.habar.chat.managers.DialogsManager
import com.syrera.habar.chat.view.HabarDialogFragment
import com.syrera.habar.contacts.ContactsActivity
import com.syrera.habar.contacts.ContactsCallActivity
import com.syrera.habar.contacts.device.LoadContacts
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.events.AnalyticsService
import com.syrera.habar.events.CustomLocationSet
import com.syrera.habar.events.OnCallIntent
import com.syrera.habar.events.UpdateDialogEvent
import com.syrera.habar.extensions.hideKeyboard
import com.syrera.habar.lent.main.view.LentMainActivity
import com.syrera.habar.lent.main.view.LentMockFragment
import com.syrera.habar.location.HabarLocationManager
import com.syrera.habar.location.user.UsersLocationActivity
import com.syrera.habar.namaz.NamazRootFragment
import com.syrera.habar.payment.PaymentFragment
import com.syrera.habar.search.SearchActivity
import com.syrera.habar.services.BackgroundService
import com.syrera.habar.services.MuteService
import com.syrera.habar.settings.SettingsActivity
import com.syrera.habar.splash.SplashActivity
import com.syrera.habar.utils.ReligionUtils
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.extensions.makeVisible
import com.syrera.habar.utils.extensions.makeVisibleOrGone
import com.syrera.habar.utils.qb.QbSessionStateCallback
import com.quickblox.chat.QBChatService
import com.tbruyelle.rxpermissions.RxPermissions

import kotlinx.android.synthetic.main.activity_home.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Inner adapter and event handlers share the fragment, tab and menu references held here; all of
 * them may be null until the pager, tabs or options menu have been created.
 */
class HomeActivity : SessionChatBaseActivity() {

    companion object {
        val TAG = "#HABAR " + HomeActivity::class.java.simpleName
        const val EXTRA_AZAN_KEY = "extra_azan"
        const val EXTRA_DIALOG_NAME = "dialog_name"
        const val EXTRA_DIALOG_AVATAR_URL = "dialog_avatar_url"

        /**
         * Positions follow the order used in HabarPagerAdapter.getItem; namaz is last, so a count
         * of 4 instead of 5 drops only the namaz page and leaves positions 0 to 3 unchanged.
         */
        const val TAB_COUNT = 5
        const val TAB_PAYMENT = 0
        const val TAB_LENT = 1
        const val TAB_CALLS = 2
        const val TAB_CHATS = 3
        const val TAB_NAMAZ = 4
    }

    override fun getResId() = R.layout.activity_home

    override fun isTranslucent() = true

    private val dialogsManager: DialogsManager = DialogsManager.getInstance()
    private val locationManager: HabarLocationManager = HabarLocationManager.getInstance()
    /**
     * Set only inside HabarPagerAdapter.getItem, so it stays null until the pager creates the
     * chats page.
     */
    private var dialogFragment: HabarDialogFragment? = null
    /**
     * Set only inside HabarPagerAdapter.getItem, so it stays null until the pager creates the
     * calls page.
     */
    private var callListFragment: CallListFragment? = null
    private var returnToCallView: ReturnToCallView? = null

    private var searchMenuItem: MenuItem? = null
    private var newContactMenuItem: MenuItem? = null

    private var lentTab: TabLayout.Tab? = null
    private var chatTab: TabLayout.Tab? = null
    private var callsTab: TabLayout.Tab? = null
    private var paymentTab: TabLayout.Tab? = null
    private var namazTab: TabLayout.Tab? = null

    /**
     * Snapshot of the setting when the activity is built; refreshTabs compares it with the current
     * value on each onStart.
     */
    private var isReligionOn = ReligionUtils.isReligionOn()

    private val callsManager = CallsManager.getInstance()

    /**
     * Built on first access with the flag as it was then; later changes reach it only through
     * setReligionState.
     */
    private val pagerAdapterReligionOn by lazy { HabarPagerAdapter(supportFragmentManager, isReligionOn) }

    private var jobs: JobScheduler? = null

    /**
     * With no thread mode given, EventBus delivers this on the posting thread, and the carried
     * intent is started unchanged.
     */
    @Subscribe()
    fun onNeedIntent(intent: OnCallIntent) {
        startActivity(intent.intent)
    }

    /**
     * An intent with the azan extra set to true opens namaz; a null intent or any other extra
     * lands on chats.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null && intent.getBooleanExtra(EXTRA_AZAN_KEY, false)) {
            moveViewPagerToNamaz()
        } else moveViewPagerToChat()
    }

    /**
     * Analytics are started and logged before super.onCreate, so they run even for a recreated
     * activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AnalyticsService.init()
        AnalyticsService.logLaunchApp()
        AnalyticsService.logVersionUpdate()
        super.onCreate(savedInstanceState)
        setSupportActionBar(toolbar)
        setTitle(R.string.MenuItemDialogs)
        returnToCallView = findViewById(R.id.ac_home_view_return_to_call)

        // If the system service is not a JobScheduler, jobs stays null and no job is scheduled.
        jobs = getSystemService(JOB_SCHEDULER_SERVICE) as? JobScheduler

        // Scanning the pending jobs for id 100 keeps the periodic job from being scheduled again
        // on every onCreate.
        var hasJob = false
        jobs?.allPendingJobs?.forEach {
            if (it.id == 100) {
                hasJob = true
                return@forEach
            }
        }
        if (!hasJob) {
            val muteJobInfo = JobInfo.Builder(100, ComponentName(this, MuteService::class.java))
            muteJobInfo.setExtras(PersistableBundle())
            muteJobInfo.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            // 10 * 60 * 1000 = 600000 ms, so the job runs every ten minutes on any network,
            // charging or not.
            muteJobInfo.setPeriodic(10 * 60 * 1000L).setRequiresCharging(false)
            jobs?.schedule(muteJobInfo.build())
        }
        initLocationUpdates()
    }

    override fun initViews() {
        // A limit of TAB_COUNT - 1 = 4 keeps every page alive once created, so the tag lookups
        // below find any page that was built.
        viewPager?.setOffscreenPageLimit(TAB_COUNT - 1)
        viewPager?.adapter = pagerAdapterReligionOn
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(p0: Int) {}
            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {}
            // Recolours tab icons for the selected page type, then applies per-position rules to
            // menu, fab and action modes.
            override fun onPageSelected(position: Int) {
                // Pages are looked up by the tag FragmentPagerAdapter gives them
                val fragment = supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:$position")

                // A page with no matching branch, or one not yet created (null), changes no icons
                // but still gets the position rules below.
                when {
                    fragment is PaymentFragment -> {
                        paymentTab?.customView?.findViewById<ImageView>(R.id.tab_payment_image)?.setImageResource(R.drawable.ic_tab_payment_active)
                        callsTab?.customView?.findViewById<ImageView>(R.id.tab_bazar_image)?.setImageResource(R.drawable.ic_tab_calls_inactive)
                        chatTab?.customView?.findViewById<ImageView>(R.id.tab_chat_image)?.setImageResource(R.drawable.ic_tab_chat_inactive)
                        lentTab?.customView?.findViewById<ImageView>(R.id.tab_chat_image)?.setImageResource(R.drawable.ic_tab_chat_inactive)
                        if (isReligionOn) namazTab?.customView?.findViewById<ImageView>(R.id.tab_namaz_image)?.setImageResource(R.drawable.ic_tab_namaz_inactive)
                        AnalyticsService.logEvent(AnalyticsService.Companion.EventsNames.PAY_MODE.eventName)
                    }
                    fragment is NamazRootFragment -> {
                        hideKeyboard()
                        EventBus.getDefault().post(CustomLocationSet(false))
                        paymentTab?.customView?.findViewById<ImageView>(R.id.tab_payment_image)?.setImageResource(R.drawable.ic_tab_payment_inactive)
                        callsTab?.customView?.findViewById<ImageView>(R.id.tab_bazar_image)?.setImageResource(R.drawable.ic_tab_calls_inactive)
                        chatTab?.customView?.findViewById<ImageView>(R.id.tab_chat_image)?.setImageResource(R.drawable.ic_tab_chat_inactive)
                        if (isReligionOn) findViewById<ImageView>(R.id.tab_namaz_image).setImageResource(R.drawable.ic_tab_namaz_active)
                    }
                    fragment is HabarDialogFragment -> {
                        hideKeyboard()
                        clearChatTabCounter()
                        paymentTab?.customView?.findViewById<ImageView>(R.id.tab_payment_image)?.setImageResource(R.drawable.ic_tab_payment_inactive)
                        callsTab?.customView?.findViewById<ImageView>(R.id.tab_bazar_image)?.setImageResource(R.drawable.ic_tab_calls_inactive)
                        chatTab?.customView?.findViewById<ImageView>(R.id.tab_chat_image)?.setImageResource(R.drawable.ic_tab_chat_active)
                        if (isReligionOn) findViewById<ImageView>(R.id.tab_namaz_image).setImageResource(R.drawable.ic_tab_namaz_inactive)
                        fabHome.setImageResource(R.drawable.ic_mode_edit_white_24dp)
                    }
                    fragment is CallListFragment -> {
                        hideKeyboard()
                        paymentTab?.customView?.findViewById<ImageView>(R.id.tab_payment_image)?.setImageResource(R.drawable.ic_tab_payment_inactive)
                        callsTab?.customView?.findViewById<ImageView>(R.id.tab_bazar_image)?.setImageResource(R.drawable.ic_tab_calls_active)
                        chatTab?.customView?.findViewById<ImageView>(R.id.tab_chat_image)?.setImageResource(R.drawable.ic_tab_chat_inactive)
                        if (isReligionOn) findViewById<ImageView>(R.id.tab_namaz_image).setImageResource(R.drawable.ic_tab_namaz_inactive)
                        fabHome.setImageResource(R.drawable.ringplus)
                        // Lets the call list's presenter react each time the calls page becomes
                        // visible.
                        fragment.presenter.onPageSelected()
                    }
                }
                // Leaving chats dims the chat tab label and closes the dialog list's action mode;
                // leaving calls closes the call list's action mode.
                if (position != TAB_CHATS) setInactive()
                if (position != TAB_CALLS) callListFragment?.closeActionMode()
                newContactMenuItem?.setVisible(position == TAB_CALLS)
                // The fab has an action only on chats and calls, so it is hidden elsewhere.
                fabHome?.makeVisibleOrGone(position == TAB_CHATS || position == TAB_CALLS)
                // The namaz page is told on every page change whether it is the visible one, so it
                // can start or stop its own work.
                val namazFrag = (supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:" + TAB_NAMAZ) as? NamazRootFragment)
                namazFrag?.onPageSelected(position == TAB_NAMAZ)
            }

        })
        // Tabs are created from the adapter here, so renderTabs must run after this call or
        // getTabAt returns null.
        slidingTabs.setupWithViewPager(viewPager)

        renderTabs()

        // Chats opens the contact picker, calls opens the call contact picker; the fab is hidden
        // on other pages.
        fabHome.setOnClickListener {
            when {
                viewPager.currentItem == TAB_CHATS -> startActivity(Intent(this, ContactsActivity::class.java))
                viewPager.currentItem == TAB_CALLS -> startActivity(Intent(this, ContactsCallActivity::class.java))
                else -> showMessage("Not implemented")
            }
        }


        // Opened by the azan notification while Home was not running: the namaz page, as onNewIntent does.
        if (intent.getBooleanExtra(EXTRA_AZAN_KEY, false)) moveViewPagerToNamaz() else moveViewPagerToChat()

        // The GPS check is posted 500 ms later rather than run inside initViews.
        if (ReligionUtils.isReligionOn())
            Handler().postDelayed( { locationManager.checkGPSOperational(this) }, 500)
    }


    /**
     * Runs on every return to the foreground; the isRegistered check avoids double registration,
     * since unregistering happens only in onDestroy.
     */
    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        // During a live connection the return-to-call bar replaces the toolbar and search and new
        // contact are disabled; the timer starts only once the call itself has started.
        if (callsManager.connectionStarted) {
            returnToCallView?.show()
            toolbar.makeGone()
            if (callsManager.callStarted) returnToCallView?.startTimer(callsManager.callStartedAt)
            blockUI()
        } else {
            returnToCallView?.hide()
            toolbar.makeVisible()
            unBlockUI()
        }
        refreshTabs()
    }

    /**
     * When the setting changed, the adapter count goes from 5 to 4 or back, tab views are set
     * again and the pager returns to chats.
     */
    private fun refreshTabs() {
        val value = ReligionUtils.isReligionOn()
        if (isReligionOn != value) {
            isReligionOn = value
            pagerAdapterReligionOn.setReligionState(value)
            renderTabs()
            moveViewPagerToChat()
        }
    }

    /**
     * The !! calls require tabs to exist at these positions; the namaz tab is touched only when
     * religion is on, since with 4 tabs position 4 is null.
     */
    private fun renderTabs() {
        lentTab = slidingTabs.getTabAt(TAB_LENT)
        lentTab!!.setCustomView(getTabView(TAB_LENT, R.layout.tab_lent))

        // Clearing stops listeners from piling up across calls, but also drops the one
        // setupWithViewPager added, which is why onTabSelected moves the pager itself.
        slidingTabs.clearOnTabSelectedListeners()
        slidingTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(p0: TabLayout.Tab?) {}

            override fun onTabSelected(tab: TabLayout.Tab) {
                // The feed tab never shows its page: it opens LentMainActivity and 500 ms later
                // puts the pager back on chats.
                if (tab.getPosition() == TAB_LENT) {
                    LentMainActivity.start(this@HomeActivity)
                    android.os.Handler().postDelayed({ moveViewPagerToChat() }, 500)
                } else {
                    tab.select()
                    viewPager.setCurrentItem(tab.getPosition())
                }
            }

            override fun onTabUnselected(p0: TabLayout.Tab?) {}
        })

        paymentTab = slidingTabs.getTabAt(TAB_PAYMENT)
        paymentTab!!.setCustomView(getTabView(TAB_PAYMENT, R.layout.tab_payment))

        callsTab = slidingTabs.getTabAt(TAB_CALLS)
        callsTab!!.setCustomView(getTabView(TAB_CALLS, R.layout.tab_bazar))
        chatTab = slidingTabs.getTabAt(TAB_CHATS)
        chatTab!!.setCustomView(getTabView(TAB_CHATS, R.layout.tab_chat))

        if (ReligionUtils.isReligionOn()) {
            namazTab = slidingTabs.getTabAt(TAB_NAMAZ)
            namazTab!!.setCustomView(getTabView(TAB_NAMAZ, R.layout.tab_namaz))
        }
    }

    /**
     * Only RESULT_OK results are handled; any other request code, such as 174, 176 or 1612 used by
     * the menu, is logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // With data, the returned dialog id is reported through dialogsManager; without
                // data, the whole dialog list reloads; both need the chats fragment to exist.
                165 -> if (data != null) {
                    val dialogId = data.getStringExtra("KEY_DIALOG_ID")
                    if (dialogFragment != null) dialogsManager.notifyDialogUpdated(dialogId)
                } else if (dialogFragment != null) dialogFragment?.updateDialogsList()
                // 180 is the code used when opening settings; a successful return restarts through
                // SplashActivity and closes this screen.
                180 -> {
                    startActivity(Intent(this, SplashActivity::class.java))
                    finish()
                }
                else -> Log.e(TAG, "ELSE???")
            }
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Only the action bar title is set; the base implementation is not called.
     */
    override fun setTitle(title: CharSequence) {
        supportActionBar?.title = title
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.base_menu, menu)
        searchMenuItem = menu.findItem(R.id.menu_base_search)
        newContactMenuItem = menu.findItem(R.id.menu_base_new_contact)
        // The menu may be built after onStart ran blockUI on null items, so the in-call state is
        // applied again here.
        if (callsManager.connectionStarted) blockUI()
        menu.findItem(R.id.menu_base_version).title = "v1.1.5(212)"
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Every handled item returns true; unknown items go to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_base_search -> startActivity(Intent(this, ContactsActivity::class.java))
            R.id.menu_base_newgroup -> SelectUsersActivity.startForResult(this, null, 174)
            R.id.menu_base_settings -> {
                intent = Intent(this, SettingsActivity::class.java)
                startActivityForResult(intent, 180)
            }
            // The system contact insert screen opens only if READ_CONTACTS is granted; a denial
            // does nothing.
            R.id.menu_base_new_contact -> RxPermissions(this).request(Manifest.permission.READ_CONTACTS)
                    .subscribe {
                        if (it) {
                            val intent = Intent(Intent.ACTION_INSERT)
                            intent.type = ContactsContract.RawContacts.CONTENT_TYPE
                            startActivityForResult(intent, 176)
                        }
                    }
            R.id.menu_base_search_text -> startActivityForResult(Intent(this, SearchActivity::class.java), 1612)
            R.id.menu_base_geo -> {
                val intent = Intent(this, UsersLocationActivity::class.java)
                startActivity(intent)
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Forwards the session result to every attached fragment implementing QbSessionStateCallback,
     * then loads contacts only on success with a logged-in chat.
     */
    @SuppressLint("RestrictedApi")
    override fun onSessionCreated(success: Boolean) {
        if (supportFragmentManager != null) {
            val fragments = supportFragmentManager.fragments
            if (fragments != null) {
                fragments.filterIsInstance<QbSessionStateCallback>()
                        .forEach { it.onSessionCreated(success) }
            }
        }

        if (success) {
            if (QBChatService.getInstance().isLoggedIn) LoadContacts.load()
        }
    }

    /**
     * Each tab layout must contain a TextView with id badge_counter, or the cast fails; the badge
     * starts as "0" and hidden.
     */
    private fun getTabView(position: Int, layout: Int): View {
        val view = LayoutInflater.from(this).inflate(layout, null)
        val badge = view.findViewById<View>(R.id.badge_counter) as TextView
        badge.text = "0"
        badge.visibility = View.INVISIBLE
        return view
    }

    /**
     * Location updates run only when religion is on and no custom location is set; otherwise they
     * are stopped.
     */
    @SuppressLint("MissingPermission")
    private fun initLocationUpdates() {
        if (!locationManager.hasCustomLocation() && ReligionUtils.isReligionOn()) {
            HabarLocationManager.handleLocationUpdates(this)
        } else {
            HabarLocationManager.unhandleLocationUpdates(this)
        }
    }

    /**
     * Shows the unread count from ChatHelper on the chat tab; if chats is the selected tab, the
     * badge is cleared again at once.
     */
    fun updateChatTab() {
        val chatTab = slidingTabs.getTabAt(TAB_CHATS)
        val badge = chatTab?.customView?.findViewById<View>(R.id.badge_counter) as TextView
        badge.text = ChatHelper.unreadMessageCount.toString()
        badge.visibility = View.VISIBLE
        if (slidingTabs.selectedTabPosition == TAB_CHATS) {
            clearChatTabCounter()
        }
    }

    /**
     * Dims the chat tab label to white66 and closes the dialog list's action mode; the counter is
     * left as is.
     */
    fun setInactive() {
        dialogFragment?.closeActionMode()
        val tab = slidingTabs.getTabAt(TAB_CHATS)
        tab?.customView?.let {
            val badge = it.findViewById<View>(R.id.badge_counter) as TextView
            val name = it.findViewById<View>(R.id.tab_name) as TextView
            name.setTextColor(ContextCompat.getColor(this, R.color.white66))
        }
    }

    /**
     * Restores the white label and hides the badge with "0"; every step is null-safe, so a missing
     * tab or view changes nothing.
     */
    fun clearChatTabCounter() {
        val tab = slidingTabs.getTabAt(TAB_CHATS)
        val view = tab?.customView
        val badge = view?.let { it.findViewById<View>(R.id.badge_counter) as TextView }
        val name = view?.findViewById<TextView>(R.id.tab_name)
        name?.setTextColor(ContextCompat.getColor(this, R.color.white))
        badge?.text = "0"
        badge?.visibility = View.INVISIBLE
    }

    /**
     * Asks BackgroundService to bring the current call back, passing the current dialog id from
     * callsManager.
     */
    private fun returnToCall() {
        startService(BackgroundService.getCallIntent(this, false, listOf(), callsManager.dialogId
                ?: ""))
    }

    /**
     * Delivered on the main thread because it touches tab views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateDialogEvent(event: UpdateDialogEvent) {
        updateChatTab()
    }

    /**
     * Accepted calls start the bar timer, return-to-call reopens the call, and ending restores the
     * toolbar and menu; other types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCallEvent(event: CallsEvent) {
        when (event.type) {
            CallsEvent.CallType.CALL_ACCEPTED -> returnToCallView?.startTimer(callsManager.callStartedAt)
            CallsEvent.CallType.RETURN_TO_CALL -> returnToCall()
            CallsEvent.CallType.END_CALL -> {
                returnToCallView?.hide()
                toolbar.makeVisible()
                unBlockUI()
            }
            else -> {
            }
        }
    }

    /**
     * Sets the pager, selects the tab and moves the indicator without animation offset, so both
     * stay in step.
     */
    fun moveViewPagerToChat() {
        viewPager?.setCurrentItem(TAB_CHATS)
        slidingTabs.getTabAt(TAB_CHATS)?.select()
        slidingTabs.setScrollPosition(TAB_CHATS, 0f, true)
    }

    /**
     * Also hides the splash view if it is present and tells the namaz page it is now visible.
     */
    private fun moveViewPagerToNamaz() {
        viewPager?.setCurrentItem(TAB_NAMAZ)
        findViewById<View>(R.id.splash)?.setVisibility(View.GONE)
        val namazFrag = supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:" + TAB_NAMAZ) as? NamazRootFragment
        namazFrag?.onPageSelected(true)
    }

    /**
     * Works on the menu items only after onCreateOptionsMenu has set them; before that it changes
     * nothing.
     */
    private fun blockUI() {
        newContactMenuItem?.setEnabled(false)
        searchMenuItem?.setEnabled(false)
    }

    private fun unBlockUI() {
        newContactMenuItem?.setEnabled(true)
        searchMenuItem?.setEnabled(true)
    }

    /**
     * Inner so getItem can store the calls and chats fragments on the activity; getItem runs only
     * when the pager needs a page it has not built yet.
     */
    inner class HabarPagerAdapter(fm: FragmentManager, private var isReligionOn: Boolean) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            return when (position) {
                TAB_PAYMENT -> PaymentFragment()
                TAB_LENT -> LentMockFragment()
                TAB_CALLS -> {
                    val fragment = CallListFragment.newInstance()
                    callListFragment = fragment
                    fragment
                }
                TAB_CHATS -> {
                    val fragment = HabarDialogFragment.newInstance()
                    dialogFragment = fragment
                    fragment
                }
                TAB_NAMAZ -> NamazRootFragment.newInstance()
                else -> {
                    EmptyFragment.newInstance()
                }
            }
        }

        /**
         * With religion on this is 5, otherwise 4, which drops the last position, namaz.
         */
        override fun getCount(): Int {
            return if (isReligionOn) TAB_COUNT else TAB_COUNT - 1
        }

        /**
         * notifyDataSetChanged makes the pager and its linked TabLayout pick up the new count.
         */
        fun setReligionState(religionOn: Boolean) {
            isReligionOn = religionOn
            notifyDataSetChanged()
        }
    }
}
