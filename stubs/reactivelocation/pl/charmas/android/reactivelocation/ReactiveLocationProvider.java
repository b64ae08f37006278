// Stand-in for ReactiveLocationProvider (pl.charmas.android.reactivelocation, RxJava 1): location updates from
// android.location.LocationManager as an Observable, on the GPS provider for high accuracy and the network provider
// otherwise. Unsubscribing, or reaching the request's number of updates, removes the listener.
package pl.charmas.android.reactivelocation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.location.LocationRequest;
import rx.Observable;
import rx.subscriptions.Subscriptions;

public class ReactiveLocationProvider {
    private final Context context;

    public ReactiveLocationProvider(Context context) {
        this.context = context;
    }

    @SuppressLint("MissingPermission")
    public Observable<Location> getUpdatedLocation(LocationRequest request) {
        String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        return Observable.<Location>create(subscriber -> {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            LocationListener listener = subscriber::onNext;
            subscriber.add(Subscriptions.create(() -> manager.removeUpdates(listener)));
            manager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, listener, Looper.getMainLooper());
        }).take(request.getNumUpdates());
    }
}
