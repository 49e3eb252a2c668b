/*
 * LRU cache of decoded bitmaps keyed by asset or icon key, with its capacity counted in kilobytes;
 * each entry it removes, evicts or replaces hands its bitmap to the BitmapUtils reusable set for
 * later decodes.
 */
package com.garsatro.apdk.util.bitmaps;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

public class BitmapsCache extends LruCache<String, BitmapCacheEntry> {

    public BitmapsCache(int maxSize) {
        super(maxSize);
    }

    /**
     * Size in KB to match the kilobyte capacity set in BitmapUtils; for example, a 500x250
     * ARGB_8888 bitmap of 500000 bytes counts as 488.
     */
    @Override
    protected int sizeOf(String key, BitmapCacheEntry bitmapDrawable) {
        int size;
        // The cache size will be measured in kilobytes rather than
        // number of items.
        Bitmap singleBitmap = bitmapDrawable.getBitmap();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            size = singleBitmap.getAllocationByteCount();
        } else {
            size = singleBitmap.getByteCount();
        }
        return size / 1024;
    }

    /**
     * Runs for every removal, so replaced entries also feed the reusable set.
     */
    @Override
    protected void entryRemoved(boolean evicted, String key, BitmapCacheEntry oldValue, BitmapCacheEntry newValue) {
        BitmapUtils.getInstance().addBitmapToReusables(oldValue.getBitmap());
    }

}
