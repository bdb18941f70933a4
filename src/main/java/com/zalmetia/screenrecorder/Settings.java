/*
 * Reads the countdown length and the internal-player flag from stored preferences into the screen,
 * and writes changes back through FileUtils. refreshSettings copies the stored values into the
 * label and switch. The countdown dialog saves on OK and calls refreshSettings on every dismissal,
 * and the switch's listener saves each change as it happens. A row offers deleting everything, and
 * two banners load with the Facebook one replacing AdMob's once it loads.
 */
package com.zalmetia.screenrecorder;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.zalmetia.util.Constants;
import com.zalmetia.util.FileUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Settings screen for the countdown length and the internal-player switch, both kept in shared
 * preferences through FileUtils.
 */
public class Settings extends AppCompatActivity implements View.OnClickListener {

    /**
     * Assigned in setupViews and read by the listeners, dialogs and preference calls, so
     * setupViews must run before refreshSettings and loadAds.
     */
    private Activity activity;
    private Toolbar toolbar;
    private LinearLayout clearButton;
    private LinearLayout countdownButton;
    private LinearLayout internalMediaButton;
    private TextView startAfterText;
    Switch internalPlayerSwitch;

    AdView adView;
    com.facebook.ads.AdView facebookAdView;

    void setupViews() {
        activity = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.settings);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        clearButton = (LinearLayout) findViewById(R.id.btnClear);
        countdownButton = (LinearLayout) findViewById(R.id.btnCountdown);
        internalMediaButton = (LinearLayout) findViewById(R.id.btnInternalMedia);
        startAfterText = (TextView) findViewById(R.id.txtStartAfter);
        internalPlayerSwitch = (Switch) findViewById(R.id.swInternal);
        countdownButton.setOnClickListener(this);
        internalMediaButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        // Fires on every change of checked state, including the setChecked calls in
        // refreshSettings and onClick, so each of those also writes the preference.
        internalPlayerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                FileUtils.putSharedBoolean(activity, Constants.PREF_USE_INTERNAL_PLAYER, isChecked);
            }
        });
    }

    void loadAds() {
        AdRequest request = new AdRequest.Builder().build();
        adView = (AdView) findViewById(R.id.ad);
        adView.loadAd(request);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.layoutAd);
        facebookAdView = new com.facebook.ads.AdView(this.activity, getString(R.string.banner_ad_fan), AdSize.BANNER_HEIGHT_50);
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
    }

    void refreshSettings() {
        // Ten seconds is the default when nothing is stored, the same default the countdown dialog
        // shows; with it the label reads the start text, then 10, then the seconds text.
        int countdown = FileUtils.getSharedInt(activity, Constants.PREF_COUNTDOWN, 10);
        startAfterText.setText(getString(R.string.start_recording_after) + " " + countdown + " " + getString(R.string.seconds));
        // The internal player defaults to on. The listener is already attached, so when setChecked
        // here changes the switch, the shown value is also saved.
        boolean internal = FileUtils.getSharedBoolean(activity, Constants.PREF_USE_INTERNAL_PLAYER, true);
        internalPlayerSwitch.setChecked(internal);
    }

    void showCountdownDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText edittext = new EditText(activity);
        edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Number-only input with no sign, capped at two characters, limits the entry to whole
        // numbers from 0 to 99 seconds.
        edittext.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
        edittext.setText(FileUtils.getSharedInt(activity, Constants.PREF_COUNTDOWN, 10) + "");
        alert.setMessage(getString(R.string.start_recording_after));
        alert.setTitle(getString(R.string.count_down));
        alert.setView(edittext);

        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                try {
                    // An empty field throws NumberFormatException; it is caught, so the stored
                    // countdown stays as it was.
                    int seconds = Integer.parseInt(edittext.getText().toString());
                    FileUtils.putSharedInt(activity, Constants.PREF_COUNTDOWN, seconds);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        // Dismissal follows both OK and Cancel, so the label always ends up showing whatever value
        // is stored.
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                refreshSettings();
            }
        });

        alert.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCountdown: {
                showCountdownDialog();
                break;
            }
            case R.id.btnInternalMedia: {
                // Tapping the row flips the switch, and the switch's listener then stores the new
                // value.
                if (internalPlayerSwitch.isChecked()) {
                    internalPlayerSwitch.setChecked(false);
                } else {
                    internalPlayerSwitch.setChecked(true);
                }
                break;
            }
            case R.id.btnClear: {
                // Confirmation and deletion both happen inside FileUtils.
                FileUtils.confirmDeleteAll(activity);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        // Must come first: refreshSettings uses the views and the activity field it assigns, and
        // loadAds passes that activity to the Facebook banner.
        setupViews();
        refreshSettings();
        loadAds();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        facebookAdView.destroy();
    }
}
