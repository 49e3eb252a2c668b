/*
 * Converts a length in design units to screen pixels by multiplying it by the screen-to-design
 * size ratio of the chosen axis.
 */
package com.garsatro.apdk.views.strategies;

/**
 * Scales design units to screen pixels, per axis.
 */
public class LayoutStrategy {
    private final int mDesignWidth;
    private final int mDesignHeight;
    private final int mScreenWidth;
    private final int mScreenHeight;

    public LayoutStrategy(int designWidth, int designHeight, int screenWidth, int screenHeight) {
        mDesignWidth = designWidth;
        mDesignHeight = designHeight;
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
    }

    public int scaleMeasure(int value, MeasureOrientation orientation) {
        if (orientation == MeasureOrientation.HORIZONTAL) {
            // The float cast keeps the fraction until rounding: 100 units on a 360-wide design and
            // a 1080-wide screen give round(100 * 3.0) = 300.
            return Math.round(value * (float) mScreenWidth / mDesignWidth);
        }
        // Every orientation other than HORIZONTAL, null included, is scaled on the vertical axis.
        return Math.round(value * (float) mScreenHeight / mDesignHeight);
    }
}
