/*
 * Registers, when the process starts, a receiver for the screen-off broadcast that opens
 * UnlockScreenActivity each time. Nothing here unregisters it, so it stays for the whole life of
 * the process.
 */
package com.raldedex;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Starts the lock screen each time the screen goes off, for as long as the app runs.
 */
public class AdoraApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // This receiver has to be registered in code, because the system delivers screen-off only
        // to receivers registered at run time.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent unlock = new Intent(context, UnlockScreenActivity.class);
                // The receiver's context is not an activity, so startActivity needs the new-task
                // flag or it throws.
                unlock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(unlock);
            }
        }, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }
}
