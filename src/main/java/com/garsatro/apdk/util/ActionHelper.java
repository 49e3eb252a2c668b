/*
 * A touch listener set on a layer's view, holding that layer's action map. A press dims the image
 * layer's view if one has been set. Lifting the finger restores the view and runs the tap action,
 * and a cancel only restores it. A page id opens ProjectActivity with APDK's current account,
 * project and release flag, and otherwise a URL opens an ACTION_VIEW intent. getMimeType is a
 * separate static helper.
 */
package com.garsatro.apdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.Constants;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.models.ActionDataSource;
import com.garsatro.apdk.models.enums.ActionTrigger;
import com.garsatro.apdk.views.layers.APImageLayer;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;

/**
 * A layer's touch listener; a tap opens the action's page in ProjectActivity or its URL.
 */
public class ActionHelper implements View.OnTouchListener {
    private static final String TAG = "ActionHelper";
    private final Context mContext;
    private final HashMap<ActionTrigger, ActionDataSource> mActions;
    private final String mSourcePageId;
    /**
     * Optional; without an image layer, a press gives no visual feedback.
     */
    private APImageLayer mImageLayer;

    public ActionHelper(Context context, HashMap<ActionTrigger, ActionDataSource> actions, String analyticsPath, String sourcePageId) {
        mContext = context;
        mActions = actions;
        mSourcePageId = sourcePageId;
    }

    public void setImageLayer(@Nullable APImageLayer imageLayer) {
        mImageLayer = imageLayer;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // With no actions, returning false leaves the touch to the view, and Android sends this
        // listener no further events of that gesture.
        if (mActions == null || mActions.isEmpty()) {
            return false;
        }

        ActionDataSource tap = mActions.get(ActionTrigger.TAP);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                break;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                if (tap != null) {
                    openAction(tap);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                break;
        }
        // Consumes the event only when a tap action exists. Returning true on ACTION_DOWN is what
        // makes the matching ACTION_UP arrive here.
        return tap != null;
    }

    private void setPressed(boolean pressed) {
        if (mImageLayer != null && mImageLayer.getView() != null) {
            View view = mImageLayer.getView();
            view.setPressed(pressed);
            // Drops to 60% opacity while pressed and returns to full opacity on release.
            view.setAlpha(pressed ? 0.6f : 1f);
        }
    }

    private void openAction(ActionDataSource action) {
        Intent intent;
        // A page id takes priority over a URL when both are set; an action with neither does
        // nothing.
        if (!TextUtils.isEmpty(action.getPageId())) {
            APDK apdk = APDK.getInstance();
            intent = new Intent(mContext, ProjectActivity.class);
            intent.putExtra(Constants.EXTRA_ACCOUNT_ID, apdk.getAccountId());
            intent.putExtra(Constants.EXTRA_PROJECT_ID, apdk.getProjectId());
            intent.putExtra(Constants.EXTRA_PAGE_ID, action.getPageId());
            intent.putExtra(Constants.EXTRA_PROJECT_IS_RELEASED, apdk.isReleased());
        }
        else if (!TextUtils.isEmpty(action.getUrl())) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action.getUrl()));
        }
        else {
            return;
        }

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Opening " + intent + " from page " + mSourcePageId);
        }
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(intent);
    }

    /**
     * The MIME type from the file extension, or from the JVM's table when Android's has none.
     */
    @Nullable
    public static String getMimeType(String path) {
        // For example, "img/Photo.JPG" gives "jpg". With no dot, lastIndexOf returns -1 and the
        // whole lowercased path is used.
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type == null) {
            // Falls back to the JVM's file-name table, which can also return null.
            type = URLConnection.guessContentTypeFromName(path);
        }
        return type;
    }
}
