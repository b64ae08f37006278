// Stand-in for Google Play services' com.google.android.gms.location.places.ui.PlacePicker. The intent it builds asks
// for a place (action ACTION_PICK, with the bounds in the double extras "south", "west", "north", "east" when set);
// whoever answers it returns a result intent with the double extras "latitude" and "longitude" and the string extra
// "name", which getPlace reads back.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class PlacePicker {
    public static Place getPlace(Context context, Intent intent) {
        return new Place(new LatLng(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0)),
                intent.getStringExtra("name"));
    }

    public static class IntentBuilder {
        private final Intent intent = new Intent(Intent.ACTION_PICK);

        public IntentBuilder setLatLngBounds(LatLngBounds bounds) {
            intent.putExtra("south", bounds.southwest.latitude).putExtra("west", bounds.southwest.longitude)
                    .putExtra("north", bounds.northeast.latitude).putExtra("east", bounds.northeast.longitude);
            return this;
        }

        public Intent build(Activity activity) {
            return new Intent(intent);
        }
    }
}
