package com.pelvidor.clipsforbgmi.model;

import java.util.List;

public class Category2 {



    String status;
    List<VideoItem> videos;

    public String getStatus() {
        return status;
    }

    public List<VideoItem> getVideos() {
        return videos;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setVideos(List<VideoItem> videos) {
        this.videos = videos;
    }
}
