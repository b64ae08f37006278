package com.syrera.habar.rest.models;

import java.io.Serializable;

/**
 * A point as Google Places gives it: "lat" and "lng" in degrees.
 */
public class LocationGoogle implements Serializable {
    private double lat;
    private double lng;

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
