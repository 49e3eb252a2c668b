/*
 * Keeps the process-wide state of the current project, account and snapshot in one lazily created
 * singleton, and coordinates project loading, logout and cache clearing. getInstance(Context) must
 * run before the no-argument getInstance, which throws otherwise. getCurrentProjectData reads or
 * creates a local project record, asks the API for fresh data and falls back to the cached copy
 * when the server gives nothing. clearCache stops the downloader, empties its caches, project
 * preferences and bitmaps, then rebuilds the database tables.
 */
package com.garsatro.apdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.data.GarsaTroProjectDao;
import com.garsatro.apdk.data.DatabaseHelper;
import com.garsatro.apdk.data.SecuredPreferences;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.ProjectDataResponse;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.networking.GarsaTroSession;
import com.garsatro.apdk.networking.JsonDownloadReady;
import com.garsatro.apdk.util.bitmaps.BitmapUtils;
import com.garsatro.downloadlibrary.APDL;
import com.garsatro.downloadlibrary.AssetError;
import com.garsatro.downloadlibrary.DownloadErrorCallback;

import java.sql.SQLException;

import org.jetbrains.annotations.Nullable;

public class APDK {
    private static final String TAG = "APDK";

    /**
     * Created on the first getInstance(Context) call and kept for the life of the process, along
     * with the first Context it was given.
     */
    private static APDK instance = null;
    private Context mContext;
    private SharedPreferences mProjectPreferences;
    private String mSnapshotId;
    private String mProjectId;

    private ProjectActivity mProjectActivity;

    /*
     * Is the project a release or a preview
     */
    private boolean mIsReleased;
    private String mAppVersion;
    /**
     * The compiled account and project ids are stored apart from mAccountId and mProjectId, and
     * nothing in this class copies one pair into the other.
     */
    private String mCompiledAccountId;
    private String mCompiledProjectId;
    private String mAccountId;
    private boolean mCompiledAsPreviewer;
    private GarsaTroProject mProject;

    /**
     * The account id is read from the session only here, so later session changes reach this
     * object only through setAccountId.
     */
    private APDK(Context context){
        mContext = context;
        GarsaTroSession session = GarsaTroSession.getInstance(context);

        mAccountId = session.getAccountId();
    }

    /**
     * Synchronized so that two threads racing on the first call still build a single instance; the
     * context passed on any later call is ignored.
     */
    public static synchronized APDK getInstance(Context context){
        if(instance == null){
            instance = new APDK(context);
        }
     
        return instance;
    }

    /**
     * Throws when the Context overload has never run, rather than returning null.
     */
    public static synchronized APDK getInstance(){
        if(instance == null){
            throw new IllegalStateException("APDK not properly initialized");
        }
        return instance;
    }

    /**
     * Throwing here means clone cannot be used to make a second copy of the singleton.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public String getCompiledAccountId(){
        return mCompiledAccountId;
    }

    public void setCompiledAccountId(String accountId){
        mCompiledAccountId = accountId;
    }

    public String getCompiledProjectId(){
        return mCompiledProjectId;
    }

    public void setCompiledProjectId(String projectId){
        mCompiledProjectId = projectId;
    }

    public boolean isCompiledAsPreviewer(){
        return mCompiledAsPreviewer;
    }

    public void setCompiledAsPreviewer(boolean previewer){
        mCompiledAsPreviewer = previewer;
    }

    public String getAccountId(){
        return mAccountId;
    }

    public void setAccountId(String accountId){
        mAccountId = accountId;
    }

    public String getProjectId(){
        return mProjectId;
    }

    public void setProjectId(String projectId){
        mProjectId = projectId;
    }

    public GarsaTroProject getProject(){
        return mProject;
    }

    public void setProject(GarsaTroProject project){
        mProject = project;
    }

    public SharedPreferences getProjectPreferences(){
        return mProjectPreferences;
    }

    public void setProjectPreferences(SharedPreferences preferences){
        mProjectPreferences = preferences;
    }

    public String getSnapshotId(){
        return mSnapshotId;
    }

    public void setSnapshotId(String snapshotId){
        mSnapshotId = snapshotId;
    }

    public boolean isReleased(){
        return mIsReleased;
    }

    public void setReleased(boolean released){
        mIsReleased = released;
    }

    public void setAppVersion(String appVersion){
        mAppVersion = appVersion;
    }

    public String getAppVersion(){
        return mAppVersion;
    }

    /**
     * Null until setProjectActivity is called, or after it is called with null.
     */
    @Nullable
    public ProjectActivity getProjectActivity() {
        return mProjectActivity;
    }

    public void setProjectActivity(ProjectActivity projectActivity) {
        mProjectActivity = projectActivity;
    }

    /**
     * Reports the project for mProjectId and mIsReleased through listener, from the server when
     * possible and from the local cache otherwise; failures go to errorListener, which may be
     * null.
     */
    public void getCurrentProjectData(final JsonDownloadReady<GarsaTroProject> listener, final DownloadErrorCallback errorListener)
    {
        // A null or empty project id fails at once, before the database or the network is touched.
        if(TextUtils.isEmpty(mProjectId))
        {
            if(errorListener!=null){

                errorListener.downloadError(new byte[0], AssetError.BAD_REQUEST, "Error getting project data",403, "text/plain");
            }
            return;
        }


        // The lookup is keyed on both the remote id and the release flag, so a released project
        // and a preview project with the same id are different records.
        GarsaTroProject readProject = GarsaTroProjectDao.getProjectByRemoteId(mProjectId, mIsReleased);

        final GarsaTroProject project;

        // When no record exists, a placeholder carrying the current account, project id and
        // release flag is saved before the request goes out.
        if(readProject != null){
            project = readProject;
        } else {
            project = new GarsaTroProject();
            project.setAccountId(mAccountId);
            project.setProjectId(mProjectId);
            project.setReleased(mIsReleased);

            GarsaTroProjectDao.saveProject(project);
        }

        JsonDownloadReady<ProjectDataResponse> apiListener = new JsonDownloadReady<ProjectDataResponse>() {
            @Override
            public void onResponse(@Nullable ProjectDataResponse jsonResult) {
                // A null response falls back to the cache only if the record was already loaded;
                // otherwise it reports PARSE_ERROR with status 200.
                if(null == jsonResult){
                    if(project.isLoaded()){
                        GarsaTroProject p = GarsaTroProject.loadFromCache(project.getProjectId(), project.isReleased());
                        listener.onResponse(p);
                    } else if(errorListener != null) {
                        errorListener.downloadError(new byte[0],AssetError.PARSE_ERROR, "No data", 200, "text/plain");
                    }

                } else {
                    // Get server data
                    GarsaTroProject res = jsonResult.getProject();
                    // Save it locally
                    GarsaTroProjectDao.saveProject(res);
                    // The server project is saved before the listener runs, so the listener
                    // receives data that is already stored locally.
                    listener.onResponse(res);
                }
            }
        };

        // Handles failures the same way as a null response, but forwards the original error data,
        // code and content type unchanged.
        DownloadErrorCallback apiErrorListener = new DownloadErrorCallback(Application.getInstance()) {
             @Override
            public void downloadError(byte[] data, AssetError error, String errorMessage, int errorCode, String errorContentType) {
                // On error, fall back to the cached project

                 if(project.isLoaded()) {

                     GarsaTroProject p = GarsaTroProject.loadFromCache(project.getProjectId(), project.isReleased());
                     listener.onResponse(p);
                 }
                 else if(errorListener != null) {
                     errorListener.downloadError(data, error, errorMessage, errorCode, errorContentType);
                 }
            }
        };

        // Both callbacks capture the final project local, so the fallback uses the record chosen
        // above.
        GarsaTroAPI.getInstance().getProjectData(apiListener, apiErrorListener);
    }

    /**
     * Cleanup is followed by a restart with the same thread count used at startup, so the
     * downloader stays usable after pending work is dropped.
     */
    public void cancelDownloads() {
        APDL.getInstance().cleanup();
        APDL.getInstance().restart(mContext, Constants.DOWNLOAD_THREADS);
    }

    /**
     * Only the credentials and caches are cleared; fields such as mProjectId and mAccountId keep
     * their values.
     */
    public void logout() {
        GarsaTroSession session = GarsaTroSession.getInstance();
        session.removeCredentials();

        clearCache();
    }

    /**
     * Downloads are stopped before the memory and disk caches are emptied.
     */
    public void clearCache() {
        cancelDownloads();


        APDL.getInstance().clearCache();
        APDL.getInstance().clearDiskCache();

        SecuredPreferences.clearAllProjectDataSharedPreferences(mContext);

        BitmapUtils.getInstance().clearBitmaps();

        // Dropping and then recreating the tables leaves an empty schema. If the drop fails, the
        // create step is skipped, and the exception is only logged, so the caller cannot tell
        // whether the reset happened.
        try {
            DatabaseHelper.getDatabase().dropTables();
            DatabaseHelper.getDatabase().createTables();
        } catch (SQLException e) {
            Log.e(TAG, "SQLException caught when clearing cache", e);
        }
    }
}
