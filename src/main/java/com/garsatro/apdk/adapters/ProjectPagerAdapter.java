/*
 * Supplies a ViewPager with one freshly built view per page of a section. instantiateItem builds
 * each view through createSinglePage and adds it to the pager, and destroyItem clears the
 * ProjectPageLayout inside it before removing it. createSinglePage returns either the page layout
 * itself or a ScrollView wrapping it, depending on the overflow mode, and destroyItem handles both
 * shapes. Every page layout is tagged with its Integer index, which lets getPageLayoutWithTag find
 * it again among the pager's views.
 */
package com.garsatro.apdk.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.garsatro.apdk.models.ProjectPage;
import com.garsatro.apdk.models.ProjectSection;
import com.garsatro.apdk.models.enums.OverflowMode;
import com.garsatro.apdk.views.ProjectPageLayout;
import com.garsatro.apdk.views.layers.APLayoutLayer;
import com.garsatro.apdk.views.strategies.LayoutStrategy;

import java.lang.ref.WeakReference;

/**
 * A section's pages in a ViewPager, each page layout tagged with its Integer index.
 */
public class ProjectPagerAdapter extends PagerAdapter {
    private final ProjectSection mSection;
    private final int mWidth;
    private final int mHeight;
    private final APLayoutLayer mLayoutLayer;
    private final LayoutStrategy mLayoutStrategy;
    private final OverflowMode mOverflowMode;

    public ProjectPagerAdapter(ProjectSection section, int width, int height, APLayoutLayer layoutLayer,
                               LayoutStrategy layoutStrategy, OverflowMode overflowMode) {
        mSection = section;
        mWidth = width;
        mHeight = height;
        mLayoutLayer = layoutLayer;
        mLayoutStrategy = layoutStrategy;
        mOverflowMode = overflowMode;
    }

    @Override
    public int getCount() {
        return mSection.getPages().size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Context context = container.getContext();
        // No view is cached: each call builds a new page, sized to the width and height given to
        // the adapter.
        View page = createSinglePage(context, new WeakReference<>(mLayoutLayer), isLandscape(context),
                mSection.getPages().get(position), position, mWidth, mHeight, mLayoutStrategy, mOverflowMode);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        // These two cases match the two shapes createSinglePage returns: a bare layout, or a
        // ScrollView whose only child is the layout.
        if (view instanceof ProjectPageLayout) {
            ((ProjectPageLayout) view).clearLayout();
        }
        else if (view instanceof ScrollView && ((ScrollView) view).getChildAt(0) instanceof ProjectPageLayout) {
            ((ProjectPageLayout) ((ScrollView) view).getChildAt(0)).clearLayout();
        }
        container.removeView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object returned by instantiateItem is the page view itself, so identity is the whole
        // test.
        return view == object;
    }

    /**
     * The page layout, tagged with index, or a scroll view holding it when the overflow scrolls.
     * The layout layer finds the page itself by the tag.
     */
    public static View createSinglePage(Context context, WeakReference<APLayoutLayer> layoutLayer, boolean landscape,
                                        ProjectPage page, int index, int width, int height,
                                        LayoutStrategy layoutStrategy, OverflowMode overflowMode) {
        ProjectPageLayout pageLayout = new ProjectPageLayout(context, page, layoutStrategy, null);
        pageLayout.setTag(Integer.valueOf(index));

        // Any mode other than SCROLL gives the layout exactly width by height.
        if (overflowMode != OverflowMode.SCROLL) {
            pageLayout.setLayoutParams(new FrameLayout.LayoutParams(width, height));
            return pageLayout;
        }

        ScrollView scrollView = new ScrollView(context);
        // The page is WRAP_CONTENT in height, so with a viewport of 800 px and content of 1200 px
        // it scrolls by 400 px. fillViewport stretches a page shorter than 800 px to fill the
        // viewport.
        scrollView.setFillViewport(true);
        scrollView.addView(pageLayout, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        return scrollView;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Nullable
    public static ProjectPageLayout getPageLayoutWithTag(ViewPager pager, int index) {
        // findViewWithTag compares tags with equals and searches descendants, so a layout tagged 3
        // is found even inside its ScrollView. The ScrollView carries no tag. The result is null
        // when the page is not currently instantiated.
        View view = pager.findViewWithTag(Integer.valueOf(index));
        return view instanceof ProjectPageLayout ? (ProjectPageLayout) view : null;
    }
}
