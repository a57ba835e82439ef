/*
 * Base for tasks that record a thread through setThread; getFuture hands a callback built from
 * this task to a shared background executor.
 */
package ads.error;

import com.google.android.gms.internal.ads.AdExecutors;
import com.google.common.util.concurrent.ListenableFuture;

public abstract class InterruptibleTask {
    /**
     * Volatile, so a thread stored by setThread is visible to other threads.
     */
    private volatile Thread thread;
    private final Runnable canceller;

    InterruptibleTask() {
        this.canceller = new CancelCallback(this);
    }

    public abstract void execute();

    static void setThread(InterruptibleTask task, Thread newThread) {
        task.thread = newThread;
    }

    public ListenableFuture<?> getFuture() {
        // Each call submits the same callback again and returns a new future.
        return AdExecutors.BACKGROUND.submit(this.canceller);
    }
}
