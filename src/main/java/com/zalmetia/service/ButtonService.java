/*
 * Runs on a worker thread for taps on the recording notification's stop action: an intent with
 * action "action_stop" stops RecordService, whose onDestroy then finishes the recording.
 */
package com.zalmetia.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class ButtonService extends IntentService {

    public ButtonService() {
        super("ButtonService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Log.e("onHandleIntent", "onHandleIntent");

        String action = intent.getAction();

        // Any other action throws.
        if (!action.equals("action_stop")) {
            throw new IllegalArgumentException("Unsupported action: " + action);
        }

        Intent stopIntent = new Intent();

        stopIntent.setClass(this, RecordService.class);

        stopService(stopIntent);
    }
}
