package com.syrera.habar.utils;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.ProcessLifecycleOwner;

/**
 * Whether the app is in the background, from the process lifecycle: no activity of the app is
 * started.
 */
public class ActivityLifecycle {

    private static final ActivityLifecycle instance = new ActivityLifecycle();

    public static ActivityLifecycle getInstance() {
        return instance;
    }

    public boolean isBackground() {
        return !ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }
}
