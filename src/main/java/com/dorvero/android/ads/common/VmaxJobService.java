// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.common;


public class VmaxJobService extends android.app.job.JobService {
    public boolean onStartJob(android.app.job.JobParameters params) { /* SKELETON */ return false; }
    public boolean onStopJob(android.app.job.JobParameters params) { /* SKELETON */ return false; }
}
