/*
 * ORMLite maps this class to the geofences table, one row per geofence of an account's project.
 * The database assigns the row id, and the owner columns hold the account and project the geofence
 * belongs to. Position and radius are plain numeric columns, while the action and the trigger
 * conditions are stored as text.
 */
package com.garsatro.apdk.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A stored geofence of an account's project; geofenceId holds accountId/projectId/id. The
 * action and the trigger conditions are kept as JSON.
 */
@DatabaseTable(tableName = "geofences")
public class APGeofence {

    /**
     * ORMLite assigns the row id on insert, so it stays null on a new object until it is created.
     */
    @DatabaseField(generatedId = true)
    private Integer mId;

    /**
     * The owner fields have setters only; they fill the accountId and projectId columns.
     */
    @DatabaseField(columnName = "accountId")
    private String mOwnerAccountId;

    @DatabaseField(columnName = "projectId")
    private String mOwnerProjectId;

    @DatabaseField(columnName = "geofenceId")
    private String mGeofenceId;

    @DatabaseField(columnName = "latitude")
    private double mLatitude;

    @DatabaseField(columnName = "longitude")
    private double mLongitude;

    @DatabaseField(columnName = "radius")
    private float mRadius;

    /**
     * LONG_STRING stores the JSON in a text column, so it is not cut to the default width ORMLite
     * gives a plain string column.
     */
    @DatabaseField(columnName = "action", dataType = DataType.LONG_STRING)
    private String mAction;

    @DatabaseField(columnName = "triggerConditions", dataType = DataType.LONG_STRING)
    private String mTriggerConditions;

    /**
     * Milliseconds since the epoch; a new object holds 0 until it is set.
     */
    @DatabaseField(columnName = "lastTriggered")
    private long mLastTriggered;

    public void setOwnerAccountId(String ownerAccountId) {
        mOwnerAccountId = ownerAccountId;
    }

    public void setOwnerProjectId(String ownerProjectId) {
        mOwnerProjectId = ownerProjectId;
    }

    public String getGeofenceId() {
        return mGeofenceId;
    }

    public void setGeofenceId(String geofenceId) {
        mGeofenceId = geofenceId;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public float getRadius() {
        return mRadius;
    }

    public void setRadius(float radius) {
        mRadius = radius;
    }

    public String getAction() {
        return mAction;
    }

    public void setAction(String action) {
        mAction = action;
    }

    public String getTriggerConditions() {
        return mTriggerConditions;
    }

    public void setTriggerConditions(String triggerConditions) {
        mTriggerConditions = triggerConditions;
    }

    public long getLastTriggered() {
        return mLastTriggered;
    }

    public void setLastTriggered(long lastTriggered) {
        mLastTriggered = lastTriggered;
    }
}
