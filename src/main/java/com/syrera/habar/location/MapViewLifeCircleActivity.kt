/*
 * Ties a MapView supplied by the subclass to the activity lifecycle and hands over its GoogleMap
 * once it is usable. Lifecycle callbacks are forwarded to the view: start-up ones after the
 * superclass, tear-down ones before it. initViews runs a Google API availability check, then waits
 * for the map and for the view's ready signal. It then stores the map, calls setUpMap and
 * afterMapReady, and sends any failure to onGetMapErrorInternal.
 */
package com.syrera.habar.location

import android.os.Bundle
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.UiSettings
import com.syrera.habar.base.BaseActivity
import com.syrera.habar.extensions.checkGoogleApiAvailability
import com.syrera.habar.utils.extensions.getOnReadyObserver
import rx.Single
import rx.SingleSubscriber

abstract class MapViewLifeCircleActivity : BaseActivity() {
    /**
     * Null until onMapReady runs, so subclasses must null-check it before the initViews chain has
     * emitted.
     */
    protected var map: GoogleMap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        provideMapView()?.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        provideMapView()?.onStart()
    }

    override fun onResume() {
        super.onResume()
        provideMapView()?.onResume()
    }

    override fun onPause() {
        provideMapView()?.onPause()
        super.onPause()
    }

    override fun onStop() {
        provideMapView()?.onStop()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        provideMapView()?.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        provideMapView()?.onLowMemory()
        super.onLowMemory()
    }

    override fun onDestroy() {
        provideMapView()?.onDestroy()
        super.onDestroy()
    }

    override fun initViews() {
        super.initViews()

        // toSingleDefault turns the completing availability check into a Single of true so flatMap
        // can chain on it. If the check fails, neither map request is made and the error reaches
        // onGetMapErrorInternal.
        this.checkGoogleApiAvailability()
                .toSingleDefault(true)
                .flatMap {
                    // zip emits only after both the map callback and the view's ready signal have
                    // fired; it keeps the GoogleMap and drops the true.
                    Single.zip(this.getMapObserver(),
                            this.provideMapView()?.getOnReadyObserver()?.toSingleDefault(true)) { map, _ ->
                        map
                    }
                }
                .subscribe(
                        { googleMap: GoogleMap -> onMapReady(googleMap) },
                        { throwable: Throwable -> onGetMapErrorInternal(throwable) }
                )
    }


    private fun getMapObserver(): Single<GoogleMap> {
        return Single.create { subscriber: SingleSubscriber<in GoogleMap> ->
            provideMapView()?.getMapAsync { googleMap ->
                subscriber.onSuccess(googleMap)
            }
        }
    }

    private fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        map?.let { setUpMap(it.uiSettings) }
        afterMapReady()
    }

    protected open fun setUpMap(uiSettings: UiSettings) {
        uiSettings.isMyLocationButtonEnabled = false
        uiSettings.isMapToolbarEnabled = false // hides the map toolbar
    }

    protected open fun afterMapReady() {}

    protected abstract fun onGetMapErrorInternal(throwable: Throwable)

    protected abstract fun provideMapView(): MapView?
}
