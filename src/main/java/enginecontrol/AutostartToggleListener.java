/*
 * Handles clicks on the autostart switch by flipping its checked state and saving the new value.
 * It also records that the user has set autostart explicitly. ControlClickListener reads that flag
 * and then stops forcing autostart on.
 */
package enginecontrol;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import org.bravatro.server.MainActivity;

import runtime.ChecksKt;

public final class AutostartToggleListener implements View.OnClickListener {
    public AutostartToggleListener(MainActivity activity, SharedPreferences prefs) {
        this.activity = activity;
        this.prefs = prefs;
    }
    public final MainActivity activity;
    public final SharedPreferences prefs;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        CompoundButton compoundButton = this.activity.autostartSwitch;
        if (compoundButton != null) {
            // The new value is the inverse of the switch's current state, applied to the switch
            // and preferences together.
            boolean checked = !compoundButton.isChecked();
            Switch autostartSwitch = this.activity.autostartSwitch;
            if (autostartSwitch != null) {
                autostartSwitch.setChecked(checked);
                // Both keys go into one editor, so "autostart" and "autostart_set" are saved in a
                // single apply.
                this.prefs.edit().putBoolean("autostart", checked).putBoolean("autostart_set", true).apply();
                return;
            } else {
                // Reached when autostartSwitch is unassigned: the helper is called and then null
                // is thrown.
                ChecksKt.throwUninitializedProperty("autostartSwitch");
                throw null;
            }
        }
        ChecksKt.throwUninitializedProperty("autostartSwitch");
        throw null;
    }
}
