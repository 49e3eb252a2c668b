package com.garsatro.apdk;

/**
 * Process-wide settings. IS_DEBUG is set by Application.init from the signing certificate.
 */
public class APDKConfig {
    public static boolean IS_DEBUG = false;
}
