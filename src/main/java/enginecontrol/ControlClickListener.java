/*
 * Click handler for the main screen, with two behaviours chosen by the action code. Code 0 toggles
 * the engine from the activity's last known status. If the engine is running it sends ACTION_STOP
 * to EngineService; otherwise it sends ACTION_START. On the first start it also turns autostart
 * on, unless the user has already chosen. Any other code opens the server address in a browser.
 */
package enginecontrol;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Switch;
import android.widget.Toast;

import org.bravatro.server.EngineService;
import org.bravatro.server.MainActivity;
import org.bravatro.server.R;

import runtime.ChecksKt;

public final class ControlClickListener implements View.OnClickListener {
    /**
     * 0 selects the start/stop toggle; every other value opens the browser.
     */
    public final int action;
    public ControlClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }
    public final MainActivity activity;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (action) {
            case 0:
                // Decided from the cached activity.status, which StatusReceiver refreshes, rather
                // than by querying the service.
                if (this.activity.status.running) {
                    this.activity.startService(new Intent(this.activity, EngineService.class).setAction("org.bravatro.server.ACTION_STOP"));
                    return;
                }
                SharedPreferences sharedPreferences = this.activity.getSharedPreferences("bravatro_prefs", Context.MODE_PRIVATE);
                // autostart_set is written only by AutostartToggleListener. So autostart is
                // switched on by default only until the user has toggled it once, and an explicit
                // choice is never overridden here.
                if (!sharedPreferences.getBoolean("autostart_set", false)) {
                    sharedPreferences.edit().putBoolean("autostart", true).apply();
                    Switch autostartSwitch = this.activity.autostartSwitch;
                    if (autostartSwitch != null) {
                        autostartSwitch.setChecked(true);
                    } else {
                        // Reaching this branch means the autostart switch has not been assigned
                        // yet; the helper is called and then null is thrown.
                        ChecksKt.throwUninitializedProperty("autostartSwitch");
                        throw null;
                    }
                }
                Intent startIntent = new Intent(this.activity, EngineService.class).setAction("org.bravatro.server.ACTION_START");
                // From API 26 the start goes through startForegroundService; older versions use a
                // plain startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.activity.startForegroundService(startIntent);
                    return;
                } else {
                    this.activity.startService(startIntent);
                    return;
                }
            default:
                EngineStatus status = this.activity.status;
                int port = status.port;
                if (port <= 0) {
                    port = EngineService.DEFAULT_PORT;
                }
                String url = status.lanUrl;
                if (url == null) {
                    url = "http://127.0.0.1:" + port;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    this.activity.startActivity(intent);
                    return;
                } catch (ActivityNotFoundException unused) {
                    Toast.makeText(this.activity, this.activity.getString(R.string.no_browser), Toast.LENGTH_LONG).show();
                    return;
                }
        }
    }
}
