package ads.error;

/** Runs an InterruptibleTask on the thread that picks it up, recording that thread while it runs. */
final class CancelCallback implements Runnable {
    private final InterruptibleTask task;

    CancelCallback(InterruptibleTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        InterruptibleTask.setThread(task, Thread.currentThread());
        try {
            task.execute();
        } finally {
            InterruptibleTask.setThread(task, null);
        }
    }
}
