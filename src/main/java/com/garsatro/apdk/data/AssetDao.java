/*
 * Stores and looks up Asset rows through the one shared ORMLite DAO, which is fetched from the
 * DatabaseHelper database when the class is first loaded. saveResource is an upsert: it looks up
 * an existing row by the asset's remote id, then either creates a new row or updates the old one.
 * saveResources runs that upsert for each asset in a list. The other lookups match either the
 * remote id, or the path together with the project's released flag. SQL failures are reported to
 * Rollbar when it is initialised and are otherwise swallowed, so callers only ever see false, null
 * or an empty string.
 */
package com.garsatro.apdk.data;

import android.support.annotation.Nullable;
import android.util.Log;

import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.Asset;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.rollbar.android.Rollbar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper class for accessing Asset objects in the database
 * <p/>
 * Manages the secondary interactions with a database to make it easier
 * to store, query and retrieving specific item(s) from the database
 *
 * @see com.garsatro.apdk.models.Asset
 * @see com.garsatro.apdk.data.DatabaseAdapter
 */
public class AssetDao {

    private static final String TAG = "AssetDao";

    private static DatabaseAdapter db = DatabaseHelper.getDatabase();
    private static Dao<Asset, Integer> mAssetDao = db.getAssetDao();

    // Saving
    public static boolean saveResources(ArrayList<Asset> assetList) {
        // Stays false for a null or empty list; otherwise each save overwrites it, so the value
        // returned reflects only the last asset in the list.
        boolean result = false;

        if (assetList != null) {
            for (Asset asset : assetList) {
                result = saveResource(asset);
            }
        }

        return result;
    }

    // Saving
    public static boolean saveResource(Asset asset) {
        boolean result = false;

        if (asset != null) {
            Asset existingAsset = null;

            // A failed lookup is reported and treated as "not found", so the asset then goes down
            // the create path.
            try {
                existingAsset = AssetDao.getAssetByRemoteId(asset.getAssetId());
            } catch (Exception e) {
                if (Rollbar.isInit()) {
                    Rollbar.reportException(e);
                }
            }

            try {
                if (existingAsset == null) {
                    mAssetDao.create(asset);
                } else {
                    // update() finds the row by its database id, so the existing row's id is
                    // copied onto the incoming asset before updating it.
                    asset.setId(existingAsset.getId());
                    mAssetDao.update(asset);
                }

                result = true;
            } catch (SQLException e) {
                if (Rollbar.isInit()) {
                    Rollbar.reportException(e);
                }
            }
        }

        return result;
    }

    public static Asset getAssetByRemoteId(String aid) {
        Asset result = null;
        try {
            // SelectArg binds the value as a query parameter instead of writing it into the SQL
            // text.
            SelectArg assetId = new SelectArg(aid);
            List<Asset> response = mAssetDao.query(mAssetDao.queryBuilder().where().eq("mAssetId", assetId).prepare());
            // When several rows share the remote id, the first one returned is used.
            if (response.size() > 0) {
                result = response.get(0);
            }
        } catch (SQLException e) {
            if (Rollbar.isInit()) {
                Rollbar.reportException(e);
            }
        }

        return result;
    }

    @Nullable
    public static Asset getAsset(String assetPath, GarsaTroProject project) {
        Asset result = null;

        try {
            SelectArg path = new SelectArg(assetPath);
            // A null project throws NullPointerException at getReleased(), which is not caught
            // here; only SQLException is.
            result = mAssetDao.queryForFirst(mAssetDao.queryBuilder().where().eq("path", path).and().eq("released", project.getReleased()).prepare());
            if (result != null) {
                result.setProject(project);
            }
        } catch (SQLException e) {
            if (Rollbar.isInit()) {
                Rollbar.reportException(e);
            }
        }

        return result;
    }

    public static String getUniqueAssetId(String accountId, Asset asset) {
        String uniqueAssetId = "";

        if (asset != null) {
            // Example: account "acc", project id "p1" and path "img/a.png" give
            // "acc/p1/img/a.png"; a null asset gives "".
            uniqueAssetId = accountId + "/" + asset.getProjectId() + "/" + asset.getPath();
        } else if (Log.isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, "Asset is null, unique asset id will be empty");
        }

        return uniqueAssetId;
    }
}
