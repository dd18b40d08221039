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
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                || !context.getSharedPreferences("bravatro_prefs", Context.MODE_PRIVATE).getBoolean("autostart", false)) {
            return;
        }
        Intent startIntent = new Intent(context, EngineService.class).setAction("org.bravatro.server.ACTION_START");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(startIntent);
        } else {
            context.startService(startIntent);
        }
    }
}
