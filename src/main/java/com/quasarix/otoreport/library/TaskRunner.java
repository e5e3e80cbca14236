package com.quasarix.otoreport.library;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

// Runs a call off the main thread and hands its result to the callback on the main thread
public class TaskRunner {

    public interface Callback<R> {
        void onComplete(R result);
    }

    /**
     * Shared by all runners: threads are made on demand and reused when idle.
     */
    private static final Executor executor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so a runner can be built on any thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public <R> void executeAsync(Callable<R> callable, Callback<R> callback) {
        executor.execute(() -> {
            R result = null;
            try {
                result = callable.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
            final R finalResult = result;
            handler.post(() -> callback.onComplete(finalResult));
        });
    }
}
