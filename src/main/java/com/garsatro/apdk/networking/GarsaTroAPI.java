/*
 * Calls the project server. A single instance is created by init and handed out by getInstance.
 * getProjectData builds its URL from APDK's account, project and release flag, parses the answer
 * into a ProjectDataResponse and stores its assets through AssetDao. getProjectIcon and getAsset
 * both go through download, which gives a success and a failure alike to the IAssetListener as an
 * AssetDownloadDTO. The DTO's error flag tells the two apart, and it carries the version that was
 * asked for.
 */
package com.garsatro.apdk.networking;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.R;
import com.garsatro.apdk.data.AssetDao;
import com.garsatro.apdk.listeners.IAssetListener;
import com.garsatro.apdk.models.Asset;
import com.garsatro.apdk.models.AssetDownloadDTO;
import com.garsatro.apdk.models.DeviceType;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.ProjectDataResponse;
import com.garsatro.downloadlibrary.APDL;
import com.garsatro.downloadlibrary.AssetError;
import com.garsatro.downloadlibrary.DownloadErrorCallback;
import com.garsatro.downloadlibrary.DownloadReadyCallback;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The project server's calls. Asset and icon bytes go through APDL's caches, keyed by their
 * version. With synchronous set, the listener has run when the call returns; otherwise it runs
 * later on the main thread.
 */
public class GarsaTroAPI {
    private static final String TAG = "GarsaTroAPI";
    private static final String KEY_DEVICE_ID = "deviceId";

    /**
     * Set by init; calling init again replaces the instance.
     */
    private static GarsaTroAPI instance;

    private final Context mContext;
    private final String mBaseUrl;
    private final DeviceType mDeviceType;

    private GarsaTroAPI(Context context) {
        mContext = context;
        mBaseUrl = context.getString(R.string.api_base_url);
        mDeviceType = new DeviceType(context);
    }

    public static synchronized void init(Context context) {
        instance = new GarsaTroAPI(context);
    }

    /**
     * Throws until init has run.
     */
    public static synchronized GarsaTroAPI getInstance() {
        if (instance == null) {
            throw new IllegalStateException("GarsaTroAPI not properly initialized");
        }
        return instance;
    }

    public DeviceType getDeviceType() {
        return mDeviceType;
    }

    public String getUserId() {
        return GarsaTroSession.getInstance(mContext).getAccountId();
    }

    /**
     * Made on first use and kept for the installation.
     */
    public synchronized String getDeviceId() {
        // Uses a private preferences file named after TAG. commit writes it synchronously, so the
        // id is stored before it is returned, and the synchronized method keeps two threads from
        // making two different ids.
        SharedPreferences preferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String deviceId = preferences.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }

    public String getProjectIconName(String accountId, String projectId) {
        // For example, account "a" and project "p" give "a/p/icon.png".
        return accountId + "/" + projectId + "/icon.png";
    }

    /**
     * Asks for APDK's current project. The answer's assets are saved; an answer that can't be
     * parsed reaches the listener as null.
     */
    public void getProjectData(final JsonDownloadReady<ProjectDataResponse> listener, DownloadErrorCallback errorCallback) {
        APDK apdk = APDK.getInstance();
        final boolean released = apdk.isReleased();
        // For example: base URL + "projects/a/p?released=true".
        String url = mBaseUrl + "projects/" + apdk.getAccountId() + "/" + apdk.getProjectId() + "?released=" + released;

        APDL.getInstance().downloadUrl(url, null, false, new DownloadReadyCallback() {
            @Override
            public void downloadReady(byte[] data, String contentType) {
                ProjectDataResponse response = null;
                try {
                    // saveResources runs only once parsing has succeeded. A JSONException skips it
                    // and leaves the response null.
                    response = new ProjectDataResponse(new String(data, StandardCharsets.UTF_8), released);
                    AssetDao.saveResources(response.getAssets());
                } catch (JSONException e) {
                    Log.w(TAG, "Could not parse the project data", e);
                }
                // Runs both when parsing succeeds and when it fails, so the listener must handle a
                // null result.
                listener.onResponse(response);
            }
        }, errorCallback);
    }

    public void getProjectIcon(String accountId, String projectId, int version, boolean synchronous, IAssetListener listener) {
        String iconName = getProjectIconName(accountId, projectId);
        // The cache key adds the version, as in "a/p/icon.png@3", so each icon version has its own
        // cache entry.
        download(mBaseUrl + "icons/" + iconName, iconName + "@" + version, version, synchronous, listener);
    }

    /**
     * An asset that isn't stored for the project answers an error.
     */
    public void getAsset(GarsaTroProject project, String path, boolean synchronous, final IAssetListener listener) {
        Asset asset = AssetDao.getAsset(path, project);
        if (asset == null) {
            // The error DTO has no data and version 0.
            Runnable error = new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(new AssetDownloadDTO(true, null, 0));
                }
            };
            // Keeps the class contract: run before returning when synchronous, otherwise posted to
            // the main thread.
            if (synchronous) {
                error.run();
            } else {
                new Handler(Looper.getMainLooper()).post(error);
            }
            return;
        }

        // The URL and the cache key both use the id that AssetDao builds for the account and the
        // asset; the cache key also adds the asset's version.
        String uniqueAssetId = AssetDao.getUniqueAssetId(project.getAccountId(), asset);
        download(mBaseUrl + "assets/" + uniqueAssetId, uniqueAssetId + "@" + asset.getVersion(), asset.getVersion(), synchronous, listener);
    }

    /**
     * Both callbacks pass on the same version. On failure, any bytes the server sent in its error
     * answer go along with the error flag set.
     */
    private void download(String url, String cacheKey, final int version, boolean synchronous, final IAssetListener listener) {
        APDL.getInstance().downloadUrl(url, cacheKey, synchronous, new DownloadReadyCallback() {
            @Override
            public void downloadReady(byte[] data, String contentType) {
                listener.onComplete(new AssetDownloadDTO(false, data, version));
            }
        }, new DownloadErrorCallback(mContext) {
            @Override
            public void downloadError(byte[] data, AssetError error, String errorMessage, int errorCode, String errorContentType) {
                listener.onComplete(new AssetDownloadDTO(true, data, version));
            }
        });
    }
}
