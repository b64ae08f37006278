package com.syrera.habar.utils;

import android.content.Context;
import android.location.Location;

import com.syrera.habar.R;

public final class DistanceUtils {

    private DistanceUtils() {
    }

    /**
     * The distance between the two points as text: whole metres below a kilometre, else
     * kilometres with one decimal, e.g. "850 m" or "2.4 km".
     */
    public static String getDistance(Context context, Location from, Location to) {
        float meters = from.distanceTo(to);
        return meters < 1000
                ? context.getString(R.string.DistanceMeters, Math.round(meters))
                : context.getString(R.string.DistanceKilometers, meters / 1000);
    }
}
