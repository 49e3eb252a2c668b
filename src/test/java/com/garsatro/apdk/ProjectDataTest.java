/*
 * Tests how APDK fetches and caches the current project, and what logout clears, against the stub
 * server's data in stubs/data. requestProject passes a success lambda and a DownloadErrorCallback
 * that both write into the shared answer array, then polls the main looper until one of them has
 * written. Each test starts with fresh tables and the account, project and released state set in
 * setUp. The cache test stops and restarts the server, so the answer has to come from the server
 * or from the stored project.
 */
package com.garsatro.apdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.garsatro.apdk.data.AssetDao;
import com.garsatro.apdk.data.DatabaseHelper;
import com.garsatro.apdk.data.GarsaTroProjectDao;
import com.garsatro.apdk.data.SecuredPreferences;
import com.garsatro.apdk.models.Asset;
import com.garsatro.apdk.models.AssetDownloadDTO;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.networking.GarsaTroSession;
import com.garsatro.apdk.util.bitmaps.AsyncDrawable;
import com.garsatro.apdk.util.bitmaps.BitmapUtils;
import com.garsatro.downloadlibrary.AssetError;
import com.garsatro.downloadlibrary.DownloadErrorCallback;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * APDK and GarsaTroSession keep the first test's Application (its preferences) for the class, so
 * the logout test, which reads those, runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProjectDataTest {
    /**
     * Starts the server before each test and stops it afterwards; tests may also stop or re-serve
     * it themselves.
     */
    @Rule
    public final StubServerRule server = new StubServerRule();
    /**
     * Read once per test instance from the Application singleton that the preferences and the
     * bitmap view use.
     */
    private final Context ctx = Application.getInstance();
    /** The last answer: project, error, error code. */
    private final Object[] answer = new Object[3];

    /**
     * Drops and recreates every table, so no project or asset stored by an earlier test can answer
     * from the cache.
     */
    @Before
    public void setUp() throws Exception {
        DatabaseHelper.getDatabase().dropTables();
        DatabaseHelper.getDatabase().createTables();
        APDK apdk = APDK.getInstance();
        apdk.setAccountId("demo");
        apdk.setProjectId("sample");
        apdk.setReleased(true);
    }

    /** The project comes from the server and is stored with its assets, then from the cache; else the error. */
    @Test
    public void currentProjectFromServerElseCacheElseError() throws Exception {
        // An empty project id fails with BAD_REQUEST and code 403, and no request reaches the
        // server.
        APDK.getInstance().setProjectId("");
        requestProject();
        assertEquals(AssetError.BAD_REQUEST, answer[1]);
        assertEquals(403, answer[2]);
        assertTrue(server.getRequests().isEmpty());

        APDK.getInstance().setProjectId("sample");
        // The first real fetch comes from the server and is also stored: the row is loaded and its
        // asset path can be found.
        assertEquals("master", requestProject().getMasterPage().getPageId());
        GarsaTroProject stored = GarsaTroProjectDao.getProjectByRemoteId("sample", true);
        assertTrue(stored.isLoaded());
        assertNotNull(AssetDao.getAsset("images/logo.png", stored));

        // With the server down, the same request can only be answered from the project stored just
        // above.
        server.stop();
        assertEquals("master", requestProject().getMasterPage().getPageId());

        // serve replaces the server and starts a new request list.
        server.serve(new File("stubs/data"));
        // The stored "sample" project does not answer for another id: "missing" returns a null
        // project with HTTP_ERROR and the server's 404.
        APDK.getInstance().setProjectId("missing");
        assertNull(requestProject());
        assertEquals(AssetError.HTTP_ERROR, answer[1]);
        assertEquals(404, answer[2]);
    }

    /** Logout removes the credentials, APDL's caches, the bitmaps, the tables and the project preferences. */
    @Test
    public void clearsEveryLocalCopyOnLogout() throws Exception {
        // The account id is written straight into the "session" preferences, and the session is
        // expected to read it from there.
        ctx.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("accountId", "demo").commit();
        assertEquals("demo", GarsaTroSession.getInstance().getAccountId());
        // Project preferences are keyed by account and project, and the same key pair is checked
        // as empty after logout.
        SecuredPreferences.getProjectDataSharedPreferences(ctx, "demo", "sample").edit().putString("k", "v").commit();
        GarsaTroProject project = requestProject();
        assertFalse(getAsset(project).isError());
        ImageView view = new ImageView(ctx);
        BitmapUtils.getInstance().loadBitmap("images/logo.png", 1, project, view, 64, 64);
        // The view shows an AsyncDrawable while loading, so the wait ends once the loaded bitmap
        // has replaced it.
        StubServerRule.waitFor(() -> !(view.getDrawable() instanceof AsyncDrawable));
        assertNotNull(((BitmapDrawable) view.getDrawable()).getBitmap());
        File apdlDir = new File(ctx.getCacheDir(), "apdl");
        // The asset fetch and the bitmap load have to leave files in APDL's "apdl" cache directory
        // for the emptiness check below to mean anything.
        assertTrue(apdlDir.list().length > 0);

        // Stopped before logout, so nothing cleared can be fetched again from the server.
        server.stop();
        APDK.getInstance().logout();

        assertNull(GarsaTroSession.getInstance().getAccountId());
        assertEquals(0, apdlDir.list().length);
        assertNull(GarsaTroProjectDao.getProjectByRemoteId("sample", true));
        assertTrue(SecuredPreferences.getProjectDataSharedPreferences(ctx, "demo", "sample").getAll().isEmpty());
        // With the asset row back, only APDL's memory or disk cache could still answer the bytes
        AssetDao.saveResource(new Asset("a1", "sample", "images/logo.png", true, 1));
        assertTrue(getAsset(project).isError());
        // An emptied bitmap cache makes the view wait for a new task instead of showing the cached bitmap
        ImageView again = new ImageView(ctx);
        BitmapUtils.getInstance().loadBitmap("images/logo.png", 1, project, again, 64, 64);
        assertTrue(again.getDrawable() instanceof AsyncDrawable);
    }

    /**
     * Clears the previous answer, requests the current project and waits about 5 s at most; it
     * returns the project, or null when the error callback answered or nothing did.
     */
    private GarsaTroProject requestProject() throws InterruptedException {
        answer[0] = answer[1] = answer[2] = null;
        // The success lambda fills slot 0, and the error override fills slot 1 with the error and
        // slot 2 with the code.
        APDK.getInstance().getCurrentProjectData(p -> answer[0] = p, new DownloadErrorCallback(ctx) {
            @Override
            public void downloadError(byte[] data, AssetError error, String message, int code, String contentType) {
                answer[1] = error;
                answer[2] = code;
            }
        });
        StubServerRule.waitFor(() -> answer[0] != null || answer[1] != null);
        return (GarsaTroProject) answer[0];
    }

    /**
     * Reads the result straight after the call, so it is null unless getAsset calls back before
     * returning.
     */
    private AssetDownloadDTO getAsset(GarsaTroProject project) {
        AssetDownloadDTO[] dto = new AssetDownloadDTO[1];
        GarsaTroAPI.getInstance().getAsset(project, "images/logo.png", true, d -> dto[0] = d);
        return dto[0];
    }
}
