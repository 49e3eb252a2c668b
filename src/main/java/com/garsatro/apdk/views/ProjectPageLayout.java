/*
 * A FrameLayout that turns each LayerDataSource of a page into an image layer or a layout layer
 * and adds that layer's view. LayoutStrategy scales the layer's design-unit size and position into
 * pixel size and margins. Layers are kept by id in page order. moveChild and changeChildVisibility
 * apply a layer's data again after it has changed, didEnterPage and willLeavePage pass page events
 * on to every layer, and clearLayout frees them all.
 */
package com.garsatro.apdk.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.models.ProjectPage;
import com.garsatro.apdk.models.ProjectSection;
import com.garsatro.apdk.views.layers.APImageLayer;
import com.garsatro.apdk.views.layers.APLayer;
import com.garsatro.apdk.views.layers.APLayoutLayer;
import com.garsatro.apdk.views.strategies.LayoutStrategy;
import com.garsatro.apdk.views.strategies.MeasureOrientation;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One page, its layers placed by the LayoutStrategy.
 */
public class ProjectPageLayout extends FrameLayout {
    private final ProjectPage mPage;
    private final LayoutStrategy mLayoutStrategy;
    /**
     * Insertion order keeps the lifecycle calls in the page's layer order. A repeated id replaces
     * the earlier entry in the map, although the earlier layer's view stays added.
     */
    private final Map<String, APLayer> mLayers = new LinkedHashMap<>();

    /**
     * openPageId picks the page each layout layer shows first; when no page has that id, the
     * section's first page is shown.
     */
    public ProjectPageLayout(Context context, ProjectPage page, LayoutStrategy layoutStrategy, @Nullable String openPageId) {
        super(context);
        mPage = page;
        mLayoutStrategy = layoutStrategy;

        for (LayerDataSource data : page.getLayers()) {
            APLayer layer;
            if (LayerDataSource.TYPE_IMAGE.equals(data.getType())) {
                layer = new APImageLayer(context, data, page.getAnalyticsPath(), page.getPageId(), layoutStrategy);
            }
            else if (LayerDataSource.TYPE_LAYOUT.equals(data.getType())) {
                layer = new APLayoutLayer(context, data, page.getAnalyticsPath(), page.getPageId(), layoutStrategy,
                        getPageToShow(data.getSection(), openPageId));
            }
            else {
                // An unknown type gets no view and no map entry.
                continue;
            }

            mLayers.put(data.getId(), layer);
            View view = layer.getView();
            // A layer without a view stays in the map and still receives the lifecycle calls.
            if (view != null) {
                addView(view, createLayoutParams(data));
                view.setVisibility(data.isVisible() ? VISIBLE : GONE);
            }
        }
    }

    // The section's page with the asked id, else its first page.
    private static ProjectPage getPageToShow(ProjectSection section, @Nullable String openPageId) {
        for (ProjectPage sectionPage : section.getPages()) {
            if (TextUtils.equals(sectionPage.getPageId(), openPageId)) {
                return sectionPage;
            }
        }
        // Page ids come from optString and are never null, so a null openPageId always ends up
        // here. The section must have at least one page.
        return section.getPages().get(0);
    }

    private LayoutParams createLayoutParams(LayerDataSource data) {
        // For example, if scaleMeasure doubled both axes, a 100×50 layer at (10, 20) would get
        // 200×100 pixels with margins of 20 and 40.
        LayoutParams params = new LayoutParams(
                mLayoutStrategy.scaleMeasure(data.getWidth(), MeasureOrientation.HORIZONTAL),
                mLayoutStrategy.scaleMeasure(data.getHeight(), MeasureOrientation.VERTICAL));
        params.leftMargin = mLayoutStrategy.scaleMeasure(data.getX(), MeasureOrientation.HORIZONTAL);
        params.topMargin = mLayoutStrategy.scaleMeasure(data.getY(), MeasureOrientation.VERTICAL);
        return params;
    }

    public ProjectPage getPage() {
        return mPage;
    }

    public Map<String, APLayer> getLayers() {
        return mLayers;
    }

    /**
     * Call this after using the data source's setters for position or size; the view does not
     * watch the data on its own.
     */
    public void moveChild(String layerId) {
        APLayer layer = mLayers.get(layerId);
        if (layer != null && layer.getView() != null) {
            layer.getView().setLayoutParams(createLayoutParams(layer.getLayerDataSource()));
        }
    }

    public void changeChildVisibility(String layerId) {
        APLayer layer = mLayers.get(layerId);
        if (layer != null && layer.getView() != null) {
            layer.getView().setVisibility(layer.getLayerDataSource().isVisible() ? VISIBLE : GONE);
        }
    }

    /**
     * Each layer's memory is released before its view is removed. Clearing the map turns later
     * move and visibility calls into no-ops.
     */
    public void clearLayout() {
        for (APLayer layer : mLayers.values()) {
            layer.releaseMemory();
        }
        removeAllViews();
        mLayers.clear();
    }

    public void didEnterPage() {
        for (APLayer layer : mLayers.values()) {
            layer.didEnterPage();
        }
    }

    public void willLeavePage() {
        for (APLayer layer : mLayers.values()) {
            layer.willLeavePage();
        }
    }
}
