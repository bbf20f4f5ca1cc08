package in.co.zenrotec.vvmtbusstand;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import depot.DepotWebservice;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the webservice stand-in from stubs/ on a free port and points myJSON at it. */
public abstract class DepotTestBase {
    DepotWebservice depot;
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void startDepot() throws Exception {
        depot = new DepotWebservice(0, Paths.get("stubs/depot/depot.properties"));
        System.setProperty("webservice", "http://127.0.0.1:" + depot.port() + "/depot_ops/webservice");
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stopDepot() {
        depot.stop();
        System.clearProperty("webservice");
    }

    /** Runs the AsyncTasks' background work, then their results on the main looper. */
    void finishBackgroundWork() {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
