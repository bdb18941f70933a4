/*
 * Runs screen recording as a foreground service. onStartCommand copies the recording settings from
 * the intent into static fields, posts a waiting notification and starts a countdown. When the
 * countdown ends, a ScreenRecorder writes an MP4 into a folder on external storage and the
 * notification switches to the recording text. The static mediaProjection must be set before the
 * countdown ends, because onFinish passes it to the recorder. Stopping the service, for example
 * through the notification's stop action handled by ButtonService, either cancels a pending
 * countdown or quits the recorder and posts a result notification with open and share actions.
 */
package com.zalmetia.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.zalmetia.screenrecorder.R;
import com.zalmetia.screenrecorder.VideoPlayer;
import com.zalmetia.util.Constants;
import com.zalmetia.util.FileUtils;
import com.zalmetia.util.ScreenRecorder;

import java.io.File;

public class RecordService extends Service {

    /**
     * Static so it can be assigned from outside before the countdown ends; only the countdown's
     * onFinish reads it.
     */
    public static MediaProjection mediaProjection;

    private ScreenRecorder recorder;

    /**
     * Distinct ids keep the result notification from replacing the foreground one.
     */
    int foregroundNotificationId = 1, resultNotificationId = 2;

    /**
     * These public static fields mirror the service's phase and settings so they can be read
     * without binding, since onBind returns null; resetState returns all of them to defaults.
     */
    public static boolean isRecording = false;
    public static boolean isCountingDown = false;
    public static boolean isPortrait;
    public static int videoWidth;
    public static int videoHeight;
    public static boolean audioEnabled;
    public static String fileNamePrefix;
    public static int bitrateMbps;
    /**
     * Set only when the countdown finishes with a nonzero size; onDestroy treats null as nothing
     * recorded.
     */
    File outputFile;
    /**
     * Cancelled in onDestroy only while isCountingDown is still true.
     */
    CountDownTimer countDownTimer;


    @Override
    public IBinder onBind(Intent intent) {
        Log.e("onBind", "onBind");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("onCreate", "onCreate");
    }

    @Override
    public void onDestroy() {

        // While the countdown runs, nothing has been written yet, so the timer is stopped before
        // its onFinish can start a recorder, and no result is shown.
        if (isCountingDown) {
            countDownTimer.cancel();
            resetState();
        } else {
            // This quits the recorder before the thumbnail thread reads the output file.
            resetState();
            // No file exists when the countdown ended without a size. The thumbnail retry loop
            // may wait up to 10 seconds, so the result is built off the main thread.
            if (outputFile != null) {
                new Thread() {
                    @Override
                    public void run() {
                        showResultNotification(outputFile);
                    }
                }.start();
            }
        }
        // Sent from both branches, so listeners learn of the stop whether or not recording began.
        broadcastRecordingStopped();
    }

    /**
     * If recorder.quit throws, the catch stops the failure from escaping onDestroy or the start
     * error path, but the fields after that call keep their old values.
     */
    void resetState() {
        try {
            isCountingDown = false;
            isRecording = false;

            if (recorder != null)
                recorder.quit();
            recorder = null;

            // Set to true to match the default used for the portrait extra in onStartCommand.
            isPortrait = true;
            videoWidth = 0;
            videoHeight = 0;
            audioEnabled = false;
            fileNamePrefix = "";
            bitrateMbps = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks for up to 10 seconds while it waits for a thumbnail, which is why onDestroy calls it
     * on its own thread.
     */
    void showResultNotification(File file) {

        String path = file.getAbsolutePath();

        Intent playerIntent = new Intent(this, VideoPlayer.class);
        playerIntent.putExtra(Constants.EXTRA_VIDEO_PATH, path);


        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        viewIntent.setDataAndType(Uri.fromFile(file), "video/mp4");

        PendingIntent openAction = null;

        // Open either in the built-in player or in an external video app
        if (FileUtils.getSharedBoolean(this, Constants.PREF_USE_INTERNAL_PLAYER, true)) {
            // The preference defaults to true, so the built-in player is used unless it has been
            // turned off.
            openAction = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), playerIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            openAction = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), viewIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        Bitmap bitmap = null;
        long startingTime = System.currentTimeMillis();

        // The file may not be readable right away; retry for up to 10 seconds
        while (bitmap == null && System.currentTimeMillis() - startingTime < 10 * 1000) {
            try {
                bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                // Sleeps 200 ms after every attempt, a successful one included, so there are at
                // most about 50 attempts; if all of them fail, bitmap is still null when it
                // reaches BigPictureStyle.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // An interrupt is only logged, and the loop keeps trying until the 10 second
                // limit.
                e.printStackTrace();
            }
        }


        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));

        // Using the clock value cast to int as the request code keeps this PendingIntent apart
        // from ones created in other milliseconds.
        PendingIntent shareAction = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), shareIntent, PendingIntent.FLAG_CANCEL_CURRENT);


        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(getString(R.string.finished_recording));
        builder.setContentText(file.getAbsolutePath());
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setStyle(new Notification.BigPictureStyle().bigPicture(bitmap));
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.addAction(R.drawable.icon_open, getString(R.string.open), openAction);
        builder.addAction(R.drawable.icon_share, getString(R.string.share), shareAction);
        // Tapping the notification body does the same as the Open action.
        builder.setContentIntent(openAction);
        builder.setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        notificationManager.notify(resultNotificationId, builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart brings no intent, and the projection went with the old process.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Set before startForeground so the first notification shows the waiting text.
        isCountingDown = true;

        startForeground(foregroundNotificationId, buildForegroundNotification());

        // Missing extras fall back to portrait, width, height and bitrate 0, and no audio;
        // fileNamePrefix is null when absent, and a zero width or height makes the countdown end
        // without recording.
        isPortrait = intent.getBooleanExtra(Constants.EXTRA_PORTRAIT, true);
        videoWidth = intent.getIntExtra(Constants.EXTRA_WIDTH, 0);
        videoHeight = intent.getIntExtra(Constants.EXTRA_HEIGHT, 0);
        bitrateMbps = intent.getIntExtra(Constants.EXTRA_BITRATE, 0);
        fileNamePrefix = intent.getStringExtra(Constants.EXTRA_FILE_PREFIX);
        // The suffix is fixed at start, not when recording begins: a prefix "rec" gives "rec."
        // plus the start time in milliseconds plus ".mp4".
        final String fileSuffix = "." + System.currentTimeMillis() + ".mp4";
        audioEnabled = intent.getBooleanExtra(Constants.EXTRA_AUDIO, false);

        // Sent again in onFinish when recording begins, so a run that records sends this action
        // twice.
        broadcastRecordingStarted();

        try {
            // The preference is in seconds, so the default 10 gives 10000 ms.
            int countdownDelay = 1000 * FileUtils.getSharedInt(getBaseContext(), Constants.PREF_COUNTDOWN, 10);

            countDownTimer = new CountDownTimer(countdownDelay + 500, 1000) {

                Toast toast = null;

                @Override
                public void onTick(long millisUntilFinished) {
                    // Cancelling the previous toast stops the counts from queueing up.
                    if (toast != null)
                        toast.cancel();

                    // The cast applies before the division. With the default 10 s the timer runs
                    // 10500 ms, so a tick near 10500 shows 10500 / 1000 - 1 = 9, and a tick near
                    // 1500 gives 0 and shows no toast.
                    int timeLeft = ((int) millisUntilFinished / 1000) - 1;
                    if (timeLeft != 0) {
                        toast = Toast.makeText(RecordService.this, getString(R.string.recording_in) + " " + timeLeft + "...", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }

                @Override
                public void onFinish() {
                    Log.e("onFinish", "onFinish");
                    isCountingDown = false;

                    if (toast != null)
                        toast.cancel();

                    // Without a size no file or recorder is created, and the foreground
                    // notification keeps its waiting text.
                    if (videoWidth == 0 || videoHeight == 0) {
                        return;
                    }

                    Log.e("recording", "recording");

                    File folder = new File(Environment.getExternalStorageDirectory(), Constants.FOLDER_NAME);

                    // If mkdirs fails, nothing is logged and the recorder is still created with a
                    // path in this folder.
                    if (!folder.exists()) {
                        if (folder.mkdirs()) {
                            Log.e("create", "folder");
                        }
                    }

                    outputFile = new File(folder, fileNamePrefix + fileSuffix);

                    // The bitrate in megabits becomes bits by multiplying by 1000000, so 8 becomes
                    // 8000000.
                    recorder = new ScreenRecorder(videoWidth, videoHeight, bitrateMbps * 1000000, 1, mediaProjection, outputFile.getAbsolutePath());
                    Log.e("file.abs", "" + outputFile.getAbsolutePath());

                    recorder.start();
                    isRecording = true;

                    broadcastRecordingStarted();

                    // Posting under the same id replaces the waiting text with the recording text,
                    // because isCountingDown is now false.
                    startForeground(foregroundNotificationId,buildForegroundNotification());
                }

            }.start();

        } catch (Exception e) {
            // A setup failure resets the static state and shows an error toast, but the service is
            // not stopped here.
            e.printStackTrace();
            resetState();

            Toast.makeText(this, getString(R.string.error_try_again), Toast.LENGTH_LONG).show();

        }


        // A sticky restart arrives with a null intent and goes to the branch at the top.
        return START_STICKY;
    }

    void broadcastRecordingStarted() {

        Intent intentAction = new Intent();

        intentAction.setAction(Constants.ACTION_RECORDING_STARTED);

        sendBroadcast(intentAction);
    }

    void broadcastRecordingStopped() {
        Intent intentAction = new Intent();

        intentAction.setAction(Constants.ACTION_RECORDING_STOPPED);

        sendBroadcast(intentAction);
    }


    public Notification buildForegroundNotification() {

        // "action_stop" is the only action ButtonService accepts.
        Intent stopIntent = new Intent(this, ButtonService.class);

        stopIntent.setAction("action_stop");

        PendingIntent stopAction = PendingIntent.getService(this, (int) System.currentTimeMillis(), stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        String contentText, contentTitle;

        // isCountingDown picks between the waiting text and the recording text.
        if (isCountingDown) {
            contentTitle = getString(R.string.app_name);
            contentText = getString(R.string.waiting);
        } else {
            contentTitle = getString(R.string.recording);
            contentText = getString(R.string.touch_top_stop);
        }


        // Tapping the notification body also sends the stop intent.
        return new Notification.Builder(this)
                .setSmallIcon(R.drawable.dot_white)  // the status icon
                .setContentTitle(contentTitle)  // the label of the entry
                .setContentText(contentText)  // the contents of the entry
                .addAction(R.drawable.rec_white, getString(R.string.stop_recorder), stopAction)
                .setContentIntent(stopAction)
                .build();
    }
}
