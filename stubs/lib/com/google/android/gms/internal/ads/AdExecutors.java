package com.google.android.gms.internal.ads;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executors;

/**
 * Stand-in for the Google Mobile Ads SDK's background executor (the SDK is not used here; ads/error
 * calls it): a Guava ListeningExecutorService on daemon threads that runs a task and returns its future.
 */
public final class AdExecutors {
    public static final ListeningExecutorService BACKGROUND = MoreExecutors.listeningDecorator(
            Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "ads-background");
                t.setDaemon(true);
                return t;
            }));

    private AdExecutors() {}
}
