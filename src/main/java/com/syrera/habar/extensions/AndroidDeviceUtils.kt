/*
 * Launches the resolution carried by a Play services ResolvableApiException. One overload takes a
 * support Fragment and one takes an Activity, so the result returns to whichever started it under
 * the given requestCode. Both pass no fill-in intent and zero flags, and route a
 * SendIntentException to onError.
 */
package com.syrera.habar.extensions

import android.app.Activity
import android.content.IntentSender
import android.support.v4.app.Fragment

import com.google.android.gms.common.api.ResolvableApiException

object AndroidDeviceUtils {
    fun startIntentSenderForResult(fragment: Fragment, exception: ResolvableApiException, requestCode: Int, onError: () -> Unit = {}) {
        try {
            // Launch the resolution; the result arrives in onActivityResult().
            val resolution = exception.resolution
            fragment.startIntentSenderForResult(resolution.intentSender, requestCode, null, 0, 0, 0, null)
        } catch (sendEx: IntentSender.SendIntentException) {
            // The default onError does nothing, so a failed launch is silently dropped.
            onError()
        }
    }

    fun startIntentSenderForResult(activity: Activity, exception: ResolvableApiException, requestCode: Int, onError: () -> Unit = {}) {
        try {
            // Launch the resolution; the result arrives in onActivityResult().
            val resolution = exception.resolution
            activity.startIntentSenderForResult(resolution.intentSender, requestCode, null, 0, 0, 0, null)
        } catch (sendEx: IntentSender.SendIntentException) {
            onError()
        }
    }
}
