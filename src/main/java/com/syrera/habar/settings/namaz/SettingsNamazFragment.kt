/*
 * Shows and edits the prayer-time settings: where the location comes from, the Friday
 * notification, automatic versus manual calculation, and captions for the calculation method, Asr
 * method, high-latitude rule and per-prayer offsets. initViews loads the saved values into the
 * switches before it attaches their listeners. Picking a custom location starts a place picker;
 * its result comes back in onActivityResult, which saves it to shared preferences, reschedules the
 * notification jobs and posts a sticky CustomLocationSet event. The Friday switch goes through the
 * presenter, which answers through initFridayJob, removeFridayJob or noConnectionError. Captions
 * are rebuilt from preferences on start, after defaults are reset and on each OffsetChangedEvent,
 * which arrives only between onStart and onStop.
 */
package com.syrera.habar.settings.namaz

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView

import com.google.android.gms.location.places.ui.PlacePicker
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.syrera.habar.BaseFragment
import com.syrera.habar.R
import com.syrera.habar.azan.fragment.NamazListFragment
import com.syrera.habar.events.AnalyticsService
import com.syrera.habar.events.CustomLocationSet
import com.syrera.habar.location.HabarLocationManager
import com.syrera.habar.utils.NamazCalcSettings
import com.syrera.habar.utils.NamazOffset
import com.syrera.habar.utils.ReligionUtils
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.Toaster
import com.syrera.habar.utils.namaz.NamazNotificationHelper
import com.pixplicity.easyprefs.library.Prefs

import java.io.File

import kotlinx.android.synthetic.main.fragment_settings_namaz.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class SettingsNamazFragment : BaseFragment<SettingsNamazCallbackListener>(),
    ISettingsNamazView {

    override fun getLayout() = R.layout.fragment_settings_namaz
    /**
     * This is read when the fragment is created and updated after each logged change, so
     * onDestroyView logs a change only once.
     */
    private var isAutoCalcOnAtStart = SharedPrefsHelper.getInstance().get(PREFS_AUTO_CALC, true)

    /**
     * The presenter gets this fragment as its view and reports back through the ISettingsNamazView
     * callbacks below.
     */
    private val presenter: SettingsNamazPresenter = SettingsNamazPresenter(this)
    private val locationManager = HabarLocationManager.getInstance()

    /**
     * Request code that the custom-location button passes to the picker and that onActivityResult
     * checks before it reads the result.
     */
    val PLACE_PICKER_REQUEST = 1
    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled pick or a null result intent leaves the stored location, the caption and the
        // scheduled jobs as they were.
        if (requestCode == PLACE_PICKER_REQUEST
            && (resultCode == Activity.RESULT_OK && data != null)
        ) {

            val place = PlacePicker.getPlace(activity, data)

            // The same coordinate keys are read by the custom-location button to bound the next
            // picker, and the title key is read by initViews to restore the caption.
            SharedPrefsHelper.getInstance()
                .save("custom_location_latitude", place.latLng.latitude)
            SharedPrefsHelper.getInstance()
                .save("custom_location_longitude", place.latLng.longitude)
            SharedPrefsHelper.getInstance().save("custom_location_title", place.name)
            Log.d("#HABAR ", "place.name = " + place.name)
            view!!.settingsNamazLocationCustomText.text = place.name
            // A Location is built from the picked point so that the notification jobs are
            // scheduled for it at once, without waiting for a location update.
            val loc = Location("gps")
            loc.latitude = place.latLng.latitude
            loc.longitude = place.latLng.longitude
            NamazNotificationHelper.initJobs(loc)
            // The event is sticky, so subscribers that register later still get the latest value;
            // true here means a custom location is in use, the same value the location switch
            // posts as !isChecked when it is turned off.
            EventBus.getDefault().postSticky(CustomLocationSet(true))
        }
    }


    var listener: SettingsNamazCallbackListener? = null

    /**
     * The listener is set only when the host activity implements the callback interface; otherwise
     * it stays null and the offsets button does nothing.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is SettingsNamazCallbackListener) {
            listener = context
        }
    }


    /**
     * Registering here means onOffsetChanged runs only while the fragment is started; initCaptions
     * refreshes the captions when the user comes back from a sub-page that changed a setting.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)

        initCaptions()
    }

    /**
     * Unregistering here balances the register call in onStart, so the next onStart can register
     * again without EventBus rejecting a second registration.
     */
    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Navigating to a sub-page replaces this fragment and destroys its view, so this check also
     * runs on each navigation, not only when the user leaves the screen.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val isAutoCalcNow = view!!.settingsNamazAutoCalculationSwitch.isChecked
        if (isAutoCalcNow != isAutoCalcOnAtStart) {
            // The logged value names the state of manual setup, the opposite of the switch:
            // turning automatic calculation on logs the first label.
            val eventValue = if (isAutoCalcNow) {
                "Выкл."
            } else {
                "Вкл."
            }
            AnalyticsService.logEvent(
            AnalyticsService.Companion.EventsNames.SETTINGS_NAMAZ_TIMES.eventName,
            "Ручная настройка",
            eventValue
            )
            isAutoCalcOnAtStart = isAutoCalcNow
        }
    }

    override fun initViews() {
        // The location switch is set before its listener is attached, so restoring the saved
        // choice does not run it or open the place picker.
        if (SharedPrefsHelper.getInstance().hasCustomLocation()) {
            view!!.settingsNamazLocationSwitch.isChecked = false
            view!!.settingsNamazLocationCustomText
                    .text = SharedPrefsHelper.getInstance().get("custom_location_title") as CharSequence?
        } else {
            view!!.settingsNamazLocationSwitch.isChecked = true
        }
        // The custom-location button is shown only while automatic location is off.
        view!!.settingsNamazLocationCustomBtn.visibility = if (view!!.settingsNamazLocationSwitch.isChecked) View.GONE else View.VISIBLE
        // Turning the switch on resumes location updates when ReligionUtils.isReligionOn() is
        // true, drops the custom coordinates and posts false. Turning it off stops the updates and
        // clicks the custom button, so the picker opens at once.
        view!!.settingsNamazLocationSwitch.setOnCheckedChangeListener { button, isChecked ->
            view!!.settingsNamazLocationCustomBtn.visibility =  if (isChecked) View.GONE else View.VISIBLE
            if (isChecked) {
                if (ReligionUtils.isReligionOn()) {
                    activity?.let { HabarLocationManager.handleLocationUpdates(it) }
                }
                // With the coordinates gone, the next custom pick opens the picker without bounds.
                SharedPrefsHelper.getInstance().delete("custom_location_latitude")
                SharedPrefsHelper.getInstance().delete("custom_location_longitude")
                EventBus.getDefault().postSticky(CustomLocationSet(!isChecked))
            } else {
                activity?.let { HabarLocationManager.unhandleLocationUpdates(it) }
                view!!.settingsNamazLocationCustomBtn.callOnClick()
            }
        }

        // The Friday switch is loaded from Prefs before its listener is attached, so restoring it
        // does not ask the presenter again.
        view!!.settingsNamazFridayNotificateSwitch.isChecked =
                Prefs.getBoolean(PREFS_FRIDAY_NOTIFICATE, false)
        view!!.settingsNamazFridayNotificateSwitch.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    // The progress bar stays visible until initFridayJob or removeFridayJob hides
                    // it.
                    if (isChecked) {
                        view!!.settingsNamazFridayNotificatePb.visibility = View.VISIBLE
                        presenter.checkIsFridayPostcardUploaded()
                    } else {
                        removeFridayJob()
                    }
                }

            }
        )



        view!!.settingsNamazLocationCustomBtn.setOnClickListener(
            object : View.OnClickListener {
                @SuppressLint("ResourceType")
                @Suppress("DEPRECATION")
                override fun onClick(v: View?) {
                    // The last custom point bounds the picker to ±0.1 degrees on each axis; for
                    // example, 40.0 and 20.0 give a box from 39.9, 19.9 to 40.1, 20.1.
                    val latitude =
                        SharedPrefsHelper.getInstance().get("custom_location_latitude") as Float?
                    val longitude =
                        SharedPrefsHelper.getInstance().get("custom_location_longitude") as Float?
                    if (latitude != null && longitude != null) {
                        val builder = PlacePicker.IntentBuilder().setLatLngBounds(
                            LatLngBounds(
                                LatLng(
                                    latitude - 0.1,
                                    longitude - 0.1
                                ), LatLng(latitude + 0.1, longitude + 0.1)
                            )
                        )


                        startActivityForResult(builder.build(activity), PLACE_PICKER_REQUEST)
                    } else {
                        val builder = PlacePicker.IntentBuilder()

                        startActivityForResult(builder.build(activity), PLACE_PICKER_REQUEST)
                    }
                }
            }
        )
        view!!.settingsNamazAdhan.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    openAdhanFragment()
                }
            }
        )
        view!!.settingsNamazAutoCalculationBtn.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // performClick toggles the switch and runs its click listener, so tapping the
                    // row behaves the same as tapping the switch.
                    view!!.settingsNamazAutoCalculationSwitch.performClick()
                }
            }
        )
        // This is a click listener, not a checked-change listener, so setting isChecked in code
        // below does not fire it; that is why enableCustomCalculations is then called by hand.
        view!!.settingsNamazAutoCalculationSwitch.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    enableCustomCalculations(view!!.settingsNamazAutoCalculationSwitch.isChecked)
                }
            }
        )
        view!!.settingsNamazCalcOffsetsBtn.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    listener?.openOffsetsPage()
                }
            }
        )
        view!!.settingsNamazCalcTypeBtn.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    openCalcTypeFragment()
                }
            }
        )

        view!!.settingsNamazCalcAsrBtn.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    openAsrFragment()
                }
            }
        )

        view!!.settingsNamazCalcHighLatitudeBtn.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    openHighLatsFragment()
                }
            }
        )



        view!!.settingsNamazAutoCalculationSwitch.isChecked =
                SharedPrefsHelper.getInstance().get(PREFS_AUTO_CALC, true) as Boolean
        // With automatic calculation on, this call resets every offset and method to its default
        // each time the view is built.
        enableCustomCalculations(view!!.settingsNamazAutoCalculationSwitch.isChecked)

        initCaptions()
    }

    private val TAG = ("#HABAR " + SettingsNamazFragment::class.java.simpleName)
    /**
     * Uses the last known location when there is one. Otherwise it asks for a single fix, and the
     * preference is set to true only after a location arrives. On error the switch is reset
     * through removeFridayJob, but only if the view still exists, because the callback can arrive
     * after the view is gone.
     */
    override fun initFridayJob(file: File) {
        val loc = locationManager.getLastLocation()
        if (loc != null) {
            Prefs.putBoolean(PREFS_FRIDAY_NOTIFICATE, true)
            view!!.settingsNamazFridayNotificatePb.visibility = View.GONE
            NamazNotificationHelper.initFridayJob(loc)
        } else {
            activity?.let { activity ->
                locationManager
                    .getSingleLocation(activity, false)
                    .subscribe(
                    {
                        if (it != null) {
                            Prefs.putBoolean(PREFS_FRIDAY_NOTIFICATE, true)
                            view?.settingsNamazFridayNotificatePb?.visibility = View.GONE
                            NamazNotificationHelper.initFridayJob(it)
                        }
                    },
                    {
                        Log.e(TAG, it.message, it)
                        if (view != null) removeFridayJob()
                    }
                )
            }
        }
    }
    /**
     * The listener is detached while the switch is unchecked, so setting isChecked to false does
     * not call back into this method. Then a listener that behaves like the one set in initViews
     * is attached again, and the scheduled Friday job is cleared.
     */
    override fun removeFridayJob() {
        Log.d(TAG, "remove friday job")
        view!!.settingsNamazFridayNotificatePb.visibility = View.GONE
        Prefs.putBoolean(PREFS_FRIDAY_NOTIFICATE, false)
        view!!.settingsNamazFridayNotificateSwitch.setOnCheckedChangeListener(null)
        view!!.settingsNamazFridayNotificateSwitch.isChecked = false
        view!!.settingsNamazFridayNotificateSwitch.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    if (isChecked) {
                        view!!.settingsNamazFridayNotificatePb.visibility = View.VISIBLE
                        presenter.checkIsFridayPostcardUploaded()
                    } else {
                        removeFridayJob()
                    }
                }

            }
        )

        NamazNotificationHelper.clearFridayJob()
    }
    /**
     * Only a toast is shown here; the switch and the Friday preference are left unchanged.
     */
    override fun noConnectionError() {
        Toaster.longToast(getString(R.string.NoConnectionWithServer))
    }
    /**
     * Each open method replaces the R.id.fragment container and adds the transaction to the back
     * stack, so Back returns to this screen, where onStart refreshes the captions.
     */
    private fun openAdhanFragment() {
        activity?.let {
            it.supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment, NamazListFragment.newInstance())
                    .addToBackStack(null)
                    .commit()
        }
    }

    private fun openCalcTypeFragment() {
        activity?.let {
            it.supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment, SettingsNamazCalcTypeFragment.newInstance())
                    .addToBackStack(null)
                    .commit()
        }
    }

    private fun openAsrFragment() {
        activity?.let {
            it.supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment, SettingsNamazAsrFragment.newInstance())
                    .addToBackStack(null)
                    .commit()
        }
    }

    private fun openHighLatsFragment() {
        activity?.let {
            it.supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment, SettingsNamazHighLatsFragment.newInstance())
                    .addToBackStack(null)
                    .commit()
        }
    }

    /**
     * Called from onStart, initViews, setDefaultsNamazCalcSettings and onOffsetChanged; each
     * caller needs the view to exist.
     */
    fun initCaptions() {
        view!!.settingsNamazCalcTypeOffsetsText.text = getNamazOffsetsString()
        populateControl(view!!.settingsNamazCalcTypeText,
            NamazCalcSettings.CALC_METHOD,
            R.array.namaz_calc_type_items)
        populateControl(view!!.settingsNamazCalcTypeAsrText,
            NamazCalcSettings.ASR_CALC_METHOD,
            R.array.namaz_calc_asr_items)
        populateControl(view!!.settingsNamazCalcHighLatitudeText,
            NamazCalcSettings.HIGH_LATS_METHOD,
            R.array.namaz_calc_high_lats_items)
    }

    /**
     * Offsets are listed in the order Fajr, Shuruk, Zuhr, Asr, Magrib, Isha; for example, a stored
     * 55 shows as -5, and all defaults give "0, 0, 0, 0, 0, 0".
     */
    private fun getNamazOffsetsString(): String {
        // offsets are stored shifted by 60, so 60 means no offset
        var offsets = "" + ((SharedPrefsHelper.getInstance().get(NamazOffset.FAJR.text, 60) as Int) - 60)
        offsets += ", " +((SharedPrefsHelper.getInstance().get(NamazOffset.SHURUK.text,   60) as Int) - 60)
        offsets += ", " +((SharedPrefsHelper.getInstance().get(NamazOffset.ZUHR.text,  60) as Int) - 60)
        offsets += ", " +((SharedPrefsHelper.getInstance().get(NamazOffset.ASR.text,   60) as Int) - 60)
        offsets += ", " +((SharedPrefsHelper.getInstance().get(NamazOffset.MAGRIB.text,   60) as Int) - 60)
        offsets += ", " +((SharedPrefsHelper.getInstance().get(NamazOffset.ISHA.text,   60) as Int) - 60)
        return offsets
    }

    /**
     * enabled means automatic calculation; it hides the manual section, saves the flag and, when
     * on, restores all defaults.
     */
    private fun enableCustomCalculations(enabled: Boolean) {
        view!!.settingsNamazCustoms.visibility = if (enabled) View.GONE else View.VISIBLE
        SharedPrefsHelper.getInstance().save(PREFS_AUTO_CALC, enabled)
        if (enabled) {
            setDefaultsNamazCalcSettings()
        }
    }

    /**
     * A stored offset of 60 means zero minutes, and method index 0 selects the first entry of each
     * caption array. The call to initCaptions at the end makes the screen show the reset values.
     */
    private fun setDefaultsNamazCalcSettings() {
        SharedPrefsHelper.getInstance().save(NamazOffset.FAJR.text, 60)
        SharedPrefsHelper.getInstance().save(NamazOffset.SHURUK.text, 60)
        SharedPrefsHelper.getInstance().save(NamazOffset.ZUHR.text, 60)
        SharedPrefsHelper.getInstance().save(NamazOffset.ASR.text, 60)
        SharedPrefsHelper.getInstance().save(NamazOffset.MAGRIB.text, 60)
        SharedPrefsHelper.getInstance().save(NamazOffset.ISHA.text, 60)
        SharedPrefsHelper.getInstance().save(NamazCalcSettings.CALC_METHOD.text, 0)
        SharedPrefsHelper.getInstance().save(NamazCalcSettings.HIGH_LATS_METHOD.text, 0)
        SharedPrefsHelper.getInstance().save(NamazCalcSettings.ASR_CALC_METHOD.text, 0)
        SharedPrefsHelper.getInstance().save(NamazCalcSettings.CALC_METHOD_CUSTOM_FAJR_VALUE.text, 16F)
        SharedPrefsHelper.getInstance().save(NamazCalcSettings.CALC_METHOD_CUSTOM_ISHA_VALUE.text, 15F)
        initCaptions()
    }


    /**
     * The stored index picks an entry from the string array, so it must lie within the array's
     * bounds; with no saved value, 0 gives the first entry.
     */
    fun populateControl(view: TextView, type: NamazCalcSettings,
                        resource: Int) {
        val currentId = SharedPrefsHelper.getInstance().get(type.text, 0)
        val works = resources.getStringArray(resource)
        view.text = works[currentId]
    }

    /**
     * Posted by the offsets page; EventBus delivers on the posting thread by default, and this
     * handler changes views, so it must be posted from the main thread.
     */
    @Subscribe
    fun onOffsetChanged(event: SettingsNamazOffsetsFragment.OffsetChangedEvent) {
        initCaptions()
    }

    companion object {
        /**
         * This key lives in the Prefs store, while the automatic-calculation flag below lives in
         * SharedPrefsHelper.
         */
        const val PREFS_FRIDAY_NOTIFICATE = "prefs_friday_notificate"
        private const val PREFS_AUTO_CALC = "prefs_auto_calc"

        /**
         * Creates the fragment with an empty arguments bundle; nothing in this file reads it.
         */
        fun newInstance() = SettingsNamazFragment().apply {
            arguments = Bundle()
        }
    }
}
