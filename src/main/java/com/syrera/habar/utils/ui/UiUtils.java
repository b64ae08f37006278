/*
 * Supplies static UI helpers for hiding the keyboard, the chat text size chosen in preferences,
 * and tinted circle drawables. Circle colors come from getCircleColor, which formats an index into
 * a color resource name and resolves it. The initials helpers derive that index from the sum of a
 * title's first letters, so a given title always maps to the same color. getRandomCircleColor
 * keeps the last color in static state so that consecutive calls return different colors.
 */
package com.syrera.habar.utils.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.IntRange;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrera.habar.HabarApp;
import com.syrera.habar.R;
import com.syrera.habar.utils.ResourceUtils;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.Locale;
import java.util.Random;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UiUtils {

    private static final Random random = new Random();

    private static int previousColor;

    private UiUtils() {
    }

    public static void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static float getTextSizeDPFromPrefs() {
        // The preference stores a string resource id, not a size. The ChatFontMedium default and
        // any unrecognized id fall through to the 18 dimension.
        int sizeResourceId = Prefs.getInt("KEY_CHAT_SETTINGS_TEXT_SIZE", R.string.ChatFontMedium);
        int textSizeDpResId;
        switch (sizeResourceId) {
            case R.string.ChatFontSizeSmall:
                textSizeDpResId = R.dimen.text_16;
                break;
            case R.string.ChatFontSizeLarge:
                textSizeDpResId = R.dimen.text_22;
                break;
            default:
                textSizeDpResId = R.dimen.text_18;
                break;
        }

        // getDimensionPixelSize returns whole pixels already scaled for the screen density.
        return HabarApp.getInstance().getResources().getDimensionPixelSize(textSizeDpResId);
    }

    public static Drawable getGreyCircleDrawable() {
        return UiUtils.getColoredCircleDrawable(ResourceUtils.getColor(R.color.ds_text_gray));
    }

    public static Drawable getRandomColorCircleDrawable() {
        return getColoredCircleDrawable(getRandomCircleColor());
    }

    /**
     * id % 9 maps a non-negative id into 0..8; for example, 23 gives palette index 5.
     */
    public static Drawable getColorCircleDrawable(int id) {
        return getColoredCircleDrawable(getCircleColor(id % 9));
    }

    public static Drawable getColorCircleDrawable(char ch) {
        return getColoredCircleDrawable(getCircleColor(ch % 9));
    }

    /**
     * Adds the char codes and takes the remainder by 9. For "AB", 65 + 66 = 131, and 131 % 9 = 5.
     */
    private static int getColorByChars(char[] chars) {
        int sum = 0;
        for (int count = 0; count < chars.length; count++) {
            sum += chars[count];
        }
        return getCircleColor(sum % 9);
    }

    /**
     * Splits on runs of spaces and takes the uppercased first character of up to two words. A
     * blank title becomes two spaces, so its color comes from 32 + 32 = 64, and 64 % 9 = 1.
     */
    public static void setColoredIcon(ImageView imageView, TextView textView, String title) {
        String[] components = title.trim().split(" +");
        if (components.length < 1) {
            components = new String[]{"_", "_"};
        }
        if (components.length == 1 && components[0].isEmpty()) {
            components = new String[]{" ", " "};
        }
        char[] firsts = new char[Math.min(components.length, 2)];
        for (int count = 0; count < components.length && count < 2; count++) {
            firsts[count] = components[count].toUpperCase().charAt(0);
        }

        imageView.setImageDrawable(UiUtils.getColoredCircleDrawable((getColorByChars(firsts))));
        if (textView != null) {
            textView.setText(String.valueOf(firsts));
        }
    }

    /**
     * Uses the same two-initials rule but has no blank-title substitution, and an empty word
     * contributes ' '. The circle goes into the view's background through the pre-Jelly Bean
     * setter on older platforms, and textView is used without a null check.
     */
    public static void setColoredBackground(ImageView imageView, TextView textView, String title) {
        String[] components = title.trim().split(" +");
        char[] firsts = new char[Math.min(components.length, 2)];
        for (int count = 0; count < components.length && count < 2; count++) {
            firsts[count] = components[count].isEmpty() ? ' ' : components[count].toUpperCase().charAt(0);
        }

        int colorByChars = getColorByChars(firsts);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setBackground(UiUtils.getColoredCircleDrawable((colorByChars)));
        } else {
            imageView.setBackgroundDrawable(UiUtils.getColoredCircleDrawable(colorByChars));
        }

        textView.setText("" + String.valueOf(firsts));
    }

    /**
     * Uses the first letter of every word, not just two. A three-word title can therefore get a
     * different color here than from setColoredIcon.
     */
    public static Drawable getIconDrawableForChars(String title) {
        String[] components = title.trim().split(" +");
        char[] firsts = new char[components.length];
        for (int count = 0; count < components.length; count++) {
            firsts[count] = components[count].isEmpty() ? ' ' : components[count].toUpperCase().charAt(0);
        }

        return UiUtils.getColoredCircleDrawable((getColorByChars(firsts)));
    }

    public static Drawable getColoredCircleDrawable(@ColorInt int backgroundColor) {
        // The cast requires shape_circle to be a shape drawable, which is then tinted in place.
        GradientDrawable drawable = (GradientDrawable) ResourceUtils.getDrawable(R.drawable.shape_circle);
        drawable.setColor(backgroundColor);
        return drawable;
    }

    static final private int RANDOM_COLOR_START_RANGE = 0;
    static final private int RANDOM_COLOR_END_RANGE = 9;
    public static int getRandomCircleColor() {
        // nextInt(9) gives 0..8, and the + 1 shifts that to 1..9, so index 0 is never picked here.
        // When the color repeats the previous one, the method recurses until a different color
        // comes up.
        int randomNumber = RANDOM_COLOR_START_RANGE + random.nextInt(RANDOM_COLOR_END_RANGE) + 1;
        int circleColor = getCircleColor(randomNumber);
        if (circleColor != previousColor) {
            previousColor = circleColor;
            return previousColor;
        }
        // same color as last time, pick again
        return getRandomCircleColor();
    }

    /**
     * Formats colorID + 1 into the random_color_string pattern, so index 0 names the first color.
     * The name is resolved as a color in the app package, and getIdentifier yields 0 when no such
     * name exists.
     */
    public static int getCircleColor(@IntRange(from = 0, to = 9) int colorID) {
        String colorName = String.format(Locale.ENGLISH, HabarApp.getInstance().
                getString(R.string.random_color_string), colorID + 1);
        int colorId = HabarApp.getInstance().getResources().getIdentifier(
                colorName, "color", HabarApp.getInstance().getPackageName());
        return ResourceUtils.getColor(colorId);
    }

    /**
     * For use with compose: subscribes on the io scheduler and delivers results on the Android
     * main thread.
     */
    private static <T> Observable.Transformer<T, T> applySchedulers() {
        return observable -> observable.subscribeOn(Schedulers.io()).observeOn(
                AndroidSchedulers.mainThread());
    }
}
