/*
 * Performs one engine step on the service's executor, chosen by an integer code. Code 3, which
 * StatusPollTask passes every 5000 ms, republishes the engine status: wake locks, notification
 * 1001 and the status broadcast. A stopping service or an inactive engine is skipped.
 */
package tasks;

import android.app.NotificationManager;
import android.content.Context;

import enginecontrol.EngineStatus;

import org.bravatro.server.EngineBridge;
import org.bravatro.server.EngineService;

import runtime.ChecksKt;

public final class ServiceTask implements Runnable {
    public final EngineService service;
    public final int code;

    public ServiceTask(EngineService service, int code) {
        this.service = service;
        this.code = code;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (code) {
            case 3: {
                if (!service.engineActive || service.stopping) {
                    return;
                }
                String nativeStatusJson = EngineBridge.INSTANCE.nativeStatusJson();
                EngineStatus status = ChecksKt.parseEngineStatus(nativeStatusJson);
                // The only place that acquires the locks: Wi-Fi while running, wake lock with streams.
                service.updateWakeLocks(status.running, status.activeStreams);
                Object systemService = service.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationManager notificationManager = systemService instanceof NotificationManager ? (NotificationManager) systemService : null;
                if (notificationManager != null) {
                    notificationManager.notify(1001, service.buildNotification(status));
                }
                service.broadcastStatus(nativeStatusJson);
                return;
            }
        }
    }
}
