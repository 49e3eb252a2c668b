package com.garsatro.apdk.data;

import android.text.TextUtils;
import android.util.Log;

import com.garsatro.apdk.models.GarsaTroProject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.rollbar.android.Rollbar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Wrapper class for accessing GarsaTroProject objects in the database
 *
 * Manages the secondary interactions with a database to make it easier
 * to store, query and retrieving specific item(s) from the database
 *
 * @see com.garsatro.apdk.models.GarsaTroProject
 * @see com.garsatro.apdk.data.DatabaseAdapter
 */
public class GarsaTroProjectDao {

    private static final String TAG = GarsaTroProjectDao.class.getSimpleName();

    /**
     * Resolved once when the class loads, so the database helper must be set up before this class
     * is first used.
     */
    private static final DatabaseAdapter db = DatabaseHelper.getDatabase();
    private static final Dao<GarsaTroProject, Integer> mProjectDao = db.getProjectDao();

    /**
     * Returns unreleased (preview) projects. Never null: a query error is logged and yields an
     * empty list.
     */
    public static ArrayList<GarsaTroProject> getPreviewerProjects() {

        ArrayList<GarsaTroProject> queryResults = new ArrayList<>();

        try {

            List<GarsaTroProject> queryBuilderList = mProjectDao.query(mProjectDao.queryBuilder().where().eq("isReleased", false).prepare());
            if (queryBuilderList != null) {
                queryResults.addAll(queryBuilderList);
            }

        } catch (SQLException e) {

            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Database exception", e);
            }
        }

        return queryResults;
    }

    // Saving
    public static boolean saveProject(GarsaTroProject garsaTroProject) {
        // Inserts or updates, matching an existing row by projectId and released state. Returns
        // false for null input or a failed write.
        boolean result = false;

        if (garsaTroProject != null) {
            GarsaTroProject persistedProject = null;
            try {
                // A failed lookup is reported and treated as no match, so the project is inserted
                // as new.
                persistedProject = getProjectByRemoteId(garsaTroProject.getProjectId(), garsaTroProject.getReleased());
            } catch (Exception e) {
                if (Rollbar.isInit()) {
                    Rollbar.reportException(e);
                }
            }

            try {
                if (persistedProject == null) {
                    mProjectDao.create(garsaTroProject);
                } else {
                    // Keep stored values that the incoming project would otherwise null out or downgrade.
                    if (persistedProject.getAccountId() != null && garsaTroProject.getAccountId() == null) {
                        garsaTroProject.setAccountId(persistedProject.getAccountId());
                    }

                    // The stored icon version wins when higher: stored 4 and incoming 3 saves 4.
                    if (persistedProject.getIconVersion() > garsaTroProject.getIconVersion()) {
                        garsaTroProject.setIconVersion(persistedProject.getIconVersion());
                    }
                    // update() finds the row by database id, which a project parsed from the server lacks.
                    garsaTroProject.setId(persistedProject.getId());
                    mProjectDao.update(garsaTroProject);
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

    public static boolean deleteProject(GarsaTroProject garsaTroProject) {
        boolean result = false;

        if (garsaTroProject == null) {
            return result;
        }

        try {
            mProjectDao.delete(garsaTroProject);
            result = true;
        } catch (SQLException e) {
            if (Rollbar.isInit()) {
                Rollbar.reportException(e);
            }
        }

        return result;
    }

    /**
     * Stops at the first failed delete and returns false, and projects already deleted stay
     * deleted. Returns true when there are no preview projects, including when the query fails.
     */
    public static boolean deleteAllPreviewProjects() {

        ArrayList<GarsaTroProject> projectList = getPreviewerProjects();

        for(GarsaTroProject garsaTroProject:projectList) {

            if(!deleteProject(garsaTroProject)) {

                //Something went wrong with deleting the project
                return false;
            }
        }

        //if it makes it this far all preview projects were deleted successfully
        return true;
    }

    /**
     * A null or empty pid returns null without querying. Otherwise returns the first match, or
     * null when none is found or the query fails.
     */
    @Nullable
    public static GarsaTroProject getProjectByRemoteId(String pid, boolean isReleased) {
        GarsaTroProject result = null;

        if (TextUtils.isEmpty(pid)) {
            return result;
        }

        try {
            // A previewer project and a released project may share the same projectId,
            // so the released state is queried as well as the projectId
            SelectArg projectId = new SelectArg(pid);
            // pid is bound through SelectArg rather than written into the SQL text.
            List<GarsaTroProject> response = mProjectDao.query(mProjectDao.queryBuilder().where().eq("projectId", projectId).and().eq("isReleased", isReleased).prepare());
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
}
