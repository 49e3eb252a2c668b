/*
 * Opens the project activity against the stub server and waits until the header layer of the shown
 * page displays a decoded bitmap. It then offers that bitmap to the reusable pool of BitmapUtils
 * and checks that a request of its size gets nothing back. A second, unshown bitmap of the same
 * size is returned by the same request.
 */
package com.garsatro.apdk.util.bitmaps;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.garsatro.apdk.Application;
import com.garsatro.apdk.Constants;
import com.garsatro.apdk.StubServerRule;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.views.ProjectPageLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShownBitmapReuseTest {
    @Rule
    public final StubServerRule server = new StubServerRule();

    /** A pooled bitmap that the current master page shows is not handed out for reuse. */
    @Test
    public void bitmapShownByTheMasterPageIsNotReused() throws Exception {
        Intent intent = new Intent(Application.getInstance(), ProjectActivity.class)
                .putExtra(Constants.EXTRA_ACCOUNT_ID, "demo").putExtra(Constants.EXTRA_PROJECT_ID, "sample");
        ProjectActivity activity = Robolectric.buildActivity(ProjectActivity.class, intent).setup().get();
        // Project and asset loading run off the main thread, so the fragment and its view only
        // appear after the looper has been run.
        StubServerRule.waitFor(() -> activity.getCurrentFragment() != null && activity.getCurrentFragment().getView() != null);
        ImageView header = (ImageView) ((ProjectPageLayout) activity.getCurrentFragment().getView()).getLayers().get("header").getView();
        StubServerRule.waitFor(() -> header.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) header.getDrawable()).getBitmap();
        // Bitmap reuse through inBitmap needs a mutable bitmap, so this assertion rules that out
        // as the reason the request below finds nothing.
        assertTrue(shown.isMutable());

        // These options ask for exactly the shown bitmap's size at sample size 1, so the shown
        // bitmap fits the request by size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = shown.getWidth();
        options.outHeight = shown.getHeight();
        options.inSampleSize = 1;
        BitmapUtils.getInstance().addBitmapToReusables(shown);
        assertNull(BitmapUtils.getInstance().getBitmapFromReusableSet(options));

        // A bitmap made by createBitmap is mutable and is shown by no view, so the same request
        // returns it.
        Bitmap hidden = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
        BitmapUtils.getInstance().addBitmapToReusables(hidden);
        assertSame(hidden, BitmapUtils.getInstance().getBitmapFromReusableSet(options));
    }
}
