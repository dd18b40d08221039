/*
 * Checks BootReceiver by sending it a real broadcast under Robolectric. With autostart off, a
 * boot-completed broadcast must start no service. With it on, it must start EngineService with the
 * start action.
 */
package enginecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Stores the flag in the same preferences file and key that BootReceiver reads, then sends
     * boot completed to this package only. Idling the main looper is needed because the receiver
     * runs there. The result is the next queued service start, or null if none was started.
     */
    private Intent bootStartsService(boolean autostart) {
        app.getSharedPreferences("bravatro_prefs", 0).edit().putBoolean("autostart", autostart).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsEngineServiceOnlyWithAutostartOn() {
        assertNull(bootStartsService(false));
        Intent started = bootStartsService(true);
        assertEquals("org.bravatro.server.ACTION_START", started.getAction());
        assertEquals("org.bravatro.server.EngineService", started.getComponent().getClassName());
    }
}
