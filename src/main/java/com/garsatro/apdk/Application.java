package com.garsatro.apdk;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.garsatro.apdk.data.DatabaseHelper;
import com.garsatro.apdk.jsapi.APGlobalAPI;
import com.garsatro.apdk.models.AnalyticsTracker;
import com.garsatro.apdk.models.DeviceType;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.downloadlibrary.APDL;
import com.rollbar.android.Rollbar;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * This class extends the Application class, it contains a static reference to itself
 * for use with getting the application context anywhere in the code not tied to an
 * Activity class for example.
 */
public class Application extends android.app.Application {

    private static final String TAG = "Application";
    /**
     * Assigned in init(). It is null until onCreate has run.
     */
    private static Application instance;
    /**
     * Subject of the default Android debug signing certificate, compared in isDebuggable.
     */
    private static final X500Principal DEBUG_DN = new X500Principal( "CN=Android Debug,O=Android,C=US" );
    private boolean mAppOnly;


    @Override
    public void onTrimMemory(int level) {
        // Clear the memory cache for all memory events; the disk cache is kept
        APDL.getInstance().clearCache();
        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        // Free the APDL memory cache
        APDL.getInstance().clearCache();

        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes, never on production devices, so
        // this cleanup cannot be relied on.
        APDL.getInstance().cleanup();

        super.onTerminate();
    }

    @Override
    public void onCreate() {

        super.onCreate();

        init();
    }

    public boolean getIsAppOnly(){
        return mAppOnly;
    }

    public void setIsAppOnly(boolean value){
        mAppOnly = value;
    }

    /**
     *
     * @return Relies on {@code Application} being already initialized to return the singleton
     */
    public static synchronized Application getInstance()
    {
        return instance;
    }

    private void init(){
        // Assigned first, so the components set up below can already call
        // Application.getInstance().
        instance = this;

        // Debug mode comes from the signing certificate, not from a build flag.
        APDKConfig.IS_DEBUG = isDebuggable();
        APDK.getInstance(this);
        GarsaTroAPI.init(this);
        AnalyticsTracker.getInstance(this);

        DatabaseHelper.setHelper(this);

        // APDL must exist before the global headers below are added.
        APDL.initInstance(this, Constants.DOWNLOAD_THREADS);

        // Requires GarsaTroAPI.init to have run above.
        DeviceType deviceType = GarsaTroAPI.getInstance().getDeviceType();

        /*
         * Global headers describing the device for APDL requests
         */
        APDL.getInstance().addGlobalHeader("Platform", "Android");
        APDL.getInstance().addGlobalHeader("Device-Model", DeviceType.getDeviceModel());
        APDL.getInstance().addGlobalHeader("OS-Version", DeviceType.getOSVersion());
        APDL.getInstance().addGlobalHeader("Device-Screen-Density", deviceType.getScreenDensity());
        APDL.getInstance().addGlobalHeader("Device-Screen-Size", deviceType.getScreenSize());
        APDL.getInstance().addGlobalHeader("Device-Type", deviceType.getDeviceType());
        APGlobalAPI.getInstance(this);
    }

    /**
     * Determines whether an application is debugging or not comparing the certificate signer
     *
     * @return Returns true if every signing certificate is the debug certificate, false otherwise
     */
    private boolean isDebuggable() {

        // Starts at true and is ANDed per certificate, so an empty signature array yields true.
        // Any exception yields false.
        boolean debuggable = false;

        try
        {
            PackageInfo pinfo = getPackageManager().getPackageInfo( getPackageName(), PackageManager.GET_SIGNATURES );
            Signature[] signatures = pinfo.signatures;
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            debuggable = true;

            for (Signature signature : signatures) {

                ByteArrayInputStream stream = new ByteArrayInputStream(
                        signature.toByteArray());

                X509Certificate cert = (X509Certificate) cf
                        .generateCertificate(stream);
                boolean isDebugCert = cert.getSubjectX500Principal().equals(DEBUG_DN);

                debuggable = debuggable && isDebugCert;
            }
        }
        catch (Exception ex)
        {
            // Failures are logged, and sent to Rollbar only when it has been initialized.
            if (Log.isLoggable( TAG, Log.WARN ))
                Log.w( TAG, "Could not verify application's signature", ex );

            if (Rollbar.isInit())
                Rollbar.reportException(ex);

            debuggable = false;
        }

        return debuggable;
    }
}
