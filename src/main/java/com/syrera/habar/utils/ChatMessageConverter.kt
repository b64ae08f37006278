/*
 * Turns location-permission system messages in chats into display text and decides whether such a
 * message can still be acted on. Each MessageModel is parsed by toSysInfo into a
 * LocationRightMessage; outgoing ones are rendered by toText, incoming ones by chat type with the
 * sender's name. LocationSharingState converts the user's sharing choice into a LocationRightType
 * and an end Date. isOutgoing compares the sender with the user stored in SharedPrefsHelper.
 */
package com.syrera.habar.utils

import com.syrera.habar.R
import com.syrera.habar.base.models.LocationRightMessage
import com.syrera.habar.base.models.LocationRightType
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.MessageModel
import com.syrera.habar.database.UserHelper
import com.syrera.habar.extensions.isToday
import com.syrera.habar.extensions.toSysInfo
import com.syrera.habar.location.user_settings.LocationSharingState
import com.quickblox.chat.model.QBDialogType
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Throws IllegalStateException when the message's system info is not a LocationRightMessage.
 */
fun MessageModel.getLocationRightMessage(): String {
    val sysInfo = this.toSysInfo() as? LocationRightMessage ?: throw IllegalStateException("Message not LOCATION_RIGHT type")
    if(isOutgoing()) {
        return sysInfo.toText()
    } else {
        val chat = ChatHelper.getChatById(this.chatId)
        val user = UserHelper.getUserById(this.senderId)
        // Falls back to the sender id as text when the user is not found.
        val userName = user?.fullName ?: this.senderId.toString()


        // Group and public group chats use the group strings and a private chat uses the
        // one-to-one strings; a missing chat or any other type gives an empty string.
        return if (chat != null && chat.type == QBDialogType.PUBLIC_GROUP.code ||
            chat != null && chat.type == QBDialogType.GROUP.code) {
            val (resId, args) = when (sysInfo.allow) {
                LocationRightType.ALLOW -> R.string.location_right_group_allow to arrayOf(userName)
                LocationRightType.ALLOW_BEFORE -> {
                    if(sysInfo.endTime != null) {
                        // An end time falling today is shown as time only; any other day also
                        // shows day, month and two-digit year.
                        val dateStr = if(sysInfo.endTime.isToday()){
                            SimpleDateFormat("HH:mm", Locale.getDefault()).format(sysInfo.endTime)
                        } else {
                            SimpleDateFormat("dd-MM-yy HH:mm", Locale.getDefault()).format(sysInfo.endTime)
                        }
                        R.string.LocRightTimeGroupText to arrayOf(userName, dateStr)
                    } else {
                        // ALLOW_BEFORE without an end time is worded like a plain allow.
                        R.string.location_right_one_allow to arrayOf(userName)
                    }
                }
                LocationRightType.DENIED -> R.string.LocRightDeniedGroupText to arrayOf(userName)
            }
            ResourceUtils.getString(resId, *args)
        } else if (chat != null && chat.type == QBDialogType.PRIVATE.code) {
            // Same choice as the group branch, with the one-to-one string resources.
            val (resId, args) = when (sysInfo.allow) {
                LocationRightType.ALLOW -> R.string.location_right_one_allow to arrayOf(userName)
                LocationRightType.ALLOW_BEFORE -> {
                    if(sysInfo.endTime != null) {
                        val dateStr = if(sysInfo.endTime.isToday()){
                            SimpleDateFormat("HH:mm", Locale.getDefault()).format(sysInfo.endTime)
                        } else {
                            SimpleDateFormat("dd-MM-yy HH:mm", Locale.getDefault()).format(sysInfo.endTime)
                        }
                        R.string.LocRightTimeOneText to arrayOf(userName, dateStr)
                    } else {
                        R.string.location_right_one_allow to arrayOf(userName)
                    }
                }
                LocationRightType.DENIED -> R.string.LocRightDeniedOneText to arrayOf(userName)
            }
            return ResourceUtils.getString(resId, *args)
        } else ""
    }
}

/**
 * True only for an incoming request not yet answered; a time-limited one stays usable only while
 * its end time is still in the future, and non-location messages give false.
 */
fun MessageModel.isLocationRightEnabled(): Boolean {
    val sysInfo = this.toSysInfo() as? LocationRightMessage
        ?: return false

    if(!isOutgoing() && !sysInfo.answered) {

        return when (sysInfo.allow) {
            LocationRightType.ALLOW, LocationRightType.DENIED -> true
            LocationRightType.ALLOW_BEFORE -> sysInfo.endTime != null && sysInfo.endTime.after(Date())
        }
    }
    return false
}

/**
 * Builds the sender-side text, which names no user; ALLOW and an untimed ALLOW_BEFORE share the
 * free-sharing string and pass no format arguments.
 */
fun LocationRightMessage.toText(): String {
    val (resId, args) = when(allow) {
        LocationRightType.ALLOW -> R.string.LocRightFreeOutText to arrayOf<Any>()
        LocationRightType.ALLOW_BEFORE -> {
            if(endTime != null){
                val dateStr = if(endTime.isToday()){
                    SimpleDateFormat("HH:mm", Locale.getDefault()).format(endTime)
                } else {
                    SimpleDateFormat("dd-MM-yy HH:mm", Locale.getDefault()).format(endTime)
                }
                R.string.LocRightTimeOutText to arrayOf(dateStr)
            } else R.string.LocRightFreeOutText to arrayOf<Any>()
        }
        LocationRightType.DENIED -> R.string.LocRightDeniedNotifyText to arrayOf<Any>()
    }
    return ResourceUtils.getString(resId, *args)
}

/**
 * NEVER and FOREVER map to DENIED and ALLOW; every other state is time-limited, with its end time
 * given by getDate.
 */
fun LocationSharingState.toLocationRightType(): LocationRightType {
    return when (this) {
        LocationSharingState.NEVER -> LocationRightType.DENIED
        LocationSharingState.FOREVER -> LocationRightType.ALLOW
        else -> LocationRightType.ALLOW_BEFORE
    }
}

fun LocationSharingState.getDate(): Date? {
    // Starts from the current moment, so the result is now plus N hours, and Calendar rolls it
    // into the next day when needed.
    val calendar = Calendar.getInstance()
    calendar.time = Date()
    return when (this) {
        LocationSharingState.NEVER -> null
        LocationSharingState.FOREVER -> null
        // the remaining states are offsets in hours equal to their ordinal
        else -> calendar.apply { add(Calendar.HOUR, ordinal) }.time
    }
}


fun MessageModel.isOutgoing(): Boolean {
    // With a null senderId the result is false without reading the stored user's id; otherwise a
    // null stored user makes the !! throw.
    val currentUser = SharedPrefsHelper.getInstance().qbUser
    return this.senderId != null && this.senderId == currentUser!!.id
}
