/*
 * A started service: each start opens the window given by the subclass and stops at once, and
 * binding is refused with null.
 */
package com.classic.lurdes.services;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Opens its window as a new task and stops itself.
 */
public class WindowService extends Service {

    private final Class<? extends Activity> window;

    WindowService(Class<? extends Activity> window) {
        this.window = window;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service context has no task, so NEW_TASK is required; START_NOT_STICKY keeps the
        // service from being restarted.
        startActivity(new Intent(this, window).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
