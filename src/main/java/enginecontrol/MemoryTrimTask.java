/*
 * Asks the native engine to trim its memory, but only while the service reports the engine active.
 * The aggressive flag is passed through unchanged.
 */
package enginecontrol;

import org.bravatro.server.EngineBridge;
import org.bravatro.server.EngineService;

public final class MemoryTrimTask implements Runnable {
    public final EngineService service;
    public final boolean aggressive;

    public MemoryTrimTask(EngineService service, boolean aggressive) {
        this.service = service;
        this.aggressive = aggressive;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // A stopped engine is skipped, so a task queued before shutdown makes no native call.
        if (service.engineActive) {
            EngineBridge.INSTANCE.nativeTrimMemory(aggressive);
        }
    }
}
