package com.zalmetia.screenrecorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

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
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            startMainActivity();
        }
    }
}
