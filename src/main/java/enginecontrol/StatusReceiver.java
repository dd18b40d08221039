/*
 * Receives engine status broadcasts and parses the JSON in the "status_json" extra into an
 * EngineStatus. It stores the result on the activity, then refreshes the UI.
 */
package enginecontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.bravatro.server.MainActivity;

import runtime.ChecksKt;

public final class StatusReceiver extends BroadcastReceiver {
    public StatusReceiver(MainActivity activity) {
        super();
        this.activity = activity;
    }
    public final MainActivity activity;

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        String statusJson;
        // A null intent or a missing extra is ignored, so the cached status keeps its previous
        // value.
        if (intent == null || (statusJson = intent.getStringExtra("status_json")) == null) {
            return;
        }
        EngineStatus status = ChecksKt.parseEngineStatus(statusJson);
        // The status is stored before updateUi runs, so the UI refresh reads the new value.
        this.activity.status = status;
        this.activity.updateUi();
    }
}
