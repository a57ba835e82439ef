package com.tortetor.utils;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.robolectric.TestLifecycleApplication;

/**
 * The app as every Robolectric test runs it (robolectric.properties names it): TorteTor itself, with
 * one step after each test. TorteTor's startup, its store writers and its HTTP cache run on their own
 * threads; if such work outlived its test it would go on while Robolectric resets, create the shared
 * store's provider with no context, and hand that provider to the next test.
 */
public class TestTorteTor extends TorteTor implements TestLifecycleApplication {
    @Override public void beforeTest(Method method) { }
    @Override public void prepareTest(Object test) { }

    /** Waits until no thread but this one runs the shared store's package. */
    @Override public void afterTest(Method method) {
        Wait.until(() -> Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> e.getKey() != Thread.currentThread())
                .flatMap(e -> Arrays.stream(e.getValue()))
                .noneMatch(f -> f.getClassName().startsWith("com.tortetor.utils.")));
    }
}
