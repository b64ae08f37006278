/*
 * Supplies the app's current location and keeps it saved. A custom location from the preferences
 * helper, when present, overrides everything; otherwise getLocation streams high-accuracy fixes,
 * and each fix is cached in memory and written to Prefs, where getSavedLocation and the
 * reverse-geocoding helpers read it back. Before live updates start, a non-cancelable dialog can
 * offer to open the location settings, with a flag that keeps a second copy from opening while one
 * is up. The companion holds the lazily created singleton and registers or removes low-power fused
 * updates delivered to UpdateNamazesService through one shared PendingIntent.
 */
package com.syrera.habar.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.syrera.habar.HabarApp
import com.syrera.habar.R
import com.syrera.habar.services.UpdateNamazesService
import com.syrera.habar.utils.SharedPrefsHelper
import com.pixplicity.easyprefs.library.Prefs
import java.io.IOException
import java.util.concurrent.Callable
import org.greenrobot.eventbus.EventBus
import pl.charmas.android.reactivelocation.ReactiveLocationProvider
import rx.Observable
import rx.Single
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class HabarLocationManager private constructor() {
  /**
   * Set only by setLastLocation and by each emission of getLocation; getSavedLocation does not
   * fill it.
   */
  private var lastLocation: Location? = null
  /**
   * True from the moment the GPS dialog is shown until either of its buttons is pressed, so
   * checkGPSOperational will not stack dialogs.
   */
  private var isLocationDialogShowed = false

  fun getLastLocation(): Location? {
    return lastLocation
  }

  fun setLastLocation(location: Location?) {
    this.lastLocation = location
  }

  /**
   * Updates lastLocation and the saved location on each received location
   *
   * @return [Observable] of Location
   */
  @SuppressLint("MissingPermission")
  fun getLocation(context: Context, showDialog: Boolean = true): Observable<Location?> {
    // A custom location wins outright: it is emitted once, with no permission check, no dialog and
    // nothing written to Prefs.
    if (hasCustomLocation()) {
      return Observable.just<Location?>(getCustomLocation())
    }
    if (showDialog) {
      checkGPSOperational(context)
    }
    // Without fine-location permission the stream emits a single null, so subscribers must handle
    // a null location.
    if (!isPermissionGranted()) {
      return Observable.just<Location?>(null)
    }
    // Interval is in milliseconds, so 60000 asks for a fix about once a minute, for at most 100
    // updates.
    val request: LocationRequest = LocationRequest.create()
      .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
      .setNumUpdates(100)
      .setInterval(60000)
    return ReactiveLocationProvider(context).getUpdatedLocation(request)
      .doOnNext { location: Location? ->
        Log.d(TAG, "location updated " + location!!.latitude + " - " + location.longitude)
        // Caching and persisting each fix here is what later lets getSavedLocation and
        // getSavedLocationAddress work without a live stream.
        this@HabarLocationManager.lastLocation = location
        saveLocation(lastLocation!!)
      }
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
  }

  fun getSingleLocation(context: Context, showDialog: Boolean = true): Single<Location?> {
    // Takes the first emission: the custom location or null immediately in those cases, otherwise
    // the first live fix, after which first() unsubscribes and the updates stop.
    return getLocation(context, showDialog).first().toSingle()
  }

  fun checkGPSOperational(context: Context) {
    if (context !is Activity) {
      return
    }
    // Shows the dialog only when permission is held, GPS is off and no dialog is already open;
    // non-Activity contexts return early because a dialog needs a window.
    if (isPermissionGranted() && !isGPSEnabled(context) && !isLocationDialogShowed) {
      buildAlertMessageNoGps(context)
    }
  }

  fun isGPSEnabled(context: Context): Boolean {
    val manager: LocationManager =
      context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Reports false whenever permission is missing, even if the GPS provider itself is on.
    if (isPermissionGranted() && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      return true
    }
    return false
  }

  fun getSavedLocation(): Location? {
    val lat: Double = Prefs.getDouble(LOCATION_LAT_KEY, (0).toDouble())
    val lng: Double = Prefs.getDouble(LOCATION_LNG_KEY, (0).toDouble())
    // A default of 0.0 marks "never saved"; a stored coordinate of exactly 0.0 in either axis also
    // returns null, e.g. lat 0.0, lng 37.6.
    if (lat == 0.0 || lng == 0.0) {
      return null
    } else {
      // The provider name is only a label; the location carries just latitude and longitude.
      val location: Location = Location(LocationManager.GPS_PROVIDER)
      location.latitude = lat
      location.longitude = lng
      return location
    }
  }

  /**
   * Looks up the address of the saved location when subscribed
   */
  fun getSavedLocationAddressAsync(context: Context): Single<String?> {
    // Geocoding runs synchronously on whatever thread subscribes, so the caller must pick a
    // background scheduler.
    return Single.fromCallable<String?>(Callable { getSavedLocationAddress(context) })
  }

  private fun isPermissionGranted(): Boolean {
    // Below Android M permissions are granted at install time, so this returns true there.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
      HabarApp.getInstance().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
  }

  private fun getSavedLocationAddress(context: Context): String? {
    val savedLocation: Location? = getSavedLocation()
    if (savedLocation != null) {
      try {
        val addresses: List<Address>
        // From Android N the primary locale comes from the locale list; older versions use the
        // deprecated single locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          addresses = Geocoder(context, context.getResources().configuration.locales.get(0))
            .getFromLocation(savedLocation.latitude, savedLocation.longitude, 1)
        } else {
          @Suppress("DEPRECATION")
          addresses = Geocoder(context, context.getResources().configuration.locale)
            .getFromLocation(savedLocation.latitude, savedLocation.longitude, 1)
        }
        // Falls back from locality to subAdminArea to adminArea; the last may itself be null, and
        // an empty result list returns null below.
        if (!addresses.isEmpty()) {
          val location: Address? = addresses.first()
          if (!location?.locality.isNullOrBlank()) {
            return location?.locality
          } else if (!location?.subAdminArea.isNullOrBlank()) {
            return location?.subAdminArea
          } else {
            return location?.adminArea
          }
        }
      } catch (ignored: IOException) {
        // A geocoder I/O failure is reported the same way as no result: null.
        return null
      }
    }
    return null
  }

  fun hasCustomLocation(): Boolean {
    return SharedPrefsHelper.getInstance().hasCustomLocation()
  }

  fun getCustomLocation(): Location? {
    if (!hasCustomLocation()) {
      return null
    }
    val location: Location = Location("")
    // The stored values are read as Float and widened to double.
    val lat: Float = (SharedPrefsHelper.getInstance().get("custom_location_latitude") as Float
      )
    val lng: Float = (SharedPrefsHelper.getInstance().get("custom_location_longitude") as Float
      )
    location.latitude = lat.toDouble()
    location.longitude = lng.toDouble()
    return location
  }

  private fun buildAlertMessageNoGps(context: Context) {
    val builder: MaterialDialog.Builder = MaterialDialog.Builder(context)
    builder
      .content(context.getString(R.string.EnableGpsMsg))
      .cancelable(false)
      .positiveText(context.getString(R.string.Enable))
      .negativeText(context.getString(R.string.Cancel2))
      .positiveColorRes(R.color.colorPrimary)
      .negativeColorRes(R.color.colorPrimary)
      .onPositive(object : MaterialDialog.SingleButtonCallback {
        // The ACCEPT event is posted before the settings screen opens; clearing the flag lets a
        // later check show the dialog again.
        public override fun onClick(dialog: MaterialDialog, which: DialogAction) {
          EventBus.getDefault()
            .post(LocationEvent(LocationEvent.Type.ACCEPT_ENABLING_GPS))
          context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
          isLocationDialogShowed = false
        }
      })
      .onNegative(object : MaterialDialog.SingleButtonCallback {
        public override fun onClick(dialog: MaterialDialog, which: DialogAction) {
          // Dismissal is announced on EventBus so listeners can react to GPS staying off.
          EventBus.getDefault()
            .post(LocationEvent(LocationEvent.Type.DISMISS_ENABLING_GPS))
          dialog.cancel()
          isLocationDialogShowed = false
        }
      })
    builder.build().show()
    // Set after show() so any further checkGPSOperational call is ignored while this dialog is up.
    isLocationDialogShowed = true
  }

  /**
   * Written under the same keys getSavedLocation reads.
   */
  private fun saveLocation(location: Location) {
    Prefs.putDouble(LOCATION_LAT_KEY, location.latitude)
    Prefs.putDouble(LOCATION_LNG_KEY, location.longitude)
  }

  companion object {
    val TAG: String = "#HABAR " + HabarLocationManager::class.java.simpleName
    private val LOCATION_LAT_KEY: String = "LOCATION_LAT_KEY"
    private val LOCATION_LNG_KEY: String = "LOCATION_LNG_KEY"
    /**
     * Shared by handleLocationUpdates and unhandleLocationUpdates so both build a matching
     * PendingIntent.
     */
    private val CODE_UPDATE_NAMAZES_PENDING_INTENT: Int = 1234
    @JvmField
    protected var instance: HabarLocationManager? = null

    /**
     * The first call creates the instance and every later call returns that same one.
     */
    fun getInstance(): HabarLocationManager{
      if (instance == null) {
        instance = HabarLocationManager()
      }
      return requireNotNull(instance)
    }

    /**
     * Unlike isPermissionGranted, this returns false below Android M even though permission is
     * implicit there.
     */
    fun isMarshmallowLocationGranted(context: Context): Boolean {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    @SuppressLint("MissingPermission")
    fun handleLocationUpdates(context: Context) {
      if (!getInstance().isPermissionGranted()) {
        return
      }
      // Removing any earlier registration first means repeated calls leave just one active
      // request.
      unhandleLocationUpdates(context)
      val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)
      val locationRequest: LocationRequest = LocationRequest()
      // 30 minutes preferred, 20 minutes at the fastest, at low power, to keep background battery
      // use small.
      locationRequest.setInterval(30 * 60 * 1000L)
      locationRequest.setFastestInterval(20 * 60 * 1000L)
      locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER)
      val intent: Intent = Intent(context, UpdateNamazesService::class.java)
      // FLAG_UPDATE_CURRENT with the same request code and target reuses the existing
      // PendingIntent identity and updates its extras.
      val intentPi: PendingIntent = PendingIntent.getService(
        context,
        CODE_UPDATE_NAMAZES_PENDING_INTENT,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT
      )
      if (isMarshmallowLocationGranted(context)) {
        fusedLocationClient.requestLocationUpdates(locationRequest, intentPi)
      } else {
        @Suppress(
          "DEPRECATION")
        fusedLocationClient.requestLocationUpdates(locationRequest, intentPi)
      }
    }

    fun unhandleLocationUpdates(context: Context) {
      val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)
      val intent: Intent = Intent(context, UpdateNamazesService::class.java)
      // Must equal the PendingIntent used in handleLocationUpdates (same service, same request
      // code) for removeLocationUpdates to find the registration.
      val intentPi: PendingIntent = PendingIntent.getService(
        context,
        CODE_UPDATE_NAMAZES_PENDING_INTENT,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT
      )
      fusedLocationClient.removeLocationUpdates(intentPi)
    }
  }
}
