/*
 * Drives ABTestService through its public calls against a local SettingsServer started once. Each
 * test checks the values returned and the query that each fetch sent. awaitFetch wraps every call
 * that is expected to start a fetch.
 */
package com.bytedance.ttgame.module.abtest.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.bytedance.ttgame.framework.module.applog.AppLogContext;
import com.bytedance.ttgame.module.abtest.api.IABTestService;
import com.bytedance.ttgame.sdk.module.core.internal.GameSdkConfig;

import g.main.AgentService;
import g.main.SettingsManager;
import g.main.SettingsUpdateListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import settingsserver.SettingsServer;

/**
 * The service as a game uses it, against the settings-server stand-in. Settings stay registered
 * across tests, so each test registers keys of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class ABTestServiceTest {

    private static SettingsServer sServer;

    private Application mApplication;
    private ABTestService mService;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the OS pick a free port, which is read back from the server for the URL
        // property. The null check keeps one server, and so one port, for all tests.
        if (sServer == null) {
            sServer = new SettingsServer(0, Paths.get("stubs/server/settings.properties"));
            System.setProperty(SettingsConfigProviderImpl.PROPERTY_SERVER_URL,
                    "http://127.0.0.1:" + sServer.server.getAddress().getPort() + "/");
        }
        // Every test starts with device-1 and user open-1, created at 1700000001, which the query
        // assertions expect.
        AppLogContext.getInstance().setServerDeviceId("device-1");
        GameSdkConfig.setUser("open-1", "1700000001");
        mApplication = RuntimeEnvironment.getApplication();
        mService = startService();
    }

    private static ABTestService startService() {
        ABTestService service = new ABTestService();
        // Replaces any earlier service, so the URL builder, which looks the service up on every
        // fetch, reads this instance.
        AgentService.registerService(IABTestService.class, service);
        return service;
    }

    /** Runs the action and waits for the settings fetch that it starts. */
    private static void awaitFetch(Runnable action) throws InterruptedException {
        // The listener is added before the action so that a fast fetch still counts down.
        // SettingsManager only tells listeners after a successful fetch, so a failed one fails the
        // test after ten seconds.
        CountDownLatch fetched = new CountDownLatch(1);
        SettingsUpdateListener listener = data -> fetched.countDown();
        SettingsManager.registerListener(listener, false);
        action.run();
        try {
            assertTrue("no settings fetched", fetched.await(10, TimeUnit.SECONDS));
        } finally {
            SettingsManager.unregisterListener(listener);
        }
    }

    private static String lastQuery() {
        return sServer.queries.get(sServer.queries.size() - 1);
    }

    @Test
    public void beforeInitOnlyTheDefaultIsKept() {
        mService.registerExperiment("exp_before_init", "plan_a", "color", "blue");

        assertEquals("blue", mService.getExperimentValue("exp_before_init"));
        // The test expects init to drop a key registered before it: the key gave its default
        // before init and gives null after.
        mService.init(mApplication);
        assertNull(mService.getExperimentValue("exp_before_init"));
    }

    @Test
    public void registeredExperimentsGetServerValuesElseTheirDefault() throws InterruptedException {
        mService.init(mApplication);

        // A newly registered key is expected to start a fetch, after which the server's red
        // replaces the default blue.
        awaitFetch(() -> mService.registerExperiment("exp_button_color", "plan_b", "button_color", "blue"));
        assertEquals("red", mService.getExperimentValue("exp_button_color"));

        // an already registered key updates nothing, so the new user is not cached yet
        GameSdkConfig.setUser("open-2", "1700000002");
        mService.registerExperiment("exp_button_color", "plan_c", "button_color", "green");
        assertEquals("open-1", mService.getSdkOpenId());
        awaitFetch(() -> mService.registerExperiment("exp_missing", "plan_d", "size", "small"));
        // Re-registering with plan_c left plan_b in the query, because putIfAbsent keeps the first
        // entry.
        assertTrue(lastQuery(), lastQuery().contains("experiment_key=exp_button_color&experiment_plan=plan_b&param_key=button_color"));
        // the server has no values for this experiment
        assertEquals("small", mService.getExperimentValue("exp_missing"));
        assertNull(mService.getExperimentValue("exp_never_registered"));
    }

    @Test
    public void listenerIsToldOnceAndReplacedByTheNext() throws InterruptedException {
        mService.init(mApplication);
        AtomicInteger replaced = new AtomicInteger();
        AtomicInteger told = new AtomicInteger();
        // After two fetches, the test expects the second listener to have been called once and the
        // first never.
        mService.registerListener(replaced::incrementAndGet);
        mService.registerListener(told::incrementAndGet);

        awaitFetch(() -> mService.registerExperiment("exp_reward", "plan_e", "reward_coins", "100"));
        awaitFetch(() -> mService.registerExperiment("exp_listener", "plan_f", "level", "1"));

        assertEquals(1, told.get());
        assertEquals(0, replaced.get());
    }

    @Test
    public void comingToTheForegroundFetches() throws InterruptedException {
        mService.init(mApplication);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class);
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class);

        // Only the first start is expected to fetch. The second start leaves the cached user at
        // open-1.
        awaitFetch(first::setup);
        GameSdkConfig.setUser("open-2", "1700000002");
        second.setup();
        // a second start updates nothing, so the new user is not cached yet
        assertEquals("open-1", mService.getSdkOpenId());
        second.pause().stop();
        first.pause().stop();
        // With both activities stopped, the restart counts as coming back to the foreground, so a
        // fetch runs and open-2 is cached.
        awaitFetch(first::restart);
        assertEquals("open-2", mService.getSdkOpenId());
    }

    @Test
    public void fetchesNameTheDeviceAndTheUserOrTheCachedUser() throws InterruptedException {
        // An empty device id is expected to stop the fetch, so no awaitFetch is used here.
        AppLogContext.getInstance().setServerDeviceId("");
        mService.init(mApplication);
        mService.registerExperiment("exp_no_device", "plan_g", "speed", "1");
        // without a device id nothing is fetched or cached
        assertNull(mService.getSdkOpenId());

        AppLogContext.getInstance().setServerDeviceId("device-1");
        awaitFetch(() -> mService.registerExperiment("exp_user", "plan_h", "speed", "1"));
        // The base URL ends in "/" and has no query of its own, so device_id is the first
        // parameter.
        assertTrue(lastQuery(), lastQuery().startsWith("device_id=device-1&sdk_open_id=open-1&create_time=1700000001&"));

        // logged out, a new service instance sends the user cached before
        GameSdkConfig.setUser("", "");
        // A fresh service with the user logged out, given as empty strings, is expected to send
        // the user cached by the earlier instance.
        ABTestService next = startService();
        next.init(mApplication);
        awaitFetch(() -> next.registerExperiment("exp_logged_out", "plan_i", "speed", "1"));
        assertTrue(lastQuery(), lastQuery().startsWith("device_id=device-1&sdk_open_id=open-1&create_time=1700000001&"));
    }
}
