// Stand-in for Google Play services location (device service, not available here): the status answered by a location service call.
package com.google.android.gms.common.api;

public final class Status {

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    /**
     * Status code 0 is success.
     */
    public boolean isSuccess() {
        return mStatusCode == 0;
    }
}
