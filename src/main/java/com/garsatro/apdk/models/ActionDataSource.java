package com.garsatro.apdk.models;

import org.json.JSONObject;

/**
 * What a layer action opens: a page of the project, or a URL.
 */
public class ActionDataSource {
    private String mPageId;
    private String mUrl;

    public ActionDataSource(JSONObject json) {
        mPageId = json.optString("pageId", null);
        mUrl = json.optString("url", null);
    }

    public String getPageId() {
        return mPageId;
    }

    public String getUrl() {
        return mUrl;
    }
}
