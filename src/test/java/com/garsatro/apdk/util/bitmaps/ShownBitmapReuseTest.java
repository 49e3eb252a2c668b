package com.garsatro.apdk.util.bitmaps;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.garsatro.apdk.Application;
import com.garsatro.apdk.Constants;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.views.ProjectPageLayout;
import com.garsatro.stubserver.ProjectServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShownBitmapReuseTest {
    private ProjectServer server;

    @Before
    public void startServer() throws Exception {
        server = new ProjectServer(new File("stubs/data"), 18089);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Job L: a pooled bitmap that the current master page shows is not handed out for reuse. */
    @Test
    public void bitmapShownByTheMasterPageIsNotReused() throws Exception {
        Intent intent = new Intent(Application.getInstance(), ProjectActivity.class)
                .putExtra(Constants.EXTRA_ACCOUNT_ID, "demo").putExtra(Constants.EXTRA_PROJECT_ID, "sample");
        ProjectActivity activity = Robolectric.buildActivity(ProjectActivity.class, intent).setup().get();
        ImageView header = null;
        for (int i = 0; i < 250 && !(header != null && header.getDrawable() instanceof BitmapDrawable); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            if (header == null && activity.getCurrentFragment() != null && activity.getCurrentFragment().getView() != null) {
                header = (ImageView) ((ProjectPageLayout) activity.getCurrentFragment().getView()).getLayers().get("header").getView();
            }
        }
        Bitmap shown = ((BitmapDrawable) header.getDrawable()).getBitmap();
        assertTrue(shown.isMutable());

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = shown.getWidth();
        options.outHeight = shown.getHeight();
        options.inSampleSize = 1;
        BitmapUtils.getInstance().addBitmapToReusables(shown);
        assertNull(BitmapUtils.getInstance().getBitmapFromReusableSet(options));

        Bitmap hidden = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
        BitmapUtils.getInstance().addBitmapToReusables(hidden);
        assertSame(hidden, BitmapUtils.getInstance().getBitmapFromReusableSet(options));
    }
}
