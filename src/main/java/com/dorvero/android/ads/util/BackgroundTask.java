// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.util;


public abstract class BackgroundTask<Params,Progress,Result> {
    public static java.util.concurrent.Executor EXECUTOR; // SKELETON
    public BackgroundTask() { /* SKELETON */ }
    public boolean cancel(boolean mayInterruptIfRunning) { /* SKELETON */ return false; }
    protected void deliverResult(Result result) { /* SKELETON */ }
    protected Result doInBackground(Params... params) { /* SKELETON */ return null; }
    public void execute(Params... params) { /* SKELETON */ }
    public void executeOnExecutor(java.util.concurrent.Executor exec, Params... params) { /* SKELETON */ }
    public void executeRequest(Params... params) { /* SKELETON */ }
    public void executeTask(Params... params) { /* SKELETON */ }
    public boolean isCancelled() { /* SKELETON */ return false; }
    protected void onPostExecute(Result result) { /* SKELETON */ }
    protected void sendPendingConversions() { /* SKELETON */ }
    protected Result trackPlayback(Params... args) { /* SKELETON */ return null; }
}
