package com.garsatro.apdk.location;

/**
 * A geofence as stored for an account and project: its short id, circular region, the action it
 * triggers, the conditions for triggering it, and when it was last triggered (ms since epoch).
 */
public class GeofenceData
{
    private String mId;
    private double mLatitude;
    private double mLongitude;
    private float mRadius;
    private RegionAction mAction;
    private RegionTriggerOptions mTriggerOptions;
    private long mLastTriggered;

    public String getId ()
    {
        return mId;
    }

    public void setId (String id)
    {
        mId = id;
    }

    public double getLatitude ()
    {
        return mLatitude;
    }

    public void setLatitude (double latitude)
    {
        mLatitude = latitude;
    }

    public double getLongitude ()
    {
        return mLongitude;
    }

    public void setLongitude (double longitude)
    {
        mLongitude = longitude;
    }

    public float getRadius ()
    {
        return mRadius;
    }

    public void setRadius (float radius)
    {
        mRadius = radius;
    }

    public RegionAction getAction ()
    {
        return mAction;
    }

    public void setAction (RegionAction action)
    {
        mAction = action;
    }

    public RegionTriggerOptions getTriggerOptions ()
    {
        return mTriggerOptions;
    }

    public void setTriggerOptions (RegionTriggerOptions triggerOptions)
    {
        mTriggerOptions = triggerOptions;
    }

    public long getLastTriggered ()
    {
        return mLastTriggered;
    }

    public void setLastTriggered (long lastTriggered)
    {
        mLastTriggered = lastTriggered;
    }
}
