/*
 * Performs one lifecycle step of the engine service, chosen by an integer action code and run as a
 * Runnable. Steps 0 and 1 stop the service, 2 broadcasts status, and 3 starts the native engine
 * and publishes its state. Code 4 stops an idle service, and any other code shuts the engine down.
 * Each step stores the service generation from when it was created. Most steps do nothing if
 * service.generation has since changed. Steps pass control on by posting a new ServiceAction with
 * another code to the service's main handler: start failure goes to 0, shutdown to 1, and an
 * inactive status check to 4.
 */
package enginecontrol;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import org.bravatro.server.EngineBridge;
import org.bravatro.server.EngineService;
import org.json.JSONException;
import org.json.JSONObject;

import runtime.ChecksKt;

/* Runs one engine lifecycle step on the service, selected by the action code. */
public final class ServiceAction implements Runnable {
    /**
     * 0 to 4 select the steps in run(); any other value falls through to the shutdown default.
     */
    public final int action;
    /**
     * Snapshot compared with service.generation to tell whether this step is still current.
     */
    public final long generation;
    public final EngineService service;
    /**
     * Passed to stopSelfResult, so the service stops only if this is still its latest start id.
     */
    public final int startId;

    public ServiceAction(long generation, EngineService service, int startId, int action) {
        this.action = action;
        this.generation = generation;
        this.service = service;
        this.startId = startId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            switch (action) {
                case 0:
                    // Stops only if the step is current and the engine is not running.
                    // STOP_FOREGROUND_REMOVE also removes the foreground notification.
                    if (generation != service.generation || service.engineActive) {
                        return;
                    }
                    service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                    service.stopSelfResult(startId);
                    return;
                case 1:
                    // Unlike step 0, this ignores engineActive; it follows the shutdown in the
                    // default branch.
                    if (generation == service.generation) {
                        service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                        service.stopSelfResult(startId);
                    }
                    return;
                case 2: {
                    // A service that is stopping counts as inactive, so the native status is not
                    // queried during shutdown.
                    boolean engineActive = service.engineActive && !service.stopping;
                    String statusJson = engineActive ? EngineBridge.INSTANCE.nativeStatusJson() : "{\"running\":false,\"port\":0}";
                    service.broadcastStatus(statusJson);
                    if (!engineActive) {
                        // Step 4 runs later on the main thread and stops the service only if the
                        // engine is still inactive then.
                        service.mainHandler.post(new ServiceAction(generation, service, startId, 4));
                        return;
                    }
                    return;
                }
                case 3:
                    if (generation == service.generation) {
                        if (!service.engineActive) {
                            // The engine data directory lives under the app's files directory.
                            // mkdirs leaves an existing directory as it is.
                            File dataDir = new File(service.getFilesDir(), "bravatro");
                            dataDir.mkdirs();
                            SharedPreferences sharedPreferences = service.getSharedPreferences("bravatro_prefs", Context.MODE_PRIVATE);
                            // Defaults when nothing is stored: port 8090 and an empty password.
                            int port = sharedPreferences.getInt("port", EngineService.DEFAULT_PORT);
                            String pass = sharedPreferences.getString("pass", "");
                            // The null check keeps "pass" a string in the config in every case.
                            if (pass == null) {
                                pass = "";
                            }
                            JSONObject config = new JSONObject();
                            config.put("dataDir", dataDir.getAbsolutePath());
                            config.put("nativeLibDir", service.getApplicationInfo().nativeLibraryDir);
                            config.put("port", port);
                            config.put("pass", pass);
                            int startResult = EngineBridge.INSTANCE.nativeStart(config.toString());
                            // A result of -7 gets exactly one retry with the same config, and only
                            // if no newer generation has appeared meanwhile.
                            if (startResult == -7 && generation == service.generation) {
                                startResult = EngineBridge.INSTANCE.nativeStart(config.toString());
                            }
                            // Only a positive native result marks the engine active; zero or
                            // negative leaves it inactive.
                            service.engineActive = startResult > 0;
                        }
                        // Checked again after the native start, so a step that was superseded
                        // while starting publishes nothing.
                        if (generation == service.generation) {
                            if (!service.engineActive) {
                                service.broadcastStatus("{\"running\":false,\"port\":0}");
                                // On failure, listeners see "not running" and step 0 is queued to
                                // stop the service.
                                service.mainHandler.post(new ServiceAction(generation, service, startId, 0));
                                return;
                            }
                            String nativeStatusJson = EngineBridge.INSTANCE.nativeStatusJson();
                            EngineStatus parsed = ChecksKt.parseEngineStatus(nativeStatusJson);
                            Object systemService = service.getSystemService(Context.NOTIFICATION_SERVICE);
                            // The cast is guarded; if no NotificationManager is returned, the
                            // notification update is skipped.
                            NotificationManager notificationManager = systemService instanceof NotificationManager ? (NotificationManager) systemService : null;
                            if (notificationManager != null) {
                                // Id 1001 replaces the notification already posted under that id,
                                // now showing the parsed status.
                                notificationManager.notify(1001, service.buildNotification(parsed));
                            }
                            service.broadcastStatus(nativeStatusJson);
                            // The started flag makes sure the status poller is scheduled only
                            // once; its first run comes after 5000 ms.
                            if (!service.started) {
                                service.started = true;
                                service.mainHandler.postDelayed(service.statusPoller, 5000L);
                            }
                        }
                        return;
                    }
                    return;
                case 4:
                    if (generation == service.generation) {
                        if (service.engineActive) {
                            return;
                        }
                        service.stopSelfResult(startId);
                        return;
                    }
                    return;
                default: {
                    // Wake locks are released and engineActive is cleared before the native stop.
                    // Queued trim tasks and step 4 read engineActive.
                    service.updateWakeLocks(false, 0);
                    service.engineActive = false;
                    EngineBridge.INSTANCE.nativeStop();
                    service.broadcastStatus("{\"running\":false,\"port\":0}");
                    // Step 1 then stops the service, if this generation is still current.
                    service.mainHandler.post(new ServiceAction(generation, service, startId, 1));
                }
            }
        } catch (JSONException e) {
            // A JSONException from config.put in step 3 propagates unchecked.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged, without declaring or wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
