/*
 * Null checks and the engine status parser shared by the app's classes. CompatBase extends it, so
 * it stays public and not final.
 */
package runtime;

import enginecontrol.EngineStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class ChecksKt {
    public static void checkNotNullParameter(Object value, String paramName) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + paramName);
        }
    }

    public static void throwUninitializedProperty(String propertyName) {
        throw new IllegalStateException("lateinit property " + propertyName + " has not been initialized");
    }

    /**
     * Missing keys take the short constructor's defaults, a missing or null URL stays null, and
     * JSON that does not parse gives the not-running status.
     */
    public static EngineStatus parseEngineStatus(String json) {
        try {
            JSONObject o = new JSONObject(json);
            return new EngineStatus(o.optBoolean("running"), o.optInt("port"), o.optString("version"),
                    o.isNull("lanUrl") ? null : o.getString("lanUrl"),
                    o.isNull("directTlsUrl") ? null : o.getString("directTlsUrl"),
                    o.optInt("activeStreams"), o.optLong("memUsedBytes"), o.optLong("memCapBytes"),
                    o.optBoolean("passProtected"));
        } catch (JSONException e) {
            return new EngineStatus(false, 0, 3);
        }
    }
}
