/*
 * Foreground start for API 34 and up, where the service type must be given with the notification.
 */
package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public abstract class ForegroundServiceApi34 {
    public static void startForeground(Service service, Notification notification) {
        service.startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }
}
