package com.garsatro.apdk.data;

import android.content.Context;

/**
 * Holds the one DatabaseAdapter of the process; Application.init sets it up before any DAO is used.
 */
public class DatabaseHelper {
    private static DatabaseAdapter databaseAdapter;

    public static synchronized void setHelper(Context context) {
        if (databaseAdapter == null) {
            databaseAdapter = new DatabaseAdapter(context);
        }
    }

    public static synchronized DatabaseAdapter getDatabase() {
        return databaseAdapter;
    }
}
