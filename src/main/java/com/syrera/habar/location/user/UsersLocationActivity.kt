/*
 * Shows a set of users' locations on a map as clustered markers, with a list panel, and can return
 * a picked place to the caller. Moxy supplies UsersLocationPresenter, built from the user ids in
 * the launching intent, and the presenter drives the screen through the UsersLocationView
 * overrides such as setMapData, refreshCamera and showData. Location lookups go through the
 * PermissionsDispatcher wrappers ending in WithCheck, which run the @NeedsPermission methods only
 * once fine and coarse location are granted. A location-settings resolution comes back through
 * onActivityResult and retries the lookup. Map listeners and the ClusterManager are created in
 * afterMapReady, and setMapData does nothing before then.
 */
package com.syrera.habar.location.user

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.support.design.widget.Snackbar
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.arellomobile.mvp.presenter.InjectPresenter
import com.arellomobile.mvp.presenter.ProvidePresenter
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.syrera.habar.R
import com.syrera.habar.extensions.AndroidDeviceUtils
import com.syrera.habar.extensions.BundleExtractorDelegate
import com.syrera.habar.extensions.bitmapDescriptorFromVector
import com.syrera.habar.extensions.startApplicationDetailsSettingsActivity
import com.syrera.habar.location.MapViewLifeCircleListActivity
import com.syrera.habar.location.user_filter.UserFilterActivity
import com.syrera.habar.location.user_settings.UserSettingLocationActivity
import com.syrera.habar.utils.Toaster
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.extensions.makeVisibleOrGone
import com.xwray.groupie.Group

import org.jetbrains.anko.internals.AnkoInternals

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.RuntimePermissions

import kotlin.math.abs
import kotlin.math.max
import kotlin.reflect.KProperty

@RuntimePermissions
class UsersLocationActivity : MapViewLifeCircleListActivity<Group>(), UsersLocationView {


    // User ids passed in the launching intent, or an empty list
    val users: MutableList<Int> by BundleExtractorDelegate { thisRef: Activity, _: KProperty<*> ->
        val key = KEY_USERS_IDS
        // With no extras, or with the key absent, the elvis operator yields a new empty list. A
        // present value of any other type throws below instead of failing later at use.
        val value: Any? = thisRef.intent?.extras?.get(key) ?: mutableListOf<Int>()
        if (value != null && value !is MutableList<*>) {
            throw ClassCastException("Property for $key has different class type")
        }
        @Suppress("UNCHECKED_CAST")
        value as MutableList<Int>
    }

    override fun provideMapView(): MapView? {
        return findViewById(R.id.activity_location_map_view)
    }

    @InjectPresenter
    lateinit var presenter: UsersLocationPresenter

    override fun dispatchException(throwable: Throwable?) {
        throwable?.let {
            // Falls back to localizedMessage when message is null.
            Toaster.shortToast(it.message ?: it.localizedMessage)
        }
    }

    @ProvidePresenter
    fun providePresenter(): UsersLocationPresenter {
        // Hands the presenter the list that users returns, so the presenter starts from the ids
        // given in the intent.
        return UsersLocationPresenter(users)
    }


    override val layoutResourceId = R.layout.activity_user_location

    override fun initViews() {
        super.initViews()
        initToolbar()

    }

    /**
     * Left empty: only the users progress bar below shows loading.
     */
    override fun setLoadingVisible(isVisible: Boolean) {
    }

    override fun setUsersLoadingVisible(isVisible: Boolean) {
        findViewById<ProgressBar>(R.id.activity_user_location_progress_bar)
            .makeVisibleOrGone(isVisible)
    }

    private fun initToolbar() {
        findViewById<Toolbar>(R.id.activity_location_toolbar)
            .apply {
                setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
                setNavigationOnClickListener {
                    onBackPressed()
                }
                title = getString(R.string.ActivityUserLocationTitle)
            }
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the result to the PermissionsDispatcher helper, which then runs the matching
        // @NeedsPermission method or the denied or never-ask-again handler.
        UsersLocationActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // This code comes back from the settings resolution started in
            // setResolvableApiException. Only RESULT_OK retries the lookup, and other request
            // codes are ignored.
            REQUEST_CHECK_SETTINGS -> {
                if (Activity.RESULT_OK == resultCode) {
                    findCurrentLocationWithCheck()
                }
            }
        }
    }

    /**
     * Stays null until afterMapReady creates it, so cluster updates before the map is ready are
     * dropped.
     */
    var clusterManager: ClusterManager<UserClusterItem>? = null

    override fun findCurrentLocationWithCheck() {
        UsersLocationActivityPermissionsDispatcher.findCurrentLocationWithCheck(this)
    }


    override fun fetchCurrentLocationInnerForMarkerWithCheck() {
        UsersLocationActivityPermissionsDispatcher.fetchCurrentLocationInnerForMarkerWithCheck(this)
    }


    override fun onPlaceSelected(value: Location, name: String?) {
        // Sends the chosen location and its name back to the launching activity under
        // KEY_GOOGLE_PLACE and KEY_GOOGLE_PLACE_NAME, then closes.
        setResult(Activity.RESULT_OK,
            Intent()
                .putExtra(KEY_GOOGLE_PLACE, value)
                .putExtra(KEY_GOOGLE_PLACE_NAME, name)
        )
        finish()
    }

    @NeedsPermission(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )
    /**
     * Reached only through the dispatcher once permission is granted. It asks the presenter for
     * the current location and also for the location used by the my-location marker.
     */
    fun findCurrentLocation() {
        presenter.findCurrentLocation()
        presenter.fetchCurrentLocationInnerForMarker()

    }

    @NeedsPermission(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )
    fun fetchCurrentLocationInnerForMarker() {
        presenter.fetchCurrentLocationInnerForMarker()
    }

    @OnNeverAskAgain(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )
    /**
     * Runs when the user has chosen never to be asked again. A new request can't show a dialog, so
     * the action opens the app's system settings page, with a toast if no activity handles that
     * intent.
     */
    fun notifyAccessLocationPermissionNotGranted() {
        Snackbar.make(
            findViewById<LinearLayout>(R.id.activity_location_container),
            getString(R.string.ErrorReadLocationPermissionNeverAsk),
            Snackbar.LENGTH_LONG
        )
            .setAction(getString(R.string.OpenSettings)) {
                startApplicationDetailsSettingsActivity(
                    packageName,
                    { Toaster.shortToast(getString(R.string.ErrorNoSettingsIntent)) }
                )
            }
            .show()
    }

    @OnPermissionDenied(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )
    fun notifyAccessLocationPermissionDenied() {
        Snackbar.make(
            findViewById<LinearLayout>(R.id.activity_location_container),
            getString(R.string.ErrorReadLocationPermissionDenied),
            Snackbar.LENGTH_LONG
        )
            .setAction(getString(R.string.Allow)) {
                // Starts the permission request again through the dispatcher, which can show the
                // system dialog again.
                UsersLocationActivityPermissionsDispatcher.findCurrentLocationWithCheck(this@UsersLocationActivity)
            }
            .show()
    }

    override fun setMapData(data: List<UserClusterItem>) {
        // Replaces the whole item set rather than merging it, then reclusters so the markers
        // update at once.
        clusterManager?.run {
            clearItems()
            addItems(data)
            cluster()
        }
    }

    override fun refreshCamera(data: List<UserClusterItem>) {
        // An empty list is skipped because LatLngBounds.Builder.build throws when no point has
        // been included.
        if (data.isNotEmpty()) {
            val builder = LatLngBounds.Builder()
            data.forEach { builder.include(it.position) }
            val bounds = builder.build()
            // Fits every item on screen with ZOOM_STEP_PX (180 px) of padding at the edges.
            map?.animateCamera(
                CameraUpdateFactory.newLatLngBounds(
                    bounds,
                    ZOOM_STEP_PX
                )
            )
        }
    }

    override fun showData(dataset: List<Group>) {
        super.showData(dataset)

        // The list panel shows only for two or more groups. One group leaves it hidden, and so
        // does an empty list.
        findViewById<FrameLayout>(R.id.activity_location_container_recycler)
            .makeVisibleOrGone(
                dataset.isNotEmpty() && dataset.size >= 2
            )

    }

    override fun setLocation(location: Location, withAnimate: Boolean) {
        map?.run {
            val latLng = LatLng(location.latitude, location.longitude)
            // Both branches centre on the point at zoom 15. The only difference is whether the
            // camera moves with animation.
            if (withAnimate) animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    latLng,
                    POSITION_ZOOM
                )
            )
            else moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, POSITION_ZOOM))
        }
    }

    var currentLocationMarker: Marker? = null
    override fun addMyLocationMarker(location: Location) {
        map?.run {
            // Removes the earlier marker first, so the map holds at most one my-location marker.
            currentLocationMarker?.remove()
            val latLng = LatLng(location.latitude, location.longitude)
            currentLocationMarker = addMarker(
                MarkerOptions().position(latLng)
                    .icon(bitmapDescriptorFromVector(R.drawable.ic_map_location))
            )
        }
    }

    override fun onGetMapErrorInternal(throwable: Throwable) {
        dispatchException(throwable)
    }


    override fun afterMapReady() {
        // Each button first hides the list panel, so the panel never stays open over a new camera
        // move or screen. The listeners are set before the null check on map below, so the buttons
        // work even when map is null.
        findViewById<ImageView>(R.id.activity_user_location_button_location)
            .setOnClickListener {
                findViewById<FrameLayout>(R.id.activity_location_container_recycler)
                    .makeGone()
                findCurrentLocationWithCheck()
            }
        findViewById<ImageView>(R.id.activity_user_location_button_group)
            .setOnClickListener {
                findViewById<FrameLayout>(R.id.activity_location_container_recycler)
                    .makeGone()
                presenter.onRefreshCameraPressed()
            }
        findViewById<ImageView>(R.id.activity_user_location_button_settings)
            .setOnClickListener {
                findViewById<FrameLayout>(R.id.activity_location_container_recycler)
                    .makeGone()
                AnkoInternals.internalStartActivity(this, UserSettingLocationActivity::class.java, emptyArray())
            }
        findViewById<ImageView>(R.id.activity_user_location_button_filter)
            .setOnClickListener {
                // Empties the list that users returns before the filter screen opens.
                users.clear()
                findViewById<FrameLayout>(R.id.activity_location_container_recycler)
                    .makeGone()

                AnkoInternals.internalStartActivity(this, UserFilterActivity::class.java, emptyArray())
            }

        val map = map ?: return

        // Guards against a second setup if afterMapReady runs again, while presenter.onMapReady
        // below still runs each time.
        if (clusterManager == null) {
            val clusterManager = ClusterManager<UserClusterItem>(this, map)
            clusterManager.setRenderer(HabarIconRendered(this,
                map,
                clusterManager,
                { presenter.onMarkerSelected(it) },
                { onClusterClick(it) }
            ))
            map.setOnMapClickListener {
                findViewById<FrameLayout>(R.id.activity_location_container_recycler)
                    .makeGone()
            }
            // ClusterManager recomputes clusters on camera idle, so without this forwarding the
            // clusters would not change with zoom.
            map.setOnCameraIdleListener {
                this@UsersLocationActivity.clusterManager?.onCameraIdle()
            }
            // Marker clicks go to the ClusterManager, which passes them to the renderer's marker
            // and cluster callbacks.
            map.setOnMarkerClickListener(clusterManager)
            map.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
                override fun getInfoWindow(marker: Marker?): View? {
                    // Only markers whose tag holds a UserClusterItem get the custom window.
                    // Returning null from both methods makes the map use its default info window.
                    val item = marker?.tag as? UserClusterItem
                    if (item != null) {
                        // Setting up the infoWindow with current's marker info
                        val infoView = LayoutInflater.from(this@UsersLocationActivity)
                            .inflate(R.layout.user_cluster_item_info, null, false)
                        val viewModel = item.viewModel
                        val infoName = infoView.findViewById<TextView>(R.id.user_cluster_item_info_name)
                        infoName.text = viewModel.name
                        val infoPlace = infoView.findViewById<TextView>(R.id.user_cluster_item_info_place)
                        infoPlace.text = viewModel.place
                        val infoTime = infoView.findViewById<TextView>(R.id.user_cluster_item_info_time)
                        infoTime.text = viewModel.date

                        return infoView
                    } else {

                        return null
                    }
                }

                override fun getInfoContents(marker: Marker?): View? {
                    return null
                }
            })
            this.clusterManager = clusterManager
        }
        presenter.onMapReady()
    }

    private fun onClusterClick(item: Cluster<UserClusterItem>) {
        val camera = map ?: return
        // Below zoom 16 a click zooms in. At zoom 16 or more the camera recentres at the current
        // zoom and the cluster is selected.
        if (camera.cameraPosition.zoom < MAX_ZOOM) {
            val builder = LatLngBounds.Builder()
            item.items.forEach { builder.include(it.position) }
            val bounds = builder.build()
            // The larger of the latitude and longitude spans, in degrees. Example: items 0.00005°
            // apart give 0.00005, which is not above 0.0001, so the camera zooms to the cluster's
            // centre at 16 and selects the cluster. A span of 0.01 fits the bounds instead and
            // selects nothing.
            val isDelta = max(
                abs(bounds.southwest.latitude - bounds.northeast.latitude),
                abs(bounds.southwest.longitude - bounds.northeast.longitude)
            )
                .let { it > MINIMUM_ZOOM_CLUSTER_DISTANCE }
            camera.animateCamera(
                if (isDelta) CameraUpdateFactory.newLatLngBounds(
                    bounds,
                    ZOOM_STEP_PX
                )
                else CameraUpdateFactory.newLatLngZoom(
                    LatLng(item.position.latitude, item.position.longitude), MAX_ZOOM
                )
            )
            if (!isDelta) presenter.onClusterSelected(item)
        } else {
            camera.animateCamera(
                CameraUpdateFactory.newLatLngZoom(item.position, camera.cameraPosition.zoom)
            )
            presenter.onClusterSelected(item)
        }
    }


    override fun setResolvableApiException(error: ResolvableApiException) {
        // Starts the resolution with REQUEST_CHECK_SETTINGS, so a successful outcome reaches
        // onActivityResult and retries the lookup. presenter::currentLocationNotAvailable is
        // passed as the callback.
        AndroidDeviceUtils.startIntentSenderForResult(
            this,
            error,
            REQUEST_CHECK_SETTINGS,
            presenter::currentLocationNotAvailable
        )
    }

    override fun animatePosition(toTop: Boolean) {
        // don't use this method
    }

    companion object {

        /**
         * Result extras keys for the place and its name. KEY_USERS_IDS is the intent extra that
         * users reads.
         */
        const val KEY_GOOGLE_PLACE = "KEY_GOOGLE_PLACE"
        const val KEY_GOOGLE_PLACE_NAME = "KEY_GOOGLE_PLACE_NAME"
        const val KEY_USERS_IDS = "KEY_USERS_IDS"

        private const val POSITION_ZOOM = 15f
        private const val REQUEST_CHECK_SETTINGS = 1240
        private const val MAX_ZOOM = 16f
        /**
         * Edge padding in pixels for bounds fits. MINIMUM_ZOOM_CLUSTER_DISTANCE is a span in
         * degrees.
         */
        private const val ZOOM_STEP_PX = 180
        private const val MINIMUM_ZOOM_CLUSTER_DISTANCE = 0.0001
    }


}
