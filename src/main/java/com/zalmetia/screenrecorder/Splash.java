package com.zalmetia.screenrecorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.zalmetia.service.RecordService;

public class Splash extends Activity {

    Activity activity;

    void startMainActivity() {
        Intent intent = new Intent();
        intent.setClass(activity, MainActivity.class);
        startActivity(intent);
        // finish() drops the splash from the back stack, so back from the main screen does not
        // return here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        // The splash delay is skipped while a recording or countdown is active
        if (RecordService.isRecording || RecordService.isCountingDown) {
            startMainActivity();
        } else {
            // Posted rather than slept, so the main thread stays free during the second.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startMainActivity();
                }
            }, 1000);
        }
    }
}
