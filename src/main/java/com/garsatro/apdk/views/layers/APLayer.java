/*
 * Base for page layers: it keeps the layer's data source, its view, the layout strategy that
 * scales measures per orientation, and an action helper used as the view's touch listener. Each
 * instance registers itself with the process-local broadcast manager on construction, so every
 * live layer hears every layer broadcast and filters by the "layerId" extra. Property-change
 * broadcasts update the data source and ask the enclosing ProjectPageLayout to move the child or
 * change its visibility, and reload broadcasts call the onReloadLayer hook. releaseMemory
 * unregisters the receiver, runs the onReleaseMemory hook and drops all references; subclasses
 * override the empty hooks.
 */
package com.garsatro.apdk.views.layers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;

import com.garsatro.apdk.Application;
import com.garsatro.apdk.models.ActionDataSource;
import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.models.enums.ActionTrigger;
import com.garsatro.apdk.util.ActionHelper;
import com.garsatro.apdk.views.ProjectPageLayout;
import com.garsatro.apdk.views.strategies.LayoutStrategy;
import com.garsatro.apdk.views.strategies.MeasureOrientation;

import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

public abstract class APLayer extends BroadcastReceiver {
    private static final String TAG = "APLayer";
    /**
     * Broadcast actions the constructor subscribes to. Senders of reload and property-change
     * broadcasts must also put the target layer's id in the "layerId" extra.
     */
    public static final String LAYER_CHANGE_PROPERTIES_ACTION_NAME = "com.garsatro.apdk.APLAYER_CHANGE_PROPERTIES";
    public static final String LAYER_RELOAD_ACTION_NAME = "com.garsatro.apdk.APLAYER_RELOAD";
    public static final String UNREGISTER_RECEIVER_ACTION_NAME = "com.garsatro.apdk.APLAYER_UNREGISTER_RECEIVER";
    public static final String LAYER_EXECUTE_JS_ACTION_NAME = "com.garsatro.apdk.APLAYER_EXECUTE_JS";
    protected LayerDataSource mLayerDataSource;
    protected View mView;
    protected LayoutStrategy mLayoutStrategy;
    private ActionHelper mActionHelper;

    public APLayer(Context context, LayerDataSource data, String analyticsPath, String sourcePageId, LayoutStrategy layoutStrategy) {
        mLayerDataSource = data;
        mLayoutStrategy = layoutStrategy;

        HashMap<ActionTrigger, ActionDataSource> actions = data.getActions();
        // Built from the layer's trigger-to-action map. Subclasses may replace it through
        // setActionHelper, and releaseMemory sets it to null.
        mActionHelper = new ActionHelper(context, actions, analyticsPath, sourcePageId);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LAYER_CHANGE_PROPERTIES_ACTION_NAME);
        intentFilter.addAction(LAYER_RELOAD_ACTION_NAME);
        intentFilter.addAction(UNREGISTER_RECEIVER_ACTION_NAME);
        intentFilter.addAction(LAYER_EXECUTE_JS_ACTION_NAME);

        // Registration lasts until an unregister broadcast arrives or releaseMemory runs, and the
        // manager keeps a reference to this layer until then.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
    }

    @Nullable
    public ActionHelper getActionHelper() {
        return mActionHelper;
    }

    public void setActionHelper(ActionHelper actionHelper) {
        mActionHelper = actionHelper;
    }

    public LayerDataSource getLayerDataSource() {
        return mLayerDataSource;
    }

    public View getView() {
        return mView;
    }

    /**
     * setView also installs the action helper as the touch listener. setViewWithoutListeners
     * stores the view without touching its listeners, for subclasses that attach listeners to an
     * inner view.
     */
    protected void setView(View view) {
        mView = view;
        addListenersToView(view);
    }

    public void setViewWithoutListeners(View view) {
        mView = view;
    }

    protected void addListenersToView(View view) {
        view.setOnTouchListener(mActionHelper);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Dispatch is by exact action string. An unregister broadcast carries no layer id check,
        // so every layer that receives it unregisters.
        if (intent.getAction().equals(UNREGISTER_RECEIVER_ACTION_NAME)) {
            unregisterReceiver(context);
        }
        else if (intent.getAction().equals(LAYER_RELOAD_ACTION_NAME)) {
            reloadLayer(intent);
        }
        else if (intent.getAction().equals(LAYER_CHANGE_PROPERTIES_ACTION_NAME)) {
            changeProperties(intent);
        }
    }

    private void unregisterReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);

    }

    /**
     * Acts only on the layer whose id matches the "layerId" extra; every other layer ignores the
     * broadcast.
     */
    protected void changeProperties(Intent intent) {
        String layerId = intent.getStringExtra("layerId");
        if(TextUtils.isEmpty(layerId)) {
            if(Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Received broadcast to change layer properties, but without layer ID");
            }

            return;
        }

        if (mLayerDataSource != null && TextUtils.equals(mLayerDataSource.getId(), layerId)) {
            // Walk up the view hierarchy to find the page that holds this layer
            View start = mView;
            ProjectPageLayout pageLayout = null;
            while (start != null) {
                ViewParent parent = start.getParent();
                if(parent == null) {
                    break;
                }

                if(parent instanceof ProjectPageLayout) {
                    pageLayout = (ProjectPageLayout) parent;
                    break;
                }

                start = (View) parent;
            }

            // A layer not yet inside a ProjectPageLayout drops the request before touching the
            // data source, so nothing is kept for later.
            if(pageLayout == null) {
                Log.w(TAG, "Cannot change the layer properties yet");

                return;
            }

            // Position and size extras count as a move, and visible counts as a visibility change.
            // For example, extras x=10 and visible=false set X to 10 and visibility to false, then
            // call moveChild followed by changeChildVisibility. The getIntExtra fallback applies
            // only when the extra exists with a non-int type.
            boolean changeFound = false;
            boolean moveFound = false;
            if(intent.hasExtra("x")) {
                mLayerDataSource.setX(intent.getIntExtra("x",
                        mLayoutStrategy.scaleMeasure(mLayerDataSource.getX(), MeasureOrientation.HORIZONTAL)));
                moveFound = true;
            }
            if(intent.hasExtra("y")) {
                mLayerDataSource.setY(intent.getIntExtra("y",
                        mLayoutStrategy.scaleMeasure(mLayerDataSource.getY(), MeasureOrientation.VERTICAL)));
                moveFound = true;
            }

            if(intent.hasExtra("width")) {
                mLayerDataSource.setWidth(intent.getIntExtra("width",
                        mLayoutStrategy.scaleMeasure(mLayerDataSource.getWidth(), MeasureOrientation.HORIZONTAL)));
                moveFound = true;
            }

            if(intent.hasExtra("height")) {
                mLayerDataSource.setHeight(intent.getIntExtra("height",
                        mLayoutStrategy.scaleMeasure(mLayerDataSource.getHeight(), MeasureOrientation.VERTICAL)));
                moveFound = true;
            }

            if(intent.hasExtra("visible")) {
                mLayerDataSource.setVisible(intent.getBooleanExtra("visible", mLayerDataSource.isVisible()));
                changeFound = true;
            }

            if(!changeFound && !moveFound) {
                Log.w(TAG, "Received broadcast to change layer properties, but without any useful property");

                return;
            }

            if(moveFound) {
                pageLayout.moveChild(layerId);
            }
            if(changeFound) {
                pageLayout.changeChildVisibility(layerId);
            }
        }
    }

    private void reloadLayer(Intent intent) {
        String layerId = intent.getStringExtra("layerId");
        if(TextUtils.isEmpty(layerId)) {
            Log.w(TAG, "Received broadcast to reload layer, but without layer ID");

            return;
        }

        // A reload is forwarded to the subclass hook only for the matching layer.
        if (mLayerDataSource != null && TextUtils.equals(mLayerDataSource.getId(), layerId)) {
            onReloadLayer();
        }
    }

    /**
     * Uses the view's context when there is one, and the application context otherwise.
     * LocalBroadcastManager keys its singleton on the application context, so either one reaches
     * the manager used at registration.
     */
    public void releaseMemory() {
        Context context;
        if (mView != null) {
            context = mView.getContext();
        }
        else {
            context = Application.getInstance();
        }

        // The receiver is removed first, then the subclass hook runs while mView and the other
        // fields are still set, since the image layer's hook finds its ImageView through mView.
        // Only after that are the references cleared.
        unregisterReceiver(context);

        // Execute layer related functions
        onReleaseMemory();

        if (mActionHelper != null) {
            mActionHelper.setImageLayer(null);
            mActionHelper = null;
        }

        // After this the change and reload handlers skip the layer, because they check for a null
        // data source.
        mView = null;
        mLayerDataSource = null;
        mLayoutStrategy = null;
    }

    /**
     * Called only when a reload broadcast names this layer; it is empty here, as are the other
     * hooks below.
     */
    protected void onReloadLayer() {

    }

    protected void onReleaseMemory() {

    }

    public void didEnterPage() {

    }

    public void willLeavePage() {

    }
}
