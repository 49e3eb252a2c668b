package com.garsatro.downloadlibrary;

/**
 * Stand-in for the download library com.garsatro.downloadlibrary (not served): request method.
 */
public enum HttpMethod {
    HTTP_GET, HTTP_POST
}
