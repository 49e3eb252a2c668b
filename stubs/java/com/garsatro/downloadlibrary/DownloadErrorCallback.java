package com.garsatro.downloadlibrary;

import android.content.Context;

/**
 * Stand-in for the download library com.garsatro.downloadlibrary (not served): receives a failed
 * download (HTTP status >= 400 or a network error).
 */
public abstract class DownloadErrorCallback {

    protected final Context mContext;

    public DownloadErrorCallback(Context context) {
        mContext = context;
    }

    public abstract void downloadError(byte[] data, AssetError error, String errorMessage, int errorCode, String errorContentType);
}
