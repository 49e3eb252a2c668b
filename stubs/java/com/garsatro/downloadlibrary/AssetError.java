package com.garsatro.downloadlibrary;

/**
 * Stand-in for the download library com.garsatro.downloadlibrary (not served): kind of a failed
 * download. HTTP_ERROR: status >= 400 (code = status); NETWORK_ERROR: IOException (code 0).
 */
public enum AssetError {
    BAD_REQUEST, PARSE_ERROR, HTTP_ERROR, NETWORK_ERROR
}
