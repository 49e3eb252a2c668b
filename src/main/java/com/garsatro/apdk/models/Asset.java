/*
 * ORMLite maps this class to the assets table, one row per project file, keyed locally by a
 * generated id and remotely by its asset id. The no-argument constructor is used by ORMLite when
 * it reads rows, and the other one builds new assets. mProject has no database annotation, so it
 * is never stored and must be attached after each read.
 */
package com.garsatro.apdk.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A file of a project (an image...), stored by its remote id. Its bytes are fetched by path.
 */
@DatabaseTable(tableName = "assets")
public class Asset {

    @DatabaseField(generatedId = true)
    private Integer mId;

    @DatabaseField(columnName = "mAssetId")
    private String mAssetId;

    @DatabaseField(columnName = "projectId")
    private String mProjectId;

    @DatabaseField(columnName = "path")
    private String mPath;

    @DatabaseField(columnName = "released")
    private boolean mReleased;

    /**
     * Version number of the asset.
     */
    @DatabaseField(columnName = "version")
    private int mVersion;

    /**
     * Attached on reads; not stored.
     */
    private GarsaTroProject mProject;

    public Asset() {
        // needed by ORMLite
    }

    /**
     * The row id stays null until the asset is created in the database or set through setId.
     */
    public Asset(String assetId, String projectId, String path, boolean released, int version) {
        mAssetId = assetId;
        mProjectId = projectId;
        mPath = path;
        mReleased = released;
        mVersion = version;
    }

    public Integer getId() {
        return mId;
    }

    public void setId(Integer id) {
        mId = id;
    }

    public String getAssetId() {
        return mAssetId;
    }

    public String getProjectId() {
        return mProjectId;
    }

    public String getPath() {
        return mPath;
    }

    public int getVersion() {
        return mVersion;
    }

    public GarsaTroProject getProject() {
        return mProject;
    }

    public void setProject(GarsaTroProject project) {
        mProject = project;
    }
}
