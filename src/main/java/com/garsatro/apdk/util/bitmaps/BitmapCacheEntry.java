/*
 * Bitmap drawable stored in the memory cache together with the asset version it was decoded from;
 * BitmapUtils compares that version to keep or replace entries and to refuse stale ones.
 */
package com.garsatro.apdk.util.bitmaps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class BitmapCacheEntry extends BitmapDrawable {

    private int entryVersion;

    public BitmapCacheEntry(Resources res, Bitmap bitmap, int entryVersion) {
        super(res, bitmap);
        this.entryVersion = entryVersion;
    }

    public int getEntryVersion() {
        return entryVersion;
    }

    public void setEntryVersion(int entryVersion) {
        this.entryVersion = entryVersion;
    }
}
