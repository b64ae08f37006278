/*
 * Shows one prayer's time, title, background and alarm state on a splash screen, built from a
 * NamazWithTime passed to newInstance. That object travels in the arguments bundle under DATA and
 * is read back by a delegate, so the fragment has to be created through newInstance to work. A tap
 * on the alarm icon opens the azan list with this prayer's settings, and a tap on the kibla icon
 * opens the kibla screen. The city line shows a custom location title if one is saved, and
 * otherwise a saved address that is loaded asynchronously.
 */
package com.syrera.habar.namaz

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.syrera.habar.R
import com.syrera.habar.azan.AzanListActivity
import com.syrera.habar.events.AnalyticsService
import com.syrera.habar.extensions.BundleExtractorDelegate
import com.syrera.habar.location.HabarLocationManager
import com.syrera.habar.namaz.kibla.KiblaActivity
import com.syrera.habar.utils.RxUtils
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.TimeUtils
import com.syrera.habar.utils.extensions.setImageDrawable
import com.syrera.habar.utils.namaz.NamazState
import com.syrera.habar.utils.namaz.NamazWithTime
import java.io.Serializable
import kotlin.reflect.KProperty
import kotlinx.android.synthetic.main.fragment_namaz_splash.*
import org.jetbrains.anko.onClick

class SplashNamazFragment : Fragment() {

    companion object {

        val TAG = "#HABAR " + SplashNamazFragment::class.java.simpleName
        val DATA = SplashNamazFragment::class.java.simpleName + "data"

        fun newInstance(namaz: NamazWithTime): SplashNamazFragment {
            val splashFragment = SplashNamazFragment()
            val bundle = Bundle()
            bundle.putSerializable(DATA, namaz)
            splashFragment.arguments = bundle
            return splashFragment
        }
    }

    // Reads the namaz passed in the fragment arguments under DATA
    private var namazWithTime: NamazWithTime by BundleExtractorDelegate { thisRef: Fragment, property: KProperty<*> ->
        val key = DATA
        // A value of another type throws ClassCastException here; a missing value fails at the
        // cast below, since null cannot be cast to the non-null NamazWithTime.
        val value = thisRef.arguments?.get(key)
        if (value != null && value !is NamazWithTime) {
            throw ClassCastException("Property for $key has different class type")
        }
        value as NamazWithTime
    }
    private var locationManager = HabarLocationManager.getInstance()

    private fun onAlarmClick() {
        // Only the settings are sent, not the prayer time.
        startActivity(Intent(activity, AzanListActivity::class.java)
                .putExtra(AzanListActivity.NAMAZ_KEY, namazWithTime.namazSettings as Serializable))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_namaz_splash, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    private fun initUI() {

        val namazFinalTime = namazWithTime.date.time

        namazSplashTimeTextView.text = TimeUtils.getTime(namazFinalTime)
        namazSplashBackgroundImageView.setImageDrawable(namazWithTime.namazSettings.namaz.drawableResId)
        // A when used as an expression must be exhaustive, so adding a NamazState value requires a
        // branch here; DEFAULT and AZAN share the on icon.
        namazSplashAlarmImageView.setImageResource(when (namazWithTime.namazSettings.namazState) {
            NamazState.DEFAULT, NamazState.AZAN -> R.drawable.ic_namaz_tab_on
            NamazState.NO -> R.drawable.ic_namaz_tab_off
            NamazState.MUTE -> R.drawable.ic_namaz_tab_mute
        })
        namazSplashEventNameTextView.setText(namazWithTime.namazSettings.namaz.titleResId)

        namazSplashAlarmImageView.onClick {
            onAlarmClick()
        }

        namazSplashKiblaImageView.setImageResource(R.drawable.icon_kibla)

        namazSplashKiblaImageView.onClick {
            AnalyticsService.logEvent(AnalyticsService.Companion.EventsNames.SCREEN_OPEN_KIBLA.eventName)
            startActivity(Intent(activity, KiblaActivity::class.java))
        }

        // Set hint text
        namazCityTextView.setText(R.string.NamazWaitingForLocationUpdate)
        // try get current location details
        if (SharedPrefsHelper.getInstance().hasCustomLocation()) {
            // The title is read from the prefs key custom_location_title and shown as it is, even
            // if it is null.
            namazCityTextView.text = SharedPrefsHelper.getInstance().get<String?>("custom_location_title")
        } else {
            // The text stays empty until the saved address arrives, and it stays empty if the
            // address is null or the load fails.
            namazCityTextView.text = ""
            // Skipped when the fragment has no activity, which leaves the line empty.
            activity?.let {
                locationManager.getSavedLocationAddressAsync(it)
                        .compose(RxUtils.applySingleSchedulers<String?>())
                        .subscribe({ locationTitle ->
                            if (locationTitle != null && namazCityTextView != null) {
                                namazCityTextView.text = locationTitle
                            }
                        }, { error ->
                            Log.e(TAG, error.message, error)
                        })
            }
        }
    }
}
