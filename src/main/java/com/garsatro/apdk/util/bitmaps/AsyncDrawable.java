/*
 * Placeholder drawable with no bitmap that an ImageView shows while a load runs; it holds the
 * loading task only weakly, so once the task is collected getAsyncLoadBitmapTask returns null.
 */
package com.garsatro.apdk.util.bitmaps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

public class AsyncDrawable extends BitmapDrawable {
    private WeakReference<AsyncLoadBitmapTask> asyncLoadBitmapTaskReference;

    public AsyncDrawable(Resources res, Bitmap bitmap, AsyncLoadBitmapTask asyncLoadBitmapTask) {
        super(res, bitmap);
        asyncLoadBitmapTaskReference = new WeakReference<>(asyncLoadBitmapTask);
    }

    public AsyncLoadBitmapTask getAsyncLoadBitmapTask() {
        return asyncLoadBitmapTaskReference.get();
    }
}
