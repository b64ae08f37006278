/*
 * Presenter for a map of other users' positions and the device's own location. onMapReady loads
 * the list once and then every five seconds: it reads chat dialog ids, fetches geo records for
 * them, keeps the requested users except the signed-in one, turns each into a view model with a
 * relative "last heard" time, address and colour, and sends cluster items to the view. The latest
 * list is kept in items so the camera can be refit later. Separate one-shot location requests feed
 * setLocation and the own-position marker and record lastLocation. Each stream's Subscription is
 * held in a field so that onDestroy can cancel all four.
 */
package com.syrera.habar.location.user

import android.graphics.Color
import android.location.Geocoder
import android.location.Location
import com.arellomobile.mvp.InjectViewState
import com.google.android.gms.common.api.ResolvableApiException
import com.google.maps.android.clustering.Cluster
import com.syrera.habar.HabarApp
import com.syrera.habar.R
import com.syrera.habar.base.mvp.presenter.BasePresenter
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.UserHelper
import com.syrera.habar.extensions.CurrentLocationFetchingException
import com.syrera.habar.extensions.GeoDataUseCase
import com.syrera.habar.extensions.GoogleApiNotAvailable
import com.syrera.habar.extensions.applySchedulers
import com.syrera.habar.location.user_settings.getColorForMap
import com.syrera.habar.location.user_settings.getMapVisibility
import com.syrera.habar.rest.services.GeoService
import com.syrera.habar.utils.ResourceUtils
import com.syrera.habar.utils.SharedPrefsHelper
import com.quickblox.chat.model.QBChatDialog
import java.text.DecimalFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeUnit.HOURS
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.MINUTES
import rx.Observable
import rx.Single
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * An empty users list means no filtering by id, so every user from the fetched geo records is a
 * candidate.
 */
@InjectViewState
class UsersLocationPresenter(
    val users: List<Int>
) : BasePresenter<UsersLocationView>() {

    /**
     * The pending list load, unsubscribed before each new load so an older response cannot
     * overwrite a newer one.
     */
    private var fetchUserGeoListSubscription: Subscription? = null
    private var fetchUserGeoListTimerSubscription: Subscription? = null
    private var fetchCurrentLocationSubscription: Subscription? = null
    private var fetchMarkerLocationSubscription: Subscription? = null
    /**
     * Written by both location subscribers and read by setLocation to tell whether a location has
     * already been received.
     */
    @Volatile
    private var lastLocation: Location? = null
    /**
     * Assigned on the list pipeline's worker thread and read on the main thread by
     * onRefreshCameraPressed, hence volatile.
     */
    @Volatile
    private var items: List<UsersLocationViewModel> = listOf()

    companion object {
        // 60,000 ms and 3,600,000 ms, the bounds used by getTimeInFormat.
        private val ONE_MIN = TimeUnit.MINUTES.toMillis(1)
        private val ONE_HOUR = TimeUnit.HOURS.toMillis(1)
    }

    fun findCurrentLocation() {
        fetchCurrentLocationInner()
    }

    /**
     * Resolvable errors go back to the view so it can resolve them, a missing Play Services error
     * becomes a message, and anything else is dispatched as is.
     */
    private fun processError(error: Throwable) {
        error.printStackTrace()
        when (error) {
            is ResolvableApiException -> viewState.setResolvableApiException(error)
            is GoogleApiNotAvailable -> viewState.showMessage(ResourceUtils.getString(R.string.ViewErrorGeoPlayServices))
            else -> viewState.dispatchException(error)
        }
    }

    private fun fetchUserGeoListInner() {

        fetchUserGeoListSubscription?.unsubscribe()
        viewState.setUsersLoadingVisible(true)

        // fromCallable defers reading the dialogs until subscription, so each poll sees the
        // current dialog list.
        fetchUserGeoListSubscription = Single.fromCallable {
            ChatHelper.getQbChatDialogs()
                .map { (it.value as QBChatDialog).dialogId }
        }
            .flatMap { GeoService.api.getUserGeo(it) }
            .map { it.filter { users.isEmpty() || users.contains(it.qbUserId) } }
            .map { it.filter { it.qbUserId != SharedPrefsHelper.getInstance().qbUser?.id } }
            .map {
                items = it.mapNotNull {
                    // A record without a date yields null here and is dropped by the check below.
                    val lastUpdated = it.lastUpdatedDate?.let { getTimeInFormat(it) }
                    // Reverse geocoding of the single best match; any failure gives a null place
                    // and the user is still shown, only without an address.
                    val place = try {
                        Geocoder(HabarApp.getInstance(), Locale.getDefault()).getFromLocation(
                            it.latitude,
                            it.longitude,
                            1
                        ).firstOrNull()
                    } catch (ignored: Throwable) {
                        null
                    }
                    val user = UserHelper.getUserModelById(it.qbUserId)
                    // A user appears only when known locally, visible on the map and carrying an
                    // update date.
                    if (user != null && user.getMapVisibility() && lastUpdated != null) {
                        val userColor = Color.parseColor("#929292")
                        // Updated within the last 30 minutes keeps the user's own colour,
                        // otherwise grey; for example 10 minutes ago gets the user colour, 45
                        // minutes ago gets grey.
                        val colorForMap = if (it.lastUpdatedDate?.after((Date(System.currentTimeMillis() - MILLISECONDS.convert(30, MINUTES)))) == true) user.getColorForMap() else userColor
                        UsersLocationViewModel(
                            user.fullName ?: it.qbUserId.toString(),
                            user.avatarUrl,
                            it.latitude,
                            it.longitude,
                            lastUpdated,
                            place?.getAddressLine(place.maxAddressLineIndex),
                            colorForMap
                        )
                    } else {
                        null
                    }
                }.toMutableList()
                // The next step reads the items field, not this return value, so the field must be
                // set first.
                items
            }
            .map { items.map { UserClusterItem(it) } }
            .applySchedulers()
            .subscribe(
                {
                    viewState.run {
                        setMapData(it)
                        refreshCamera(it)
                        setUsersLoadingVisible(false)
                    }
                },
                {
                    // The loading indicator is hidden on both success and error.
                    processError(it)
                    viewState.setUsersLoadingVisible(false)
                })
    }

    private fun fetchCurrentLocationInner() {
        // Errors other than the two handled types are wrapped in CurrentLocationFetchingException,
        // so processError sends them to dispatchException.
        fetchCurrentLocationSubscription = GeoDataUseCase.getLocation()
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .onErrorResumeNext {
                when (it) {
                    is GoogleApiNotAvailable -> return@onErrorResumeNext Single.error(it)
                    is ResolvableApiException -> return@onErrorResumeNext Single.error(it)
                    else -> return@onErrorResumeNext Single.error(CurrentLocationFetchingException(it))
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ location ->
                viewState.run {
                    // The flag is false only for the first location received by either fetch.
                    setLocation(location, lastLocation != null)
                }
                lastLocation = location
            }, { processError(it) })
    }

    fun fetchCurrentLocationInnerForMarker() {
        // Same pipeline as fetchCurrentLocationInner, but the result only places the own-position
        // marker.
        fetchMarkerLocationSubscription = GeoDataUseCase.getLocation()
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .onErrorResumeNext {
                when (it) {
                    is GoogleApiNotAvailable -> return@onErrorResumeNext Single.error(it)
                    is ResolvableApiException -> return@onErrorResumeNext Single.error(it)
                    else -> return@onErrorResumeNext Single.error(CurrentLocationFetchingException(it))
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ location ->
                viewState.run {
                    addMyLocationMarker(location)
                }
                lastLocation = location
            }, { processError(it) })
    }

    fun onMarkerSelected(item: UsersLocationViewModel) {
        viewState.showData(item.let {
            listOf(UsersLocationItem(it))
        })
    }

    fun onMapReady() {
        // Cancelling the old timer keeps repeated onMapReady calls from stacking several polling
        // loops.
        fetchUserGeoListTimerSubscription?.unsubscribe()
        fetchUserGeoListInner()
        // Polling runs on the main thread, and each tick starts a load that cancels the previous
        // one; timer errors are only printed.
        fetchUserGeoListTimerSubscription = Observable
            .interval(5, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .subscribe({ fetchUserGeoListInner() }, { it.printStackTrace() })

        // The marker location is requested through the view instead of calling
        // fetchCurrentLocationInnerForMarker directly.
        viewState.fetchCurrentLocationInnerForMarkerWithCheck()
    }

    fun onClusterSelected(item: Cluster<UserClusterItem>) {
        // Three decimals: 55.75123 and 55.75149 both format to "55.751" and count as the same
        // position.
        val format = DecimalFormat("#.###")
        val latLngs: List<Pair<String, String>> = item.items
            .map { format.format(it.viewModel.latitude) to format.format(it.viewModel.longitude) }
        // Details are shown only when all cluster members share the same rounded position
        val otherLatLng: Pair<String, String>? = latLngs
            .firstOrNull { it != latLngs.first() }

        // Same position: a header with the first member's address (or a fallback text) and all
        // members' colours, then one row per user; otherwise an empty list.
        viewState.showData(if (otherLatLng == null) {
            listOf(
                UsersLocationClusterItem(
                    UsersLocationClusterViewModel(
                        item.items.toList().first().viewModel.place
                            ?: ResourceUtils.getString(R.string.CannotDetectPlace),
                        item.items.toList().map { it.viewModel.color }
                    )
                )
            ) + item.items.toList().map { UsersLocationItem(it.viewModel) }
        } else {
            listOf()
        })
    }

    fun onRefreshCameraPressed() {
        // Uses the last loaded list, which is empty until the first load succeeds.
        viewState.refreshCamera(items.map { UserClusterItem(it) })
    }

    fun currentLocationNotAvailable() {

    }

    override fun onDestroy() {
        // The timer is cancelled first so that no new load starts while the others are being
        // cancelled.
        fetchUserGeoListTimerSubscription?.unsubscribe()
        fetchUserGeoListSubscription?.unsubscribe()
        fetchCurrentLocationSubscription?.unsubscribe()
        fetchMarkerLocationSubscription?.unsubscribe()
        super.onDestroy()
    }

    /**
     * Elapsed time as text: under 60,000 ms gives WasHearOnlyText; 90,000 ms gives WasHearAgoText
     * with "1"; exactly one hour still falls in the minutes branch as "60"; 5,400,000 ms gives
     * hours "1" and minutes 90 % 60 = "30".
     */
    private fun getTimeInFormat(lastUpdatedTimestamp: Date): String {
        return (System.currentTimeMillis() - lastUpdatedTimestamp.time).let { timeMillis ->
            when {
                timeMillis < ONE_MIN -> ResourceUtils.getString(R.string.WasHearOnlyText)
                timeMillis in ONE_MIN..ONE_HOUR -> ResourceUtils.getString(
                    R.string.WasHearAgoText,
                    MINUTES.convert(timeMillis, MILLISECONDS).toString()
                )
                else -> ResourceUtils.getString(
                    R.string.UserLocationHourMin,
                    HOURS.convert(timeMillis, MILLISECONDS).toString(),
                    (MINUTES.convert(timeMillis, MILLISECONDS) % 60).toString()
                )
            }
        }
    }
}
