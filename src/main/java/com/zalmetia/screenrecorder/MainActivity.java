/*
 * Drives a screen recorder's main form. The user sets orientation, bitrate, audio and a filename
 * prefix, the record button asks the system for screen-capture consent, and onActivityResult
 * starts RecordService with those settings as extras. Recording state lives in RecordService's
 * static fields. updateRecordingUi reads them to lock or unlock the form, and a receiver re-runs
 * it whenever the service broadcasts a start or stop. Banner and interstitial ads load alongside,
 * and Back may show an interstitial before the exit dialog.
 */
package com.zalmetia.screenrecorder;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.InterstitialAd;
import com.zalmetia.service.RecordService;
import com.zalmetia.util.Constants;
import com.zalmetia.util.FileUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code for the screen-capture consent activity; onActivityResult acts only on results
     * carrying this code.
     */
    private static final int SCREEN_RECORD_CODE = 1;
    private Activity activity;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private LinearLayout videosButton;
    private LinearLayout videoEditButton;
    private LinearLayout settingsButton;
    private LinearLayout shareButton;
    private LinearLayout rateButton;
    private LinearLayout recordButton;
    private TextView recordText;
    private ImageView recordImage;
    RadioButton portraitRadio;
    RadioButton landscapeRadio;
    EditText bitrateEdit;
    CheckBox   audioCheckBox;
    EditText filenameEdit;
    BroadcastReceiver recordReceiver;
    private MediaProjectionManager projectionManager;
    /**
     * One intent is reused to start and stop RecordService; onActivityResult puts the current
     * settings on it as extras before each start.
     */
    private Intent recordIntent;

    AdView adView;
    com.google.android.gms.ads.InterstitialAd gmsInterstitialAd;
    InterstitialAd facebookInterstitialAd;
    com.facebook.ads.AdView facebookAdView;

    void setupViews() {
        activity = this;
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle puts the drawer icon in the toolbar, and syncState matches it to whether the
        // drawer is open; the same string serves as both the open and the close description.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout,
                this.toolbar, R.string.app_name, R.string.app_name);
        this.drawerLayout.setDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
        videosButton = (LinearLayout) findViewById(R.id.btnVideos);
        videoEditButton = (LinearLayout) findViewById(R.id.btnVideoEdit);
        settingsButton = (LinearLayout) findViewById(R.id.btnSettings);
        shareButton = (LinearLayout) findViewById(R.id.btnShare);
        rateButton = (LinearLayout) findViewById(R.id.btnRate);
        recordButton = (LinearLayout) findViewById(R.id.btnRecord);
        recordText = (TextView) findViewById(R.id.txtRecord);
        recordImage = (ImageView) findViewById(R.id.imgRecord);
        videosButton.setOnClickListener(this);
        videoEditButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        rateButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        audioCheckBox = (CheckBox) findViewById(R.id.chkAudio);
        portraitRadio = (RadioButton) findViewById(R.id.radPortrait);
        landscapeRadio = (RadioButton) findViewById(R.id.radLandscape);
        filenameEdit = (EditText) findViewById(R.id.edtFilename);
        bitrateEdit = (EditText) findViewById(R.id.edtBitrate);
        recordIntent =  new Intent(this, RecordService.class);

        // Run once before any broadcast can arrive, so a recording or countdown already in
        // progress shows on the form at once.
        updateRecordingUi();

        recordReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Both actions trigger the same refresh, because updateRecordingUi reads the
                // current state from RecordService's fields rather than from the intent.
                if (action.equals(Constants.ACTION_RECORDING_STOPPED) || action.equals(Constants.ACTION_RECORDING_STARTED)) {
                    updateRecordingUi();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.ACTION_RECORDING_STARTED);
        intentFilter.addAction(Constants.ACTION_RECORDING_STOPPED);
        // Registered here and unregistered in onDestroy, which pairs each activity instance with
        // exactly one registration.
        registerReceiver(recordReceiver, intentFilter);
    }

    void loadAds() {
        AdRequest request = new AdRequest.Builder().build();
        adView = (AdView) findViewById(R.id.ad);
        adView.loadAd(request);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.layoutAd);
        facebookAdView = new com.facebook.ads.AdView(activity, getString(R.string.banner_ad_fan), AdSize.BANNER_HEIGHT_50);
        facebookAdView.loadAd();
        // The AdMob banner is hidden once the Facebook banner loads and shown again on error
        facebookAdView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                adLayout.addView(facebookAdView);
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

        // The AdMob interstitial reuses the banner's request. Both interstitials start loading
        // now, so one may be ready by the time Back is pressed.
        gmsInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        gmsInterstitialAd.setAdUnitId(getString(R.string.intr_ad_id));
        gmsInterstitialAd.loadAd(request);

        facebookInterstitialAd = new InterstitialAd(this, getString(R.string.intr_ad_fan));
        facebookInterstitialAd.loadAd();
    }

    /**
     * While recording, fills the form from RecordService's fields and locks it. Otherwise it
     * resets the form to portrait, 8 Mbps, no audio and the default filename string, and unlocks
     * it. During a countdown that reset is then overwritten by the service's values and a locked
     * form, so the final state matches the recording branch.
     */
    void updateRecordingUi() {
        if (RecordService.isRecording) {
            if (RecordService.isPortrait) {
                portraitRadio.setChecked(true);
                landscapeRadio.setChecked(false);
            } else {
                portraitRadio.setChecked(false);
                landscapeRadio.setChecked(true);
            }
            // The bitrate is shown as a plain integer of megabits per second, the same form
            // onActivityResult parses back.
            bitrateEdit.setText("" + RecordService.bitrateMbps);
            audioCheckBox.setChecked(RecordService.audioEnabled);
            filenameEdit.setText(RecordService.fileNamePrefix);

            filenameEdit.setEnabled(false);
            portraitRadio.setEnabled(false);
            landscapeRadio.setEnabled(false);
            bitrateEdit.setEnabled(false);
            audioCheckBox.setEnabled(false);
            recordText.setText(getString(R.string.stop_recorder));
            recordImage.setImageResource(R.drawable.rec_white);
        }
        else {
            portraitRadio.setChecked(true);
            landscapeRadio.setChecked(false);
            bitrateEdit.setText("8");
            audioCheckBox.setChecked(false);
            filenameEdit.setText(getString(R.string.screen_recording));

            filenameEdit.setEnabled(true);
            portraitRadio.setEnabled(true);
            landscapeRadio.setEnabled(true);
            bitrateEdit.setEnabled(true);
            audioCheckBox.setEnabled(true);
            recordText.setText(getString(R.string.start_recorder));
            recordImage.setImageResource(R.drawable.dot_white);

            // While the countdown runs, the settings are locked as during a recording
            if (RecordService.isCountingDown) {
                if (RecordService.isPortrait) {
                    portraitRadio.setChecked(true);
                    landscapeRadio.setChecked(false);
                } else {
                    portraitRadio.setChecked(false);
                    landscapeRadio.setChecked(true);
                }
                bitrateEdit.setText("" + RecordService.bitrateMbps);
                audioCheckBox.setChecked(RecordService.audioEnabled);
                filenameEdit.setText(RecordService.fileNamePrefix);

                filenameEdit.setEnabled(false);
                portraitRadio.setEnabled(false);
                landscapeRadio.setEnabled(false);
                bitrateEdit.setEnabled(false);
                audioCheckBox.setEnabled(false);
                recordText.setText(getString(R.string.stop_recorder));
                recordImage.setImageResource(R.drawable.rec_white);
            }
        }
    }

    void showInterstitial() {
        // The Facebook interstitial wins when both are ready; AdMob's is shown only if Facebook's
        // has not loaded, and if neither has, nothing is shown.
        if (facebookInterstitialAd != null && facebookInterstitialAd.isAdLoaded()) {
            facebookInterstitialAd.show();
        } else if (gmsInterstitialAd != null && gmsInterstitialAd.isLoaded()) {
            gmsInterstitialAd.show();
        }
    }

    void toggleRecording() {
        try {
            // Presses during a countdown do nothing. During a recording a press stops the service;
            // otherwise it opens the consent screen, whose answer arrives in onActivityResult.
            if (!RecordService.isCountingDown) {
                if (RecordService.isRecording) {
                    stopService(recordIntent);
                } else {
                    startActivityForResult(projectionManager.createScreenCaptureIntent(), SCREEN_RECORD_CODE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A declined consent yields a null projection, so the service is not started and the
        // button keeps its start label.
        if (requestCode == SCREEN_RECORD_CODE) {
            MediaProjection mediaProjection = projectionManager.getMediaProjection(resultCode, data);
            if (mediaProjection != null) {
                // The projection reaches the service through a static field of RecordService
                // rather than as an extra, and it is set before startService is called.
                RecordService.mediaProjection = mediaProjection;
                recordText.setText(getString(R.string.stop_recorder));
                recordImage.setImageResource(R.drawable.rec_white);

                int screenWidth;
                int screenHeight;
                // Landscape swaps the measured dimensions: if getScreenWidth gives 1080 and
                // getScreenHeight gives 1920, landscape sends a width of 1920 and a height of
                // 1080.
                if (portraitRadio.isChecked()) {
                    screenWidth = FileUtils.getScreenWidth(activity);
                    screenHeight = FileUtils.getScreenHeight(activity);
                } else {
                    screenWidth = FileUtils.getScreenHeight(activity);
                    screenHeight = FileUtils.getScreenWidth(activity);
                }

                recordIntent.putExtra(Constants.EXTRA_PORTRAIT, portraitRadio.isChecked());
                recordIntent.putExtra(Constants.EXTRA_WIDTH, screenWidth);
                recordIntent.putExtra(Constants.EXTRA_HEIGHT, screenHeight);
                // An empty or unreadable bitrate field records at the form's default of 8 Mbps.
                int bitrate = 8;
                try {
                    // The parsed number is passed on with no range check; typing 12 sends 12.
                    bitrate = Integer.parseInt(bitrateEdit.getText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                recordIntent.putExtra(Constants.EXTRA_BITRATE, bitrate);
                recordIntent.putExtra(Constants.EXTRA_AUDIO, audioCheckBox.isChecked());
                recordIntent.putExtra(Constants.EXTRA_FILE_PREFIX, filenameEdit.getText().toString());
                startService(recordIntent);
                // Sends this task to the background right after the service starts, leaving
                // whatever app is beneath on screen.
                moveTaskToBack(true);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The drawer entries close the drawer after acting, while the record case leaves the
        // drawer as it is.
        switch (view.getId()) {
            case R.id.btnVideos: {
                Intent intent = new Intent();
                intent.setClass(activity, ListVideo.class);
                startActivity(intent);
                drawerLayout.closeDrawers();
                break;
            }
            case R.id.btnSettings: {
                startActivity(new Intent(activity, Settings.class));
                drawerLayout.closeDrawers();
                break;
            }
            case R.id.btnShare: {
                FileUtils.shareApp(activity);
                drawerLayout.closeDrawers();
                break;
            }
            case R.id.btnRate: {
                FileUtils.rateApp(activity);
                drawerLayout.closeDrawers();
                break;
            }
            case R.id.btnRecord: {
                toggleRecording();
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setupViews();
        loadAds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in setupViews; the two ad objects released next were
        // created in loadAds.
        unregisterReceiver(recordReceiver);
        facebookAdView.destroy();
        facebookInterstitialAd.destroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean handled;
        // Back closes an open drawer first. During a recording or countdown it finishes the
        // activity without ads or the exit dialog; otherwise it offers an interstitial and then
        // the exit dialog. Back is always reported as handled, so the superclass never sees it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawers();
            } else if (RecordService.isRecording || RecordService.isCountingDown) {
                finish();
            } else {
                showInterstitial();
                FileUtils.showExitDialog(activity);
            }
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, keyEvent);
        }
        return handled;
    }
}
