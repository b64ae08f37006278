/*
 * Lets the user pick a place on a Google map and sends it back to the calling screen. Button,
 * search, toolbar, marker and camera events go to LocationPresenter. The presenter then calls view
 * methods such as setMapData, setLocation, toggleZoom and onPlaceSelected. Current-location
 * lookups pass through LocationActivityPermissionsDispatcher, which runs findCurrentLocation only
 * once permission is granted. If location settings need resolving, the system dialog's RESULT_OK
 * comes back under REQUEST_CHECK_SETTINGS and retries the lookup.
 */
package com.syrera.habar.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.support.constraint.ConstraintLayout
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v4.widget.Space
import android.support.v7.widget.Toolbar
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.arellomobile.mvp.presenter.InjectPresenter
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.syrera.habar.R
import com.syrera.habar.extensions.AndroidDeviceUtils
import com.syrera.habar.extensions.bitmapDescriptorFromVector
import com.syrera.habar.extensions.startApplicationDetailsSettingsActivity
import com.syrera.habar.utils.Toaster
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.extensions.makeVisible
import com.syrera.habar.utils.extensions.makeVisibleOrGone
import com.syrera.habar.utils.ui.views.OnSearchListener
import com.syrera.habar.utils.ui.views.RevealSearchView
import com.xwray.groupie.Group

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.RuntimePermissions

@RuntimePermissions
class LocationActivity : MapViewLifeCircleListActivity<Group>(), LocationView {

    companion object {
        /**
         * These keys are public so callers can read the Location and its optional name from the
         * result Intent built in onPlaceSelected.
         */
        const val KEY_GOOGLE_PLACE = "KEY_GOOGLE_PLACE"
        const val KEY_GOOGLE_PLACE_NAME = "KEY_GOOGLE_PLACE_NAME"

        const val REQUEST_SHARE_LOCATION = 1256


        /**
         * onActivityResult matches this code to spot the return from the settings-resolution
         * dialog started in setResolvableApiException.
         */
        private const val REQUEST_CHECK_SETTINGS = 1240

        /**
         * Both the animated and the instant camera moves in setLocation use this zoom level.
         */
        private const val POSITION_ZOOM = 16f
    }

    /**
     * Moxy sets this through the presenters binder. Reading it before binding throws
     * UninitializedPropertyAccessException.
     */
    @InjectPresenter
    lateinit var presenter: LocationPresenter

    override val layoutResourceId = R.layout.activity_location

    override fun setLoadingVisible(isVisible: Boolean) {
    }

    override fun provideMapView(): MapView? = findViewById(R.id.activity_location_map_view)

    override fun dispatchException(throwable: Throwable?) {
        // Uses message, falling back to localizedMessage. A null throwable shows no toast.
        throwable?.let { Toaster.shortToast(it.message ?: it.localizedMessage) }
    }

    override fun initViews() {
        super.initViews()

        findViewById<FloatingActionButton>(R.id.activity_location_button_current_location).setOnClickListener {
            presenter.onFindMeClicked()
        }

        findViewById<FloatingActionButton>(R.id.activity_location_button_zoom).setOnClickListener {
            presenter.onZoomClicked()
        }

        findViewById<ConstraintLayout>(R.id.activity_location_container_send).setOnClickListener {

            // Sends the camera target, which is the map centre under the cursor image. It is null
            // while the map is not ready.
            presenter.onSendClicked(map?.cameraPosition?.target)
        }

        findViewById<RevealSearchView>(R.id.activity_location_search_view).onSearchListener = object : OnSearchListener {
            override fun onSearchChanged(query: String?) {
                presenter.onQueryTextChange(query)
            }

            override fun onSearchSubmit(query: String?) {
                presenter.onQueryTextSubmit(query)
            }
        }

        initToolbar()
    }

    private fun initToolbar() {
        findViewById<Toolbar>(R.id.activity_location_toolbar).apply {
            // Clears the menu before inflating, so calling this more than once does not duplicate
            // items.
            menu.clear()
            inflateMenu(R.menu.location_menu)
            setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
            setNavigationOnClickListener { onBackPressed() }
            title = getString(R.string.GeopositionTitle)


            // The ?.let skips wiring when the inflated menu has no such item.
            menu.findItem(R.id.action_search)?.let {
                it.setOnMenuItemClickListener {
                    this@LocationActivity.findViewById<RevealSearchView>(R.id.activity_location_search_view).showSearch()
                    true
                }
            }

            menu.findItem(R.id.action_refresh)?.let {
                it.setOnMenuItemClickListener {
                    // Refresh also passes the current map centre, or null if there is no map.
                    presenter.onRefreshClicked(map?.cameraPosition?.target)
                    true
                }
            }
        }
    }

    override fun onBackPressed() {
        val searchView = findViewById<RevealSearchView>(R.id.activity_location_search_view)

        // Back closes an open search first. Only a second press leaves the activity.
        if (searchView.isSearchViewVisible()) {
            searchView.hideSearch()
        } else {
            super.onBackPressed()
        }
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Passes the result to the dispatcher, which chooses findCurrentLocation, the denied
        // handler or the never-ask handler.
        LocationActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a confirmed settings change retries the lookup. A cancelled dialog falls through
        // with no action here.
        if (requestCode == REQUEST_CHECK_SETTINGS && resultCode == Activity.RESULT_OK) {
            findCurrentLocationWithCheck()
        }
    }

    override fun findCurrentLocationWithCheck() {
        // Checks both location permissions. If granted it calls findCurrentLocation, otherwise it
        // asks for them.
        LocationActivityPermissionsDispatcher.findCurrentLocationWithCheck(this)
    }

    override fun onPlaceSelected(value: Location, name: String?) {
        // Location is Parcelable, so it can go into the Intent directly. The name may be null.
        setResult(Activity.RESULT_OK, Intent()
                .putExtra(KEY_GOOGLE_PLACE, value)
                .putExtra(KEY_GOOGLE_PLACE_NAME, name))
        finish()
    }


    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    fun findCurrentLocation() {
        presenter.findCurrentLocation()
    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    fun notifyAccessLocationPermissionNotGranted() {
        // Shown when the user chose never to be asked again. The action opens this app's settings
        // page, and the lambda toasts ErrorNoSettingsIntent if that cannot be done.
        Snackbar
                .make(findViewById(R.id.activity_location_container),
                        getString(R.string.ErrorReadLocationPermissionNeverAsk), Snackbar.LENGTH_LONG).setAction(getString(R.string.OpenSettings)) {
                    startApplicationDetailsSettingsActivity(packageName) { Toaster.shortToast(getString(R.string.ErrorNoSettingsIntent)) }
                }.show()
    }

    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    fun notifyAccessLocationPermissionDenied() {
        Snackbar
                .make(findViewById(R.id.activity_location_container),
                        getString(R.string.ErrorReadLocationPermissionDenied), Snackbar.LENGTH_LONG).setAction(getString(R.string.Allow)) {
                    // After a plain denial, the Allow action runs the permission check again.
                    findCurrentLocationWithCheck()
                }.show()
    }

    override fun setMapData(data: List<LocationItem>) {
        // Reads map once, so the whole redraw uses the same instance and is skipped if it is null.
        val map = this.map

        map?.let {
            // Every existing marker is removed, so data must be the full set. An empty list leaves
            // the map bare.
            it.clear()

            data.forEach { locationItem ->
                val location = locationItem.value.location

                // The selected item gets its own icon, so it stands out from the others.
                val icon = if (locationItem.value.isSelected)
                    R.drawable.ic_map_location_selected
                else
                    R.drawable.ic_map_location

                // The tag keeps the LocationItem so the marker click listener can pass it back
                // through onMarkerSelected.
                it.addMarker(MarkerOptions()
                        .position(LatLng(location.latitude, location.longitude))
                        .icon(bitmapDescriptorFromVector(icon)))
                        .tag = locationItem
            }
        }
    }

    override fun setCursorVisibility(isVisible: Boolean) {
        findViewById<ImageView>(R.id.activity_location_image_position).makeVisibleOrGone(isVisible)
    }

    override fun setLocation(location: Location, withAnimate: Boolean) {
        map?.let {
            val latLng = LatLng(location.latitude, location.longitude)

            // Accuracy is cut down to whole metres, so 12.7 shows as "12", and the subtitle is
            // made visible.
            findViewById<TextView>(R.id.li_google_place_text_view_sub_name).text = getString(R.string.ActivityLocationSubTitle, location.accuracy.toInt().toString())
            findViewById<TextView>(R.id.li_google_place_text_view_sub_name).makeVisible()

            // Animated moves suit user actions. moveCamera jumps to the spot with no transition.
            if (withAnimate) {
                it.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, POSITION_ZOOM))
            } else {
                it.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, POSITION_ZOOM))
            }
        }
    }

    override fun afterMapReady() {
        map?.let { map ->
            map.setOnMarkerClickListener { marker ->
                findViewById<ImageView>(R.id.activity_location_image_position)?.makeGone()
                presenter.onMarkerSelected(marker.tag)
                false
            }

            // The presenter hears of the ready map only after the marker listener is set.
            presenter.onMapReady()

            map.setOnCameraMoveStartedListener {
                // Only user gestures count. Camera moves made by code, such as those from
                // setLocation, do not notify the presenter.
                if (it == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                    presenter.onCameraMoveStarted()
                }
            }

            // Idle fires after every camera move, whether from code or from a gesture.
            map.setOnCameraIdleListener {
                presenter.onCameraIdle()
            }
        }
    }


    override fun animatePosition(toTop: Boolean) {
        // The cursor is shown again. The spacer is visible only when toTop is true.
        findViewById<ImageView>(R.id.activity_location_image_position).makeVisible()
        findViewById<Space>(R.id.activity_location_postition_space).makeVisibleOrGone(toTop)
    }

    override fun onGetMapErrorInternal(throwable: Throwable) {
        dispatchException(throwable)
    }

    override fun setResolvableApiException(error: ResolvableApiException) {
        // The API exception's resolution is started under REQUEST_CHECK_SETTINGS, with
        // currentLocationNotAvailable passed as the callback.
        AndroidDeviceUtils.startIntentSenderForResult(this, error, REQUEST_CHECK_SETTINGS, presenter::currentLocationNotAvailable)
    }

    override fun toggleZoom(zoomed: Boolean) {
        // The button icon switches between two drawables, and the list container and separator are
        // shown only while zoomed is true.
        findViewById<FloatingActionButton>(R.id.activity_location_button_zoom).setImageDrawable(if (zoomed) {
            ContextCompat.getDrawable(this, R.drawable.ic_zoom_out_map)
        } else {
            ContextCompat.getDrawable(this, R.drawable.ic_crop_free)
        })

        findViewById<FrameLayout>(R.id.activity_location_container_recycler).makeVisibleOrGone(zoomed)

        findViewById<TextView>(R.id.activity_location_text_view_separator).makeVisibleOrGone(zoomed)
    }
}
