/*
 * Static shortcuts that resolve strings, drawables, colors and dimensions through the application
 * singleton, plus dp and pixel conversion using the system display density.
 */
package com.syrera.habar.utils;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;

import com.syrera.habar.HabarApp;
import com.syrera.habar.R;

public class ResourceUtils {

    public static String getString(@StringRes int resId) {
        return HabarApp.getInstance().getString(resId);
    }

    public static String getString(@StringRes int resId, Object... formatArgs) {
        return HabarApp.getInstance().getString(resId, formatArgs);
    }

    public static Drawable getDrawable(@DrawableRes int resId) {
        return ContextCompat.getDrawable(HabarApp.getInstance(), resId);
    }

    public static int getColor(@ColorRes int resId) {
        return ContextCompat.getColor(HabarApp.getInstance(), resId);
    }

    /**
     * The dimension is scaled for the display and then truncated toward zero, so 10.8 px becomes
     * 10.
     */
    public static int getDimen(@DimenRes int resId) {
        return (int) HabarApp.getInstance().getResources().getDimension(resId);
    }

    /**
     * Multiplies by the density and drops the fraction; at density 2.75, 10 dp gives 27.5 and
     * returns 27.
     */
    public static int dpToPx(int i) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (i * density);
    }

    /**
     * Divides and truncates, so conversions do not round-trip: 27 px at density 2.75 gives 9.8 and
     * returns 9, not 10.
     */
    public static int pxToDp(int i) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (i / density);
    }

    public static int getSelectedKeyboard() {
        SharedPrefsHelper shared = SharedPrefsHelper.getInstance();
        shared.getSelectedKeyBoard();

        return R.xml.ru_qwerty;
    }

}
