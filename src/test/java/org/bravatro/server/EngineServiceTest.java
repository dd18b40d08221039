/*
 * Drives EngineService under Robolectric against the real EngineBridge engine. It covers start,
 * stop and status-query commands, the periodic status poll, wake lock rules, memory trim levels, a
 * stale start step and destroy. Commands go through one ServiceController, so state carries from
 * one command to the next in a test. After each command the executor and then the main looper are
 * drained before any assertion. Results are read from three places: the last status broadcast, the
 * engine's own status JSON, and notification 1001.
 */
package org.bravatro.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Looper;

import enginecontrol.EngineStatus;
import enginecontrol.ServiceAction;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import runtime.ChecksKt;

@RunWith(RobolectricTestRunner.class)
public class EngineServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created lazily by command, so every command in one test reaches the same service instance.
     */
    private ServiceController<EngineService> controller;

    @After
    public void stopEngine() {
        // The engine is reached through the shared EngineBridge.INSTANCE, so it is stopped after
        // each test to keep a running engine from leaking into the next one.
        EngineBridge.INSTANCE.nativeStop();
    }

    private EngineService command(String action, int startId) throws Exception {
        if (controller == null) {
            controller = Robolectric.buildService(EngineService.class).create();
        }
        // startId is what the service later passes to stopSelfResult; the stop test expects the
        // latest id, 2.
        controller.withIntent(new Intent(app, EngineService.class).setAction(action)).startCommand(0, startId);
        settle();
        return controller.get();
    }

    /** Waits for the single-thread executor, then runs what its steps posted to the main thread. */
    private void settle() throws Exception {
        // The empty task can only finish after every step queued before it. get throws
        // TimeoutException after 5 s, so a stuck step fails the test instead of hanging it.
        controller.get().executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EngineStatus lastBroadcast() {
        // Reads the newest broadcast only; if nothing was broadcast, get(-1) throws.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return ChecksKt.parseEngineStatus(sent.get(sent.size() - 1).getStringExtra("status_json"));
    }

    private EngineStatus engine() {
        return ChecksKt.parseEngineStatus(EngineBridge.INSTANCE.nativeStatusJson());
    }

    private Notification posted() {
        // Id 1001 is the one ServiceTask's status poll posts to.
        return shadowOf((NotificationManager) app.getSystemService("notification")).getNotification(1001);
    }

    @Test
    public void startRunsEngineInForegroundAndBeginsPoll() throws Exception {
        EngineService service = command("org.bravatro.server.ACTION_START", 1);
        // The foreground notification keeps its starting text, while the later poll replaces the
        // posted one checked on the following lines.
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Starting media server…",
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        assertTrue(service.engineActive);
        // No port preference is set, so 8090 is the expected default.
        assertEquals(8090, engine().port);
        assertTrue(lastBroadcast().running);
        assertEquals(8090, lastBroadcast().port);
        assertEquals("Listening on :8090 • 0 active stream(s)", posted().extras.getString(Notification.EXTRA_TEXT));
        assertTrue(service.started);

        // Trimming the engine directly, then advancing the main looper 5 s, fires the 5000 ms
        // poll. settle then runs the queued status step, so the broadcast shows memUsedBytes 0.
        // With 0 streams, Wi-Fi stays held and the wake lock does not.
        EngineBridge.INSTANCE.nativeTrimMemory(true);
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        settle();
        assertEquals(0L, lastBroadcast().memUsedBytes);
        assertTrue(service.wifiLock.isHeld());
        assertFalse(service.wakeLock.isHeld());
    }

    @Test
    public void wakeLockIsHeldOnlyWithStreamsWhileActive() {
        // Built with create only, without a start command, so engineActive can be set by hand.
        EngineService service = Robolectric.buildService(EngineService.class).create().get();
        service.engineActive = true;
        // Trace: (running, 0 streams) holds only the Wi-Fi lock, and (running, 2) adds the wake
        // lock. Once engineActive is false, the same (running, 2) call leaves both locks null.
        service.updateWakeLocks(true, 0);
        assertTrue(service.wifiLock.isHeld());
        assertFalse(service.wakeLock.isHeld());
        service.updateWakeLocks(true, 2);
        assertTrue(service.wakeLock.isHeld());
        service.engineActive = false;
        service.updateWakeLocks(true, 2);
        assertNull(service.wifiLock);
        assertNull(service.wakeLock);
    }

    @Test
    public void notificationStopActionStopsEngineAndService() throws Exception {
        EngineService service = command("org.bravatro.server.ACTION_START", 1);
        service.updateWakeLocks(true, 1);
        // Replays the notification's first action, so the stop goes the same way as a tap on the
        // notification button.
        Intent stop = shadowOf(posted().actions[0].actionIntent).getSavedIntent();
        command(stop.getAction(), 2);
        assertFalse(engine().running);
        assertNull(service.wifiLock);
        assertFalse(lastBroadcast().running);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(2, shadowOf(service).getStopSelfResultId());
    }

    @Test
    public void statusQueryWhileIdleBroadcastsNotRunningAndStops() throws Exception {
        EngineService service = command("org.bravatro.server.ACTION_QUERY_STATUS", 1);
        assertFalse(lastBroadcast().running);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void refusedPortLeavesEngineStoppedAndStopsService() throws Exception {
        // Port 0 is stored so that the start is expected to fail.
        app.getSharedPreferences("bravatro_prefs", 0).edit().putInt("port", 0).apply();
        EngineService service = command("org.bravatro.server.ACTION_START", 1);
        assertFalse(service.engineActive);
        assertFalse(lastBroadcast().running);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void staleStartStepDoesNothing() throws Exception {
        EngineService service = Robolectric.buildService(EngineService.class).create().get();
        // Raising generation to 2 makes the step built below stale. Run directly, it must leave
        // the engine off and send no broadcast.
        service.generation = 2;
        new ServiceAction(1, service, 1, 3).run();
        assertFalse(service.engineActive);
        assertFalse(engine().running);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void trimLevelsReachEngineOnlyWhileActive() throws Exception {
        EngineService service = command("org.bravatro.server.ACTION_START", 1);
        long full = engine().memUsedBytes;
        // Trace with full = 100: UI_HIDDEN keeps 100 and RUNNING_LOW halves it to 50. COMPLETE is
        // ignored while inactive, so it stays 50. RUNNING_CRITICAL, once active again, empties it
        // to 0.
        service.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        settle();
        assertEquals(full, engine().memUsedBytes);
        service.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        settle();
        assertEquals(full / 2, engine().memUsedBytes);
        service.engineActive = false;
        service.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        settle();
        assertEquals(full / 2, engine().memUsedBytes);
        service.engineActive = true;
        service.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        settle();
        assertEquals(0L, engine().memUsedBytes);
    }

    @Test
    public void destroyStopsEngineAndBroadcastsNotRunning() throws Exception {
        command("org.bravatro.server.ACTION_START", 1);
        controller.destroy();
        assertFalse(lastBroadcast().running);
        // The not-running broadcast is checked at once, but the engine itself may stop later off
        // this thread, so it is polled for up to 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && engine().running; i++) {
            Thread.sleep(20);
        }
        assertFalse(engine().running);
    }
}
