/*
 * Gathers the intent extra keys, error-report field names and limits shared across the SDK. It
 * also derives the error-reporting environment name from the client version string resource.
 */
package com.garsatro.apdk;

public class Constants {
    public static final String PROJECT_DATA = "projectdata";
    /**
     * These keys name the extras passed between components, so the sender and the receiver must
     * use the same constant.
     */
    public static final String EXTRA_PROJECT_DATA = "projectData";
    public static final String EXTRA_NEEDS_DOWNLOAD = "needsDownload";
    public static final String EXTRA_PROJECT_URI = "uri";
    public static final String EXTRA_PROJECT_ID = "projectId";
    public static final String EXTRA_ACCOUNT_ID = "account";
    public static final String EXTRA_PAGE_ID = "pageId";
    public static final String EXTRA_PROJECT_IS_RELEASED = "isReleased";
    public static final String EXTRA_EXTERNAL_PROJECT_URI = "externalprojecturi";
    public static final String EXTRA_CHILD_PAGE = "isChildPage";
    public static final String EXTRA_IS_SHORTCUT = "shortcut";
    public static final String EXTRA_ENABLE_ANALYTICS = "enableAnalytics";

    /**
     * These are the field names attached to error reports.
     */
    public static final String ROLLBAR_EMAIL = "Email";
    public static final String ROLLBAR_PROJECT_ID = "ProjectId";
    public static final String ROLLBAR_SNAPSHOT_ID = "SnapshotId";
    public static final String ROLLBAR_ACCOUNT_ID = "AccountId";
    public static final String ROLLBAR_CLIENT_VERSION = "ClientVersion";
    public static final String ROLLBAR_ANALYTICS_PATH = "Analytics Path";

    public static final String ERROR = "error";
    public static final String ERROR_STRING = "errorString";

    public static final int BACKSTACK_SIZE = 5;

    /**
     * Max share of memory to use for images in the cache.
     */
    public static final float IMAGE_CACHE_MAX_MEMORY_PERCENT_USE = 0.25f;

    /**
     * Used by Application.init when the downloader is created and by APDK.cancelDownloads when it
     * is restarted, so both use the same worker count.
     */
    public static final int DOWNLOAD_THREADS = 5;

    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";


    public static final String ENCODING = "UTF-8";

    /**
     * Requires Application to be initialized, since it reads the version string resource through
     * Application.getInstance().
     */
    public static String getRollbarEnvironment(){
        String[] versionSeg = Application.getInstance().getString(R.string.ap_client_version).split("\\.");
        // The version is split on literal dots and its third segment is parsed. For example,
        // "2.3.8" gives 8, which is even and maps to production, while "2.3.7" maps to alpha. A
        // version with fewer than three segments throws ArrayIndexOutOfBoundsException, and a
        // non-numeric third segment throws NumberFormatException.
        int envMinorVersion = Integer.parseInt(versionSeg[2]);

        // Odd env minor version is alpha, even is production
        return (envMinorVersion % 2 == 0) ? "production" : "alpha";
    }
}
