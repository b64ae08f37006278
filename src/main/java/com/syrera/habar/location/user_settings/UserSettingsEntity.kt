/*
 * Keeps per-user map settings (marker colour, visibility) and location-sharing permissions in one
 * private SharedPreferences file, and reports sharing changes to the server through GeoService.
 * Each key is a prefix constant with a user id, chat id or string appended, so entries for many
 * users sit side by side. A sharing entry is a long: a missing key means denied, -1 means
 * unlimited, and any other value is an expiry time in milliseconds that is deleted once it has
 * passed. The setters write the preference inside Single.fromCallable and then call the API, so
 * nothing happens until the returned Completable is subscribed.
 */
package com.syrera.habar.location.user_settings

import android.content.Context.MODE_PRIVATE
import android.graphics.Color
import com.syrera.habar.HabarApp
import com.syrera.habar.base.models.LocationRightMessage
import com.syrera.habar.database.ChatModel
import com.syrera.habar.database.MessageHelper
import com.syrera.habar.database.MessageModel
import com.syrera.habar.database.MessageModelEntity
import com.syrera.habar.database.UserModel
import com.syrera.habar.extensions.isToday
import com.syrera.habar.extensions.toSysInfo
import com.syrera.habar.extensions.toJson
import com.syrera.habar.rest.models.ObserveGroupGeo
import com.syrera.habar.rest.models.ObserveUserGeo
import com.syrera.habar.rest.services.GeoService
import com.syrera.habar.utils.putBoolean
import com.syrera.habar.utils.putInt
import com.syrera.habar.utils.putLong
import com.syrera.habar.utils.remove
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random
import rx.Completable
import rx.Single

//MAP FILTERS
const val MAP_PREFERENCE_NAME = "MAP_PREFERENCE"
const val PREF_KEY_LOCATION_SETTING_FILTER_COLOR_USER_ID = "PREF_KEY_LOCATION_SETTING_FILTER_COLOR_USER_ID_"
const val PREF_KEY_LOCATION_SETTING_FILTER_VISIBLE_USER_ID = "PREF_KEY_LOCATION_SETTING_FILTER_VISIBLE_USER_ID_"
const val PREF_KEY_LOCATION_SETTING_USER_ID = "PREF_KEY_LOCATION_SETTING_USER_ID_"

/**
 * Created when this file's top-level state is first touched, so HabarApp.getInstance() must
 * already return the application by then.
 */
internal val mapPref = HabarApp.getInstance().getSharedPreferences(MAP_PREFERENCE_NAME, MODE_PRIVATE)

/**
 * -1 marks "no colour stored"; in that case a random fully opaque colour is made and saved, so
 * later calls for the same id return that same colour.
 */
fun UserModel.getColorForMap(): Int {
    val colorFilterId = PREF_KEY_LOCATION_SETTING_FILTER_COLOR_USER_ID + id
    val color = mapPref.getInt(colorFilterId, -1)
    if (color == -1) {
        val newColor = Random()
        val randomColor = Color.argb(255, newColor.nextInt(256),
                newColor.nextInt(256),
                newColor.nextInt(256))
        setColorForMap(randomColor)
        return randomColor
    }
    return color
}

/**
 * Users stay visible on the map by default until setMapVisibility(false) stores an entry for them.
 */
fun UserModel.getMapVisibility(): Boolean {
    val colorFilterId = PREF_KEY_LOCATION_SETTING_FILTER_VISIBLE_USER_ID + id
    return mapPref.getBoolean(colorFilterId, true)
}

/**
 * Only a message whose system info parses to a LocationRightMessage is changed and saved; any
 * other message completes at once with nothing written. The receiver must also be a MessageModel
 * for the cast to succeed.
 */
fun MessageModelEntity.setLocationRightIsAnswered(): Completable {
    val message = (this as MessageModel).toSysInfo()
    if (message is LocationRightMessage){
        message.answered = true
        systemInfo = message.toJson()
        return MessageHelper.save(this).toCompletable()
    }
    return Completable.complete()
}

fun UserModel.setColorForMap(color: Int) {
    val colorId = PREF_KEY_LOCATION_SETTING_FILTER_COLOR_USER_ID + id
    mapPref.putInt(colorId, color)
}

fun UserModel.setMapVisibility(visible: Boolean) {
    val visibleId = PREF_KEY_LOCATION_SETTING_FILTER_VISIBLE_USER_ID + id
    mapPref.putBoolean(visibleId, visible)
}

/**
 * The contains check has to come first because getLong falls back to -1, which is also the stored
 * "forever" value. Without it, a user with no entry would read as ALLOW. Example: an expiry two
 * hours ahead gives ALLOW_BEFORE with args ["HH:mm"] when it falls today, or "dd-MM-yy HH:mm" when
 * it falls on another day.
 */
fun UserModel.getLocationSharingStatus(): LocationSharingStatus {
    val userId = PREF_KEY_LOCATION_SETTING_USER_ID + id
    val granted = mapPref.getLong(userId, -1)
    return when {
        !mapPref.contains(userId) -> LocationSharingStatus.DENIED
        granted == -1L -> LocationSharingStatus.ALLOW

        else -> {
            val dateGranted = Date(granted)
            if (dateGranted.before(Date())) {
                // Reading an expired entry deletes it, so this getter also writes; later reads
                // fail the contains check and return DENIED.
                mapPref.remove(userId)
                return LocationSharingStatus.DENIED
            } else {
                LocationSharingStatus.ALLOW_BEFORE.apply {
                    args = arrayOf(
                            if (dateGranted.isToday()) SimpleDateFormat("HH:mm", Locale.getDefault()).format(dateGranted)
                            else SimpleDateFormat("dd-MM-yy HH:mm", Locale.getDefault()).format(dateGranted)
                    )
                }
            }
        }
    }
}

/**
 * Same rules as the UserModel version, keyed by a plain Int id; both read the same entry when the
 * ids match.
 */
fun getLocationSharingStatus(userID: Int): LocationSharingStatus {
    val userId = PREF_KEY_LOCATION_SETTING_USER_ID + userID
    val granted = mapPref.getLong(userId, -1)
    return when {
        !mapPref.contains(userId) -> LocationSharingStatus.DENIED
        granted == -1L -> LocationSharingStatus.ALLOW

        else -> {
            val dateGranted = Date(granted)
            if (dateGranted.before(Date())) {
                mapPref.remove(userId)
                return LocationSharingStatus.DENIED
            } else {
                LocationSharingStatus.ALLOW_BEFORE.apply {
                    args = arrayOf(
                            if (dateGranted.isToday()) SimpleDateFormat("HH:mm", Locale.getDefault()).format(dateGranted)
                            else SimpleDateFormat("dd-MM-yy HH:mm", Locale.getDefault()).format(dateGranted)
                    )
                }
            }
        }
    }
        }

/**
 * Same rules with the receiver string as the key suffix, which setLocationSharingStatus on String
 * writes.
 */
fun String.getLocationSharingStatus(): LocationSharingStatus {
    val userId = PREF_KEY_LOCATION_SETTING_USER_ID + this
    val granted = mapPref.getLong(userId, -1)
    return when {
        !mapPref.contains(userId) -> LocationSharingStatus.DENIED
        granted == -1L -> LocationSharingStatus.ALLOW

        else -> {
            val dateGranted = Date(granted)
            if (dateGranted.before(Date())) {
                mapPref.remove(userId)
                return LocationSharingStatus.DENIED
            } else {
                LocationSharingStatus.ALLOW_BEFORE.apply {
                    args = arrayOf(
                            if (dateGranted.isToday()) SimpleDateFormat("HH:mm", Locale.getDefault()).format(dateGranted)
                            else SimpleDateFormat("dd-MM-yy HH:mm", Locale.getDefault()).format(dateGranted)
                    )
                }
            }
        }
    }
}

/**
 * FOREVER stores -1, while NEVER and null delete the entry. Every other state stores now plus
 * state.ordinal hours. Example: a state with ordinal 3 stores the time three hours from now. The
 * flag (true unless the entry was deleted) and the calendar go on to the server call.
 */
fun setLocationSharingStatus(userID: Int, state: LocationSharingState?): Completable {
    return Single.fromCallable {
        val userId = PREF_KEY_LOCATION_SETTING_USER_ID + userID
        val calendar = Calendar.getInstance().apply {
            time = Date()
        }

        when (state.let {
            when (state) {
                LocationSharingState.FOREVER -> {
                    mapPref.putLong(userId, -1)
                    true
                }

                LocationSharingState.NEVER -> {
                    mapPref.remove(userId)
                    false
                }
                null -> {
                    mapPref.remove(userId)
                    false
                }

                else -> {
                    mapPref.apply {
                        // The duration comes from the enum position, so reordering or inserting
                        // LocationSharingState constants changes how long sharing lasts.
                        calendar.add(Calendar.HOUR, state.ordinal)
                        putLong(userId, calendar.timeInMillis)
                    }
                    true
                }
            }
        }) {
            true -> {
                Pair(true, calendar)
            }

            else -> {
                Pair(false, calendar)
            }
        }
    }.flatMap {
        // The preference is already written before this request runs, so a failed request leaves
        // the local change in place. For FOREVER, NEVER and null the time sent is the current
        // time, not an expiry.
        GeoService.api.allowObserveUserGeo(
                ObserveUserGeo(
                        userID,
                        it.first,
                        it.second.time
                )
        ).toSingleDefault(true)
    }.toCompletable()
}

/**
 * Chat ids share the same key prefix as user ids, so a chat and a user with equal ids read the
 * same entry.
 */
fun ChatModel.getLocationSharingStatus(): LocationSharingStatus {
    val userId = PREF_KEY_LOCATION_SETTING_USER_ID + chatId
    val granted = mapPref.getLong(userId, -1)
    return when {
        !mapPref.contains(userId) -> LocationSharingStatus.DENIED
        granted == -1L -> LocationSharingStatus.ALLOW

        else -> {
            val dateGranted = Date(granted)
            if (dateGranted.before(Date())) {
                mapPref.remove(userId)
                return LocationSharingStatus.DENIED
            } else {
                LocationSharingStatus.ALLOW_BEFORE.apply {
                    args = arrayOf(
                            if (dateGranted.isToday()) SimpleDateFormat("HH:mm", Locale.getDefault()).format(dateGranted)
                            else SimpleDateFormat("dd-MM-yy HH:mm", Locale.getDefault()).format(dateGranted)
                    )
                }
            }
        }
    }
}

/**
 * Same write rules as the Int version, keyed by the receiver string, but the result is sent to the
 * group endpoint.
 */
fun String.setLocationSharingStatus(state: LocationSharingState?): Completable {
    return Single.fromCallable {
        val userId = PREF_KEY_LOCATION_SETTING_USER_ID + this
        val calendar = Calendar.getInstance().apply {
            time = Date()
        }

        when (state.let {
            when (state) {
                LocationSharingState.FOREVER -> {
                    mapPref.putLong(userId, -1)
                    true
                }

                LocationSharingState.NEVER -> {
                    mapPref.remove(userId)
                    false
                }
                null -> {
                    mapPref.remove(userId)
                    false
                }

                else -> {
                    mapPref.apply {
                        calendar.add(Calendar.HOUR, state.ordinal)
                        putLong(userId, calendar.timeInMillis)
                    }
                    true
                }
            }
        }){
            true -> {
                Pair(true, calendar)
            }

            else -> {
                Pair(false, calendar)
            }
        }
    }.flatMap {
        // toSingleDefault turns the Completable into a Single so it fits flatMap, and the outer
        // toCompletable drops that value again.
        GeoService.api.allowObserveGroupGeo(ObserveGroupGeo(
                this,
                it.first,
                it.second.time))
                .toSingleDefault(true)
    }.toCompletable()
}
