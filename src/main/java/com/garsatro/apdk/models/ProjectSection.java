package com.garsatro.apdk.models;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of pages shown by a layout layer, one at a time, turned as its style says.
 */
public class ProjectSection {

    public enum PageTurnStyle {
        PAGE_TURN_STYLE_DISABLED,
        PAGE_TURN_STYLE_SLIDE,
        PAGE_TURN_STYLE_CURL
    }

    private String mId;
    private PageTurnStyle mPageTurnStyle;
    private List<ProjectPage> mPages = new ArrayList<>();

    /**
     * The pages are added by GarsaTroProject once every section exists, since a page may show
     * another section.
     */
    ProjectSection(JSONObject json) {
        mId = json.optString("id");
        String style = json.optString("pageTurnStyle");
        if ("disabled".equals(style)) {
            mPageTurnStyle = PageTurnStyle.PAGE_TURN_STYLE_DISABLED;
        } else if ("curl".equals(style)) {
            mPageTurnStyle = PageTurnStyle.PAGE_TURN_STYLE_CURL;
        } else {
            mPageTurnStyle = PageTurnStyle.PAGE_TURN_STYLE_SLIDE;
        }
    }

    public String getId() {
        return mId;
    }

    public List<ProjectPage> getPages() {
        return mPages;
    }

    public PageTurnStyle getPageTurnStyle() {
        return mPageTurnStyle;
    }
}
