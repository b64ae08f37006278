// Stand-in for Google Play services' com.google.android.gms.location.LocationSettingsStates. The app only passes it on,
// so it carries nothing.
package com.google.android.gms.location;

public final class LocationSettingsStates {
    LocationSettingsStates() {
    }
}
