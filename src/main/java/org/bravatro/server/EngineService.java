/*
 * Runs the native media engine as a foreground service. Start, stop and status-query intents each
 * capture or bump a generation counter and queue a task on a single-thread executor, so engine
 * work runs off the main thread. The volatile flags are shared between the main thread and those
 * tasks, and stateLock guards the Wi-Fi and wake locks. onDestroy invalidates the generation,
 * drops the locks and stops the engine before it shuts the executor down.
 */
package org.bravatro.server;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.system.Os;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import enginecontrol.EngineStatus;
import enginecontrol.EngineStopTask;
import enginecontrol.MemoryTrimTask;
import enginecontrol.NotificationHelper;
import enginecontrol.ServiceAction;
import enginecontrol.StatusPollTask;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EngineService extends Service {

    private static final String ACTION_STOP = "org.bravatro.server.ACTION_STOP";
    public static final int DEFAULT_PORT = 8090;
    private static final @NonNull String ACTION_QUERY_STATUS = "org.bravatro.server.ACTION_QUERY_STATUS";

    /**
     * There is only one worker thread, so queued ServiceAction and MemoryTrimTask runs never
     * overlap and execute in submission order.
     */
    public final @NonNull ExecutorService executor = Executors.newSingleThreadExecutor();
    public final @NonNull Handler mainHandler = new Handler(Looper.getMainLooper());
    public final @NonNull Object stateLock = new Object();
    public final @NonNull StatusPollTask statusPoller = new StatusPollTask(this);

    /**
     * Incremented on every start, stop and destroy. Tasks receive the value current when they were
     * queued, so any later increment makes their copy differ.
     */
    public volatile long generation;
    public volatile boolean started;
    public volatile boolean stopping;
    public volatile boolean destroyed;

    @Nullable public WifiManager.WifiLock wifiLock;
    @Nullable public PowerManager.WakeLock wakeLock;
    /**
     * Holds the elapsedRealtime of the last timed wake-lock acquire, or 0 after release. It is
     * read and written under stateLock.
     */
    public long wakeLockAcquiredAt;
    public volatile boolean engineActive;

    @Override public @Nullable IBinder onBind(@Nullable Intent intent) {
        return null;
    }

    @Override public void onCreate() {
        super.onCreate();
        try {
            // With overwrite false, an SSL_CERT_FILE that is already set is kept. Any failure is
            // swallowed so that creation still proceeds.
            Os.setenv("SSL_CERT_FILE", new File(getFilesDir(), "bravatro/ca-bundle.pem").getAbsolutePath(), false);
        } catch (Throwable ignored) { }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                NotificationHelper.setUp();
                nm.createNotificationChannel(
                        NotificationHelper.createChannel(getString(R.string.channel_name)));
            }
        }
    }

    @Override public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;

        if (action != null) {
            switch (action) {
                case ACTION_STOP: {
                    // Bumping the generation before queuing the stop makes earlier-queued tasks'
                    // captured values stale. removeCallbacks drops any status poll already posted
                    // to the main handler.
                    generation++;
                    final long capturedGen = generation;
                    stopping = true;
                    started = false;
                    mainHandler.removeCallbacks(statusPoller);
                    executor.execute(new ServiceAction(capturedGen, this, startId, 5));
                    return START_NOT_STICKY;
                }
                case ACTION_QUERY_STATUS: {
                    final long capturedGen = generation;
                    // Returns sticky only while the engine is up and no stop is pending. For
                    // example, engineActive true with stopping true yields START_NOT_STICKY.
                    boolean running = engineActive && !stopping;
                    executor.execute(new ServiceAction(capturedGen, this, startId, 2));
                    return running ? START_STICKY : START_NOT_STICKY;
                }
            }
        }

        // Reached for a null intent, a null action or any unrecognized action, including the null
        // intent the system redelivers when it restarts a START_STICKY service.
        generation++;
        final long capturedGen = generation;
        stopping = false;

        Notification n = buildNotification(new EngineStatus(false, DEFAULT_PORT, 508));
        // Promotion to foreground happens synchronously here, before the engine task is queued.
        // Every release uses notification id 1001; API 34 and up also gives the service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1001, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(1001, n);
        }
        executor.execute(new ServiceAction(capturedGen, this, startId, 3));
        return START_STICKY;
    }

    @Override public void onDestroy() {
        destroyed = true;
        generation++;
        started = false;
        mainHandler.removeCallbacks(statusPoller);
        engineActive = false;
        updateWakeLocks(false, 0);
        // Stopping runs on its own thread rather than the executor, because shutdownNow below
        // discards queued tasks and interrupts the running one.
        new Thread(new EngineStopTask(), "bravatro-stop").start();
        broadcastStatus("{\"running\":false,\"port\":0}");
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // RUNNING_LOW queues a mild trim, and RUNNING_CRITICAL or any level at or above BACKGROUND
        // queues an aggressive one. For example, UI_HIDDEN (20) leaves aggressive null, so nothing
        // is queued.
        Boolean aggressive = null;
        if (level == TRIM_MEMORY_RUNNING_LOW) aggressive = false;
        else if (level == TRIM_MEMORY_RUNNING_CRITICAL) aggressive = true;
        else if (level >= TRIM_MEMORY_BACKGROUND) aggressive = true;
        if (aggressive != null) {
            executor.execute(new MemoryTrimTask(this, aggressive));
        }
    }

    public void updateWakeLocks(boolean streaming, int streams) {
        synchronized (stateLock) {
            // Locks are held only while streaming, the service is alive and the engine is active.
            // Otherwise both locks are released and nulled, so the next call creates fresh ones.
            boolean shouldHold = streaming && !destroyed && engineActive;

            if (!shouldHold) {
                if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
                wifiLock = null;
                if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                wakeLock = null;
                wakeLockAcquiredAt = 0L;
                return;
            }

            if (wifiLock == null) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                wifiLock = wm != null
                        ? wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "BravaTro:Wifi") : null;
                // Because the lock is not reference-counted, repeated acquires never stack and a
                // single release frees it.
                if (wifiLock != null) wifiLock.setReferenceCounted(false);
            }
            if (wifiLock != null && !wifiLock.isHeld()) {
                wifiLock.acquire();
            }

            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                wakeLock = pm != null
                        ? pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BravaTro:Stream") : null;
                if (wakeLock != null) wakeLock.setReferenceCounted(false);
            }
            if (wakeLock != null) {
                long now = SystemClock.elapsedRealtime();
                boolean isHeld = wakeLock.isHeld();
                // For example, acquiredAt 1,000,000 and now 2,900,000 differ by 1,900,000, which
                // is at least 1,800,000, so the 14,400,000 ms lock is re-acquired. With streams 0
                // the wake lock is never newly acquired, though the Wi-Fi lock still is.
                long acquiredAt = wakeLockAcquiredAt;
                // While streams are active, renew the 4-hour wake lock at most every 30 minutes.
                if (streams > 0 && (!isHeld || (now - acquiredAt) >= 1_800_000L)) {
                    wakeLock.acquire(4 * 60 * 60 * 1000L);
                    wakeLockAcquiredAt = now;
                }
            }
        }
    }

    public Notification buildNotification(@NonNull EngineStatus status) {
        // FLAG_IMMUTABLE is required for PendingIntents from API 31. The stop action routes back
        // into onStartCommand as ACTION_STOP.
        PendingIntent openIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stopIntent = PendingIntent.getService(this, 1,
                new Intent(this, EngineService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        CharSequence text;
        // A zero or negative port shows as 8090, so port 0 renders as "Listening on :8090" while
        // running.
        int port = status.port > 0 ? status.port : DEFAULT_PORT;
        if (status.running) {
            text = "Listening on :" + port + " • " + status.activeStreams + " active stream(s)";
        } else {
            text = "Starting media server…";
        }

        return new NotificationCompat.Builder(this,
                "bravatro_engine")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(openIntent)
                .addAction(0,
                        getString(R.string.action_stop), stopIntent)
                .setOngoing(true)
                .build();
    }

    public void broadcastStatus(@NonNull String statusJson) {
        Intent intent = new Intent("org.bravatro.server.ACTION_STATUS_UPDATE");
        // Setting the package delivers the status JSON only to components of this app.
        intent.setPackage(getPackageName());
        intent.putExtra("status_json", statusJson);
        sendBroadcast(intent);
    }
}
