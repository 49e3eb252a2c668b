/*
 * The axis a layer scrolls along, read from its scroller.
 */
package com.garsatro.apdk.models.enums;

public enum ScrollDirection {
    VERTICAL,
    HORIZONTAL
}
