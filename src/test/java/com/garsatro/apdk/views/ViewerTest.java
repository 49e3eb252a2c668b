package com.garsatro.apdk.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.Application;
import com.garsatro.apdk.Constants;
import com.garsatro.apdk.R;
import com.garsatro.apdk.StubServerRule;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.adapters.ProjectPagerAdapter;
import com.garsatro.apdk.data.AssetDao;
import com.garsatro.apdk.models.Asset;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.views.gif.GifAnimationDrawable;
import com.garsatro.apdk.views.layers.APLayer;
import com.garsatro.apdk.views.strategies.LayoutStrategy;
import com.garsatro.apdk.views.layers.APLayoutLayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    @Rule
    public final StubServerRule server = new StubServerRule();

    private static void waitFor(BooleanSupplier condition) throws Exception {
        assertTrue("condition not reached", StubServerRule.waitFor(condition));
    }

    /** The app's start: opening a page of the sample project shows the master page and that page. */
    @Test
    public void projectActivityShowsTheMasterPageAndTheAskedPage() throws Exception {
        Intent intent = new Intent(Application.getInstance(), ProjectActivity.class)
                .putExtra(Constants.EXTRA_ACCOUNT_ID, "demo")
                .putExtra(Constants.EXTRA_PROJECT_ID, "sample")
                .putExtra(Constants.EXTRA_PAGE_ID, "details");
        ActivityController<ProjectActivity> controller = Robolectric.buildActivity(ProjectActivity.class, intent).setup();
        final ProjectActivity activity = controller.get();

        waitFor(() -> activity.getCurrentFragment() != null && activity.getCurrentFragment().getView() != null);
        ProjectMasterPageLayout master = (ProjectMasterPageLayout) activity.getCurrentFragment().getView();
        assertEquals("master", master.getPage().getPageId());
        final APLayoutLayer content = (APLayoutLayer) master.getLayers().get("content");
        waitFor(() -> content.getCurrentPage() != null);
        assertEquals("details", content.getCurrentPage().getPageId());

        final ImageView header = (ImageView) master.getLayers().get("header").getView();
        waitFor(() -> header.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) header.getDrawable()).getBitmap() != null);
        assertEquals(64, ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth());
    }

    /** The viewer's error path: a project that can't be loaded is reported and the viewer closes. */
    @Test
    public void projectActivityFinishesWhenTheProjectCannotBeLoaded() throws Exception {
        Intent intent = new Intent(Application.getInstance(), ProjectActivity.class)
                .putExtra(Constants.EXTRA_ACCOUNT_ID, "demo").putExtra(Constants.EXTRA_PROJECT_ID, "missing");
        final ProjectActivity activity = Robolectric.buildActivity(ProjectActivity.class, intent).setup().get();
        waitFor(activity::isFinishing);
        assertEquals(Application.getInstance().getString(R.string.error_message_project_not_loaded), ShadowToast.getTextOfLatestToast());
    }

    private static final String IMAGE = "{'id':'%s','type':'image','width':100,'height':100,'path':'images/%s'%s}";

    /**
     * A master page of the given layers in a project of design size 320x480 shown 1:1, with the
     * sample's images stored as its assets.
     */
    private static ProjectPageLayout showPage(String layers, String sections) {
        GarsaTroProject project = new GarsaTroProject("demo", "sample", true, 1, ("{'designWidth':320,'designHeight':480,"
                + "'masterPage':{'id':'master','layers':[" + layers + "]},'sections':[" + sections + "]}").replace('\'', '"'));
        for (String path : new String[]{"logo.png", "anim.gif", "broken.gif"}) {
            AssetDao.saveResource(new Asset(path, "sample", "images/" + path, true, 1));
        }
        APDK.getInstance().setAccountId("demo");
        APDK.getInstance().setProject(project);
        return new ProjectPageLayout(Application.getInstance(), project.getMasterPage(), new LayoutStrategy(320, 480, 320, 480), null);
    }

    /** A scrollable image sits in a ScrollView of the scroller size; a gif animates; a bad gif falls back to a bitmap. */
    @Test
    public void imageLayersScrollAnimateAndFallBack() throws Exception {
        File data = new File(Files.createTempDirectory("data").toFile(), "demo/sample/assets/images");
        data.mkdirs();
        for (String path : new String[]{"logo.png", "anim.gif"}) {
            Files.copy(new File("stubs/data/demo/sample/assets/images", path).toPath(), new File(data, path).toPath());
        }
        Files.copy(new File(data, "logo.png").toPath(), new File(data, "broken.gif").toPath());
        server.serve(data.getParentFile().getParentFile().getParentFile().getParentFile());

        ProjectPageLayout page = showPage(String.format(IMAGE, "scroll", "logo.png",
                ",'scrollable':true,'scroller':{'width':100,'height':300,'direction':'vertical'}") + ","
                + String.format(IMAGE, "anim", "anim.gif", "") + "," + String.format(IMAGE, "broken", "broken.gif", ""), "");

        ScrollView scroll = (ScrollView) page.getLayers().get("scroll").getView();
        FrameLayout container = (FrameLayout) scroll.getChildAt(0);
        assertEquals(100, container.getLayoutParams().width);
        assertEquals(300, container.getLayoutParams().height);
        final ImageView scrolled = (ImageView) container.getChildAt(0);
        final ImageView anim = (ImageView) page.getLayers().get("anim").getView();
        final ImageView broken = (ImageView) page.getLayers().get("broken").getView();
        waitFor(() -> anim.getDrawable() instanceof GifAnimationDrawable && scrolled.getDrawable() instanceof BitmapDrawable
                && broken.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) broken.getDrawable()).getBitmap() != null);
        assertEquals(3, ((GifAnimationDrawable) anim.getDrawable()).getNumberOfFrames());

        // A negative scroller offset is where the scroll view starts, on either axis.
        page = showPage(String.format(IMAGE, "up", "logo.png", ",'scrollable':true,'scroller':{'y':-120,'width':100,'height':300,'direction':'vertical'}")
                + "," + String.format(IMAGE, "left", "logo.png", ",'scrollable':true,'scroller':{'x':-80,'width':300,'height':100,'direction':'horizontal'}"), "");
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(page);
        final View up = page.getLayers().get("up").getView();
        final View left = page.getLayers().get("left").getView();
        waitFor(() -> up.getScrollY() == 120 && left.getScrollX() == 80);
    }

    /**
     * A section of several pages is a pager whose page changes are tracked, and a tap on a
     * layer opens its action's page; a disabled page turn shows one page.
     */
    @Test
    public void layoutLayersPageThroughSections() throws Exception {
        Intent intent = new Intent(Application.getInstance(), ProjectActivity.class)
                .putExtra(Constants.EXTRA_ACCOUNT_ID, "demo").putExtra(Constants.EXTRA_PROJECT_ID, "sample");
        ActivityController<ProjectActivity> controller = Robolectric.buildActivity(ProjectActivity.class, intent).setup();
        final ProjectActivity activity = controller.get();
        waitFor(() -> activity.getCurrentFragment() != null && activity.getCurrentFragment().getView() != null);
        ProjectMasterPageLayout master = (ProjectMasterPageLayout) activity.getCurrentFragment().getView();
        final APLayoutLayer content = (APLayoutLayer) master.getLayers().get("content");
        waitFor(() -> content.getCurrentPage() != null);
        assertEquals("home", content.getCurrentPage().getPageId());

        ViewPager pager = (ViewPager) ((FrameLayout) content.getView()).getChildAt(0);
        View logo = ProjectPagerAdapter.getPageLayoutWithTag(pager, 0).getLayers().get("logo").getView();
        logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("details", opened.getStringExtra(Constants.EXTRA_PAGE_ID));
        assertEquals("sample", opened.getStringExtra(Constants.EXTRA_PROJECT_ID));

        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("details", content.getCurrentPage().getPageId());
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertEquals("details", state.getString("currentPageId"));

        ProjectPageLayout page = showPage("{'id':'single','type':'layout','width':320,'height':480,'section':'s'}",
                "{'id':'s','pageTurnStyle':'disabled','pages':[{'id':'s1'},{'id':'s2'}]}");
        APLayoutLayer single = (APLayoutLayer) page.getLayers().get("single");
        assertTrue(((FrameLayout) single.getView()).getChildAt(0) instanceof ProjectPageLayout);
        assertEquals("s1", single.getCurrentPage().getPageId());

        // Paging a section outside any master page, in a window, leaves no master page to refresh.
        page = showPage("{'id':'paged','type':'layout','width':320,'height':480,'section':'p'}", "{'id':'p','pages':[{'id':'p1'},{'id':'p2'}]}");
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(page);
        APLayoutLayer paged = (APLayoutLayer) page.getLayers().get("paged");
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) ((FrameLayout) paged.getView()).getChildAt(0)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("p2", paged.getCurrentPage().getPageId());
    }

    /** Broadcasts move, resize and hide their own layer only, until UNREGISTER. */
    @Test
    public void layerBroadcastsChangeTheirLayerUntilUnregistered() {
        ProjectPageLayout page = showPage(String.format(IMAGE, "one", "logo.png", "") + "," + String.format(IMAGE, "two", "logo.png", ""), "");
        View one = page.getLayers().get("one").getView();
        View two = page.getLayers().get("two").getView();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(Application.getInstance());

        broadcasts.sendBroadcastSync(new Intent(APLayer.LAYER_CHANGE_PROPERTIES_ACTION_NAME)
                .putExtra("layerId", "one").putExtra("x", 10).putExtra("width", 50).putExtra("visible", false));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) one.getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(50, params.width);
        assertEquals(View.GONE, one.getVisibility());
        assertEquals(0, ((FrameLayout.LayoutParams) two.getLayoutParams()).leftMargin);
        assertEquals(View.VISIBLE, two.getVisibility());

        broadcasts.sendBroadcastSync(new Intent(APLayer.UNREGISTER_RECEIVER_ACTION_NAME));
        broadcasts.sendBroadcastSync(new Intent(APLayer.LAYER_CHANGE_PROPERTIES_ACTION_NAME)
                .putExtra("layerId", "two").putExtra("visible", false));
        assertEquals(View.VISIBLE, two.getVisibility());
    }
}
