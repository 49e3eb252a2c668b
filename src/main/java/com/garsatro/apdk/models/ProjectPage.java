/*
 * Builds one page from its JSON object. Each entry of the "layers" array becomes a
 * LayerDataSource, kept in array order. Every layer gets the same project and the same section
 * map, which it uses to find a section it shows. The page's own section is given by the caller.
 */
package com.garsatro.apdk.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One page of a project: its layers, and the section it belongs to (none for the master page).
 */
public class ProjectPage {
    private String mPageId;
    private String mAnalyticsPath;
    private ProjectSection mSection;
    private List<LayerDataSource> mLayers = new ArrayList<>();

    /**
     * A missing "layers" array gives an empty list. getJSONObject throws a JSONException when an
     * entry is not an object.
     */
    ProjectPage(JSONObject json, ProjectSection section, GarsaTroProject project, Map<String, ProjectSection> sections) throws JSONException {
        mPageId = json.optString("id");
        mAnalyticsPath = json.optString("analyticsPath");
        mSection = section;

        JSONArray layers = json.optJSONArray("layers");
        for (int i = 0; layers != null && i < layers.length(); i++) {
            mLayers.add(new LayerDataSource(layers.getJSONObject(i), project, sections));
        }
    }

    public String getPageId() {
        return mPageId;
    }

    public String getAnalyticsPath() {
        return mAnalyticsPath;
    }

    public ProjectSection getSection() {
        return mSection;
    }

    public List<LayerDataSource> getLayers() {
        return mLayers;
    }
}
