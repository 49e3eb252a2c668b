package com.garsatro.apdk.models.enums;

/**
 * How a page larger than its layout layer is shown: cut off, or in a scroll view.
 */
public enum OverflowMode {
    HIDDEN,
    SCROLL
}
