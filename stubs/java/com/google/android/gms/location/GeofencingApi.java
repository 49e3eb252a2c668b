// Stand-in for Google Play services location (device service, not available here): keeps the registered geofences.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GeofencingApi {

    /**
     * Registered geofences by request id, for each PendingIntent.
     */
    private final Map<PendingIntent, Map<String, Geofence>> mGeofences = new HashMap<>();

    GeofencingApi() {
    }

    /**
     * A geofence with the request id of one already registered through the PendingIntent replaces it.
     */
    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        Map<String, Geofence> geofences = mGeofences.get(pendingIntent);
        if (geofences == null) {
            geofences = new LinkedHashMap<>();
            mGeofences.put(pendingIntent, geofences);
        }
        for (Geofence geofence : request.getGeofences()) {
            geofences.put(geofence.getRequestId(), geofence);
        }
        return new PendingResult<>(new Status(0));
    }

    /**
     * Removes every geofence registered through the PendingIntent.
     */
    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        mGeofences.remove(pendingIntent);
        return new PendingResult<>(new Status(0));
    }
}
