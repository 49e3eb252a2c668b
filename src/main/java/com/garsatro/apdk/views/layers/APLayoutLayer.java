/*
 * Shows the pages of one project section inside a FrameLayout, either as one fixed page or as a
 * swipeable ViewPager over every page of the section. mCurrentPage tracks the page layout on
 * screen and receives the enter and leave events this layer gets. Each time a page is shown, the
 * activity's current page id is set and an analytics view is recorded. Selecting a page in the
 * pager moves mCurrentPage and schedules a refresh of the enclosing master page's images.
 * onReleaseMemory clears the page layouts held in the view tree.
 */
package com.garsatro.apdk.views.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.adapters.ProjectPagerAdapter;
import com.garsatro.apdk.models.AnalyticsTracker;
import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.models.ProjectPage;
import com.garsatro.apdk.models.ProjectSection;
import com.garsatro.apdk.views.ProjectMasterPageLayout;
import com.garsatro.apdk.views.ProjectPageLayout;
import com.garsatro.apdk.views.strategies.LayoutStrategy;
import com.garsatro.apdk.views.strategies.MeasureOrientation;

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.Nullable;

public class APLayoutLayer extends APLayer {

    /**
     * Page layout that gets enter and leave events. It stays null until one is found: by tag for a
     * single page, after the posted runnable or a selection for the pager, or through
     * setCurrentPage.
     */
    private ProjectPageLayout mCurrentPage;

    public APLayoutLayer(Context context, LayerDataSource layerDataSource, String layerAnalyticsPath, String layerSourcePageId, LayoutStrategy layoutStrategy, ProjectPage currentPage) {
        super(context, layerDataSource, layerAnalyticsPath, layerSourcePageId, layoutStrategy);

        // Must be set before setLayoutFrameContent, which reads the width, height and overflow
        // mode from it.
        this.mLayerDataSource = layerDataSource;

        FrameLayout frameLayout = new FrameLayout(context);


        View content = setLayoutFrameContent(context, currentPage);

        frameLayout.addView(content);
        setView(frameLayout);
    }

    private View setLayoutFrameContent(Context context, ProjectPage currentPage) {

        ProjectSection section = currentPage.getSection();

        // Single-page mode applies when the section has exactly one page or page turning is
        // disabled. For example, a five-page section with PAGE_TURN_STYLE_DISABLED still shows
        // only currentPage, with no swiping.
        boolean isSinglePage = (section.getPages().size() == 1);
        isSinglePage |= section.getPageTurnStyle() == ProjectSection.PageTurnStyle.PAGE_TURN_STYLE_DISABLED;

        // indexOf gives -1 when currentPage is not in the section's list; that index is still used
        // as the view tag and the pager item.
        final int currentPageIndex = section.getPages().indexOf(currentPage);

        // Layer size from the data source, scaled per axis by the layout strategy.
        int width = mLayoutStrategy.scaleMeasure(mLayerDataSource.getWidth(), MeasureOrientation.HORIZONTAL);
        int height = mLayoutStrategy.scaleMeasure(mLayerDataSource.getHeight(), MeasureOrientation.VERTICAL);

        View content;

        if (isSinglePage) {
            content = createSinglePageContent(context, currentPage,currentPageIndex, width, height);

            // The page view is tagged with its index (an autoboxed Integer). If no
            // ProjectPageLayout carries that tag, mCurrentPage stays null and no view is recorded.
            View view = content.findViewWithTag(currentPageIndex);

            if (view instanceof ProjectPageLayout) {
                mCurrentPage = (ProjectPageLayout) view;
                didViewPage(mCurrentPage.getPage());
            }
        } else {
            content = createPagerContent(context, section, currentPageIndex, width, height);
        }
        return content;
    }



    private View createSinglePageContent(Context context, ProjectPage currentPage, int currentPageIndex, int width, int height) {
        return ProjectPagerAdapter.createSinglePage(context, new WeakReference<>(this), ProjectPagerAdapter.isLandscape(context), currentPage, currentPageIndex, width, height, mLayoutStrategy, mLayerDataSource.getOverflowMode());
    }

    private View createPagerContent(Context context, ProjectSection section, final int currentPageIndex, int width, int height) {

            ProjectPagerAdapter projectPagerAdapter = new ProjectPagerAdapter(section, width, height, this, mLayoutStrategy, mLayerDataSource.getOverflowMode());

            final ViewPager sectionViewPager = new ViewPager(context);

            sectionViewPager.setAdapter(projectPagerAdapter);

            // The listener is attached before the first selection so that later swipes hand over
            // enter and leave events.
            sectionViewPager.addOnPageChangeListener(createOnPageChangeListener(sectionViewPager));

            sectionViewPager.setCurrentItem(currentPageIndex);

            // Page views exist only after the pager lays out its adapter items, so the first page
            // is entered and recorded in a posted runnable rather than here.
            sectionViewPager.post(new Runnable() {
                @Override
                public void run() {
                    ProjectPageLayout currentPageLayout = ProjectPagerAdapter.getPageLayoutWithTag(sectionViewPager, currentPageIndex);
                    if (currentPageLayout != null) {
                        currentPageLayout.didEnterPage();
                        mCurrentPage = currentPageLayout;
                        didViewPage(mCurrentPage.getPage());
                    }
                }
            });


            // The curl transformer is installed only for the CURL style; true draws pages in
            // reverse order.
            if (section.getPageTurnStyle() == ProjectSection.PageTurnStyle.PAGE_TURN_STYLE_CURL) {
                sectionViewPager.setPageTransformer(true, createCurlPageTurnTransformer());
            }

            return sectionViewPager;



    }

    @Override
    public void willLeavePage() {
        // Does nothing while no page is tracked.
        if (mCurrentPage != null){
            mCurrentPage.willLeavePage();
        }
    }

    @Override
    public void didEnterPage() {
        // Re-entering the layer re-enters the tracked page and records a view again.
        if (mCurrentPage != null) {
            mCurrentPage.didEnterPage();

            didViewPage(mCurrentPage.getPage());
        }
    }

    /**
     * Replaces the tracked page without calling willLeavePage or didEnterPage on either page.
     */
    public void setCurrentPage(ProjectPageLayout page) {
        mCurrentPage = page;
    }

    @Override
    protected void onReleaseMemory() {

        // mView is the FrameLayout built in the constructor; its first child is the pager or the
        // single page content.
        FrameLayout frameLayout = (FrameLayout) mView;

        if (frameLayout == null) {
            if (mCurrentPage != null) {
                mCurrentPage.clearLayout();
            }
        } else {

            View content = frameLayout.getChildAt(0);

            if (content instanceof ViewPager) {
                ViewPager sectionViewPager = (ViewPager) content;
                // A pager child is either a ProjectPageLayout itself or a ViewGroup whose first
                // child is one; both shapes are cleared.
                for (int i = 0; i < sectionViewPager.getChildCount(); i++) {
                    View view =  sectionViewPager.getChildAt(i);

                    if (view instanceof ProjectPageLayout) {
                        ((ProjectPageLayout) view).clearLayout();
                    } else if (((ViewGroup) view).getChildAt(0) instanceof ProjectPageLayout) {
                        ((ProjectPageLayout) ((ViewGroup) view).getChildAt(0)).clearLayout();
                    }
                }
                // Child views are removed only after each page layout has been cleared.
                sectionViewPager.removeAllViews();
            } else if (mCurrentPage != null){ // single page..
                mCurrentPage.clearLayout();
            }
        }
    }

    /**
     * A null page, or no active ProjectActivity, records nothing.
     */
    private void didViewPage(ProjectPage page) {
        if (page != null) {
            ProjectActivity activity = APDK.getInstance().getProjectActivity();
            if (activity != null) {
                activity.setCurrentPageId(page.getPageId());
                AnalyticsTracker.getInstance().trackView(page.getAnalyticsPath());
            }
        }
    }

    @NonNull
    private ViewPager.PageTransformer createCurlPageTurnTransformer() {
        return new ViewPager.PageTransformer() {

            @Override
            public void transformPage(View view, float position) {
                // Opacity falls linearly toward the edges. For example, position -0.25 gives |0.25
                // - 1| = 0.75, position 0 gives 1 and position -1 gives 0.
                float alphaVal = Math.abs(Math.abs(position) - 1.0f);
                // Every property is reset first, because the same views are transformed again at
                // new positions and earlier values would otherwise remain.
                view.setPivotY(0);
                view.setTranslationX(0);
                view.setRotationY(0f);
                view.setAlpha(1);

                // The incoming page on the right is shifted back by its own offset so it stays in
                // place beneath. For example, position 0.5 with width 1000 gives a translation of
                // -500.
                if (position > 0 && position < 1) {
                    view.setTranslationX(-1f * position * view.getWidth());
                } else if (position > -1 && position < 0){
                    view.setRotationY(35f * position);
                    view.setTranslationX(-.75f * position * view.getWidth());
                    view.setAlpha(alphaVal);
                } else if (position != 0){
                    view.setAlpha(0);
                }
            }
        };
    }

    @NonNull
    private ViewPager.OnPageChangeListener createOnPageChangeListener(final ViewPager sectionViewPager) {
        return new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                // Finds the selected page by its position tag; if its view is not found, the
                // tracked page does not change.
                ProjectPageLayout newSelectedPage = ProjectPagerAdapter.getPageLayoutWithTag(sectionViewPager, position);
                if (newSelectedPage != null) {
                    // The old page leaves before the new one enters, so the two are never active
                    // together.
                    if (mCurrentPage != null) {
                        mCurrentPage.willLeavePage();
                    }

                    newSelectedPage.didEnterPage();
                    mCurrentPage = newSelectedPage;
                    refreshMasterPageImages();

                    didViewPage(mCurrentPage.getPage());
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
    }

    @Nullable
    public ProjectPage getCurrentPage() {
        if (mCurrentPage != null) {
            return mCurrentPage.getPage();
        }
        return null;
    }

    /**
     * Refreshes the images of the enclosing master page layout, if any,
     * once the layer view has been laid out.
     */
    private void refreshMasterPageImages() {
        // Without a layer view nothing is scheduled. Posting lets the refresh run after the
        // pending layout of the new page.
        if (mView != null) {
            mView.post(new Runnable() {
                @Override
                public void run() {
                    ProjectMasterPageLayout masterPageLayout = getMasterPageLayout();
                    if (masterPageLayout != null) {
                        masterPageLayout.refreshImages();
                    }
                }
            });
        }
    }

    /**
     * Obtains the enclosing Master Page Layout
     *
     * @return {@link com.garsatro.apdk.views.ProjectMasterPageLayout}
     */
    @Nullable
    private ProjectMasterPageLayout getMasterPageLayout() {
        // Returns the nearest ProjectMasterPageLayout ancestor, or null when the chain of parents
        // ends without one, at no parent or at a window's root, whose parent is not a view.
        ProjectMasterPageLayout result = null;
        View current = mView;
        while (current != null) {
            ViewParent parent = current.getParent();
            if (!(parent instanceof View)) {
                break;
            } else if (parent instanceof ProjectMasterPageLayout) {
                result = (ProjectMasterPageLayout) parent;
                break;
            } else {
                current = (View) parent;
            }
        }
        return result;
    }

    public boolean containsBitmapInLayers(Bitmap bitmap) {
        // Returns false for a null bitmap, no tracked page, or a page without a layer map.
        if (bitmap == null || mCurrentPage == null || mCurrentPage.getLayers() == null) {
            return false;
        }

        // Only the current page's image layers are searched; other pager pages are not checked.
        for (String layerId : mCurrentPage.getLayers().keySet()) {
            APLayer layer = mCurrentPage.getLayers().get(layerId);
            if (layer instanceof APImageLayer) {
                APImageLayer imageLayer = (APImageLayer) layer;
                // Compares by reference, so an equal but distinct Bitmap does not match.
                if (bitmap == imageLayer.getCurrentBitmap()) {
                    return true;
                }
            }
        }
        return false;
    }

}
