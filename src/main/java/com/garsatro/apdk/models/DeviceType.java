package com.garsatro.apdk.models;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Describes the device for the request headers.
 */
public class DeviceType {
    private final Context mContext;

    public DeviceType(Context context) {
        mContext = context;
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Dots per inch, e.g. "160" for mdpi.
     */
    public String getScreenDensity() {
        return String.valueOf(mContext.getResources().getDisplayMetrics().densityDpi);
    }

    /**
     * Pixels, width by height, e.g. "320x470".
     */
    public String getScreenSize() {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /**
     * "tablet" from a smallest width of 600 dp on, else "phone".
     */
    public String getDeviceType() {
        Configuration configuration = mContext.getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= 600 ? "tablet" : "phone";
    }
}
