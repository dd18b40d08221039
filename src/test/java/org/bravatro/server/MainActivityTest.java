/*
 * Drives MainActivity under Robolectric through full setup. It checks the initial stopped screen
 * and its status query, and how status broadcasts update the badge, metrics, phone URL and QR
 * image. It also checks the toggle button's start and stop with autostart turned on at first use,
 * the web button with and without a browser, and the autostart row. Status reaches the screen as
 * an ACTION_STATUS_UPDATE broadcast to this package carrying a status_json extra.
 */
package org.bravatro.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import enginecontrol.EngineStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The screen: run this class to start the app under Robolectric (see README). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("bravatro_prefs", 0);

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void broadcast(String statusJson) {
        Intent intent = new Intent("org.bravatro.server.ACTION_STATUS_UPDATE").setPackage(app.getPackageName());
        // A null argument sends the intent without the extra, to test what the screen does when no
        // status is attached.
        app.sendBroadcast(statusJson == null ? intent : intent.putExtra("status_json", statusJson));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void launchShowsStoppedScreenAndQueriesService() {
        prefs.edit().putBoolean("autostart", true).apply();
        MainActivity activity = launch();

        // The title is found as the first child of the badge's parent.
        TextView title = (TextView) ((ViewGroup) activity.statusBadge.getParent()).getChildAt(0);
        assertEquals("Bravatro Server", title.getText().toString());
        assertEquals("Stopped", activity.statusBadge.getText().toString());
        assertEquals("Start server", activity.toggleButton.getText().toString());
        assertEquals("Streams: 0  •  Cache: 0/0 MB", activity.metricsText.getText().toString());
        assertEquals("TV: http://127.0.0.1:8090", activity.localUrlText.getText().toString());
        assertEquals("Phone: http://127.0.0.1:8090", activity.lanUrlText.getText().toString());
        assertNotNull(((BitmapDrawable) activity.qrImage.getDrawable()).getBitmap());
        assertTrue(activity.autostartSwitch.isChecked());
        // Launch itself queues a status query to the service.
        assertEquals("org.bravatro.server.ACTION_QUERY_STATUS", nextService().getAction());
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void statusBroadcastUpdatesScreenAndRebuildsQrOnlyOnNewUrl() {
        MainActivity activity = launch();
        // 52428800 / 1048576 = 50 and 268435456 / 1048576 = 256, giving "Cache: 50/256 MB".
        broadcast("{\"running\":true,\"port\":9000,\"lanUrl\":\"http://tv:9000\",\"activeStreams\":2,"
                + "\"memUsedBytes\":52428800,\"memCapBytes\":268435456}");
        assertEquals("Running on port 9000", activity.statusBadge.getText().toString());
        assertEquals("Stop server", activity.toggleButton.getText().toString());
        assertEquals("Streams: 2  •  Cache: 50/256 MB", activity.metricsText.getText().toString());
        assertEquals("Phone: http://tv:9000", activity.lanUrlText.getText().toString());
        Object qr = activity.qrImage.getDrawable();

        // Same lanUrl, different stream count: the drawable must be the same object, so the QR is
        // not rebuilt.
        broadcast("{\"running\":true,\"port\":9000,\"lanUrl\":\"http://tv:9000\",\"activeStreams\":1}");
        assertSame(qr, activity.qrImage.getDrawable());

        // Once directTlsUrl is present it replaces lanUrl on the phone line, and the QR changes
        // with it.
        broadcast("{\"running\":true,\"port\":9000,\"lanUrl\":\"http://tv:9000\",\"directTlsUrl\":\"https://tv.direct\"}");
        assertEquals("Phone: https://tv.direct", activity.lanUrlText.getText().toString());
        assertNotSame(qr, activity.qrImage.getDrawable());

        // A broadcast without the extra keeps the previous status.
        broadcast(null);
        assertTrue(activity.status.running);
    }

    @Test
    public void toggleStartsWithAutostartOnceAndStopsWhenRunning() {
        MainActivity activity = launch();
        // Discards the status query queued at launch.
        nextService();
        // On first use, with autostart_set unset, the toggle also turns autostart on and checks
        // the switch.
        activity.toggleButton.performClick();
        assertEquals("org.bravatro.server.ACTION_START", nextService().getAction());
        assertTrue(prefs.getBoolean("autostart", false));
        assertTrue(activity.autostartSwitch.isChecked());

        // Once autostart_set is true, the toggle leaves autostart as the user set it.
        prefs.edit().putBoolean("autostart", false).putBoolean("autostart_set", true).apply();
        activity.toggleButton.performClick();
        assertFalse(prefs.getBoolean("autostart", true));

        activity.status = new EngineStatus(true, 8090, 0);
        activity.toggleButton.performClick();
        // Discards the start queued by the previous toggle.
        nextService();
        assertEquals("org.bravatro.server.ACTION_STOP", nextService().getAction());
    }

    @Test
    public void webButtonOpensUrlOrToastsWithoutBrowser() {
        MainActivity activity = launch();
        // With no status, the button opens the local URL.
        activity.webButton.performClick();
        assertEquals("http://127.0.0.1:8090", shadowOf(app).getNextStartedActivity().getDataString());

        // Running status with a lanUrl makes that the opened address.
        activity.status = new EngineStatus(true, 9000, "", "http://tv:9000", null, 0, 0L, 0L, false);
        activity.webButton.performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://tv:9000", view.getDataString());

        // Robolectric now rejects activity starts nothing can resolve, so the button's fallback
        // toast is shown.
        shadowOf(app).checkActivities(true);
        activity.webButton.performClick();
        assertEquals("No web browser is installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autostartRowFlipsSwitchAndSavesBothKeys() {
        // The click goes to the switch's parent row, which must flip the switch and store both
        // autostart and autostart_set.
        MainActivity activity = launch();
        ((android.view.View) activity.autostartSwitch.getParent()).performClick();
        assertTrue(activity.autostartSwitch.isChecked());
        assertTrue(prefs.getBoolean("autostart", false));
        assertTrue(prefs.getBoolean("autostart_set", false));
    }
}
