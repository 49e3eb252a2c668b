package com.garsatro.apdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garsatro.stubserver.ProjectServer;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The project server stand-in on the port of api_base_url for each test, serving stubs/data.
 */
public class StubServerRule extends ExternalResource {
    private ProjectServer mServer;

    @Override
    protected void before() throws IOException {
        serve(new File("stubs/data"));
    }

    @Override
    protected void after() {
        stop();
    }

    /** From now on serves dataDir, with a new request list. */
    public void serve(File dataDir) throws IOException {
        stop();
        mServer = new ProjectServer(dataDir, 18089);
        mServer.start();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    public List<ProjectServer.Request> getRequests() {
        return mServer.getRequests();
    }

    /**
     * Runs the main looper until condition holds, about 5 s at most, while other threads (APDL's
     * pool, AsyncTask) do their work; then runs what they posted last. Returns the condition.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
