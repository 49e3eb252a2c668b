package com.garsatro.apdk.util.bitmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.Application;
import com.garsatro.apdk.StubServerRule;
import com.garsatro.apdk.data.AssetDao;
import com.garsatro.apdk.data.GarsaTroProjectDao;
import com.garsatro.apdk.models.Asset;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.stubserver.ProjectServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {
    private static final String LOGO = "images/logo.png";
    private static final String LOGO_URL = "/assets/demo/sample/images/logo.png";
    @Rule
    public final StubServerRule server = new StubServerRule();
    private GarsaTroProject project;

    @Before
    public void setUp() throws Exception {
        // Empties every cache and table left by another test
        APDK.getInstance().clearCache();
        project = new GarsaTroProject("demo", "sample", true, 1, null);
        GarsaTroProjectDao.saveProject(project);
        AssetDao.saveResource(new Asset("a1", "sample", LOGO, true, 1));
    }

    /**
     * An asset and the project icon load into their views; other views join the running
     * task, which goes on for them when one of them moves to another image.
     */
    @Test
    public void loadsAssetAndIconSharingTheRunningTask() throws Exception {
        ImageView first = newView();
        ImageView second = newView();
        ImageView icon = newView();
        BitmapUtils.getInstance().loadBitmap(LOGO, 1, project, first, 64, 64);
        BitmapUtils.getInstance().loadBitmap(LOGO, 1, project, second, 64, 64);
        BitmapUtils.getInstance().loadBitmap(LOGO, 1, project, icon, 64, 64);
        assertSame(((AsyncDrawable) first.getDrawable()).getAsyncLoadBitmapTask(),
                ((AsyncDrawable) second.getDrawable()).getAsyncLoadBitmapTask());
        BitmapUtils.getInstance().loadProjectIcon(project, icon, 48, 48);
        Bitmap logo = waitForBitmap(first);
        assertEquals(64, logo.getWidth());
        assertEquals(0xFFFF8C00, logo.getPixel(32, 32));
        assertSame(logo, waitForBitmap(second));
        assertEquals(1, countRequests(LOGO_URL));
        assertEquals(48, waitForBitmap(icon).getWidth());
        assertEquals(1, countRequests("/icons/demo/sample/icon.png"));

        // A load cancelled when its only view moves on is not joined by a later view.
        BitmapUtils.getInstance().clearBitmaps();
        BitmapUtils.getInstance().loadBitmap(LOGO, 1, project, first, 64, 64);
        BitmapUtils.getInstance().loadProjectIcon(project, first, 48, 48);
        BitmapUtils.getInstance().loadBitmap(LOGO, 1, project, second, 64, 64);
        assertEquals(64, waitForBitmap(second).getWidth());
    }

    /** A cached bitmap serves its version and older ones; a newer version loads again and replaces it. */
    @Test
    public void newerVersionReplacesTheCachedBitmap() throws Exception {
        Bitmap v1 = waitForBitmap(load(1));
        AssetDao.saveResource(new Asset("a1", "sample", LOGO, true, 2));
        Bitmap v2 = waitForBitmap(load(2));
        assertNotSame(v1, v2);
        assertEquals(2, countRequests(LOGO_URL));

        for (int version : new int[]{2, 1}) {
            Drawable cached = load(version).getDrawable();
            assertSame(v2, ((BitmapCacheEntry) cached).getBitmap());
            assertEquals(2, ((BitmapCacheEntry) cached).getEntryVersion());
        }
        assertEquals(2, countRequests(LOGO_URL));

        // Another project's asset of the same name is its own, not this cached bitmap.
        GarsaTroProject other = new GarsaTroProject("demo", "other", false, 1, null);
        AssetDao.saveResource(new Asset("o1", "other", LOGO, false, 2));
        ImageView view = newView();
        BitmapUtils.getInstance().loadBitmap(LOGO, 2, other, view, 64, 64);
        StubServerRule.waitFor(() -> countRequests("/assets/demo/other/images/logo.png") == 1);
        assertEquals(1, countRequests("/assets/demo/other/images/logo.png"));
        assertTrue(view.getDrawable() instanceof AsyncDrawable);
    }

    private ImageView load(int version) {
        ImageView view = newView();
        BitmapUtils.getInstance().loadBitmap(LOGO, version, project, view, 64, 64);
        return view;
    }

    private static ImageView newView() {
        return new ImageView(Application.getInstance());
    }

    private int countRequests(String path) {
        int count = 0;
        for (ProjectServer.Request request : server.getRequests()) {
            if ("GET".equals(request.method) && path.equals(request.path)) {
                count++;
            }
        }
        return count;
    }

    /** Loops the main looper until the view shows a decoded bitmap (not the task's placeholder), ~5 s at most. */
    private static Bitmap waitForBitmap(ImageView view) throws InterruptedException {
        StubServerRule.waitFor(() -> !(view.getDrawable() instanceof AsyncDrawable));
        assertTrue(view.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertTrue(bitmap != null);
        return bitmap;
    }
}
