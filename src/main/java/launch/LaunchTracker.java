package launch;

/**
 * Counts the app's starts in this process (TorteTor reports each start to the foreground).
 */
public final class LaunchTracker {
    public static final Companion Companion = new Companion();
    private static final LaunchTracker instance = new LaunchTracker();

    private int launches = 0;

    public static final class Companion {
        public LaunchTracker getInstance() {
            return instance;
        }
    }

    public synchronized void onAppStarted() {
        launches++;
    }

    public synchronized int getLaunches() {
        return launches;
    }
}
