package com.garsatro.apdk.views.strategies;

// Stand-in for the missing MeasureOrientation: the axis a design measure is scaled on.
public enum MeasureOrientation {
    HORIZONTAL,
    VERTICAL
}
