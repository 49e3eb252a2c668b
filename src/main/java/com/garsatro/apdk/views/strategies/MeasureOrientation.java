package com.garsatro.apdk.views.strategies;

/**
 * The axis a design measure is scaled on.
 */
public enum MeasureOrientation {
    HORIZONTAL,
    VERTICAL
}
