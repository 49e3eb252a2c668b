package com.garsatro.apdk.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The server's answer for a project: the project with its data JSON, and its asset list.
 */
public class ProjectDataResponse {
    private GarsaTroProject mProject;
    private ArrayList<Asset> mAssets = new ArrayList<>();

    /**
     * The release state is the one asked for; the answer does not carry it.
     */
    public ProjectDataResponse(String json, boolean released) throws JSONException {
        JSONObject root = new JSONObject(json);
        JSONObject project = root.getJSONObject("project");
        String projectId = project.getString("projectId");
        mProject = new GarsaTroProject(project.optString("accountId", null), projectId, released,
                project.optInt("iconVersion"), project.toString());

        JSONArray assets = root.optJSONArray("assets");
        for (int i = 0; assets != null && i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            mAssets.add(new Asset(asset.getString("id"), projectId, asset.getString("path"), released, asset.optInt("version")));
        }
    }

    public GarsaTroProject getProject() {
        return mProject;
    }

    public ArrayList<Asset> getAssets() {
        return mAssets;
    }
}
