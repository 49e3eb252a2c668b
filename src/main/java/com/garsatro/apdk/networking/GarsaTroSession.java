/*
 * Wraps the "session" preferences file as a single shared instance. The first getInstance(Context)
 * call creates it, and the no-argument getInstance throws until that has happened. getAccountId
 * reads the stored account and returns null when there is none. removeCredentials empties the
 * whole file.
 */
package com.garsatro.apdk.networking;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in account, kept in shared preferences.
 */
public class GarsaTroSession {
    private static final String PREFERENCES_NAME = "session";
    private static final String KEY_ACCOUNT_ID = "accountId";

    private static GarsaTroSession instance;
    private final SharedPreferences mPreferences;

    private GarsaTroSession(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static synchronized GarsaTroSession getInstance(Context context) {
        if (instance == null) {
            instance = new GarsaTroSession(context);
        }
        return instance;
    }

    public static synchronized GarsaTroSession getInstance() {
        if (instance == null) {
            throw new IllegalStateException("GarsaTroSession not properly initialized");
        }
        return instance;
    }

    public String getAccountId() {
        return mPreferences.getString(KEY_ACCOUNT_ID, null);
    }

    public void removeCredentials() {
        // clear removes every key in this preferences file, not only the account id; commit writes
        // the change synchronously.
        mPreferences.edit().clear().commit();
    }
}
