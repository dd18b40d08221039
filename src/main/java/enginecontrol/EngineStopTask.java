/*
 * Stops the native engine every time it runs, without checking service state or generation.
 */
package enginecontrol;

import org.bravatro.server.EngineBridge;

public final class EngineStopTask implements Runnable {
    public EngineStopTask() {
    }

    @Override // java.lang.Runnable
    public final void run() {
        EngineBridge.INSTANCE.nativeStop();
    }
}
