/*
 * Groups a status, a name and a list of VideoItem entries. No fields carry SerializedName tags, so
 * when Gson fills this class the JSON keys must match these field names exactly.
 */
package com.pelvidor.clipsforbgmi.model;

import java.util.List;

public class CategoryVideos {



    String status;
    List<VideoItem> videos;
    String name;

    public String getStatus() {
        return status;
    }

    public List<VideoItem> getVideos() {
        return videos;
    }

    public String getName() {
        return name;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setVideos(List<VideoItem> videos) {
        this.videos = videos;
    }

    public void setName(String name) {
        this.name = name;
    }
}
