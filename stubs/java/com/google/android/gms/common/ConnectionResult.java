// Stand-in for Google Play services location (device service, not available here): the result of a failed connection.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    /**
     * The stand-in has no resolution screen to offer.
     */
    public boolean hasResolution() {
        return false;
    }

    /**
     * Nothing to start, since there is no resolution.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }
}
