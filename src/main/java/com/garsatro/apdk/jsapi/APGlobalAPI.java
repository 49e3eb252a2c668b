package com.garsatro.apdk.jsapi;

import android.content.Context;

/**
 * Process-wide entry point of the page scripting API, created by Application.init.
 */
public class APGlobalAPI {
    private static APGlobalAPI instance;
    private final Context mContext;

    private APGlobalAPI(Context context) {
        mContext = context;
    }

    public static synchronized APGlobalAPI getInstance(Context context) {
        if (instance == null) {
            instance = new APGlobalAPI(context);
        }
        return instance;
    }
}
