/*
 * Extension helpers that hand work to other apps or system services. They build intents for email,
 * SMS, text sharing and the app-details settings screen, find one specific email handler, render
 * drawable resources as map marker icons, obtain the notification manager and check for Play
 * services. Missing targets are handled differently: the email launcher catches the exception, the
 * settings launcher probes with canLaunchIntent first, and the SMS launcher lets it propagate. The
 * functions share no state.
 */
package com.syrera.habar.extensions

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.support.v4.content.ContextCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.syrera.habar.HabarApp
import com.syrera.habar.R

import rx.Completable

/**
 * Sends ACTION_SEND with the RFC 822 message type so that only mail-capable apps match. Recipients
 * are passed as an array because EXTRA_EMAIL expects a String[].
 */
fun Context.startDefaultActivityForAnEmail(emails: List<String>,
                                           subject: String,
                                           body: String,
                                           onError: () -> Unit = {}) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = EMAIL_RFC
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_EMAIL, emails.toTypedArray())
        putExtra(Intent.EXTRA_TEXT, body)
    }
    // Only a missing handler is caught and reported through onError; any other exception from
    // startActivity propagates.
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        onError()
    }
}

/**
 * Recipients are joined with semicolons into one smsto: URI, so ["111", "222"] becomes
 * "smsto:111;222". Nothing is caught, so startActivity throws when no app matches.
 */
fun Context.startDefaultActivityForSms(phoneList: List<String>,
                                       body: String) {
    startActivity(
            Intent(
                    Intent.ACTION_SENDTO,
                    Uri.parse("smsto:" + phoneList.joinToString(";"))
            ).apply {
                putExtra("sms_body", body)
            })
}

const val EMAIL_PACKAGE = "com.android.email"
const val EMAIL_RFC = "message/rfc822"

fun Activity.startApplicationDetailsSettingsActivity(packageName: String = application.packageName,
                                                     onError: () -> Unit = {}) {
    val intent = Intent()
    intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    intent.data = Uri.fromParts("package", packageName, null)
    // Checks for a matching activity first, so onError runs instead of an
    // ActivityNotFoundException being thrown.
    if (canLaunchIntent(intent))
        startActivity(intent)
    else
        onError()
}

/**
 * True when at least one activity resolves the intent. The lookup uses the package manager of the
 * HabarApp instance, not the caller's context.
 */
fun canLaunchIntent(intent: Intent) =
        !HabarApp.getInstance().packageManager.queryIntentActivities(intent, 0).isEmpty()

/**
 * Always shows a chooser titled from R.string.InviteFriendsVia, so the user picks the target app
 * each time.
 */
fun Context.startDefaultActivityForText(text: String) {
    startActivity(
            Intent.createChooser(
                    Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_TEXT, text)
                        type = "text/plain"
                    },
                    getText(R.string.InviteFriendsVia)))
}

/**
 * Returns null unless an installed activity that handles RFC 822 sends belongs to EMAIL_PACKAGE;
 * the first such activity wins.
 */
fun Context.getDefaultEmailClientIntent(): Intent? =
        Intent(Intent.ACTION_SEND, null).apply {
            type = EMAIL_RFC
        }.let { mailIntent ->
            packageManager.queryIntentActivities(mailIntent, 0)
                    .firstOrNull { it.activityInfo.applicationInfo.packageName == EMAIL_PACKAGE }
                    ?.let {
                        // The returned intent only names the component, so callers must add the
                        // type and extras before starting it.
                        Intent(Intent.ACTION_SEND).apply {
                            setComponent(ComponentName(it.activityInfo.applicationInfo.packageName, it.activityInfo.name));
                        }
                    }
        }

/**
 * Returns null when the resource yields no drawable. Otherwise the drawable is painted at its
 * intrinsic size into an ARGB_8888 bitmap, so a 24x24 drawable gives a 24x24 marker icon.
 */
fun Context.bitmapDescriptorFromVector(vectorResId: Int): BitmapDescriptor? =
        ContextCompat.getDrawable(this, vectorResId)?.let { vectorDrawable ->
            vectorDrawable.setBounds(0, 0, vectorDrawable.intrinsicWidth, vectorDrawable.intrinsicHeight)
            vectorDrawable.intrinsicWidth.let {
                val bitmap = Bitmap.createBitmap(it, vectorDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
                Canvas(bitmap).apply { vectorDrawable.draw(this) }
                BitmapDescriptorFactory.fromBitmap(bitmap)
            }
        }

/**
 * On Android O and later, each call also registers the main channel. Creating a channel with an
 * existing ID only updates its name, so repeated calls still leave a single channel.
 */
fun Context.getNotificationManager(): NotificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE).let { it as NotificationManager }
                .let { mNotificationManager ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val mainNotificationChanel =
                                NotificationChannel("MAIN_NOTIFICATION_CHANEL_ID",
                                        getString(R.string.main_notification_chanel_name),
                                        NotificationManager.IMPORTANCE_DEFAULT)
                        mNotificationManager.createNotificationChannel(mainNotificationChanel)
                    }
                    mNotificationManager
                }

/**
 * The check runs anew on each subscription. A SUCCESS status completes; any other status errors
 * with GoogleApiNotAvailable.
 */
fun Context.checkGoogleApiAvailability(): Completable =
        Completable.create { complete ->
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                complete.onCompleted()
            } else {
                complete.onError(GoogleApiNotAvailable())
            }
        }
