/*
 * Shows or hides the soft keyboard for a view's window, using the context given at construction.
 * Showing posts a shared runnable twice, at once and after 100 ms. That runnable calls
 * InputMethodManager's showSoftInputUnchecked by reflection. Hiding first removes any pending runs
 * of the runnable.
 */
package com.syrera.habar.utils.ui;

import android.content.Context;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class KeyboardHelper {
    private Context context;

    public KeyboardHelper(Context context) {
        this.context = context;
    }

    private Runnable mShowImeRunnable = new Runnable() {
        @Override
        public void run() {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {

                try {
                    // The method is looked up by name at run time. If it is absent or the call
                    // throws, nothing is shown and no error surfaces.
                    final Method method = imm.getClass()
                            .getMethod("showSoftInputUnchecked", int.class, ResultReceiver.class);
                    if (method != null) {
                        method.invoke(imm, 0, null);
                    }
                } catch (NoSuchMethodException e) {
                    // nothing to do here
                } catch (IllegalAccessException | InvocationTargetException e) {
                }
            }
        }
    };

    public void setImeVisibility(final View windowView, final boolean visible) {
        if (visible) {
            windowView.post(mShowImeRunnable);
            windowView.postDelayed(mShowImeRunnable, 100);
        } else {
            // Removing both pending show posts keeps a late run from reopening the keyboard after
            // it is hidden.
            windowView.removeCallbacks(mShowImeRunnable);
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(windowView.getWindowToken(), 0);
            }
        }
    }
}
