package com.garsatro.downloadlibrary;

/**
 * Stand-in for the download library com.garsatro.downloadlibrary (not served): receives the
 * bytes of a finished download.
 */
public interface DownloadReadyCallback {
    void downloadReady(byte[] data, String contentType);
}
