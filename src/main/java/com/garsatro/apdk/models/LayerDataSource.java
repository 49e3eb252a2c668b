/*
 * Holds one page layer read from a project JSON object, with defaults filled in for missing keys.
 * The constructor takes the layer's actions one trigger at a time, and finds its section by id in
 * a map the caller has already built. Position, size and visibility have setters.
 * ProjectPageLayout reads these back through moveChild and changeChildVisibility, so a change made
 * with a setter reaches the screen only when one of those methods is called.
 */
package com.garsatro.apdk.models;

import com.garsatro.apdk.models.enums.ActionTrigger;
import com.garsatro.apdk.models.enums.OverflowMode;
import com.garsatro.apdk.models.enums.ScrollDirection;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One layer of a page as the project JSON describes it. Positions and sizes are in design units;
 * the layout strategy scales them to pixels.
 */
public class LayerDataSource {
    /**
     * ProjectPageLayout compares the "type" value with these two constants; a layer whose type
     * matches neither gets no view there.
     */
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_LAYOUT = "layout";

    private String mId;
    private String mType;
    private int mX;
    private int mY;
    private int mWidth;
    private int mHeight;
    private boolean mVisible;
    private String mPath;
    private GarsaTroProject mProject;
    private boolean mScrollable;
    private int mScrollerX;
    private int mScrollerY;
    private int mScrollerWidth;
    private int mScrollerHeight;
    /**
     * Vertical unless a scroller object gives "horizontal" as its direction.
     */
    private ScrollDirection mScrollDirection = ScrollDirection.VERTICAL;
    private HashMap<ActionTrigger, ActionDataSource> mActions = new HashMap<>();
    private OverflowMode mOverflowMode;
    private ProjectSection mSection;

    /**
     * The sections map must already hold every section, since this constructor looks its section
     * up only once.
     */
    LayerDataSource(JSONObject json, GarsaTroProject project, Map<String, ProjectSection> sections) {
        mId = json.optString("id");
        mType = json.optString("type");
        mX = json.optInt("x");
        mY = json.optInt("y");
        mWidth = json.optInt("width");
        mHeight = json.optInt("height");
        // A missing "visible" key means the layer is shown.
        mVisible = json.optBoolean("visible", true);
        // With a null fallback, a missing path stays null, whereas the other optString calls give
        // an empty string.
        mPath = json.optString("path", null);
        mProject = project;
        mScrollable = json.optBoolean("scrollable");

        // With no scroller object, the scroller bounds stay 0 and the direction stays vertical.
        JSONObject scroller = json.optJSONObject("scroller");
        if (scroller != null) {
            mScrollerX = scroller.optInt("x");
            mScrollerY = scroller.optInt("y");
            mScrollerWidth = scroller.optInt("width");
            mScrollerHeight = scroller.optInt("height");
            if ("horizontal".equals(scroller.optString("direction"))) {
                mScrollDirection = ScrollDirection.HORIZONTAL;
            }
        }

        JSONObject actions = json.optJSONObject("actions");
        if (actions != null) {
            for (ActionTrigger trigger : ActionTrigger.values()) {
                // The JSON key is the lowercased enum name, so TAP is read from "tap".
                // Locale.ENGLISH keeps the lowercasing the same on devices with other default
                // locales.
                JSONObject action = actions.optJSONObject(trigger.name().toLowerCase(Locale.ENGLISH));
                if (action != null) {
                    mActions.put(trigger, new ActionDataSource(action));
                }
            }
        }

        // Any value other than "scroll", including a missing key, gives HIDDEN.
        mOverflowMode = "scroll".equals(json.optString("overflow")) ? OverflowMode.SCROLL : OverflowMode.HIDDEN;
        // An id that has no entry in the map leaves mSection null.
        mSection = sections.get(json.optString("section"));
    }

    public String getId() {
        return mId;
    }

    public String getType() {
        return mType;
    }

    public int getX() {
        return mX;
    }

    public void setX(int x) {
        mX = x;
    }

    public int getY() {
        return mY;
    }

    public void setY(int y) {
        mY = y;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public String getPath() {
        return mPath;
    }

    public GarsaTroProject getProject() {
        return mProject;
    }

    public boolean getScrollable() {
        return mScrollable;
    }

    public int getScrollerX() {
        return mScrollerX;
    }

    public int getScrollerY() {
        return mScrollerY;
    }

    public int getScrollerWidth() {
        return mScrollerWidth;
    }

    public int getScrollerHeight() {
        return mScrollerHeight;
    }

    public ScrollDirection getScrollDirection() {
        return mScrollDirection;
    }

    /**
     * Returns the map the layer holds, and ActionHelper keeps and reads that same map.
     */
    public HashMap<ActionTrigger, ActionDataSource> getActions() {
        return mActions;
    }

    public OverflowMode getOverflowMode() {
        return mOverflowMode;
    }

    public ProjectSection getSection() {
        return mSection;
    }
}
