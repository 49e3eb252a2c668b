package com.garsatro.apdk.location;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.garsatro.apdk.Application;
import com.garsatro.apdk.Constants;
import com.garsatro.apdk.R;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.data.GeofenceDao;
import com.garsatro.apdk.listeners.IAssetListener;
import com.garsatro.apdk.models.AssetDownloadDTO;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.downloadlibrary.APDL;
import com.garsatro.downloadlibrary.HttpMethod;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class RegionActionHelper
{
    private static final String TAG = "RegionActionHelper";

    /**
     * Takes the action specified and triggers some events to the server and/or a local notification to the device itself.
     * @param ownerAccountId Account ID that owns the geofencing item
     * @param ownerProjectId Project ID that has the geofencing item
     * @param regionId Unique geofencing item ID
     * @param regionAction Description of the action to take
     * @param direction Direction of the event that triggers this action
     * @param regionTriggerOptions Extra condition to trigger this action
     * @param lastTriggered Date in milliseconds since epoch to know when was this geofencing item last triggered
     */
    public static void triggerRegionAction (String ownerAccountId, String ownerProjectId, String regionId, RegionAction regionAction, String direction, RegionTriggerOptions regionTriggerOptions, long lastTriggered)
    {
        // Checking the options also records lastTriggered for one-time keys, so every call that
        // passes counts as a trigger.
        if (shouldTriggerGeofenceAction(ownerAccountId, ownerProjectId, regionId, regionTriggerOptions, lastTriggered))
        {
            if (!TextUtils.isEmpty(regionAction.getUrl()))
            {
                // The JSON body has direction, uid, deviceId and region, all sent as built here.
                Map<String, Object> objectReturn = new HashMap<> ();
                objectReturn.put("direction", direction);
                objectReturn.put("uid", GarsaTroAPI.getInstance().getUserId());
                objectReturn.put("deviceId", GarsaTroAPI.getInstance().getDeviceId());
                objectReturn.put("region", regionId);
                JSONObject jObjectReturn = new JSONObject(objectReturn);
                String strObjectReturn = jObjectReturn.toString();

                // The POST goes out for any direction once the trigger options pass. Only the
                // notification below depends on the configured direction.
                APDL.getInstance().downloadUrlWithRequestBody(regionAction.getUrl(), HttpMethod.HTTP_POST, strObjectReturn, "application/json", null, null, null, null);
            }

            // "both" matches either direction, and any other value must equal the incoming
            // direction exactly.
            if (regionAction.getDirection().equals(direction) || regionAction.getDirection().equals("both"))
            {
                //we need to create a local notification
                createLocalNotification(ownerAccountId, ownerProjectId, regionAction, direction);
            }
        }
    }

    private static void createLocalNotification (String ownerAccountId, String ownerProjectId, final RegionAction regionAction, final String direction)
    {
        // The icon comes back asynchronously. The notification is built in the callback, so it
        // still appears when the icon fails, just without a large icon.
        GarsaTroAPI.getInstance().getProjectIcon(ownerAccountId, ownerProjectId, 0, false, new IAssetListener()
        {

            private Bitmap icon;

            @Override
            public void onComplete (AssetDownloadDTO assetInfo)
            {
                if (assetInfo.isError())
                {
                    //probably there is no icon
                    icon = null;
                }
                else
                {
                    icon = BitmapFactory.decodeByteArray(assetInfo.getData(), 0, assetInfo.getData().length);
                }

                // Without action text the body becomes "Region " followed by the direction.
                String regionText = TextUtils.isEmpty(regionAction.getText()) ? "Region " + direction : regionAction.getText();
                createLocalNotificationWithIcon(regionAction.getAccountId(), regionAction.getProjectId(), regionAction.getPageId(), regionAction.getTitle(), regionText, icon);
            }
        });
    }

    private static void createLocalNotificationWithIcon (String destAccountId, String destProjectId, String destPageId, String title, String text, Bitmap icon)
    {
        //resultIntent
        Intent intentForProjectActivity = new Intent(Application.getInstance(), ProjectActivity.class);
        //put project and app info in intent
        intentForProjectActivity.putExtra(Constants.EXTRA_ACCOUNT_ID, destAccountId);
        intentForProjectActivity.putExtra(Constants.EXTRA_PROJECT_ID, destProjectId);
        intentForProjectActivity.putExtra(Constants.EXTRA_PAGE_ID, destPageId);

        // The stack builder object will contain an artificial back stack for the started Activity.
        // This ensures that navigating backward from the Activity leads out of your app to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(Application.getInstance());
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(ProjectActivity.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(intentForProjectActivity);

        //content pending intent means that when user clicks on the notification, it will open the pending intent
        // The request code comes from the page opened, so a notification for another page still
        // on screen keeps its own PendingIntent and extras.
        int requestCode = (destAccountId + "/" + destProjectId + "/" + destPageId).hashCode();
        PendingIntent contentIntent = stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT);

        // Builds the notification and issues it.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(Application.getInstance())
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent);
        if (icon != null)
        {
            notificationBuilder.setLargeIcon(icon);
        }

        Date date = new Date();
        NotificationManager notificationManager = (NotificationManager) Application.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        Random random = new Random(date.getTime());
        // The id is random, seeded with the current milliseconds, so a new notification does not
        // reuse the id of one already shown and replace it.
        notificationManager.notify(random.nextInt(), notificationBuilder.build());
    }

    /**
     * This method checks if each of the indicators in the RegionTriggerOptions is compatible with the
     * current date and time.
     * @param accountId Geofence onwer account ID
     * @param projectId Project ID that keeps the geofence
     * @param id Geofencing item ID
     * @param regionTriggerOptions Indications of when this geofencing item should be triggered
     * @param lastTriggered Date in milliseconds since epoch when this geofencing item was last triggered
     * @return True if the event is valid, false otherwise
     */
    private static boolean shouldTriggerGeofenceAction (String accountId, String projectId, String id, RegionTriggerOptions regionTriggerOptions, long lastTriggered)
    {
        Calendar now = Calendar.getInstance();
        boolean shouldTriggerLocalAction = true;

        //get current hour and minute
        int currentHour = now.get(Calendar.HOUR_OF_DAY);
        int currentMinute = now.get(Calendar.MINUTE);

        // The window applies only when both times are set. Times are "H:mm" on a 24-hour clock,
        // and both ends are inclusive.
        if (!TextUtils.isEmpty(regionTriggerOptions.getActiveStartTime()) && !TextUtils.isEmpty(regionTriggerOptions.getActiveEndTime()))
        {
            try
            {
                //get start hour and minute
                String[] startArray = regionTriggerOptions.getActiveStartTime().split(":");
                // A time without ":" or with non-numbers throws here. The catch below logs it and
                // leaves the window unrestricted.
                int startHour = Integer.parseInt(startArray[0]);
                int startMinute = Integer.parseInt(startArray[1]);
                //get end hour and minute
                String[] endArray = regionTriggerOptions.getActiveEndTime().split(":");
                int endHour = Integer.parseInt(endArray[0]);
                int endMinute = Integer.parseInt(endArray[1]);

                //get the numbers into minutes from the beginning of the day (00:01 -> 1)
                int minutesStart = startHour * 60 + startMinute;
                // Example: 22:00 to 02:00 gives start 1320 and end 120, so start > end and the
                // window wraps. At 23:30 (1410) or 01:00 (60) it is active, at 12:00 (720) it is
                // not. When start equals end, only that one minute is active.
                int minutesEnd = endHour * 60 +  endMinute;
                int currentMinuteDay = currentHour * 60 + currentMinute;

                //now compare if the current minute is between the start and end
                if (minutesStart <= minutesEnd)
                {
                    //this is a global start earlier than end
                    shouldTriggerLocalAction = currentMinuteDay >= minutesStart && currentMinuteDay <= minutesEnd;
                }
                else
                {
                    //the active window wraps around midnight
                    shouldTriggerLocalAction = (currentMinuteDay >= minutesStart && currentMinuteDay < (60 * 24))
                            || (currentMinuteDay >= 0 && currentMinuteDay <= minutesEnd);
                }

                if (!shouldTriggerLocalAction)
                {
                    if (Log.isLoggable(TAG, Log.INFO))
                    {
                        Log.i(TAG, String.format(Locale.ENGLISH, "Ommitting geofence for current hour. From %02d:%02d to %02d:%02d and it's %02d:%02d", startHour, startMinute, endHour, endMinute, currentHour, currentMinute));
                    }
                }
            }
            catch (Exception ex)
            {
                if (Log.isLoggable(TAG, Log.WARN))
                {
                    Log.w(TAG, "Not valid active start/end time. Ignoring", ex);
                }
            }
        }

        if (!shouldTriggerLocalAction)
        {
            return false;
        }

        int day = now.get(Calendar.DAY_OF_WEEK);
        // A null list allows every day, while an empty list allows none. Values follow
        // Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday.
        if (regionTriggerOptions.getOnlyOnDays() != null)
        {
            shouldTriggerLocalAction = regionTriggerOptions.getOnlyOnDays().contains(day);
        }
        if (!shouldTriggerLocalAction)
        {
            if (Log.isLoggable(TAG, Log.INFO))
            {
                Log.i(TAG, "Omitting geofence for current day. It's " + day);
            }
            return false;
        }

        // A null date means active right away. Otherwise the action fires from that instant on.
        if (regionTriggerOptions.getActivateOn() != null)
        {
            long timeConfigured = regionTriggerOptions.getActivateOn().getTime();
            long timeNow = now.getTime().getTime();

            shouldTriggerLocalAction = timeNow >= timeConfigured;
        }
        if (!shouldTriggerLocalAction)
        {
            if (Log.isLoggable(TAG, Log.INFO))
            {
                Log.i(TAG, "Omitting geofence until current date is " + regionTriggerOptions.getActivateOn());
            }
            return false;
        }

        if (regionTriggerOptions.getOneTimeReset() > 0)
        {
            // The reset is in seconds. For example, a reset of 3600 blocks triggers until more
            // than 3,600,000 ms after lastTriggered.
            shouldTriggerLocalAction = lastTriggered + (regionTriggerOptions.getOneTimeReset() * 1_000) < now.getTime().getTime();
        }
        if (!shouldTriggerLocalAction)
        {
            if (Log.isLoggable(TAG, Log.INFO))
            {
                Log.i(TAG, "Omitting geofence for time reset");
            }
            return false;
        }

        // Timestamps are written only for geofences with a one-time key, and only after every
        // check above has passed. The reset check in later calls is what then blocks them.
        if (!TextUtils.isEmpty(regionTriggerOptions.getOneTimeKey()))
        {
            String thisFenceKey = regionTriggerOptions.getOneTimeKey();

            //update all other geofences sharing the same key
            List<GeofenceData> geofences = GeofenceDao.getGeofences(accountId, projectId);

            long time = now.getTimeInMillis();
            // Every other geofence with the same key gets the same timestamp, so a trigger in one
            // fence starts the reset period for the whole group.
            for (GeofenceData geofence : geofences)
            {
                if (!id.equals(geofence.getId()))
                {
                    if (thisFenceKey.equals(geofence.getTriggerOptions().getOneTimeKey()))
                    {
                        GeofenceDao.updateLastTriggered(accountId, projectId, geofence.getId(), time);
                    }
                }
            }

            GeofenceDao.updateLastTriggered(accountId, projectId, id, time);
        }

        //passed the test
        return true;
    }

}
