/*
 * Tests LocationHelper and RegionActionHelper on Robolectric shadows. The connection test
 * simulates permission grants and denials and feeds fake GPS fixes, and expects location updates
 * as local broadcasts. The geofence test gathers status callbacks into the statuses list in call
 * order. The trigger tests call RegionActionHelper directly and watch two outputs through posts()
 * and notifications(): POSTs recorded by the stub server and notifications held by the shadow
 * NotificationManager. The trigger-rule cases depend on the current clock.
 */
package com.garsatro.apdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.garsatro.apdk.StubServerRule;
import com.garsatro.apdk.data.GeofenceDao;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.stubserver.ProjectServer;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** LocationHelper is a process singleton: the connect test runs first, so its client is built on that test's application. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LocationTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    @Rule
    public final StubServerRule server = new StubServerRule();
    private Application app;
    /**
     * Each entry is a (success, status) pair in the order the listener was called, checked by
     * index at the end of the geofence test.
     */
    private final List<Object[]> statuses = new ArrayList<>();
    private final LocationHelper.GeofenceStatusListener statusListener = new LocationHelper.GeofenceStatusListener() {
        @Override
        public void registerStatus(boolean success, Status status) {
            statuses.add(new Object[]{success, status});
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs every task posted to the main looper, where the connection callbacks, broadcasts and
     * status results are delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Connect calls the listener with the permission, asks for it without, and location updates are broadcast. */
    @Test
    public void connectPermissionAndLocationBroadcast() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocationHelper helper = LocationHelper.getInstance();
        helper.buildGoogleApiClient();
        // Building and then disconnecting leaves the client disconnected, so the connect below
        // starts from a known state.
        helper.disconnect();
        final int[] calls = new int[1];
        LocationHelper.GoogleClientConnectionListener listener = new LocationHelper.GoogleClientConnectionListener() {
            @Override
            public void onConnected() {
                calls[0]++;
            }
        };

        shadowOf(app).grantPermissions(FINE);
        // With the permission granted first, connect calls the listener once the looper runs.
        helper.connect(activity, listener);
        idle();
        assertEquals(1, calls[0]);

        final List<Location> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add((Location) intent.getParcelableExtra("location"));
            }
        }, new IntentFilter("com.garsatro.apdk.location.LOCATION_CHANGED"));
        // Expects a LocationHelper.LOCATION_UPDATES_INTERVAL interval and the value 1000.
        helper.createLocationRequest(LocationHelper.LOCATION_UPDATES_INTERVAL, 1000);
        helper.startLocationUpdates();
        moveTo(40.4);
        assertEquals(1, received.size());
        assertEquals(40.4, received.get(0).getLatitude(), 1e-9);

        // A reconnect drops the updates, and starting them again registers anew.
        helper.disconnect();
        // The null listener is why the count of calls is still 1 at the later check.
        helper.connect(activity, null);
        idle();
        helper.startLocationUpdates();
        moveTo(40.5);
        assertEquals(2, received.size());

        // A start refused for want of the permission can be made once it is granted.
        helper.stopLocationUpdates();
        shadowOf(app).denyPermissions(FINE);
        // This start is refused while the permission is denied; the start after the grant must
        // still register, which the third broadcast proves.
        helper.startLocationUpdates();
        shadowOf(app).grantPermissions(FINE);
        helper.startLocationUpdates();
        moveTo(40.6);
        assertEquals(3, received.size());

        // Without the permission connect() asks for it; the grant then reconnects and calls the listener.
        helper.disconnect();
        shadowOf(app).denyPermissions(FINE);
        helper.connect(activity, listener);
        idle();
        assertEquals(1, calls[0]);
        // The permission request made by connect must use request code 10_003, and the result call
        // below passes the same code.
        assertEquals(10_003, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(FINE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(FINE);
        // The grant has to be made in the shadow as well as reported in the result; only then does
        // the reconnect call the listener a second time.
        helper.onRequestPermissionsResult(activity, 10_003, new String[]{FINE}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(2, calls[0]);
    }

    /**
     * Puts a GPS fix at the given latitude and longitude -3.7 with the current time into the
     * shadow LocationManager, then idles so the broadcast arrives.
     */
    private void moveTo(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(-3.7);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /** Stored fences keep one per region id; register needs a connected client and stored fences; unregister succeeds. */
    @Test
    public void geofencesAddRegisterAndUnregister() {
        LocationHelper helper = LocationHelper.getInstance();
        RegionAction action = new RegionAction(null, "enter", "T", null, "demo", "sample", "home");
        RegionTriggerOptions options = new RegionTriggerOptions(null, null, null, null, 0, null);
        helper.addGeofence("demo", "geo-j", "r1", 40.0, -3.0, 100f, action, options);
        // A second add for region r1 replaces the first: one row remains, with latitude 41.0.
        helper.addGeofence("demo", "geo-j", "r1", 41.0, -3.0, 150f, action, options);
        assertEquals(1, GeofenceDao.getGeofencesCount("demo", "geo-j"));
        assertEquals(41.0, GeofenceDao.getGeofenceData("demo", "geo-j", "r1").getLatitude(), 1e-9);

        helper.buildGoogleApiClient();
        helper.disconnect();
        // Registering while disconnected gives (false, null).
        helper.registerGeofences("demo", "geo-j", statusListener);
        shadowOf(app).grantPermissions(FINE);
        helper.connect(Robolectric.buildActivity(Activity.class).setup().get(), null);
        idle();
        // Registering a project with no stored fences also gives (false, null), even when
        // connected.
        helper.registerGeofences("demo", "geo-none", statusListener);
        // Only a connected client with stored fences gives true and a successful Status;
        // unregistering adds the fourth entry, also true.
        helper.registerGeofences("demo", "geo-j", statusListener);
        idle();
        helper.unregisterGeofences(statusListener);
        idle();

        assertEquals(4, statuses.size());
        assertEquals(false, statuses.get(0)[0]);
        assertNull(statuses.get(0)[1]);
        assertEquals(false, statuses.get(1)[0]);
        assertNull(statuses.get(1)[1]);
        assertEquals(true, statuses.get(2)[0]);
        assertTrue(((Status) statuses.get(2)[1]).isSuccess());
        assertEquals(true, statuses.get(3)[0]);
    }

    /**
     * Polls until the server has at least the given number of POSTs and the shadow holds the given
     * number of notifications, for about 5 s at most.
     */
    private void waitFor(int posts, int notifications) throws InterruptedException {
        StubServerRule.waitFor(() -> posts().size() >= posts && notifications().size() >= notifications);
    }

    private List<ProjectServer.Request> posts() {
        List<ProjectServer.Request> posts = new ArrayList<>();
        for (ProjectServer.Request request : server.getRequests()) {
            if (request.method.equals("POST")) {
                posts.add(request);
            }
        }
        return posts;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * An action whose URL points at the stub server's /actions/enter path, with title "Welcome",
     * text "Near the shop", account "demo", project "sample" and page "details".
     */
    private static RegionAction action(String direction) {
        return new RegionAction("http://localhost:18089/actions/enter", direction, "Welcome", "Near the shop", "demo", "sample", "details");
    }

    /** A trigger POSTs the region to the action URL and posts a notification that opens the action's page. */
    @Test
    public void triggerPostsAndNotifies() throws Exception {
        RegionActionHelper.triggerRegionAction("demo", "sample", "r1", action("enter"), "enter",
                new RegionTriggerOptions(null, null, null, null, 0, null), 0);
        waitFor(1, 1);

        assertEquals(1, posts().size());
        ProjectServer.Request post = posts().get(0);
        assertEquals("/actions/enter", post.path);
        JSONObject body = new JSONObject(post.body);
        assertEquals("enter", body.getString("direction"));
        assertEquals("r1", body.getString("region"));
        assertEquals(GarsaTroAPI.getInstance().getDeviceId(), body.getString("deviceId"));
        // wrap turns a null user id into JSONObject.NULL, so it matches a JSON null in the body.
        assertEquals(JSONObject.wrap(GarsaTroAPI.getInstance().getUserId()), body.get("uid"));

        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Welcome", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Near the shop", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(notification.getLargeIcon() != null);
        // The content intent may save several intents; the last one carries the account, project
        // and page extras.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        Intent intent = intents[intents.length - 1];
        assertEquals("demo", intent.getStringExtra("account"));
        assertEquals("sample", intent.getStringExtra("projectId"));
        assertEquals("details", intent.getStringExtra("pageId"));

        // Each notification still on screen opens its own page.
        RegionActionHelper.triggerRegionAction("demo", "sample", "r2", new RegionAction(null, "enter", "Welcome", "Home", "demo", "sample", "home"),
                "enter", new RegionTriggerOptions(null, null, null, null, 0, null), 0);
        waitFor(1, 2);
        // Each notification's intent keeps its own page: "Home" opens "home" and the other one
        // still opens "details".
        for (Notification shown : notifications()) {
            intents = shadowOf(shown.contentIntent).getSavedIntents();
            boolean home = "Home".equals(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(home ? "home" : "details", intents[intents.length - 1].getStringExtra("pageId"));
        }
    }

    /** Time window, days, activate-on and reset block (no POST, no notification); a wrapping window passes and stamps its one-time key group. */
    @Test
    public void triggerRules() throws Exception {
        Calendar now = Calendar.getInstance();
        boolean afternoon = now.get(Calendar.HOUR_OF_DAY) >= 12;
        int today = now.get(Calendar.DAY_OF_WEEK);
        List<Integer> otherDays = new ArrayList<>();
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            // Leaves out today and tomorrow (today % 7 + 1 turns Saturday 7 into Sunday 1), so on
            // a Tuesday (3) the list is [1, 2, 5, 6, 7]; the day rule still blocks if midnight
            // passes during the test.
            if (day != today && day != today % 7 + 1) {
                otherDays.add(day);
            }
        }
        long nowMs = now.getTimeInMillis();
        RegionAction enter = action("enter");
        // The window is 1:00–3:00 in the afternoon and 13:00–15:00 in the morning, so the current
        // hour always falls outside it.
        RegionActionHelper.triggerRegionAction("demo", "k", "outside", enter, "enter",
                new RegionTriggerOptions(afternoon ? "1:00" : "13:00", afternoon ? "3:00" : "15:00", null, null, 0, null), 0);
        RegionActionHelper.triggerRegionAction("demo", "k", "day", enter, "enter",
                new RegionTriggerOptions(null, null, otherDays, null, 0, null), 0);
        // Activation is 86,400,000 ms, one day, ahead, so this trigger is not yet active.
        RegionActionHelper.triggerRegionAction("demo", "k", "later", enter, "enter",
                new RegionTriggerOptions(null, null, null, new Date(nowMs + 86_400_000L), 0, null), 0);
        // A reset of 3600 combined with a last trigger at the current time blocks this trigger.
        RegionActionHelper.triggerRegionAction("demo", "k", "reset", enter, "enter",
                new RegionTriggerOptions(null, null, null, null, 3600, null), System.currentTimeMillis());

        LocationHelper helper = LocationHelper.getInstance();
        // The window's start is after its end, so it wraps past midnight: 4:00–2:00 covers every
        // afternoon hour and 16:00–14:00 covers every morning hour. Activation was one minute ago.
        RegionTriggerOptions group = new RegionTriggerOptions(afternoon ? "4:00" : "16:00", afternoon ? "2:00" : "14:00",
                null, new Date(nowMs - 60_000), 3600, "grp");
        helper.addGeofence("demo", "k", "a", 40.0, -3.0, 100f, enter, group);
        helper.addGeofence("demo", "k", "b", 40.1, -3.0, 100f, enter, group);
        // c has its own one-time key, "other", so triggering a must not stamp it.
        helper.addGeofence("demo", "k", "c", 40.2, -3.0, 100f, enter, new RegionTriggerOptions(null, null, null, null, 3600, "other"));
        // Passes; the action is for "exit", so the "enter" trigger POSTs but shows no notification.
        RegionActionHelper.triggerRegionAction("demo", "k", "a", action("exit"), "enter", group, 0);
        // The wait ends at the first POST; the extra idling afterwards gives any other POST or
        // database update time to land before the checks.
        waitFor(1, 0);
        for (int i = 0; i < 10; i++) {
            idle();
            Thread.sleep(20);
        }

        List<ProjectServer.Request> requests = server.getRequests();
        // Every request is counted, not just POSTs, so the four blocked triggers must have sent
        // nothing.
        assertEquals(1, requests.size());
        assertEquals("a", new JSONObject(requests.get(0).body).getString("region"));
        assertTrue(notifications().isEmpty());
        for (GeofenceData fence : GeofenceDao.getGeofences("demo", "k")) {
            // a and b share the key "grp" and both get a last trigger time; c stays at 0. The
            // fence id serves as the assertion message.
            assertEquals(fence.getId(), !fence.getId().equals("c"), fence.getLastTriggered() > 0);
        }
        assertEquals(3, GeofenceDao.getGeofences("demo", "k").size());
    }
}
