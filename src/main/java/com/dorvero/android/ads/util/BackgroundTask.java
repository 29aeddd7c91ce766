/*
 * Queues doInBackground on an executor, by default a shared cached pool, and posts its result to
 * the main looper. cancel sets an atomic flag that is checked before the work starts and again
 * just before onPostExecute. It interrupts the worker when asked.
 */
package com.dorvero.android.ads.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs doInBackground on a worker thread and hands its result to onPostExecute on the main
 * thread, in the way of the platform's AsyncTask. onPreExecute runs on the calling thread before
 * the work starts. A cancelled task skips onPostExecute.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

    /**
     * The pool creates threads as needed and shares them among all tasks.
     */
    public static final Executor EXECUTOR = Executors.newCachedThreadPool();

    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Volatile, so that cancel on another thread sees the thread that is running the work.
     */
    private volatile Thread worker;

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final void execute(Params... params) {
        executeOnExecutor(EXECUTOR, params);
    }

    @SafeVarargs
    public final void executeOnExecutor(Executor executor, final Params... params) {
        onPreExecute();
        // The handler is bound to the main looper, so results reach the main thread whichever
        // thread calls execute.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                worker = Thread.currentThread();
                Result result = null;
                try {
                    // A task cancelled before its turn skips the work, and its result stays null.
                    if (!cancelled.get()) {
                        result = doInBackground(params);
                    }
                } finally {
                    // Cleared in finally, so a later cancel does not interrupt a pool thread that
                    // has moved on to other work. If doInBackground throws, nothing is posted.
                    worker = null;
                }
                final Result finalResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread, so a cancel made after the work ends
                        // still skips onPostExecute.
                        if (!cancelled.get()) {
                            onPostExecute(finalResult);
                        }
                    }
                });
            }
        });
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // True only for the first cancel of the task.
        boolean wasRunning = !cancelled.getAndSet(true);
        Thread running = worker;
        if (mayInterruptIfRunning && running != null) {
            running.interrupt();
        }
        return wasRunning;
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }
}
