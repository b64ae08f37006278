/*
 * Runs the location screen: it finds the device location, loads nearby places for it, and keeps
 * the list, map markers and selection in step. A current-location fetch stores lastLocation and
 * then starts a place fetch, which uses that location instead of asking GeoDataUseCase again.
 * Nearby and text searches share one subscription, so a new request cancels the pending one. The
 * places field holds the latest items and is read by the item click handlers and by marker
 * selection. Camera and button callbacks from the view either update lastLocation or pass state
 * changes back to it.
 */
package com.syrera.habar.location

import android.location.Location
import com.arellomobile.mvp.InjectViewState
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.maps.model.LatLng
import com.syrera.habar.R
import com.syrera.habar.base.mvp.presenter.BasePresenter
import com.syrera.habar.extensions.CurrentLocationFetchingException
import com.syrera.habar.extensions.GeoDataUseCase
import com.syrera.habar.extensions.GoogleApiNotAvailable
import com.syrera.habar.extensions.applySchedulers
import com.syrera.habar.rest.services.HabarGoogleService
import com.syrera.habar.utils.ResourceUtils
import rx.Single
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

@InjectViewState
class LocationPresenter : BasePresenter<LocationView>() {

    /**
     * Used by both the nearby fetch and the text search, so only the most recent request ever
     * reaches the view.
     */
    private var fetchOfficeListDisposable: Subscription? = null

    private var fetchCurrentLocationDisposable: Subscription? = null

    /**
     * Replaced as a whole on each successful fetch; click handlers read it when clicked, not when
     * they were built.
     */
    @Volatile
    private var places: List<LocationItem> = emptyList()

    /**
     * When non-null, place requests use it directly; it is set by location fetches, refresh and
     * send.
     */
    @Volatile
    var lastLocation: Location? = null

    init {
        // The presenter fetches nothing itself at creation; it only asks the view to start the
        // location check.
        viewState.findCurrentLocationWithCheck()
    }

    fun refresh() {
        fetchPlacesListInner()
    }

    fun findCurrentLocation() {
        fetchCurrentLocationInner()
    }

    fun currentLocationNotAvailable() {
    }

    /**
     * Only the two known Google error types get specific handling; every other error goes to the
     * view's generic dispatch.
     */
    private fun processError(error: Throwable) {
        when (error) {
            is ResolvableApiException -> viewState.setResolvableApiException(error)
            is GoogleApiNotAvailable -> viewState.showMessage(ResourceUtils.getString(R.string.ViewErrorGeoPlayServices))
            else -> viewState.dispatchException(error)
        }
    }

    private fun fetchPlacesListInner() {
        // Unsubscribing the old chain runs its doOnUnsubscribe, which hides the loader before the
        // new chain shows it again.
        fetchOfficeListDisposable?.unsubscribe()

        // If no location is cached and the lookup yields null, the chain produces an empty list
        // and makes no network request.
        fetchOfficeListDisposable = (if (lastLocation != null) Single.just(lastLocation) else GeoDataUseCase.getLocation())
            .flatMap { it?.let { Single.fromCallable { HabarGoogleService.getNearbyPlaces(it).execute().body()!!.results }.applySchedulers() } ?: Single.just(emptyList()) }
            .map { realPlace -> realPlace.map { LocationViewModel(it.id, it.name, it.vicinity, it.icon, it.location) } }
            .observeOn(Schedulers.computation())
            .flatMap { list ->
                collectListItems(list)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { viewState.setLoadingVisible(true) }
            .doOnUnsubscribe { viewState.setLoadingVisible(false) }
            .subscribe(
                { officeListItems ->
                    places = officeListItems
                    // The list and the map receive the same item instances, so one selection flag
                    // drives both.
                    viewState.showData(officeListItems)
                    viewState.setMapData(officeListItems)
                },
                { error -> processError(error) }
            )
    }

    private fun fetchCurrentLocationInner() {
        fetchCurrentLocationDisposable?.unsubscribe()
        // Subscribes on io and then wraps errors before they reach processError on the main
        // thread.
        fetchCurrentLocationDisposable = GeoDataUseCase.getLocation()
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .onErrorResumeNext {
                // Known Google errors pass through unchanged so processError can handle them;
                // anything else is wrapped in CurrentLocationFetchingException.
                when {
                    it is GoogleApiNotAvailable -> Single.error(it)
                    it is ResolvableApiException -> Single.error(it)
                    else -> Single.error(CurrentLocationFetchingException(it))
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // The flag is false only for the first location received while no lastLocation
                    // exists, and true after that.
                    viewState.setLocation(it, lastLocation != null)
                    lastLocation = it

                    // Runs after lastLocation is set, so the place fetch uses this location rather
                    // than starting another lookup.
                    fetchPlacesListInner()
                },
                { error -> processError(error) }
            )
    }

    /**
     * Each item gets two handlers: the first makes it the only selected item and centres the map
     * on it; the second reports it as the chosen place.
     */
    private fun collectListItems(list: List<LocationViewModel>): Single<List<LocationItem>> {
        return Single.fromCallable {
            list.map { item ->
                LocationItem(
                    item,
                    {
                        // Clears whichever item in places is currently selected, so at most one
                        // item stays selected.
                        places.firstOrNull { it.value.isSelected }?.apply {
                            value.isSelected = false
                            notifyChanged()
                        }
                        it.value.isSelected = true
                        it.notifyChanged()
                        viewState.setMapData(places)
                        viewState.setLocation(it.value.location, true)
                        viewState.setCursorVisibility(false)
                    },
                    {
                        viewState.onPlaceSelected(it.value.location, it.value.name)
                    }
                )
            }
        }.let { it.applySchedulers() }
    }

    /**
     * Both requests are cancelled before the base class is destroyed, so no callback reaches the
     * view afterwards.
     */
    override fun onDestroy() {
        fetchCurrentLocationDisposable?.unsubscribe()
        fetchOfficeListDisposable?.unsubscribe()
        super.onDestroy()
    }

    fun onMapReady() {
    }

    /**
     * A null or non-LocationItem argument changes no selection and only redraws the map.
     */
    fun onMarkerSelected(item: Any?) {
        if (item is LocationItem) {
            places.firstOrNull { it.value.isSelected }?.apply {
                value.isSelected = false
                notifyChanged()
            }

            item.value.isSelected = true
            item.notifyChanged()
            viewState.scrollToPosition(places.indexOf(item))
        }

        viewState.setMapData(places)
    }

    /**
     * A null query is ignored.
     */
    fun onQueryTextSubmit(query: String?) {
        query?.let {
            findByText(it)
        }
    }

    fun onQueryTextChange(query: String?) {
    }

    /**
     * This place fetch starts with the old lastLocation; when the new location arrives, the fetch
     * started there replaces it.
     */
    fun onFindMeClicked() {
        fetchCurrentLocationInner()
        fetchPlacesListInner()
    }

    fun onRefreshClicked(target: LatLng?) {
        target?.let {
            // A non-null target replaces lastLocation with a fresh Location at that point; with a
            // null target, the previous location is refreshed.
            lastLocation = Location("gps")
            lastLocation?.let {
                it.latitude = target.latitude
                it.longitude = target.longitude
            }
        }
        refresh()
    }

    /**
     * Starts true, so the first click passes false to toggleZoom.
     */
    private var zoomed = true
    fun onZoomClicked() {
        zoomed = !zoomed
        viewState.toggleZoom(zoomed)
    }

    /**
     * With a null target nothing happens; otherwise lastLocation moves to the target and is
     * reported with no name.
     */
    fun onSendClicked(target: LatLng?) {
        target?.let {
            lastLocation = Location("gps")
            lastLocation?.let {
                it.latitude = target.latitude
                it.longitude = target.longitude
                viewState.onPlaceSelected(it, null)
            }
        }
    }

    /**
     * Set when a camera move starts and cleared at each idle.
     */
    private var moveGesture = false

    fun onCameraMoveStarted() {
        moveGesture = true
        viewState.animatePosition(true)
    }

    fun onCameraIdle() {
        // animatePosition(false) is sent only if a move started since the last idle.
        if (moveGesture) {
            viewState.animatePosition(false)
        }
        moveGesture = false
    }

    /**
     * Same pipeline as the nearby fetch, but it calls searchNearbyPlaces and uses the address
     * field instead of vicinity.
     */
    private fun findByText(query: String) {
        fetchOfficeListDisposable?.unsubscribe()

        fetchOfficeListDisposable = (if (lastLocation != null) Single.just(lastLocation) else GeoDataUseCase.getLocation())
            .flatMap { it?.let { Single.fromCallable { HabarGoogleService.searchNearbyPlaces(query, it).execute().body()!!.results!! }.applySchedulers() } ?: Single.just(emptyList()) }
            .map { realPlace -> realPlace.map { LocationViewModel(it.id, it.name, it.address, it.icon, it.location) } }
            .observeOn(Schedulers.computation())
            .flatMap { list ->
                collectListItems(list)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { viewState.setLoadingVisible(true) }
            .doOnUnsubscribe { viewState.setLoadingVisible(false) }
            .subscribe(
                { officeListItems ->
                    places = officeListItems
                    viewState.showData(officeListItems)
                    viewState.setMapData(officeListItems)
                },
                { error -> processError(error) }
            )
    }
}
