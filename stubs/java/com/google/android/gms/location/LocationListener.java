// Stand-in for Google Play services location (device service, not available here): receives location updates.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
