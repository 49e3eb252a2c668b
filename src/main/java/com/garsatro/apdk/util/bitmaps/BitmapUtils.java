/*
 * Process-wide entry point for showing asset and project-icon bitmaps in ImageViews. Under the
 * memoryCache lock, doLoadBitmap first looks for a cached entry at least as new as the requested
 * version. If there is none, it tries to join a task already loading the same key, and only then
 * starts an AsyncLoadBitmapTask. Finished tasks store their results through
 * addBitmapToMemoryCache, and bitmaps leaving the cache go to a reusable set from which later
 * decodes borrow memory.
 */
package com.garsatro.apdk.util.bitmaps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.Constants;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.fragments.MasterPageFragment;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.networking.GarsaTroAPI;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class BitmapUtils {

    private static final String TAG = "BitmapUtils";


    private static BitmapUtils instance;

    /**
     * Lazily created singleton; synchronized so concurrent first calls share one instance.
     */
    public synchronized static BitmapUtils getInstance() {
        if (instance == null) {
            instance = new BitmapUtils();
        }
        return instance;
    }

    /**
     * Also the lock for loads and clearing, so the cache lookup, the running-task check and
     * starting a task happen as one step in doLoadBitmap.
     */
    private final BitmapsCache memoryCache;
    /**
     * Bitmaps that left the memory cache, held through soft references so the garbage collector
     * may still reclaim them.
     */
    private final Set<SoftReference<Bitmap>> reusableBitmaps = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());
    /**
     * Tasks still loading, keyed by cache key; this lets a second view for the same key join an
     * existing task.
     */
    private Map<String, AsyncLoadBitmapTask> bitmapDecoderTasksRunning;

    private BitmapUtils() {
        // Capacity in kilobytes, the heap limit in KB scaled by the constant, to match the KB
        // units returned by BitmapsCache.sizeOf.
        final int cacheSize = Math.round((Runtime.getRuntime().maxMemory() / 1024) * Constants.IMAGE_CACHE_MAX_MEMORY_PERCENT_USE);
        memoryCache = new BitmapsCache(cacheSize);
        bitmapDecoderTasksRunning = new HashMap<>();
    }

    /**
     * Keeps the newer version. With a cached version 3, an entry of version 5 replaces it; with a
     * cached 5 or 7, an entry of version 5 is dropped.
     */
    protected void addBitmapToMemoryCache(String key, BitmapCacheEntry bitmap) {
        BitmapCacheEntry cachedBitmap = getBitmapFromMemCache(key, bitmap.getEntryVersion());
        if (cachedBitmap == null || cachedBitmap.getEntryVersion() < bitmap.getEntryVersion()) {
            memoryCache.put(key, bitmap);
        }
    }

    /**
     * Treats an entry older than the requested version as absent, so callers reload instead of
     * showing old data; a newer entry still counts as a hit.
     */
    private BitmapCacheEntry getBitmapFromMemCache(String key, int requestedVersion) {
        synchronized (memoryCache) {
            BitmapCacheEntry bitmapCacheEntry = memoryCache.get(key);
            if (bitmapCacheEntry != null && bitmapCacheEntry.getEntryVersion() < requestedVersion) {
                bitmapCacheEntry = null;
            }
            return bitmapCacheEntry;
        }
    }

    /**
     * Width and height reach only a new task; a cache hit is shown at whatever size it was
     * decoded.
     */
    private void doLoadBitmap(final String assetName, final int version, @NotNull final GarsaTroProject project, final ImageView imageView, final int width, final int height, final boolean isIcon) {
        // An asset is keyed within its project; the icon name already holds the account and project.
        final String key = isIcon ? assetName : getAssetKey(project.getAccountId(), project.getProjectId(), assetName);
        synchronized (memoryCache) {
            BitmapDrawable value = getBitmapFromMemCache(key, version);

            if (canReuseBitmap(value)) {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setImageDrawable(value);
            } else {
                boolean doesNotExists = true;

                // Joining fails once the task has completed or been cancelled; addImageView then
                // returns false and a new task starts below.
                AsyncLoadBitmapTask currentTaskExecuted = bitmapDecoderTasksRunning.get(key);
                if (currentTaskExecuted != null) {
                    // task is still running to get the asset, let's check to continue with the same task and add the imageView reference so it's updated in the future
                    doesNotExists = !currentTaskExecuted.addImageView(imageView);
                }

                // The static load methods may still start nothing if the view already waits for
                // the same name and project.
                if (doesNotExists) {
                    if (!isIcon) {
                        AsyncLoadBitmapTask.loadBitmap(assetName, version, project, imageView, width, height);
                    } else {
                        AsyncLoadBitmapTask.loadProjectIcon(project.getAccountId(), project.getProjectId(), version, imageView, width, height);
                    }
                }
            }
        }
    }

    /**
     * Key of a project's asset in the memory cache and the running-task map, in the form of
     * AssetDao.getUniqueAssetId, so that assets of the same name in other projects stay apart.
     */
    public static String getAssetKey(String accountId, String projectId, String assetName) {
        return accountId + "/" + projectId + "/" + assetName;
    }

    public void loadBitmap(String assetPath, int version, GarsaTroProject project, ImageView imageView, int width, int height) {
        doLoadBitmap(assetPath, version, project, imageView, width, height, false);
    }

    public void loadProjectIcon(GarsaTroProject project, ImageView imageView, int width, int height) {
        final String iconName = GarsaTroAPI.getInstance().getProjectIconName(project.getAccountId(), project.getProjectId());
        final int iconVersion = project.getIconVersion();
        doLoadBitmap(iconName, iconVersion, project, imageView, width, height, true);
    }

    /**
     * A hit counts only if the entry holds a bitmap.
     */
    private boolean canReuseBitmap(BitmapDrawable value) {
        return value != null && value.getBitmap() != null;
    }

    /**
     * Eviction first moves every cached bitmap into the reusable set through
     * BitmapsCache.entryRemoved, so the set must be cleared afterwards to drop those bitmaps too.
     */
    public void clearBitmaps() {
        synchronized (memoryCache) {
            evictBitmaps();
            reusableBitmaps.clear();
        }
    }

    /**
     * Unlike clearBitmaps, leaves the evicted bitmaps in the reusable set for later decodes.
     */
    public void evictBitmaps() {
        memoryCache.evictAll();
    }

    /**
     * Returns the first live, mutable bitmap that is large enough for the pending decode and not
     * shown by the current master page, and removes it from the set. Entries with a cleared
     * reference or an immutable bitmap are removed along the way; returns null if none fits.
     */
    protected Bitmap getBitmapFromReusableSet(BitmapFactory.Options options) {
        Bitmap bitmap = null;

        if (!reusableBitmaps.isEmpty()) {
            // Iteration over a synchronized set must hold the set's own lock.
            synchronized (reusableBitmaps) {
                final Iterator<SoftReference<Bitmap>> iterator = reusableBitmaps.iterator();
                Bitmap item;

                while (iterator.hasNext()) {
                    item = iterator.next().get();

                    if (null != item && item.isMutable()) {
                        // Check to see it the item can be used for inBitmap.
                        if (canUseForInBitmap(item, options) && !bitmapCurrentlyVisible(item)) {
                            bitmap = item;

                            // Remove from reusable set so it can't be used again.
                            iterator.remove();
                            break;
                        }
                    } else {
                        // Remove from the set if the reference has been cleared.
                        iterator.remove();
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Decides whether the candidate can receive the decode described by the bounds and sample size
     * in targetOptions.
     */
    private boolean canUseForInBitmap(
            Bitmap candidate, BitmapFactory.Options targetOptions) {
        boolean can;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From Android 4.4 (KitKat) onward we can re-use if the byte size of
            // the new bitmap is smaller than the reusable bitmap candidate
            // allocation byte count.
            int width = targetOptions.outWidth / targetOptions.inSampleSize;
            int height = targetOptions.outHeight / targetOptions.inSampleSize;
            int byteCount = width * height * getBytesPerPixel(candidate.getConfig());
            can = byteCount <= candidate.getAllocationByteCount();
        } else {
            // Older versions need exactly the same dimensions and no subsampling.
            can = candidate.getWidth() == targetOptions.outWidth
                    && candidate.getHeight() == targetOptions.outHeight
                    && targetOptions.inSampleSize == 1;
        }
        return can;
    }

    /**
     * Keeps the set from handing out a bitmap the current MasterPageFragment still draws, whose
     * pixels the decode would overwrite.
     */
    private boolean bitmapCurrentlyVisible(Bitmap bitmap) {
        boolean visible = false;
        ProjectActivity projectActivity = APDK.getInstance().getProjectActivity();
        if (projectActivity != null) {
            Fragment fragment = projectActivity.getCurrentFragment();
            if (fragment instanceof MasterPageFragment) {
                MasterPageFragment mpFragment = (MasterPageFragment) fragment;
                visible = mpFragment.containsBitmap(bitmap);
            }
        }
        return visible;
    }


    /**
     * Configs not listed here count as 1 byte per pixel.
     */
    private int getBytesPerPixel(Bitmap.Config config) {
        int bytesPerPixel;
        if (config == Bitmap.Config.ARGB_8888) {
            bytesPerPixel = 4;
        } else if (config == Bitmap.Config.RGB_565) {
            bytesPerPixel = 2;
        } else if (config == Bitmap.Config.ARGB_4444) {
            bytesPerPixel = 2;
        } else if (config == Bitmap.Config.ALPHA_8) {
            bytesPerPixel = 1;
        } else {
            bytesPerPixel = 1;
        }
        return bytesPerPixel;
    }

    /**
     * Called by the static load methods before the task executes; doInBackground removes the
     * entry.
     */
    public void addTaskForBitmap(String asset, AsyncLoadBitmapTask task) {
        bitmapDecoderTasksRunning.put(asset, task);
    }

    public void removeTaskForBitmap(String asset) {
        bitmapDecoderTasksRunning.remove(asset);
    }

    public void refreshBitmap(String key) {
        /*
        * Uses an LRU policy so retrieving the bitmap to make it the most recently used
        * */
        synchronized (memoryCache) {
            memoryCache.get(key);
        }
    }

    /**
     * Called from BitmapsCache.entryRemoved for each bitmap that leaves the cache.
     */
    public void addBitmapToReusables(Bitmap bitmap) {
        reusableBitmaps.add(new SoftReference<>(bitmap));
    }

}
