/*
 * Saves geofence definitions to local storage and rebuilds them later, either as Play services
 * Geofence objects for registration or as GeofenceData objects with their action and trigger
 * options. Every stored row carries the account id and the project id. It also carries a composite
 * key "account/project/id" built by getGeofenceId, and reads, deletes and the last-triggered
 * update match on all three columns. The action and the trigger options are stored as JSON text
 * and parsed back only when GeofenceData is built. SQL errors are logged and swallowed, so a
 * lookup returns null, an empty list or 0 instead of throwing.
 */
package com.garsatro.apdk.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.garsatro.apdk.location.GeofenceData;
import com.garsatro.apdk.location.RegionAction;
import com.garsatro.apdk.location.RegionTriggerOptions;
import com.garsatro.apdk.models.APGeofence;
import com.google.android.gms.location.Geofence;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class GeofenceDao {

    private static final String TAG = "GeofenceDao";

    /**
     * The DAO is taken once, when the class is loaded, from the shared database helper.
     */
    private static DatabaseAdapter db = DatabaseHelper.getDatabase();
    private static Dao<APGeofence, Integer> mGeofenceDao = db.getGeofencesDao();

    private static String getGeofenceId(String accountId, String projectId, String geofenceId) {
        // Example: "acc", "p1" and "g7" give "acc/p1/g7". A null part becomes the text "null", and
        // Locale.ENGLISH keeps the formatting the same whatever the device locale.
        return String.format(Locale.ENGLISH, "%s/%s/%s", accountId, projectId, geofenceId);
    }

    public static void storeGeofence(String accountId, String projectId, GeofenceData geofenceData) {
        String geofenceId = getGeofenceId(accountId, projectId, geofenceData.getId());
        APGeofence geofence = new APGeofence();
        geofence.setOwnerAccountId(accountId);
        geofence.setOwnerProjectId(projectId);
        geofence.setGeofenceId(geofenceId);
        geofence.setLatitude(geofenceData.getLatitude());
        geofence.setLongitude(geofenceData.getLongitude());
        geofence.setRadius(geofenceData.getRadius());
        // The action and the trigger options are kept as JSON strings and parsed back in
        // buildGeofenceData.
        geofence.setAction(geofenceData.getAction().toJson());
        geofence.setTriggerConditions(geofenceData.getTriggerOptions().toJson());
        // New rows start at 0, meaning the geofence has not yet been triggered.
        geofence.setLastTriggered(0);

        try {
            // create() always inserts a row without first looking for one that already exists. A
            // failure is only logged, so the caller cannot tell whether the save happened.
            mGeofenceDao.create(geofence);
        } catch (SQLException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Error storing geofence", e);
            }
        }
    }

    @Nullable
    public static Geofence readGeofence(String accountId, String projectId, String id) {
        Geofence geofence = null;
        // The composite key is rebuilt from the same parts it was stored with, so only the short
        // id has to be passed in.
        String geofenceId = getGeofenceId(accountId, projectId, id); // accountId/projectId/id
        try {
            APGeofence entity = mGeofenceDao.queryForFirst(mGeofenceDao.queryBuilder().where().eq("accountId", accountId).and().
                    eq("projectId", projectId).and().eq("geofenceId", geofenceId).prepare());
            if (entity != null) {
                geofence = buildGeofence(entity);
            }
        } catch (SQLException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Error while reading geofence", e);
            }
        }
        return geofence;
    }

    @Nullable
    private static Geofence buildGeofence(@NonNull APGeofence entity) {
        Geofence geofence = null;
        try {
            // Every geofence watches both enter and exit transitions, never expires and is checked
            // about every 60 seconds, because the responsiveness value is given in milliseconds.
            geofence = new Geofence.Builder()
                    .setRequestId(entity.getGeofenceId())
                    .setCircularRegion(entity.getLatitude(), entity.getLongitude(), entity.getRadius())
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setNotificationResponsiveness(60 * 1000)
                    .build();
        } catch (IllegalArgumentException e) {
            // Values the builder rejects produce null, and the list methods skip such rows.
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Could not build geofence", e);
            }
        }

        return geofence;
    }

    public static void deleteGeofence(String accountId, String projectId, String id) {
        String geofenceId = getGeofenceId(accountId, projectId, id);
        try {
            DeleteBuilder<APGeofence, Integer> deleteBuilder = mGeofenceDao.deleteBuilder();
            // The match uses the same three columns as the reads, so only the one composite key is
            // deleted.
            deleteBuilder.where().eq("accountId", accountId).and().eq("projectId", projectId)
                    .and().eq("geofenceId", geofenceId);

            deleteBuilder.delete();
        } catch (SQLException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                // Failures are logged without the exception and are not returned to the caller.
                Log.e(TAG, "Error while deleting geofence");
            }
        }
    }

    public static List<Geofence> getGeofencesList(String accountId, String projectId) {
        List<Geofence> geofences = null;

        try {
            List<APGeofence> entities = mGeofenceDao.query(mGeofenceDao.queryBuilder().where()
                    .eq("accountId", accountId).and().eq("projectId", projectId).prepare());

            if (entities == null) {
                // This returns an immutable empty list, while the normal path returns a mutable
                // ArrayList.
                geofences = Collections.emptyList();
            } else {
                geofences = new ArrayList<>(entities.size());
                for (APGeofence geo : entities) {
                    Geofence geofence = buildGeofence(geo);
                    // Rows that cannot be built are left out, so the list may be shorter than the
                    // number of rows stored.
                    if (geofence != null) {
                        geofences.add(geofence);
                    }
                }
            }
        } catch (SQLException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Error while reading stored geocfences", e);
            }

            geofences = Collections.emptyList();
        }

        return geofences;
    }

    @NonNull
    public static List<Geofence> getGeofencesList() {
        List<Geofence> geofences = null;

        try {
            // Reads every stored row, across all accounts and projects.
            List<APGeofence> entities = mGeofenceDao.queryForAll();

            if (entities == null) {
                geofences = Collections.emptyList();
            } else {
                geofences = new ArrayList<>(entities.size());
                for (APGeofence geo : entities) {
                    Geofence geofence = buildGeofence(geo);
                    if (geofence != null) {
                        geofences.add(geofence);
                    }
                }
            }
        } catch (SQLException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Error while reading stored geocfences", e);
            }

            // The empty list on failure keeps the @NonNull promise made by this method.
            geofences = Collections.emptyList();
        }

        return geofences;
    }

    public static long getGeofencesCount() {
        long count = 0;

        try {
            count = mGeofenceDao.countOf();
        } catch (SQLException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Error getting geofences count", e);
            }
        }

        // Returns 0 both when no rows exist and when the count fails.
        return count;
    }

    public static long getGeofencesCount(String accountId, String projectId) {
        long count = 0;

        try {

            // countOf needs a query prepared with setCountOf(true); otherwise ORMLite rejects it.
            count = mGeofenceDao.countOf(mGeofenceDao.queryBuilder().setCountOf(true).where().eq("accountId", accountId).and().eq("projectId", projectId).prepare());

        } catch (SQLException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Error getting geofences count", e);
            }
        }

        return count;
    }

    @Nullable
    public static GeofenceData getGeofenceData(String accountId, String projectId, String id) {
        GeofenceData geofenceData = null;
        String geofenceId = getGeofenceId(accountId, projectId, id);

        try {
            APGeofence entity = mGeofenceDao.queryForFirst(mGeofenceDao.queryBuilder().where().eq("accountId", accountId).and().
                    eq("projectId", projectId).and().eq("geofenceId", geofenceId).prepare());

            if (entity != null) {
                // The short id passed in is stored on the result, not the composite key held in
                // the row.
                geofenceData = buildGeofenceData(id, entity);
            }
        } catch (SQLException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Error while reading geofence data", e);
            }
        }

        return geofenceData;
    }

    @NonNull
    private static GeofenceData buildGeofenceData(String id, APGeofence entity) {
        GeofenceData geofenceData = new GeofenceData();
        geofenceData.setId(id);
        geofenceData.setLongitude(entity.getLongitude());
        geofenceData.setLatitude(entity.getLatitude());
        geofenceData.setRadius(entity.getRadius());
        geofenceData.setLastTriggered(entity.getLastTriggered());

        // Both parsers receive the JSON strings that storeGeofence wrote.
        RegionAction action = RegionAction.fromJson(entity.getAction());
        geofenceData.setAction(action);

        RegionTriggerOptions triggerOptions = RegionTriggerOptions.fromJson(id, entity.getTriggerConditions());
        geofenceData.setTriggerOptions(triggerOptions);

        return geofenceData;
    }

    @NonNull
    public static List<GeofenceData> getGeofences(String accountId, String projectId) {
        List<GeofenceData> geofences = null;

        try {
            List<APGeofence> entities = mGeofenceDao.query(mGeofenceDao.queryBuilder().where()
                    .eq("accountId", accountId).and().eq("projectId", projectId).prepare());

            if (entities == null) {
                geofences = Collections.emptyList();
            } else {
                geofences = new ArrayList<>(entities.size());
                for (APGeofence geo : entities) {
                    // Stored ids have the form accountId/projectId/id
                    String geofenceId = geo.getGeofenceId();
                    // Example: "acc/p1/g7" splits into three parts, and "g7" becomes the id. A key
                    // whose parts contain an extra "/" splits into more than three parts, so that
                    // row is skipped.
                    String[] parts = geofenceId.split("/");
                    if (parts.length == 3) {
                        GeofenceData geofenceData = buildGeofenceData(parts[2], geo);
                        geofences.add(geofenceData);
                    }
                }
            }
        } catch (SQLException e) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Could not read the stored geofences", e);
            }

            geofences = Collections.emptyList();
        }

        return geofences;
    }

    public static void updateLastTriggered(String accountId, String projectId, String id, long lastTriggered) {

        String geofenceId = getGeofenceId(accountId, projectId, id);

        try {
            // The row is read first and then written back whole, so update() can find it by its
            // database id.
            APGeofence geofenceData = mGeofenceDao.queryForFirst(mGeofenceDao.queryBuilder().
                    where().eq("accountId", accountId).and().eq("projectId", projectId).
                    and().eq("geofenceId", geofenceId).prepare());

            // When no row matches, nothing is written and no error is logged.
            if (geofenceData != null) {
                geofenceData.setLastTriggered(lastTriggered);
                mGeofenceDao.update(geofenceData);
            }
        } catch (SQLException e) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Could not update last triggered time on geofence", e);
            }
        }
    }
}
