/*
 * Holds one video entry as Gson reads it from JSON: id, title, language, tags, music, counters,
 * media URLs, like state, uploader and category name. Every field is public and tagged with its
 * JSON key, so values can be read directly even where no getter exists. The class is Serializable
 * and its fields are only String, int and boolean, so a VideoItem or a list of them can be handed
 * between screens as one extra.
 */
package com.pelvidor.clipsforbgmi.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VideoItem implements Serializable {

    @SerializedName("id")
    public int videoId;
    @SerializedName("title")
    public String title;
    @SerializedName("language")
    public String language;
    @SerializedName("review")
    public String review;
    @SerializedName("tags")
    public String tags;
    @SerializedName("music")
    public String music;
    @SerializedName("shares")
    public int shares;
    @SerializedName("downloads")
    public int downloads;
    /**
     * views is kept as a String, while shares, downloads and likes are ints, so any arithmetic on
     * views needs parsing first.
     */
    @SerializedName("views")
    public String views;
    @SerializedName("video_url")
    public String videoUrl;
    @SerializedName("thumb_image")
    public String thumbImage;
    /**
     * is_liked maps to a boolean, and a missing key leaves it false.
     */
    @SerializedName("is_liked")
    public boolean liked;
    @SerializedName("likes")
    public int likes;
    @SerializedName("user_id")
    public String userId;
    @SerializedName("user_name")
    public String userName;
    @SerializedName("profile")
    public String profile;
    @SerializedName("cat_name")
    public String catName;


    /**
     * This explicit no-argument constructor lets Gson and callers create an empty item and fill it
     * field by field.
     */
    public VideoItem() {
    }


    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }


    public String getVideoUrl() {
        return videoUrl;
    }

    public int getVideoId() {
        return videoId;
    }

    public String getViews() {
        return views;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public void setViews(String views) {
        this.views = views;
    }


    public int getDownloads() {
        return downloads;
    }

    public String getLanguage() {
        return language;
    }

    public int getLikes() {
        return likes;
    }

    public String getMusic() {
        return music;
    }

    public String getProfile() {
        return profile;
    }

    public String getReview() {
        return review;
    }

    public String getTags() {
        return tags;
    }

    public String getThumbImage() {
        return thumbImage;
    }

    public String getTitle() {
        return title;
    }

    /**
     * catName, liked and shares have setters but no getters, so read them through their public
     * fields.
     */
    public void setCatName(String catName) {
        this.catName = catName;
    }

    public void setDownloads(int downloads) {
        this.downloads = downloads;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public void setMusic(String music) {
        this.music = music;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public void setShares(int shares) {
        this.shares = shares;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setThumbImage(String thumbImage) {
        this.thumbImage = thumbImage;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
