package com.quatera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.quatera.omi.BuildSettings;
import com.quatera.pokey.configuration.BaseUrl;
import com.sun.net.httpserver.HttpServer;

import apiserver.ApiServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in API server from stubs/ for each test, with the app's API key and secret and
 * one participant, and points the SDK at it.
 */
public abstract class StandInServerTest {

    protected static final String PARTICIPANT = "participant-1";
    protected static final String PINCODE = "1234";

    protected Application app;
    protected HttpServer server;

    @Before
    public void startStandIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ApiServer.start("0", BuildSettings.key, BuildSettings.secret, PARTICIPANT + ":" + PINCODE + ":smartphone:home");
        System.setProperty(BaseUrl.API_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopStandIn() {
        server.stop(0);
        System.clearProperty(BaseUrl.API_URL_PROPERTY);
    }

    /**
     * Runs the main looper's due tasks until the condition holds, for 10 s at most.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
