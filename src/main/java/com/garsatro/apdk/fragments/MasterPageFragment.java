/*
 * Shows the master page of the project currently held by APDK. The view is a
 * ProjectMasterPageLayout scaled by a LayoutStrategy from the project's design size to the
 * screen's pixel size, and the page id from the arguments is passed on to it. The fragment's
 * lifecycle drives the layout: resume calls didEnterPage, pause calls willLeavePage, and
 * onDestroyView clears the layout and drops it. containsBitmap searches the layout's layers for a
 * given bitmap and answers false while no view exists.
 */
package com.garsatro.apdk.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.views.ProjectMasterPageLayout;
import com.garsatro.apdk.views.layers.APImageLayer;
import com.garsatro.apdk.views.layers.APLayer;
import com.garsatro.apdk.views.layers.APLayoutLayer;
import com.garsatro.apdk.views.strategies.LayoutStrategy;

/**
 * Shows the current project's master page, whose layout layer opens the asked page.
 */
public class MasterPageFragment extends Fragment {
    private static final String ARG_OPEN_PAGE_ID = "openPageId";
    private ProjectMasterPageLayout mLayout;

    public static MasterPageFragment newInstance(@Nullable String openPageId) {
        MasterPageFragment fragment = new MasterPageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_OPEN_PAGE_ID, openPageId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // APDK must already hold a project here; ProjectActivity adds this fragment only after
        // calling setProject.
        GarsaTroProject project = APDK.getInstance().getProject();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The target size is the whole display from the display metrics, not the size of the
        // container.
        LayoutStrategy layoutStrategy = new LayoutStrategy(project.getDesignWidth(), project.getDesignHeight(),
                metrics.widthPixels, metrics.heightPixels);
        String openPageId = getArguments() != null ? getArguments().getString(ARG_OPEN_PAGE_ID) : null;

        mLayout = new ProjectMasterPageLayout(getActivity(), project.getMasterPage(), layoutStrategy, openPageId);
        return mLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // mLayout is null between onDestroyView and the next onCreateView.
        if (mLayout != null) {
            mLayout.didEnterPage();
        }
    }

    @Override
    public void onPause() {
        if (mLayout != null) {
            mLayout.willLeavePage();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mLayout != null) {
            mLayout.clearLayout();
            // Dropping the reference releases the cleared view and makes containsBitmap answer
            // false.
            mLayout = null;
        }
        super.onDestroyView();
    }

    public boolean containsBitmap(Bitmap bitmap) {
        if (mLayout == null) {
            return false;
        }

        // Only top-level layers are checked directly; each layout layer is asked to search its own
        // layers.
        for (APLayer layer : mLayout.getLayers().values()) {
            // The comparison is by identity, so an equal copy of the bitmap does not match.
            if (layer instanceof APImageLayer && ((APImageLayer) layer).getCurrentBitmap() == bitmap) {
                return true;
            }
            if (layer instanceof APLayoutLayer && ((APLayoutLayer) layer).containsBitmapInLayers(bitmap)) {
                return true;
            }
        }
        return false;
    }
}
