/*
 * Lists saved videos with a progress dialog while they load. setupViews binds the list view to an
 * adapter over an empty list, then loadVideos fills it: the background task loads through
 * FileUtils, and onPostExecute passes the result to the adapter's refresh. onCreate calls
 * setupViews, loadVideos and loadAds in that order, so the adapter and the activity field exist
 * before the task or the Facebook banner reads them. onDestroy releases the Facebook banner
 * created in loadAds.
 */
package com.zalmetia.screenrecorder;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.zalmetia.adapter.VideoAdapter;
import com.zalmetia.model.VideoItem;
import com.zalmetia.util.FileUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class ListVideo extends AppCompatActivity {

    /**
     * Holds this activity for use inside the anonymous task and ad listener; it is assigned in
     * setupViews, which must run before loadVideos and loadAds.
     */
    Activity activity;
    private Toolbar toolbar;
    private ListView listView;
    private VideoAdapter adapter;
    private ArrayList<VideoItem> videos;

    AdView adView;
    com.facebook.ads.AdView facebookAdView;

    void setupViews() {
        activity = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.list_video);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        listView = (ListView) findViewById(R.id.lstVideo);
        // The adapter starts over this empty list, so the screen shows no rows until the
        // background load hands it the real list.
        videos = new ArrayList<>();
        adapter = new VideoAdapter(videos,activity);
        listView.setAdapter(adapter);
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

    void loadVideos() {
        new AsyncTask<Void, Void, Void>() {

            // Created in onPreExecute on the main thread and dismissed after the adapter refresh,
            // so it stays up for the whole load.
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Replaces the field with a new list rather than filling the one the adapter was
                // built with, so the adapter only sees the loaded videos through refresh.
                videos = FileUtils.loadVideos(activity);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // onPostExecute runs on the main thread, so the loaded list is handed to the adapter
                // here rather than in doInBackground.
                adapter.refresh(videos);
                progressDialog.dismiss();
            }
        }.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listvideo);

        setupViews();
        loadVideos();
        loadAds();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        // The toolbar's up arrow reports android.R.id.home and is handled as Back; the item is
        // still passed to the superclass afterwards.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the Facebook banner that loadAds created during onCreate.
        facebookAdView.destroy();
    }
}
