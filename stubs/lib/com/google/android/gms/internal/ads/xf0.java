package com.google.android.gms.internal.ads;

import java.util.concurrent.FutureTask;

/** Stand-in for the Google Mobile Ads SDK's ListenableFuture (see B40): a future task. */
public class xf0 extends FutureTask<Object> {
    public xf0(Runnable task) {
        super(task, null);
    }
}
