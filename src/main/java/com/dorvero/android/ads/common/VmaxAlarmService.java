package com.dorvero.android.ads.common;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The daily data hit on the systems where VmaxSdk repeats it with an alarm instead of a job.
 */
public class VmaxAlarmService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // stopSelf(startId) stops the service only if no later start command has come in since
        // this one.
        VmaxJobService.runDataHit(this, new Runnable() {
            @Override
            public void run() {
                stopSelf(startId);
            }
        });
        // Not restarted if the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
