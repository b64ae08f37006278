// Stand-in for Google Play services' com.google.android.gms.maps.model.VisibleRegion, as android-maps-utils reads it.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
