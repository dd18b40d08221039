/*
 * Starts EngineService when the TV finishes booting, if the user has turned autostart on. The
 * start goes the same way as ControlClickListener's: startForegroundService from API 26,
 * startService below. Any other action, or autostart off, does nothing.
 */
package enginecontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.bravatro.server.EngineService;

public final class BootReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        if (!"android.intent.action.BOOT_COMPLETED".equals(intent.getAction())
                || !context.getSharedPreferences("bravatro_prefs", 0).getBoolean("autostart", false)) {
            return;
        }
        Intent intentSetAction = new Intent(context, (Class<?>) EngineService.class).setAction("org.bravatro.server.ACTION_START");
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intentSetAction);
        } else {
            context.startService(intentSetAction);
        }
    }
}
