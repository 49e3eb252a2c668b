// Stand-in for Google Play services location (device service, not available here): an API handed to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api {
}
