// Stand-in for Google Play services' com.google.android.gms.location.SettingsClient: the settings check passes when
// LocationManager has every provider the requests need enabled; otherwise it fails with a resolution that opens the
// system's location settings.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (LocationRequest r : request.requests) {
            if (!manager.isProviderEnabled(r.provider())) {
                PendingIntent settings = PendingIntent.getActivity(context, 0,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
                return new Task<>(null, new ResolvableApiException("Location provider " + r.provider() + " is off", settings));
            }
        }
        return new Task<>(new LocationSettingsResponse(new LocationSettingsStates()), null);
    }
}
