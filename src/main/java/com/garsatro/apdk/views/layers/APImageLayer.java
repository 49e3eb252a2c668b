/*
 * Shows one image asset as a layer, either directly as an ImageView or, when the layer data says
 * it is scrollable, inside a fixed-size FrameLayout within a vertical or horizontal scroll view.
 * The constructor looks the asset up, builds the view tree and calls loadImage. loadImage fills
 * the ImageView with a scaled bitmap or, for a gif path, downloads the bytes and decodes them into
 * an animated drawable. getImageView finds the ImageView again from mView in either layout, and
 * both the gif callback and onReleaseMemory rely on it. onReleaseMemory, run through the base
 * class's releaseMemory, clears the drawable, recycles the gif frames and drops the asset.
 */
package com.garsatro.apdk.views.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.Application;
import com.garsatro.apdk.data.AssetDao;
import com.garsatro.apdk.listeners.IAssetListener;
import com.garsatro.apdk.models.Asset;
import com.garsatro.apdk.models.AssetDownloadDTO;
import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.models.enums.ScrollDirection;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.util.ActionHelper;
import com.garsatro.apdk.util.bitmaps.BitmapUtils;
import com.garsatro.apdk.views.gif.GifAnimationDrawable;
import com.garsatro.apdk.views.strategies.LayoutStrategy;
import com.garsatro.apdk.views.strategies.MeasureOrientation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

public class APImageLayer extends APLayer {
    private static final String TAG = "APImageLayer";
    /**
     * Null when the asset lookup fails or after onReleaseMemory; loadImage checks it before
     * loading anything.
     */
    private Asset image;
    /**
     * Set only after a gif decodes successfully; its frame bitmaps are recycled in
     * onReleaseMemory.
     */
    private GifAnimationDrawable mGif;
    /**
     * Decided once from the MIME type of the layer's path, and selects the download-and-decode
     * branch in loadImage.
     */
    private boolean isGif;


    public APImageLayer(Context context, LayerDataSource data, String analyticsPath, String sourcePageId,
                        LayoutStrategy layoutStrategy) {
        super(context, data, analyticsPath, sourcePageId, layoutStrategy);

        final String imagePath = mLayerDataSource.getPath();
        image = AssetDao.getAsset(imagePath, mLayerDataSource.getProject());
        // With no asset the constructor stops here, so no view is set and getView returns null for
        // this layer.
        if (image == null) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Could not find image asset");
            }
            return;
        }

        isGif = TextUtils.equals(ActionHelper.getMimeType(imagePath), "image/gif");
        // Links the action helper back to this layer; releaseMemory in the base class sets this
        // link back to null.
        if(getActionHelper() != null) {
            getActionHelper().setImageLayer(this);
        }

        ImageView imageView = new ImageView(context);
        // FIT_XY stretches the image to the view's bounds without keeping its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        // Loading starts before the view is stored in mView; the gif callback later finds the view
        // through getImageView rather than this local reference.
        loadImage(imageView);

        if (!data.getScrollable()) {
            setView(imageView);
        }
        else {
            // In the scrollable case touch handling goes on the image itself, and the scroll view
            // is stored with setViewWithoutListeners so it gets no touch listener.
            addListenersToView(imageView);

            // The image and its container both get the scaled scroller size, while the layer's own
            // width and height only size the loaded bitmap.
            final int imageWidth = mLayoutStrategy.scaleMeasure(data.getScrollerWidth(), MeasureOrientation.HORIZONTAL);
            final int imageHeight = mLayoutStrategy.scaleMeasure(data.getScrollerHeight(), MeasureOrientation.VERTICAL);
            if (data.getScrollDirection() == ScrollDirection.VERTICAL) {
                final int scrollY = mLayoutStrategy.scaleMeasure(data.getScrollerY(), MeasureOrientation.VERTICAL);

                FrameLayout.LayoutParams paramsImage = new FrameLayout.LayoutParams(imageWidth, imageHeight);
                // A positive offset becomes a margin inside the container. A negative one, turned
                // positive, becomes the scroll position. Zero applies neither.
                if (scrollY > 0) {
                    paramsImage.topMargin = scrollY;
                    paramsImage.leftMargin = 0;
                }

                FrameLayout container = new FrameLayout(context);
                FrameLayout.LayoutParams paramsContainer = new FrameLayout.LayoutParams(imageWidth, imageHeight);

                final ScrollView sv = new ScrollView(context);
                sv.addView(container, paramsContainer);

                container.addView(imageView, paramsImage);

                // For example a scrollY of -120 sets no margin and scrolls to 120, while a scrollY
                // of 80 sets a top margin of 80 and no scroll. The scroll is posted so it runs
                // after construction rather than before the content has been laid out.
                if (scrollY < 0) {
                    sv.post(new Runnable() {

                        public void run() {
                            sv.scrollTo(0, -scrollY);
                        }
                    });
                }

                setViewWithoutListeners(sv);
            }
            else {
                // Mirrors the vertical branch on the X axis: a positive scrollX becomes a left
                // margin, a negative one the horizontal scroll position.
                final int scrollX = mLayoutStrategy.scaleMeasure(data.getScrollerX(), MeasureOrientation.HORIZONTAL);

                FrameLayout.LayoutParams paramsImage = new FrameLayout.LayoutParams(imageWidth, imageHeight);
                if (scrollX > 0) {
                    paramsImage.topMargin = 0;
                    paramsImage.leftMargin = scrollX;
                }

                FrameLayout container = new FrameLayout(context);
                FrameLayout.LayoutParams paramsContainer = new FrameLayout.LayoutParams(imageWidth, imageHeight);

                final HorizontalScrollView sv = new HorizontalScrollView(context);
                sv.addView(container, paramsContainer);

                container.addView(imageView, paramsImage);

                if (scrollX < 0) {
                    sv.post(new Runnable() {

                        public void run() {
                            sv.scrollTo(-scrollX, 0);
                        }
                    });
                }

                setViewWithoutListeners(sv);
            }
        }
    }

    public Asset getImage() {
        return image;
    }

    /**
     * Does nothing when the view is null and only logs when the asset is missing. width and height
     * are the layer's scaled size, passed to the bitmap loader both on the direct path and on the
     * gif fallback.
     */
    private void loadImage(@Nullable ImageView imageView) {
        if (imageView != null) {
            if (image == null) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "Could not find asset to be downloaded");
                }
            }
            else {
                final int width = mLayoutStrategy.scaleMeasure(mLayerDataSource.getWidth(), MeasureOrientation.HORIZONTAL);
                final int height = mLayoutStrategy.scaleMeasure(mLayerDataSource.getHeight(), MeasureOrientation.VERTICAL);
                if (!isGif) {
                    BitmapUtils.getInstance().loadBitmap(image.getPath(), image.getVersion(), image.getProject(), imageView, width, height);
                    mGif = null;
                }
                else {
                    // The download uses the SDK's current project, whereas the static path passes
                    // the asset's own project.
                    GarsaTroAPI.getInstance().getAsset(APDK.getInstance().getProject(), image.getPath(), false,
                            new IAssetListener() {
                                @Override
                                public void onComplete(AssetDownloadDTO assetInfo) {
                                    // Resolved again from mView: if releaseMemory has already
                                    // cleared the view, getImageView returns null and the callback
                                    // does nothing.
                                    final ImageView imageView = getImageView();
                                    if (imageView == null) {
                                        return;
                                    }

                                    boolean errors = assetInfo.isError();
                                    if (!errors) {
                                        try {
                                            final ByteArrayInputStream bais = new ByteArrayInputStream(assetInfo.getData());
                                            GifAnimationDrawable gif = new GifAnimationDrawable(Application.getInstance(),
                                                    bais);
                                            gif.setOneShot(false);

                                            imageView.setImageDrawable(gif);
                                            // mGif is stored only after the drawable is set, so a
                                            // decode failure leaves it unchanged.
                                            mGif = gif;
                                        } catch (IOException ex) {
                                            if (Log.isLoggable(TAG, Log.ERROR)) {
                                                Log.e(TAG, "Could not read gif image", ex);
                                            }
                                            // Marking errors here routes a decode failure into the
                                            // same static-bitmap fallback as a failed download.
                                            errors = true;
                                        }
                                    }

                                    // Fall back to a static bitmap when the gif cannot be used
                                    if (errors) {
                                        BitmapUtils.getInstance().loadBitmap(image.getPath(), image.getVersion(), image.getProject(),
                                                imageView, width, height);
                                    }
                                }
                            });
                }
            }
        }
    }

    /**
     * Clears the displayed image first, then recycles every gif frame and empties the list. A null
     * frame list ends the method before mGif and image are cleared.
     */
    protected void onReleaseMemory() {
        final ImageView imageView = getImageView();
        if (imageView != null) {
            imageView.setImageBitmap(null);
        }

        if (mGif != null) {
            final List<Bitmap> bitmaps = mGif.getBitmaps();
            if (bitmaps == null) {
                return;
            }

            for (Bitmap bitmap : bitmaps) {
                bitmap.recycle();
            }

            bitmaps.clear();
            mGif = null;
        }

        image = null;
    }

    // A scrollable layer wraps the image in a FrameLayout inside the scroll view
    @Nullable
    private ImageView getImageView() {
        ImageView imageView = null;
        if (mView instanceof ImageView) {
            imageView = (ImageView) mView;
        }
        else if (mView instanceof ScrollView || mView instanceof HorizontalScrollView) {
            // Both scroll view types are FrameLayout subclasses, so the cast holds. The search
            // goes two levels deep, from scroll view to container to image, and stops at the first
            // ImageView found.
            for (int i = 0; i < ((FrameLayout) mView).getChildCount(); i++) {
                View child = ((FrameLayout) mView).getChildAt(i);
                if (child instanceof FrameLayout) {
                    for (int j = 0; j < ((FrameLayout) child).getChildCount(); j++) {
                        View subchild = ((FrameLayout) child).getChildAt(j);
                        if (subchild instanceof ImageView) {
                            imageView = (ImageView) subchild;
                            break;
                        }
                    }
                }

                if (imageView != null) {
                    break;
                }
            }
        }

        return imageView;
    }

    /**
     * Returns the bitmap only when the current drawable is a BitmapDrawable. Returns null when
     * there is no image view or it holds another kind of drawable.
     */
    @Nullable
    public Bitmap getCurrentBitmap() {
        Bitmap bitmap = null;
        ImageView iv = getImageView();
        if (iv != null) {
            Drawable drawable = iv.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            }
        }

        return bitmap;
    }
}
