/*
 * Opens the local SQLite file through ORMLite's open helper and hands out one DAO for each of the
 * four stored model classes. The constructor creates all four DAOs, and the getters return those
 * same instances to the DAO wrapper classes. The first open creates the four tables. Any change of
 * the stored version, whether up or down, drops all four tables and creates them again, so rows
 * stored locally do not survive a version change.
 */
package com.garsatro.apdk.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garsatro.apdk.models.APGeofence;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.Asset;
import com.garsatro.apdk.models.LocalStorageData;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableUtils;
import com.rollbar.android.Rollbar;

import java.sql.SQLException;

/**
 * Manages the database hook up between the application and a SQLite database to save data locally for
 * the application.
 *
 * There are Data Access Objects (Dao) for {@link com.garsatro.apdk.models.GarsaTroProject GarsaTroProject},
 * {@link com.garsatro.apdk.models.Asset Asset}, {@link com.garsatro.apdk.models.LocalStorageData LocalStorageData}
 * and {@link com.garsatro.apdk.models.APGeofence APGeofence}
 *
 * Helper class is in charge of creating the table(s), into a database,
 * and drops the table(s) whenever called.  It creates the the Dao for
 * the class object with connectionSource. ConnectionSource is a helper object
 * that creates the connections to the database when needed.
 */
public class DatabaseAdapter extends OrmLiteSqliteOpenHelper {

    /**
     * An instance field, unlike the static constants below.
     */
    private final String TAG = DatabaseAdapter.class.getSimpleName();
    private static final String DATABASE_NAME = "garsatro.db";
    /**
     * Raising or lowering this number makes the platform call onUpgrade or onDowngrade on the next
     * open, and both of them wipe every table.
     */
    private static final int DATABASE_VERSION = 5;

    /**
     * These stay null if createDataAccessObjects fails in the constructor, and the getters then
     * return null.
     */
    private Dao<GarsaTroProject, Integer> mProjectDao = null;
    private Dao<Asset, Integer> mAssetDao = null;
    private Dao<LocalStorageData, Integer> mLocalStorageDao = null;
    private Dao<APGeofence, Integer> mGeofencesDao = null;

    public DatabaseAdapter(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        try {
            // A failure is only reported, not thrown, so the helper is still built but its DAOs
            // may be null.
            createDataAccessObjects();
        } catch (SQLException e) {
            if (Rollbar.isInit()) {
                Rollbar.reportException(e);
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            createTables();
        } catch (SQLException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Can't create database", e);
            }

            if (Rollbar.isInit()) {
                Rollbar.reportException(e);
            }

            // Rethrowing makes the database open fail instead of leaving a database without
            // tables.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int old_version, int new_version) {
        try {
            // The tables are dropped and then rebuilt through onCreate; no old rows are migrated.
            dropTables();
            onCreate(sqLiteDatabase, connectionSource);
        } catch (SQLException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Can't upgrade database", e);
            }

            if (Rollbar.isInit()) {
                Rollbar.reportException(e);
            }

            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        boolean clearSpecial = false;

        ConnectionSource connectionSource = getConnectionSource();
        // During a downgrade the connection source cannot open the database itself, so TableUtils
        // needs a connection that wraps the database handed in here.
        DatabaseConnection connection = connectionSource.getSpecialConnection();
        try {
            // Without a special connection, wrap the given database so the tables are dropped on it
            if (connection == null) {
                // The second argument opens the wrapper read-write, which dropping and creating
                // tables requires.
                connection = new AndroidDatabaseConnection(database, true, cancelQueriesEnabled);
                connectionSource.saveSpecialConnection(connection);
                // Records that this method installed the special connection, so that only this
                // method removes it again.
                clearSpecial = true;
            }

            dropTables(connectionSource);
            // The one-argument onCreate of the ORMLite helper ends by calling the two-argument
            // onCreate above, which recreates the tables.
            onCreate(database);
        } catch (SQLException e) {
            // Unlike onCreate and onUpgrade, a failure here is logged and reported but not
            // rethrown.
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Cannot downgrade DB", e);
            }

            if (Rollbar.isInit()) {
                Rollbar.reportException(e);
            }
        } finally {
            if (clearSpecial) {
                // Runs on both success and failure, so the wrapper is never left behind as the
                // saved special connection.
                connectionSource.clearSpecialConnection(connection);
            }
        }
    }

    @Override
    public void close() {
        // The DAO fields are cleared after the superclass closes the helper.
        super.close();

        mProjectDao = null;
        mAssetDao = null;
        mLocalStorageDao = null;
    }

    //// Table Creation ////
    public void createDataAccessObjects() throws SQLException {
        mProjectDao = getDao(GarsaTroProject.class);
        mAssetDao = getDao(Asset.class);
        mLocalStorageDao = getDao(LocalStorageData.class);
        mGeofencesDao = getDao(APGeofence.class);
    }

    public void createTables() throws SQLException {
        TableUtils.createTable(connectionSource, GarsaTroProject.class);
        TableUtils.createTable(connectionSource, Asset.class);
        TableUtils.createTable(connectionSource, LocalStorageData.class);
        TableUtils.createTable(connectionSource, APGeofence.class);
    }

    //// Table Dropping ////
    public void dropTables() throws SQLException {
        dropTables(getConnectionSource());
    }

    private void dropTables(ConnectionSource connectionSource) throws SQLException {
        // The true flag tells TableUtils to ignore errors, so a table that is already missing does
        // not stop the others from being dropped.
        TableUtils.dropTable(connectionSource, GarsaTroProject.class, true);
        TableUtils.dropTable(connectionSource, Asset.class, true);
        TableUtils.dropTable(connectionSource, LocalStorageData.class, true);
        TableUtils.dropTable(connectionSource, APGeofence.class, true);
    }

    //// Dao Accessors ////
    public Dao<GarsaTroProject, Integer> getProjectDao() {
        return mProjectDao;
    }

    public Dao<Asset, Integer> getAssetDao() {
        return mAssetDao;
    }

    public Dao<LocalStorageData, Integer> getLocalStorageDao() {
        return mLocalStorageDao;
    }

    public Dao<APGeofence, Integer> getGeofencesDao() {
        return mGeofencesDao;
    }
}
