package com.google.android.gms.internal.ads;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Stand-in for the Google Mobile Ads SDK's background executor (see B40): runs a task, returns its future. */
public final class zp {
    public static final zp a = new zp(Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ads-background");
        t.setDaemon(true);
        return t;
    }));

    private final Executor executor;

    private zp(Executor executor) {
        this.executor = executor;
    }

    public xf0 l(Runnable task) {
        xf0 future = new xf0(task);
        executor.execute(future);
        return future;
    }
}
