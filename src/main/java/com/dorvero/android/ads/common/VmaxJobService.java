package com.dorvero.android.ads.common;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import com.dorvero.android.ads.api.VmaxSdk;
import com.dorvero.android.ads.exception.VmaxError;

/**
 * The daily data hit that VmaxSdk schedules (every 24 hours): it records the time of the hit in
 * data_pref "lastDataHitTime", then looks up the advertising id and the subscriber id (UID) again,
 * which store and broadcast them.
 */
public class VmaxJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        // The hit finishes asynchronously. done calls jobFinished, and returning true keeps the
        // job alive until then.
        runDataHit(this, new Runnable() {
            @Override
            public void run() {
                // false: the job is not rescheduled; the job's own schedule repeats it.
                jobFinished(params, false);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false: a job stopped by the system is not retried.
        return false;
    }

    /**
     * Runs the data hit; done runs once the UID lookup has started.
     */
    static void runDataHit(Context context, final Runnable done) {
        final Context appContext = context.getApplicationContext();
        // commit writes synchronously, so the time is stored before either lookup begins.
        appContext.getSharedPreferences("data_pref", Context.MODE_PRIVATE).edit()
                .putString("lastDataHitTime", String.valueOf(System.currentTimeMillis())).commit();
        final VmaxSdk sdk = VmaxSdk.getInstance();
        sdk.getAdvertisingId(appContext, new VmaxDataListener() {
            @Override
            public void onSuccess(String advertisingId) {
                // The UID is recalculated whether or not the advertising id lookup succeeded.
                sdk.calculateSubscriberId(appContext, null);
                done.run();
            }

            @Override
            public void onFailure(VmaxError error) {
                sdk.calculateSubscriberId(appContext, null);
                done.run();
            }
        });
    }
}
