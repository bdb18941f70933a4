/*
 * Backs a ListView with a list of VideoItem. getCount and getItem read whichever list is current,
 * getView fills a recycled or newly inflated row with the item's name and makes a tap start
 * VideoPlayer with the item's path, and refresh swaps in a new list and tells the view to redraw.
 */
package com.zalmetia.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalmetia.model.VideoItem;
import com.zalmetia.screenrecorder.R;
import com.zalmetia.screenrecorder.VideoPlayer;
import com.zalmetia.util.Constants;

import java.util.ArrayList;

/**
 * Rows of the video list: each shows a recording's name, and tapping it plays the recording in
 * VideoPlayer.
 */
public class VideoAdapter extends BaseAdapter {

    /**
     * Held by reference and never copied, so refresh is the way to change what the rows show.
     */
    private ArrayList<VideoItem> videos;
    private final Activity activity;

    public VideoAdapter(ArrayList<VideoItem> videos, Activity activity) {
        this.videos = videos;
        this.activity = activity;
    }

    /** Shows the given list in place of the current one. */
    public void refresh(ArrayList<VideoItem> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public VideoItem getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they move whenever refresh brings a list in another order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when the list offers none to reuse; attachToRoot is false
        // because the ListView adds the row itself.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.item_video, parent, false);
        }
        final VideoItem video = getItem(position);
        ((TextView) convertView.findViewById(R.id.txtName)).setText(video.getName());
        // The listener is set again on every bind, so a reused row opens the item it shows now,
        // not the one it first held.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, VideoPlayer.class);
                intent.putExtra(Constants.EXTRA_VIDEO_PATH, video.getPath());
                activity.startActivity(intent);
            }
        });
        return convertView;
    }
}
