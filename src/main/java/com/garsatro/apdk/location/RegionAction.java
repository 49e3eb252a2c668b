package com.garsatro.apdk.location;

import android.support.annotation.Nullable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a geofence does when triggered: POST to a URL and/or show a local notification that opens
 * a page of a project. Stored as JSON.
 */
public class RegionAction
{
    private static final String TAG = "RegionAction";

    private final String mUrl;
    private final String mDirection;
    private final String mTitle;
    private final String mText;
    private final String mAccountId;
    private final String mProjectId;
    private final String mPageId;

    /**
     * @param url URL the trigger is POSTed to, or null for none
     * @param direction "enter", "exit" or "both": the direction that shows the notification
     * @param title Notification title
     * @param text Notification text, or null for "Region " followed by the direction
     * @param accountId Account of the project the notification opens
     * @param projectId Project the notification opens
     * @param pageId Page the notification opens
     */
    public RegionAction (String url, String direction, String title, String text, String accountId, String projectId, String pageId)
    {
        mUrl = url;
        mDirection = direction;
        mTitle = title;
        mText = text;
        mAccountId = accountId;
        mProjectId = projectId;
        mPageId = pageId;
    }

    public String getUrl ()
    {
        return mUrl;
    }

    public String getDirection ()
    {
        return mDirection;
    }

    public String getTitle ()
    {
        return mTitle;
    }

    public String getText ()
    {
        return mText;
    }

    public String getAccountId ()
    {
        return mAccountId;
    }

    public String getProjectId ()
    {
        return mProjectId;
    }

    public String getPageId ()
    {
        return mPageId;
    }

    /**
     * Null members are left out of the JSON.
     */
    public String toJson ()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("url", mUrl);
            json.put("direction", mDirection);
            json.put("title", mTitle);
            json.put("text", mText);
            json.put("accountId", mAccountId);
            json.put("projectId", mProjectId);
            json.put("pageId", mPageId);
        }
        catch (JSONException e)
        {
            // Only thrown for a null name or a non-finite number, and there are neither here.
            if (Log.isLoggable(TAG, Log.ERROR))
            {
                Log.e(TAG, "Could not write region action", e);
            }
        }
        return json.toString();
    }

    /**
     * Absent keys give null members. Returns null when the text is not a JSON object.
     */
    @Nullable
    public static RegionAction fromJson (String json)
    {
        try
        {
            JSONObject object = new JSONObject(json);
            return new RegionAction(object.optString("url", null), object.optString("direction", null),
                    object.optString("title", null), object.optString("text", null),
                    object.optString("accountId", null), object.optString("projectId", null),
                    object.optString("pageId", null));
        }
        catch (JSONException e)
        {
            if (Log.isLoggable(TAG, Log.WARN))
            {
                Log.w(TAG, "Could not read region action", e);
            }
            return null;
        }
    }
}
