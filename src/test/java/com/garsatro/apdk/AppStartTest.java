/*
 * Checks app start under Robolectric, which creates the Application named in the manifest. One
 * test asserts that the APDK, database and API singletons exist. It then downloads an icon through
 * APDL from the stub server that StubServerRule runs on port 18089, and compares the headers of
 * that request with the values the API's DeviceType reports. The other test checks the Rollbar
 * environment derived from the client version.
 */
package com.garsatro.apdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Build;

import com.garsatro.apdk.data.DatabaseHelper;
import com.garsatro.apdk.models.DeviceType;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.downloadlibrary.APDL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public final StubServerRule server = new StubServerRule();

    /** The manifest's Application sets every singleton up and APDL sends the device headers. */
    @Test
    public void startSetsUpSingletonsAndDeviceHeaders() throws Exception {
        assertNotNull(APDK.getInstance());
        assertNotNull(DatabaseHelper.getDatabase());
        // Read before the download so that the header checks below compare against this same
        // DeviceType.
        DeviceType deviceType = GarsaTroAPI.getInstance().getDeviceType();

        // A one-element array, because the lambda may only capture effectively final locals but
        // still has to record the call.
        final boolean[] done = new boolean[1];
        APDL.getInstance().downloadUrl("http://localhost:18089/icons/demo/sample/icon.png", null, true,
                (data, contentType) -> done[0] = true, null);
        // Asserted with no looper idling or waiting, so the callback must already have run when
        // downloadUrl returns.
        assertEquals(true, done[0]);

        // Index 0 is this download, because the rule starts a server with an empty request list
        // for each test.
        Map<String, String> headers = server.getRequests().get(0).headers;
        assertEquals("Android", headers.get("Platform"));
        assertEquals(DeviceType.getDeviceModel(), headers.get("Device-Model"));
        assertEquals(Build.VERSION.RELEASE, headers.get("OS-Version"));
        assertEquals(deviceType.getScreenDensity(), headers.get("Device-Screen-Density"));
        assertEquals(deviceType.getScreenSize(), headers.get("Device-Screen-Size"));
        assertEquals(deviceType.getDeviceType(), headers.get("Device-Type"));
    }

    /** The shipped client version 1.0.0 has an even third part. */
    @Test
    public void rollbarEnvironmentFollowsTheVersionParity() {
        assertEquals("production", Constants.getRollbarEnvironment());
    }
}
