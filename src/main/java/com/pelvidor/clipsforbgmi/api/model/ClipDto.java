package com.pelvidor.clipsforbgmi.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * One MV maker clip, filled by Gson from "id", "title", "thumbnail" and "video_url".
 */
public class ClipDto {

    /**
     * Gson sets these fields by reflection. Any key missing from the JSON leaves its field null.
     */
    @SerializedName("id")
    String id;

    @SerializedName("title")
    String title;

    @SerializedName("thumbnail")
    String thumbnail;

    @SerializedName("video_url")
    String videoUrl;

    public String getTitle() {
        return title;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
