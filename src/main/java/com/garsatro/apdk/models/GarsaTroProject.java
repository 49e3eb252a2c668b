package com.garsatro.apdk.models;

import android.util.Log;

import com.garsatro.apdk.data.GarsaTroProjectDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A project as stored locally: its ids, release state, icon version and the project data JSON
 * from the server, parsed on first use into the design size, the sections and the master page.
 */
@DatabaseTable(tableName = "projects")
public class GarsaTroProject {
    private static final String TAG = "GarsaTroProject";

    @DatabaseField(generatedId = true)
    private Integer mId;

    @DatabaseField(columnName = "accountId")
    private String mAccountId;

    @DatabaseField(columnName = "projectId")
    private String mProjectId;

    @DatabaseField(columnName = "isReleased")
    private boolean mReleased;

    @DatabaseField(columnName = "iconVersion")
    private int mIconVersion;

    @DatabaseField(columnName = "data", dataType = DataType.LONG_STRING)
    private String mData;

    private int mDesignWidth;
    private int mDesignHeight;
    private ProjectPage mMasterPage;
    private boolean mParsed;

    public GarsaTroProject() {
        // needed by ORMLite
    }

    public GarsaTroProject(String accountId, String projectId, boolean released, int iconVersion, String data) {
        mAccountId = accountId;
        mProjectId = projectId;
        mReleased = released;
        mIconVersion = iconVersion;
        mData = data;
    }

    /**
     * The stored copy for this id and release state, or null when it was never saved.
     */
    public static GarsaTroProject loadFromCache(String projectId, boolean released) {
        return GarsaTroProjectDao.getProjectByRemoteId(projectId, released);
    }

    public Integer getId() {
        return mId;
    }

    public void setId(Integer id) {
        mId = id;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public void setAccountId(String accountId) {
        mAccountId = accountId;
    }

    public String getProjectId() {
        return mProjectId;
    }

    public void setProjectId(String projectId) {
        mProjectId = projectId;
    }

    public boolean getReleased() {
        return mReleased;
    }

    public boolean isReleased() {
        return mReleased;
    }

    public void setReleased(boolean released) {
        mReleased = released;
    }

    public int getIconVersion() {
        return mIconVersion;
    }

    public void setIconVersion(int iconVersion) {
        mIconVersion = iconVersion;
    }

    /**
     * True once the project data has been stored, so that the cached copy can be shown.
     */
    public boolean isLoaded() {
        return mData != null;
    }

    public int getDesignWidth() {
        parse();
        return mDesignWidth;
    }

    public int getDesignHeight() {
        parse();
        return mDesignHeight;
    }

    public ProjectPage getMasterPage() {
        parse();
        return mMasterPage;
    }

    /**
     * Sections are created before any page, since a layout layer of a page refers to the section
     * it shows by id. Data that can't be parsed leaves the project without a master page.
     */
    private synchronized void parse() {
        if (mParsed) {
            return;
        }
        mParsed = true;
        if (mData == null) {
            return;
        }

        try {
            JSONObject json = new JSONObject(mData);
            mDesignWidth = json.optInt("designWidth");
            mDesignHeight = json.optInt("designHeight");

            List<ProjectSection> sectionList = new ArrayList<>();
            Map<String, ProjectSection> sectionsById = new HashMap<>();
            JSONArray sections = json.optJSONArray("sections");
            for (int i = 0; sections != null && i < sections.length(); i++) {
                ProjectSection section = new ProjectSection(sections.getJSONObject(i));
                sectionsById.put(section.getId(), section);
                sectionList.add(section);
            }

            for (int i = 0; i < sectionList.size(); i++) {
                JSONArray pages = sections.getJSONObject(i).optJSONArray("pages");
                for (int j = 0; pages != null && j < pages.length(); j++) {
                    sectionList.get(i).getPages().add(new ProjectPage(pages.getJSONObject(j), sectionList.get(i), this, sectionsById));
                }
            }

            JSONObject masterPage = json.optJSONObject("masterPage");
            if (masterPage != null) {
                mMasterPage = new ProjectPage(masterPage, null, this, sectionsById);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Could not parse the project data", e);
        }
    }
}
