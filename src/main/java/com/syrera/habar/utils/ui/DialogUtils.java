/*
 * Builds the app's standard dialogs and the short date label for a chat's last message.
 * getLastMessageDate picks one of three formats by comparing the message time with the current
 * clock through sameDay and sameWeek. Both helpers read calendar fields in the device's default
 * time zone and locale.
 */
package com.syrera.habar.utils.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.syrera.habar.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DialogUtils {

    /**
     * The returned dialog is not shown yet. It cannot be cancelled by the user, uses a horizontal
     * bar out of 100 and shows the localized wait message.
     */
    public static ProgressDialog getProgressDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(context.getString(R.string.PleaseWait));
        return progressDialog;
    }

    /**
     * Both buttons get fixed OK and Cancel labels, and the view and listeners are passed to the
     * builder as given.
     */
    public static Dialog createDialog(Context context, @StringRes int titleResId, @StringRes int messageResId,
                                      View view,
                                      DialogInterface.OnClickListener positiveListener,
                                      DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleResId);
        builder.setMessage(messageResId);
        builder.setView(view);
        builder.setPositiveButton(R.string.ButtonOk, positiveListener);
        builder.setNegativeButton(R.string.ButtonCancel, negativeListener);
        return builder.create();
    }

    /**
     * The checks run in order. The same day gives "HH:mm", such as "14:05". The same week gives
     * the full weekday name with its first letter uppercased. Anything else gives day, month and
     * two-digit year separated by dots.
     */
    public static String getLastMessageDate(long messageTime) {
        Date date = new Date(messageTime);
        if (sameDay(messageTime)) {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
            return format.format(date);
        } else if (sameWeek(messageTime)) {
            SimpleDateFormat format = new SimpleDateFormat("EEEE", Locale.getDefault());
            String ret = format.format(date);
            // Only the first character is uppercased, so a name such as "monday" becomes "Monday".
            // This assumes the formatted name is not empty.
            ret = ret.substring(0, 1).toUpperCase() + ret.substring(1);
            return ret;
        } else {
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
            return format.format(date);
        }
    }

    /**
     * Uses the chat-clean layout without a scroll wrapper and cannot be cancelled by back press or
     * outside touch. The caller must show it.
     */
    public static MaterialDialog createChatCleanDialog(Context context) {
        return new MaterialDialog.Builder(context)
                .customView(R.layout.dialog_clean_chat, false)
                .cancelable(false)
                .build();
    }

    /**
     * Year and day-of-year must both match, so the same calendar date in a different year is not
     * the same day.
     */
    private static boolean sameDay(long messageTime) {
        Calendar currentTime = Calendar.getInstance();
        int currentYear = currentTime.get(Calendar.YEAR);
        int currentDay = currentTime.get(Calendar.DAY_OF_YEAR);
        Calendar messageLastTime = Calendar.getInstance();
        messageLastTime.setTimeInMillis(messageTime);
        int messageYear = messageLastTime.get(Calendar.YEAR);
        int messageDay = messageLastTime.get(Calendar.DAY_OF_YEAR);
        return currentYear == messageYear && currentDay == messageDay;
    }

    /**
     * Requires an equal year and WEEK_OF_YEAR, and the week boundaries follow the default locale's
     * first day of the week.
     */
    private static boolean sameWeek(long messageTime) {
        Calendar currentTime = Calendar.getInstance();
        int currentYear = currentTime.get(Calendar.YEAR);
        int currentWeek = currentTime.get(Calendar.WEEK_OF_YEAR);
        Calendar messageLastTime = Calendar.getInstance();
        messageLastTime.setTimeInMillis(messageTime);
        int messageYear = messageLastTime.get(Calendar.YEAR);
        int messageWeek = messageLastTime.get(Calendar.WEEK_OF_YEAR);
        return currentYear == messageYear && currentWeek == messageWeek;
    }
}
