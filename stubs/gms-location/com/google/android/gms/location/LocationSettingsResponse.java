// Stand-in for Google Play services' com.google.android.gms.location.LocationSettingsResponse.
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    private final LocationSettingsStates states;

    LocationSettingsResponse(LocationSettingsStates states) {
        this.states = states;
    }

    /**
     * These states carry no flags, unlike Play services'.
     */
    public LocationSettingsStates getLocationSettingsStates() {
        return states;
    }
}
