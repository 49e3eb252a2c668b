package com.garsatro.apdk.location;

import android.support.annotation.Nullable;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * When a geofence may trigger its action: a daily time window, the week days, a first instant,
 * a reset period between triggers and a key shared by fences that reset together. Stored as JSON.
 */
public class RegionTriggerOptions
{
    private static final String TAG = "RegionTriggerOptions";

    private final String mActiveStartTime;
    private final String mActiveEndTime;
    private final List<Integer> mOnlyOnDays;
    private final Date mActivateOn;
    private final long mOneTimeReset;
    private final String mOneTimeKey;

    /**
     * @param activeStartTime Start of the daily window, "H:mm", or null for none
     * @param activeEndTime End of the daily window, "H:mm", or null for none
     * @param onlyOnDays Allowed Calendar.DAY_OF_WEEK values, or null for every day
     * @param activateOn First instant the action may fire, or null for right away
     * @param oneTimeReset Seconds after a trigger before the next one, or 0 for no wait
     * @param oneTimeKey Key shared by geofences that reset together, or null for none
     */
    public RegionTriggerOptions (String activeStartTime, String activeEndTime, List<Integer> onlyOnDays,
                                 Date activateOn, long oneTimeReset, String oneTimeKey)
    {
        mActiveStartTime = activeStartTime;
        mActiveEndTime = activeEndTime;
        mOnlyOnDays = onlyOnDays;
        mActivateOn = activateOn;
        mOneTimeReset = oneTimeReset;
        mOneTimeKey = oneTimeKey;
    }

    @Nullable
    public String getActiveStartTime ()
    {
        return mActiveStartTime;
    }

    @Nullable
    public String getActiveEndTime ()
    {
        return mActiveEndTime;
    }

    @Nullable
    public List<Integer> getOnlyOnDays ()
    {
        return mOnlyOnDays;
    }

    @Nullable
    public Date getActivateOn ()
    {
        return mActivateOn;
    }

    public long getOneTimeReset ()
    {
        return mOneTimeReset;
    }

    @Nullable
    public String getOneTimeKey ()
    {
        return mOneTimeKey;
    }

    /**
     * Null members are left out of the JSON; activateOn is written as epoch milliseconds.
     */
    public String toJson ()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("activeStartTime", mActiveStartTime);
            json.put("activeEndTime", mActiveEndTime);
            if (mOnlyOnDays != null)
            {
                json.put("onlyOnDays", new JSONArray(mOnlyOnDays));
            }
            if (mActivateOn != null)
            {
                json.put("activateOn", mActivateOn.getTime());
            }
            json.put("oneTimeReset", mOneTimeReset);
            json.put("oneTimeKey", mOneTimeKey);
        }
        catch (JSONException e)
        {
            // Only thrown for a null name or a non-finite number, and there are neither here.
            if (Log.isLoggable(TAG, Log.ERROR))
            {
                Log.e(TAG, "Could not write trigger options", e);
            }
        }
        return json.toString();
    }

    /**
     * Absent keys give null members, and 0 for oneTimeReset. Returns null when the text is not a
     * valid JSON object.
     * @param id Id of the geofence the options belong to (only for the log)
     * @param json The options as written by toJson()
     */
    @Nullable
    public static RegionTriggerOptions fromJson (String id, String json)
    {
        try
        {
            JSONObject object = new JSONObject(json);

            List<Integer> onlyOnDays = null;
            JSONArray days = object.optJSONArray("onlyOnDays");
            if (days != null)
            {
                onlyOnDays = new ArrayList<>(days.length());
                for (int i = 0; i < days.length(); i++)
                {
                    onlyOnDays.add(days.getInt(i));
                }
            }

            Date activateOn = object.has("activateOn") ? new Date(object.getLong("activateOn")) : null;

            return new RegionTriggerOptions(object.optString("activeStartTime", null), object.optString("activeEndTime", null),
                    onlyOnDays, activateOn, object.optLong("oneTimeReset", 0), object.optString("oneTimeKey", null));
        }
        catch (JSONException e)
        {
            if (Log.isLoggable(TAG, Log.WARN))
            {
                Log.w(TAG, "Could not read trigger options of geofence " + id, e);
            }
            return null;
        }
    }
}
