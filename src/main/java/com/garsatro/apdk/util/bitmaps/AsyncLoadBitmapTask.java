/*
 * Downloads and decodes an asset or project icon on a background thread, then sets it on each
 * ImageView that joined the load. A static load method may first cancel a different load already
 * on the view. It then registers the task under its cache key in BitmapUtils, puts an
 * AsyncDrawable placeholder on the view and executes the task. doInBackground asks GarsaTroAPI for
 * the data with this task as listener. onComplete decodes it at a sampled size, caches it and
 * stores it in decodedBitmap, which doInBackground then returns; onPostExecute sets the bitmap
 * only on views whose placeholder still points to this task.
 */
package com.garsatro.apdk.util.bitmaps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.garsatro.apdk.Application;
import com.garsatro.apdk.R;
import com.garsatro.apdk.listeners.IAssetListener;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.AssetDownloadDTO;
import com.garsatro.apdk.networking.GarsaTroAPI;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class AsyncLoadBitmapTask extends AsyncTask<String, Void, Bitmap> implements IAssetListener {
    private static final String TAG = "AsyncLoadBitmapTask";

    /**
     * Views to update. The list starts with the view that created the task and grows through
     * addImageView; the references are weak so a discarded view can be collected while the load
     * runs.
     */
    private List<WeakReference<ImageView>> imageViewReferences;
    private String mAssetPath;
    private int mWidth;
    private int mHeight;
    private GarsaTroProject mProject;

    private String projectId;
    private String accountId;
    private boolean mIsAsset;
    /**
     * Set in onPostExecute; from then on addImageView refuses new views, so callers start a fresh
     * task.
     */
    private boolean completed;
    /**
     * Set when decoding throws OutOfMemoryError in onComplete, and read in onPostExecute to show
     * the no-memory toast.
     */
    private boolean outOfMemory;
    private int assetVersion;

    /**
     * Handoff from onComplete to doInBackground. It is read only after the API call returns, so a
     * result counts only if onComplete ran before getAsset or getProjectIcon returned.
     */
    private Bitmap decodedBitmap;

    /**
     * Shared setup for both constructors; the project is null for icon loads, which use the
     * account and project ids instead.
     */
    private void init(String assetPath, GarsaTroProject project, ImageView imageView, int width, int height) {
        imageViewReferences = new LinkedList<>();
        imageViewReferences.add(new WeakReference<>(imageView));
        mProject = project;
        mAssetPath = assetPath;
        mWidth = width;
        mHeight = height;
        completed = false;
        outOfMemory = false;
    }

    /**
     * Asset load: the ids come from the project, and the project is kept for the
     * GarsaTroAPI.getAsset call.
     */
    private AsyncLoadBitmapTask(String assetPath, int assetVersion, GarsaTroProject project, ImageView imageView, int width, int height) {
        init(assetPath, project, imageView, width, height);
        mIsAsset = true;
        projectId = project.getProjectId();
        accountId = project.getAccountId();
        this.assetVersion = assetVersion;
    }

    /**
     * Icon load: the icon name takes the asset path's place, so it also serves as the cache key.
     */
    private AsyncLoadBitmapTask(String iconName, int iconVersion, String accountId, String projectId, ImageView imageView, int width, int height) {
        init(iconName, null, imageView, width, height);
        this.projectId = projectId;
        this.accountId = accountId;
        assetVersion = iconVersion;
        mIsAsset = false;
    }

    /**
     * Entry point for assets, reached from BitmapUtils.doLoadBitmap when the cache and
     * running-task checks find nothing. The task is registered before execute, so a later request
     * for the same key finds this task and joins it instead of starting another.
     */
    public static void loadBitmap(String assetName, int assetVersion, GarsaTroProject project, ImageView imageView, int width, int height) {
        if (cancelPotentialWork(imageView, assetName, project.getProjectId())) {
            final AsyncLoadBitmapTask task = new AsyncLoadBitmapTask(assetName, assetVersion, project, imageView, width, height);

            BitmapUtils.getInstance().addTaskForBitmap(task.getCacheKey(), task);

            // The placeholder ties the view to this task; onPostExecute and cancelPotentialWork
            // both read it back from the view.
            AsyncDrawable asyncDrawable = new AsyncDrawable(imageView.getResources(), null, task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute();
        }
    }

    /**
     * Copies the load parameters and flags but not decodedBitmap. The target gets the same list of
     * view references, not a copy, so views added to one task appear in the other.
     */
    public static void copyObjectState(AsyncLoadBitmapTask from, AsyncLoadBitmapTask to) {
        to.imageViewReferences = from.imageViewReferences;
        to.mAssetPath = from.mAssetPath;
        to.mWidth = from.mWidth;
        to.mHeight = from.mHeight;
        to.mProject = from.mProject;
        to.projectId = from.projectId;
        to.accountId = from.accountId;
        to.mIsAsset = from.mIsAsset;
        to.completed = from.completed;
        to.outOfMemory = from.outOfMemory;
        to.assetVersion = from.assetVersion;
    }

    /**
     * Entry point for project icons, with the same steps as loadBitmap; the task is registered
     * under the icon name, which matches getCacheKey for icon tasks.
     */
    public static void loadProjectIcon(String accountId, String projectId, int iconVersion, ImageView imageView, int width, int height) {
        String iconName = GarsaTroAPI.getInstance().getProjectIconName(accountId, projectId);

        if (cancelPotentialWork(imageView, iconName, projectId)) {
            final AsyncLoadBitmapTask task = new AsyncLoadBitmapTask(iconName, iconVersion, accountId, projectId, imageView, width, height);

            BitmapUtils.getInstance().addTaskForBitmap(iconName, task);

            final AsyncDrawable asyncDrawable = new AsyncDrawable(imageView.getResources(), null, task);
            imageView.setImageDrawable(asyncDrawable);

            task.execute();
        }
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // A task cancelled before it starts skips the download; AsyncTask then calls onCancelled
        // instead of onPostExecute.
        if (isCancelled()) {
            return null;
        }

        // Cleared first; the listener callback sets it only when decoding succeeds.
        decodedBitmap = null;
        if (mIsAsset) {
            GarsaTroAPI.getInstance().getAsset(mProject, mAssetPath, true, this);
        } else {
            GarsaTroAPI.getInstance().getProjectIcon(accountId, projectId, assetVersion, true, this);
        }

        // Drops the project reference once the request is done; the task keeps only the ids and
        // the view list.
        mProject = null;

        // Unregistered before returning, so from here on requests for the same key no longer find
        // this task in the map.
        BitmapUtils.getInstance().removeTaskForBitmap(getCacheKey());

        /*
        * Hand the decoded bitmap over and drop this task's own reference to it
        * */
        Bitmap bitmapReturn = decodedBitmap;
        decodedBitmap = null;
        return bitmapReturn;
    }

    @Override
    public void onComplete(AssetDownloadDTO assetInfo) {
        // On cancel or download error, decodedBitmap stays null, so onPostExecute receives null
        // and shows nothing.
        if (isCancelled() || assetInfo.isError()) {
            return;
        }

        try {
            // Decodes at a reduced size suited to the requested view dimensions.
            Bitmap bitmap = decodeSampledBitmap(assetInfo.getData(), mWidth, mHeight);
            // The entry carries the version reported by the download, which addBitmapToMemoryCache
            // compares against any cached entry.
            if (bitmap != null && !isCancelled()) {
                BitmapCacheEntry entry = new BitmapCacheEntry(Application.getInstance().getResources(), bitmap, assetInfo.getAssetVersion());
                BitmapUtils.getInstance().addBitmapToMemoryCache(getCacheKey(), entry);
            }
            if (!isCancelled()) {
                decodedBitmap = bitmap;
            }
        } catch (OutOfMemoryError e) {
            // Caught here so the task returns null, and onPostExecute reports the failure with a
            // toast.
            outOfMemory = true;
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Out of memory while decoding bitmap");
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Marked before the cancel check, so addImageView refuses this task either way.
        completed = true;
        if (isCancelled()) {
            bitmap = null;
        }
        if (bitmap != null) {
            for (WeakReference<ImageView> ivRef : imageViewReferences) {
                ImageView imageView = ivRef.get();
                if (imageView != null) {
                    // Since joining, the view may have been given another task's placeholder or a
                    // cached drawable. Only views still pointing to this task get the bitmap, so a
                    // reused view never shows a stale image.
                    AsyncLoadBitmapTask asyncLoadBitmapTask = getAsyncLoadBitmapTask(imageView);
                    if (this == asyncLoadBitmapTask && !isCancelled()) {
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        } else {
            // A null result is silent except after an out-of-memory decode.
            if (!isCancelled()) {
                if (outOfMemory) {
                    Toast.makeText(Application.getInstance(), R.string.error_message_no_memory, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Two-pass decode: the first pass, with inJustDecodeBounds set, only fills outWidth and
     * outHeight, which pick the sample size for the second pass. Returns null if the task is
     * cancelled between steps, or whatever BitmapFactory returns for undecodable data.
     */
    @Nullable
    private Bitmap decodeSampledBitmap(byte[] data, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions and prevent OutOfMemory Exception

        Bitmap bitmap = null;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if (!isCancelled()) {
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } else {
            return null;
        }
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;


        // addInBitmapOptions must follow calculateInSampleSize, because the reuse check reads
        // outWidth, outHeight and inSampleSize from these options.
        if (!isCancelled()) {
            /*
                * Reuse bitmaps from the reusable set
                * */
            addInBitmapOptions(options);


            if (!isCancelled()) {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            }
        }

        return bitmap;
    }

    /**
     * Doubles the sample size while both halved dimensions, divided by it, stay above the request.
     * Example: a 2000x1000 image for 300x200 gives halves 500 and 1000. At sizes 1 and 2 both
     * quotients exceed 200 and 300, so the size doubles to 4. At 4 the height quotient 125 is not
     * above 200, so 4 is returned and the image decodes to 500x250.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int imageWidth = options.outWidth;
        final int imageHeight = options.outHeight;
        int inSampleSize = 1;

        // An image within the request in both directions keeps size 1. An image larger in only one
        // direction also ends at 1, because the loop needs both halves above the request; for
        // example, 2000x100 for 300x200 stays at 1.
        if (imageHeight > reqHeight || imageWidth > reqWidth) {

            final int halfHeight = imageHeight / 2;
            final int halfWidth = imageWidth / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (((halfHeight / inSampleSize) > reqHeight)
                    && ((halfWidth / inSampleSize) > reqWidth)) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Returns false when the view is already loading the same asset for the same project.
     * Otherwise it cancels the task on the view, unless other views that joined it still wait for
     * it, and returns true.
     */
    private static boolean cancelPotentialWork(ImageView imageView, String assetName, String projectId) {
        final AsyncLoadBitmapTask asyncLoadBitmapTask = getAsyncLoadBitmapTask(imageView);
        boolean shouldStart = true;
        if (asyncLoadBitmapTask != null) {
            // Same name and project means the view already waits for this data, so no new task
            // starts. Otherwise the old task is cancelled only if no other joined view still waits
            // on it, and the view gets a new task either way.
            if (asyncLoadBitmapTask.mAssetPath.equals(assetName) && asyncLoadBitmapTask.projectId.equals(projectId)) {
                // The same work is already in progress
                shouldStart = false;
            } else if (!asyncLoadBitmapTask.isAwaitedByAnotherView(imageView)) {
                // Cancel previous task
                asyncLoadBitmapTask.cancel(true);
            }
        }
        return shouldStart;
    }

    /**
     * True while a view other than imageView that joined this task still shows its placeholder.
     */
    private boolean isAwaitedByAnotherView(ImageView imageView) {
        for (WeakReference<ImageView> ivRef : imageViewReferences) {
            ImageView other = ivRef.get();
            if (other != null && other != imageView && getAsyncLoadBitmapTask(other) == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * Key of the running-task map and the memory cache: an asset's name within its account and
     * project, or the icon name, which already holds both.
     */
    private String getCacheKey() {
        return mIsAsset ? BitmapUtils.getAssetKey(accountId, projectId, mAssetPath) : mAssetPath;
    }

    /**
     * Reads the task back through the view's AsyncDrawable; returns null for a null view, for any
     * other drawable, or for a task already collected.
     */
    private static AsyncLoadBitmapTask getAsyncLoadBitmapTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getAsyncLoadBitmapTask();
            }
        }
        return null;
    }

    /**
     * Lets the decoder write into a bitmap from the reusable set instead of allocating; when none
     * fits, the set returns null and the decode allocates as usual.
     */
    private void addInBitmapOptions(BitmapFactory.Options options) {
        // inBitmap only works with mutable bitmaps, so force the decoder to
        // return mutable bitmaps.
        options.inMutable = true;
        Bitmap inBitmap = BitmapUtils.getInstance().getBitmapFromReusableSet(options);
        if (inBitmap != null) {
            options.inBitmap = inBitmap;
        }
    }

    /**
     * Returns false once the task has completed or was cancelled, so the caller starts a new one.
     * The new AsyncDrawable makes the identity check in onPostExecute pass for this view.
     */
    public boolean addImageView(ImageView imageView) {
        if (completed || isCancelled()) {
            return false;
        }
        AsyncDrawable asyncDrawable = new AsyncDrawable(imageView.getResources(), null, this);
        imageView.setImageDrawable(asyncDrawable);
        imageViewReferences.add(new WeakReference<>(imageView));
        return true;
    }
}
