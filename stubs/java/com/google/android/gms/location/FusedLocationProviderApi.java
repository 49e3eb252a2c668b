// Stand-in for Google Play services location (device service, not available here): location updates, taken from Android's LocationManager.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    /**
     * The LocationManager listener registered for each listener of this API.
     */
    private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

    /**
     * The client each listener's updates were requested through.
     */
    private final Map<LocationListener, GoogleApiClient> mClients = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * Registers with the GPS provider at the request's interval; updates arrive on the main looper.
     * @throws SecurityException when ACCESS_FINE_LOCATION is not granted
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        Context context = client.getContext();
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_FINE_LOCATION permission to request location updates.");
        }

        // A listener registered again replaces its earlier registration.
        removeLocationUpdates(client, listener);

        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        mListeners.put(listener, forwarder);
        mClients.put(listener, client);
        getLocationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, forwarder, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        mClients.remove(listener);
        android.location.LocationListener forwarder = mListeners.remove(listener);
        if (forwarder != null) {
            getLocationManager(client).removeUpdates(forwarder);
        }
    }

    /**
     * Called by the client's disconnect(): as with the service, the updates requested through a
     * client end when it disconnects.
     */
    public void clientDisconnected(GoogleApiClient client) {
        for (LocationListener listener : new ArrayList<>(mClients.keySet())) {
            if (mClients.get(listener) == client) {
                removeLocationUpdates(client, listener);
            }
        }
    }

    private static LocationManager getLocationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
