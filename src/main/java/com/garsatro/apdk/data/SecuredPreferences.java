/*
 * Hands out one private SharedPreferences file per account and project, and records each file name
 * in an index file so that clearAllProjectDataSharedPreferences can empty all of them.
 */
package com.garsatro.apdk.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.garsatro.apdk.Constants;

import java.util.HashSet;
import java.util.Set;

/**
 * The shared preferences that hold project data: one file per project, named after
 * Constants.PROJECT_DATA, listed in the PROJECT_DATA file so that they can all be cleared.
 */
public class SecuredPreferences {
    private static final String KEY_NAMES = "names";

    public static SharedPreferences getProjectDataSharedPreferences(Context context, String accountId, String projectId) {
        String name = Constants.PROJECT_DATA + "_" + accountId + "_" + projectId;
        SharedPreferences index = context.getSharedPreferences(Constants.PROJECT_DATA, Context.MODE_PRIVATE);
        // The set is copied because the one returned by getStringSet must not be modified in
        // place.
        Set<String> names = new HashSet<>(index.getStringSet(KEY_NAMES, new HashSet<String>()));
        // add() returns false for a name that is already listed, which skips the write. For
        // example, account a1 and project p2 give PROJECT_DATA + "_a1_p2".
        if (names.add(name)) {
            index.edit().putStringSet(KEY_NAMES, names).commit();
        }
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void clearAllProjectDataSharedPreferences(Context context) {
        SharedPreferences index = context.getSharedPreferences(Constants.PROJECT_DATA, Context.MODE_PRIVATE);
        for (String name : index.getStringSet(KEY_NAMES, new HashSet<String>())) {
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
        }
        // The index is emptied only after every listed file has been cleared; the next
        // getProjectDataSharedPreferences call lists its file again.
        index.edit().clear().commit();
    }
}
