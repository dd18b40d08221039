/*
 * Android helpers for the engine's notification channel and the status broadcast receiver. The
 * empty setUp() leaves nothing that must run first.
 */
package enginecontrol;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import org.bravatro.server.MainActivity;

public abstract class NotificationHelper {
    public static void setUp() {
    }
    /**
     * The channel id is fixed at "bravatro_engine" and its importance is low. Callers supply only
     * the title shown to the user.
     */
    public static NotificationChannel createChannel(String notificationTitle) {
        return new NotificationChannel(
                "bravatro_engine", notificationTitle, NotificationManager.IMPORTANCE_LOW
        );
    }
    public static void registerStatusReceiver(MainActivity activity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering broadcasts to this receiver.
        activity.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

}
