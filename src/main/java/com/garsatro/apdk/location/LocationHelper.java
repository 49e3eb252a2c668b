package com.garsatro.apdk.location;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.garsatro.apdk.Application;
import com.garsatro.apdk.R;
import com.garsatro.apdk.data.GeofenceDao;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.List;

/**
 * Singleton implementation of the location handler. Be sure to call buildGoogleApiClient(), connect(),
 * disconnect(), onActivityResult(), and onRequestPermissionsResult() methods regarding of the
 * tracker used. Also, you need to set the broadcast receiver to receive the GEOFENCE_EVENT and
 * LOCATION_CHANGED actions.
 */
@SuppressWarnings("unused")
public class LocationHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
{

    private static final String TAG = "LocationHelper";

    /**
     * Request code used when starting the connection problem resolution intent.
     */
    private static final int GOOGLE_CLIENT_RESOLUTION_REQUEST_CODE = 10_001;

    /**
     * Request code for the permissions dialog when looking for current device's location.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 10_003;

    /**
     * Default location updates interval in milliseconds (1 minute).
     */
    public static final int LOCATION_UPDATES_INTERVAL = 60_000;

    /**
     * Unique instance.
     */
    private static LocationHelper instance;

    /**
     * Main Google client object for the location API.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Location request to handle automatic location changes.
     */
    private LocationRequest mLocationRequest;

    /**
     * Main pending intent to handle geofences.
     */
    private PendingIntent mGeofencePendingIntent;

    /**
     * Indicates whether there is a problem resolution going on.
     */
    private boolean mResolvingError;

    /**
     * Indicates whether a request to receive location changes have been done or not.
     */
    private boolean mRequestingLocationUpdates;

    /**
     * Activity used to start the activity resolution intent (only if needed).
     */
    private Activity mActivityResolveGoogleConnectionProblem;

    /**
     * Listener to the Google client connection.
     */
    private GoogleClientConnectionListener mListenerConnection;

    public interface GoogleClientConnectionListener
    {
        void onConnected();
    }

    public interface GeofenceStatusListener
    {
        void registerStatus (boolean success, @Nullable Status status);
    }

    /**
     * Private constructor to enforce instance creation only with Singleton methods.
     */
    private LocationHelper ()
    {

    }

    public static synchronized LocationHelper getInstance ()
    {
        if (instance == null)
        {
            instance = new LocationHelper ();
        }

        return instance;
    }

    @Override
    protected Object clone () throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException ("Singleton class");
    }

    /**
     * Builds the main access client for location API if it is previously null.
     */
    public synchronized void buildGoogleApiClient ()
    {
        if (mGoogleApiClient == null)
        {
            // Built on the application context, so the client does not hold on to any activity.
            mGoogleApiClient = new GoogleApiClient.Builder(Application.getInstance())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * Connects to the location service.
     * @param activity Activity where this service should get launched if needed.
     * @param listenerConnection Optional listener to the connection event
     */
    public synchronized void connect (Activity activity, GoogleClientConnectionListener listenerConnection)
    {
        // buildGoogleApiClient() must have run first. While already connected or connecting, the
        // call is ignored and the earlier activity and listener are kept.
        if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting())
        {
            mActivityResolveGoogleConnectionProblem = activity;
            mListenerConnection = listenerConnection;
            mGoogleApiClient.connect();
        }
    }

    /**
     * Disconnects from Google services.
     */
    public synchronized void disconnect ()
    {
        if (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting())
        {
            // The location updates end with the connection, so a later startLocationUpdates()
            // registers again.
            mRequestingLocationUpdates = false;
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Returns a boolean indicating whether the Google Client is connected or in the process of
     * connecting.
     * @return True if client is connecting or connected to Google services, false otherwise.
     */
    public synchronized boolean isGoogleClientConnectedOrConnecting ()
    {
        return mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting();
    }

    /**
     * Creates the main location request needed for listening to location changes
     * @param desiredInterval Ideal interval to get location
     * @param minimumInterval Minimum allowed interval to get location (This will be used if other
     *                        apps/services are requesting faster or slower intervals to the
     *                        location services
     */
    public void createLocationRequest (int desiredInterval, int minimumInterval)
    {
        // Only the first call has any effect. Later calls with other intervals are ignored, and
        // this must run before startLocationUpdates().
        if (mLocationRequest == null)
        {
            mLocationRequest = LocationRequest.create()
                    .setInterval(desiredInterval)
                    .setFastestInterval(minimumInterval)
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
    }

    /**
     * Starts receiving location updates from Google services. The LOCATION_CHANGED action will be
     * sent to the event receiver.
     */
    public synchronized void startLocationUpdates ()
    {
        // Preconditions, in order: buildGoogleApiClient(), a connected client, and
        // createLocationRequest().
        if (!mRequestingLocationUpdates)
        {
            if (mGoogleApiClient == null)
            {
                if (Log.isLoggable(TAG, Log.WARN))
                {
                    Log.w(TAG, "Google API client not built yet");
                }
                return;
            }

            if (!mGoogleApiClient.isConnected())
            {
                if (Log.isLoggable(TAG, Log.WARN))
                {
                    Log.w(TAG, "Google API client not connected");
                }
                return;
            }

            if (mLocationRequest == null)
            {
                if (Log.isLoggable(TAG, Log.WARN))
                {
                    Log.w(TAG, "Location request not created yet");
                }
                return;
            }

            // Set before the request so repeated calls do not register this listener twice. None
            // of the early returns above set it, and a refused request clears it, so a later call
            // can retry once the missing step or permission is there.
            mRequestingLocationUpdates = true;

            try
            {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            }
            catch (SecurityException ex)
            {
                mRequestingLocationUpdates = false;
                if (Log.isLoggable(TAG, Log.WARN))
                {
                    Log.w(TAG, "Unable to access device's location", ex);
                }
            }
        }
    }

    /**
     * Stops location updates.
     */
    public void stopLocationUpdates ()
    {
        if (mRequestingLocationUpdates)
        {
            // Cleared first so a later startLocationUpdates() registers again.
            mRequestingLocationUpdates = false;
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    /**
     * Adds a new geofence to the current session. If a previous geofence with the same id was added,
     * that one will be erased. In order to let the geofence to be effective, a call to
     * registerGeofences() needs to be done.
     * @param accountId Id of the account that owns the geofence
     * @param projectId Id of the project that owns the geofence
     * @param regionId unique identifier of the geofence
     * @param lat Latitude of the geofence center
     * @param lng Longitude of the geofence center
     * @param radius Radius in meters of the geofence to trigger the event
     * @param regionAction Action to handle the entering/exiting event
     * @param regionTriggerOptions Trigger options to handle the entering/exiting event
     */
    public void addGeofence (String accountId, String projectId, String regionId, double lat, double lng,
                             float radius, RegionAction regionAction, RegionTriggerOptions regionTriggerOptions)
    {
        // An empty or null region id is silently ignored.
        if (!TextUtils.isEmpty(regionId))
        {
            Geofence geofence = GeofenceDao.readGeofence(accountId, projectId, regionId);
            if (geofence != null)
            {
                // Deleting first keeps one stored record per account, project and region id.
                GeofenceDao.deleteGeofence(accountId, projectId, regionId);
            }

            GeofenceData geofenceData = new GeofenceData();
            geofenceData.setId(regionId);
            geofenceData.setLatitude(lat);
            geofenceData.setLongitude(lng);
            geofenceData.setRadius(radius);
            geofenceData.setAction(regionAction);
            geofenceData.setTriggerOptions(regionTriggerOptions);

            // Stored only. The service sees it after registerGeofences(), and an already
            // registered set must first be removed with unregisterGeofences().
            GeofenceDao.storeGeofence(accountId, projectId, geofenceData);
        }
    }

    /**
     * Remove a geofence.
     * @param accountId Id of the account that owns the geofence
     * @param projectId Id of the project that owns the geofence
     * @param regionId Unique identifier of the geofence. This needs to match with the same one
     *                 used to add the geofence
     */
    public void removeGeofence (String accountId, String projectId, String regionId)
    {
        if (!TextUtils.isEmpty(regionId))
        {
            // Removes only the stored record. The service keeps watching the fence until
            // unregisterGeofences() and a new registerGeofences().
            GeofenceDao.deleteGeofence(accountId, projectId, regionId);
        }
    }

    /**
     * Helper method to return how many geofences are stored in the current session scope.
     * @return How many geofences are in store.
     */
    public long geofencesCount ()
    {
        // Uses the overload without account and project.
        return GeofenceDao.getGeofencesCount();
    }

    /**
     * Registers the current list of geofences with the Google geofence service. The device has to
     * enter to each geofence in the session scope to trigger the GEOFENCE_EVENT event. This is done to start listening
     * to the geofence request to the Google Services.
     * @param accountId account id that contains the stored geofences
     * @param projectId project ID that has the stored geofences
     * @param listener Handler to know the success or failure of the register operation
     */
    public void registerGeofences (String accountId, String projectId, @Nullable final GeofenceStatusListener listener)
    {
        if (mGoogleApiClient == null)
        {
            if (Log.isLoggable(TAG, Log.WARN))
            {
                Log.w(TAG, "Google API client not built yet");
            }
            if (listener != null)
            {
                listener.registerStatus(false, null);
            }
            return;
        }

        if (!mGoogleApiClient.isConnected())
        {
            if (Log.isLoggable(TAG, Log.WARN))
            {
                Log.w(TAG, "Google API client not connected");
            }
            if (listener != null)
            {
                listener.registerStatus(false, null);
            }
            return;
        }

        // Counts only this account and project, so geofences stored for other owners do not make
        // registration go ahead.
        if (GeofenceDao.getGeofencesCount(accountId, projectId) == 0)
        {
            if (Log.isLoggable(TAG, Log.WARN))
            {
                Log.w(TAG, "Geofences not created yet");
            }
            if (listener != null)
            {
                listener.registerStatus(false, null);
            }
            return;
        }

        // The PendingIntent must exist before the request, because the service delivers
        // transitions through it.
        checkGeofencesPendingIntent();

        List<Geofence> geofences = GeofenceDao.getGeofencesList(accountId, projectId);

        PendingResult<Status> result;
        try
        {
            // INITIAL_TRIGGER_ENTER makes a device that is already inside a fence get an enter
            // event right after registration, not only on a later crossing.
            GeofencingRequest request = new GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                    .addGeofences(geofences)
                    .build();

            result = LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, request, mGeofencePendingIntent);
        }
        catch (SecurityException ex)
        {
            if (Log.isLoggable(TAG, Log.WARN))
            {
                Log.w(TAG, "Unable to access device's location", ex);
            }
            if (listener != null)
            {
                listener.registerStatus(false, null);
            }
            return;
        }

        // Runs asynchronously once the service answers. Only here is the listener handed a
        // non-null Status; every early failure above reports (false, null).
        result.setResultCallback(new ResultCallback<Status>()
        {
            @Override
            public void onResult(@NonNull Status status)
            {
                if (status.isSuccess())
                {
                    if (Log.isLoggable(TAG, Log.INFO))
                    {
                        Log.i(TAG, "Geofence added");
                    }
                    if (listener != null)
                    {
                        listener.registerStatus(true, status);
                    }
                }
                else
                {
                    if (Log.isLoggable(TAG, Log.WARN))
                    {
                        Log.w(TAG, "Geofence not added");
                    }
                    if (listener != null)
                    {
                        listener.registerStatus(false, status);
                    }
                }
            }
        });
    }

    /**
     * Used to register back all the saved geofencing items in a silent way.
     */
    public void registerAllStoredGeofences ()
    {
        // Unlike registerGeofences, this takes every stored geofence across accounts and projects
        // and reports no result. An empty store returns before the client checks and logs nothing.
        List<Geofence> list = GeofenceDao.getGeofencesList();

        if (list.isEmpty())
        {
            //there is no geofence saved
            return;
        }

        if (mGoogleApiClient == null)
        {
            if (Log.isLoggable(TAG, Log.WARN))
            {
                Log.w(TAG, "Google API client not built yet");
            }
            return;
        }

        if (!mGoogleApiClient.isConnected())
        {
            if (Log.isLoggable(TAG, Log.WARN))
            {
                Log.w(TAG, "Google API client not connected");
            }
            return;
        }

        checkGeofencesPendingIntent();

        try
        {
            GeofencingRequest request = new GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                    .addGeofences(list)
                    .build();

            LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, request, mGeofencePendingIntent);
        }
        catch (SecurityException ex)
        {
            if (Log.isLoggable(TAG, Log.WARN))
            {
                Log.w(TAG, "Unable to access device's location", ex);
            }
        }
    }

    /**
     * This method is needed if you want to change the current geofence list. Once you call this method,
     * you can start adding new geofences with addGeofence() and then re-start the geofence request
     * with registerGeofences().
     */
    public void unregisterGeofences (final GeofenceStatusListener listener)
    {
        if (mGoogleApiClient == null)
        {
            if (Log.isLoggable(TAG, Log.WARN))
            {
                Log.w(TAG, "Google API client not built yet");
            }
            if (listener != null)
            {
                listener.registerStatus(false, null);
            }
            return;
        }

        if (!mGoogleApiClient.isConnected())
        {
            if (Log.isLoggable(TAG, Log.WARN))
            {
                Log.w(TAG, "Google API client not connected");
            }
            if (listener != null)
            {
                listener.registerStatus(false, null);
            }
            return;
        }

        checkGeofencesPendingIntent();

        // Removal is keyed by the PendingIntent, so every geofence registered through it goes at
        // once, whatever account or project it came from. The stored records in GeofenceDao are
        // left as they are.
        PendingResult<Status> result = LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, mGeofencePendingIntent);
        result.setResultCallback(new ResultCallback<Status>()
        {
            @Override
            public void onResult(@NonNull Status status)
            {
                if (status.isSuccess())
                {
                    if (Log.isLoggable(TAG, Log.INFO))
                    {
                        Log.i(TAG, "Geofence removed");
                    }
                    if (listener != null)
                    {
                        listener.registerStatus(true, status);
                    }
                }
                else
                {
                    if (Log.isLoggable(TAG, Log.WARN))
                    {
                        Log.w(TAG, "Geofence not removed");
                    }
                    if (listener != null)
                    {
                        listener.registerStatus(false, status);
                    }
                }
            }
        });
    }

    /**
     * Returns a boolean indicating whether or not the current device is receiving location updates.
     * @return True if received location updates are in progress, false if not.
     */
    public boolean isRequestingLocationUpdates ()
    {
        return mRequestingLocationUpdates;
    }

    /**
     * Builds the pending intent object for the geofence callback
     */
    private void checkGeofencesPendingIntent ()
    {
        if (mGeofencePendingIntent == null)
        {
            Intent intentForPendingIntent = new Intent ("com.garsatro.apdk.location.GEOFENCE_EVENT");
            // Play services fires this PendingIntent from outside the app process, so the receiver
            // for the GEOFENCE_EVENT action has to be a regular receiver, not one on
            // LocalBroadcastManager. Request code 0 and the fixed action make every build match
            // the same system PendingIntent, so registration and removal agree even if this field
            // was rebuilt.
            mGeofencePendingIntent = PendingIntent.getBroadcast(Application.getInstance(), 0, intentForPendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * Checks that fine location permission has been granted. If not, it asks it to the user.
     * @param activity Activity asking for permissions.
     * @return True if permission is granted, false if not.
     */
    private boolean checkPermissions (@Nullable Activity activity)
    {
        int permissionState = ContextCompat.checkSelfPermission(Application.getInstance(),
                Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionState != PackageManager.PERMISSION_GRANTED)
        {
            if (activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION))
            {
                Toast.makeText(activity, R.string.permission_rationale_location, Toast.LENGTH_LONG).show();
            }

            if (activity != null)
            {
                // Request permission. It's possible this can be auto answered if device policy
                // sets the permission in a given state or the user denied the permission
                // previously and checked "Never ask again".
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
            }

            // Also false when no activity was given, in which case nothing is requested. The
            // user's answer arrives later through onRequestPermissionsResult.
            return false;
        }

        return true;
    }

    /**
     * Callback method executed when connection to the Google Client is established successfully.
     * If the location permission is granted, the connection listener gets notified.
     *
     * @param bundle Data bundle sent with the result
     */
    @Override
    public void onConnected (Bundle bundle)
    {
        if (Log.isLoggable(TAG, Log.DEBUG))
        {
            Log.d(TAG, "Google client connected");
        }

        // The listener is notified only once fine location is granted. If it is not, the activity
        // and listener stay stored so onRequestPermissionsResult can reconnect with them.
        if (checkPermissions(mActivityResolveGoogleConnectionProblem))
        {
            mActivityResolveGoogleConnectionProblem = null;
            if (mListenerConnection != null)
            {
                mListenerConnection.onConnected();
                // Cleared after one call, so each connect() notifies its listener at most once.
                // The activity reference is dropped above for the same reason.
                mListenerConnection = null;
            }
        }
    }

    /**
     * Callback method executed when connection to the Google Client is suspended by a low level
     * error like disconnection from a service.
     *
     * @param cause What is the root of the reason why the connection was suspended
     */
    @Override
    public void onConnectionSuspended (int cause)
    {
        String strCause = "Unknown cause";
        // Any cause code other than 1 or 2 is logged as unknown. Nothing reconnects here.
        if (cause == 1)
        {
            strCause = "Service disconnected";
        } else if (cause == 2)
        {
            strCause = "Network lost";
        }

        if (Log.isLoggable(TAG, Log.DEBUG))
        {
            Log.d(TAG, "Google client connection suspended: " + strCause);
        }
    }

    /**
     * Callback method executed when connection to the Google Client failed. This method tries
     * automatically finding a suitable solution to the given problem.
     *
     * @param connectionResult Result of the connection
     */
    @Override
    public void onConnectionFailed (@NonNull ConnectionResult connectionResult)
    {
        if (Log.isLoggable(TAG, Log.ERROR))
        {
            Log.e(TAG, "Google client connection failed");
        }

        if (!mResolvingError)
        {
            if (connectionResult.hasResolution() && mActivityResolveGoogleConnectionProblem != null)
            {
                if (Log.isLoggable(TAG, Log.INFO))
                {
                    Log.i(TAG, "Problem has resolution, starting it");
                }
                try
                {
                    // Set before the resolution starts, so a second failure that arrives while the
                    // resolution screen is up does not start another one. It is cleared in
                    // onActivityResult or when the error dialog is dismissed.
                    mResolvingError = true;
                    connectionResult.startResolutionForResult(mActivityResolveGoogleConnectionProblem, GOOGLE_CLIENT_RESOLUTION_REQUEST_CODE);
                }
                catch (IntentSender.SendIntentException e)
                {
                    // There was an error with the resolution intent. Try again.
                    if (Log.isLoggable(TAG, Log.INFO))
                    {
                        Log.i(TAG, "Retrying Google client connection");
                    }
                    mGoogleApiClient.connect();
                }
            }
            else
            {
                if (Log.isLoggable(TAG, Log.INFO))
                {
                    Log.i(TAG, "Problem doesn't have resolution, showing error dialog");
                }
                // showErrorDialog sets the flag when it shows a dialog, and it is cleared only
                // when that dialog is dismissed.
                showErrorDialog();
            }
        }
    }

    /**
     * Show an error dialog box to the user because there is no way to resolve the problem.
     */
    private void showErrorDialog ()
    {
        if (mActivityResolveGoogleConnectionProblem != null)
        {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivityResolveGoogleConnectionProblem);
            if (errorCode != ConnectionResult.SUCCESS)
            {
                Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(mActivityResolveGoogleConnectionProblem, errorCode, GOOGLE_CLIENT_RESOLUTION_REQUEST_CODE);
                mResolvingError = true;
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss (DialogInterface dialogInterface)
                    {
                        // Goes through the singleton, which is the same object as this one.
                        instance.mResolvingError = false;
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Method that needs to be called by each activity passing their own onActivityResult() result
     * from the native callback.
     * @param activity Activity calling the result event. Should be the same passed as argument in the connect() call.
     * @param requestCode Code number specified when the activity was launched.
     * @param resultCode Resulting code of the call, usually RESULT_OK or RESULT_CANCEL
     * @param data Extra data associated with the call
     */
    public void onActivityResult (Activity activity, int requestCode, int resultCode, Intent data)
    {
        // Compared by reference, so only the exact activity passed to connect() can clear the
        // resolving state.
        if (mActivityResolveGoogleConnectionProblem != null && mActivityResolveGoogleConnectionProblem == activity)
        {
            if (requestCode == GOOGLE_CLIENT_RESOLUTION_REQUEST_CODE)
            {
                // Any result for this request code ends the resolution, but a reconnect is tried
                // only on RESULT_OK.
                mResolvingError = false;
                if (resultCode == Activity.RESULT_OK)
                {
                    // After being resolved, try reconnecting with the Google client
                    if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected())
                    {
                        mGoogleApiClient.connect();
                    }
                }
            }
        }
    }

    /**
     * Method that needs to be called by each activity passing their own onRequestPermissionsResult() result
     * from the native callback. This is specifically used to execute this tracker connection if could be possible.
     *
     * @param activity Activity calling the result event. Should be the same passed as argument in the constructor.
     * @param requestCode Code number specified when the activity was launched.
     * @param permissions Array of strings with each permission requested.
     * @param grantResults Array of integer with each grant result for each permission (GRANT_RESULT or GRANT_DENIED)
     */
    public void onRequestPermissionsResult (Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE)
        {
            // Exactly one result is expected, since checkPermissions asks for the single
            // ACCESS_FINE_LOCATION permission. The listener saved by connect() is passed on again.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                //we can try the connection again
                disconnect();
                connect(activity, mListenerConnection);
            }
        }
    }

    /**
     * Callback method executed when location changes, as requested by the startLocationUpdates method.
     * This method sends the location in a LOCATION_CHANGED action so any listener can pick it up.
     *
     * @param location Current location in Android format
     */
    @Override
    public void onLocationChanged (Location location)
    {
        if (location != null)
        {
            Intent i = new Intent ("com.garsatro.apdk.location.LOCATION_CHANGED");
            i.putExtra("location", location);
            // Sent only inside this process. Receivers read the Location from the "location"
            // extra.
            LocalBroadcastManager.getInstance(Application.getInstance()).sendBroadcast(i);
        }
    }

}
