/*
 * Starts a service that promotes itself to the foreground, available from API 26.
 */
package platform;

import android.content.Context;
import android.content.Intent;

public abstract class ServiceStarter {
    public static void startForegroundCompat(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
