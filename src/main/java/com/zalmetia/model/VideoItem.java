package com.zalmetia.model;

/**
 * One recording in the video list: its file name and absolute path.
 */
public class VideoItem {

    private final String name;
    private final String path;

    public VideoItem(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
