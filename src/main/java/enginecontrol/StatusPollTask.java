/*
 * Polls status on a fixed 5000 ms cycle while service.started is true. Each run hands code 3 to
 * the executor as a ServiceTask, then reposts itself to the main handler.
 */
package enginecontrol;

import tasks.ServiceTask;

import org.bravatro.server.EngineService;

public final class StatusPollTask implements Runnable {
    public final EngineService service;

    public StatusPollTask(EngineService service) {
        this.service = service;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // If started is false the task does not repost, which ends the polling chain.
        if (!this.service.started) {
            return;
        }
        this.service.executor.execute(new ServiceTask(this.service, 3));
        this.service.mainHandler.postDelayed(this, 5000L);
    }
}
