/*
 * A page layout that adds refreshImages to ProjectPageLayout's layer building. For each image
 * layer that has an image asset, refreshImages asks BitmapUtils to refresh the bitmap under the
 * key built from the asset's account, project and path.
 */
package com.garsatro.apdk.views;

import android.content.Context;
import android.support.annotation.Nullable;

import com.garsatro.apdk.models.Asset;
import com.garsatro.apdk.models.ProjectPage;
import com.garsatro.apdk.util.bitmaps.BitmapUtils;
import com.garsatro.apdk.views.layers.APImageLayer;
import com.garsatro.apdk.views.layers.APLayer;
import com.garsatro.apdk.views.strategies.LayoutStrategy;

/**
 * The master page's layout, which keeps its images' bitmaps recently used in the memory cache.
 */
public class ProjectMasterPageLayout extends ProjectPageLayout {

    public ProjectMasterPageLayout(Context context, ProjectPage page, LayoutStrategy layoutStrategy, @Nullable String openPageId) {
        super(context, page, layoutStrategy, openPageId);
    }

    public void refreshImages() {
        for (APLayer layer : getLayers().values()) {
            // Image layers with no asset, and layers that are not image layers, are skipped.
            if (layer instanceof APImageLayer && ((APImageLayer) layer).getImage() != null) {
                Asset image = ((APImageLayer) layer).getImage();
                BitmapUtils.getInstance().refreshBitmap(BitmapUtils.getAssetKey(image.getProject().getAccountId(),
                        image.getProject().getProjectId(), image.getPath()));
            }
        }
    }
}
