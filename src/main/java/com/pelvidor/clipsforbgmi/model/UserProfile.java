/*
 * Carries one user's account and profile data as Gson maps it from JSON keys such as user_id,
 * user_name and user_email. Code can read or replace each value through getters and setters. The
 * class is Serializable, so a whole profile can travel as one object, for example in an Intent
 * extra.
 */
package com.pelvidor.clipsforbgmi.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserProfile implements Serializable {

    @SerializedName("user_id")
    private String userId;

    @SerializedName("user_name")
    private String userName;

    @SerializedName("user_email")
    private String email;

    @SerializedName("phone")
    private String phone;

    @SerializedName("status")
    private String status;

    /**
     * profile, premium and verified are public, so they can be read or set directly as well as
     * through their accessors.
     */
    @SerializedName("profile")
    public String profile;

    /**
     * premium and verified are ints, and when the JSON lacks the key Gson leaves them at 0.
     */
    @SerializedName("premium")
    public int premium;

    @SerializedName("verified")
    public int verified;

    @SerializedName("insta_url")
    private String instaUrl;

    @SerializedName("bio")
    private String bio;

    /**
     * review is held as text, the same as in VideoItem.
     */
    @SerializedName("review")
    private String review;


    public String getBio() {
        return bio;
    }

    public String getEmail() {
        return email;
    }

    public String getUserId() {
        return userId;
    }

    public int getVerified() {
        return verified;
    }

    public String getInstaUrl() {
        return instaUrl;
    }

    public String getPhone() {
        return phone;
    }

    public String getUserName() {
        return userName;
    }

    public int getPremium() {
        return premium;
    }

    public String getProfile() {
        return profile;
    }

    public String getStatus() {
        return status;
    }

    public String getReview() {
        return review;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVerified(int verified) {
        this.verified = verified;
    }

    public void setInstaUrl(String instaUrl) {
        this.instaUrl = instaUrl;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPremium(int premium) {
        this.premium = premium;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setReview(String review) {
        this.review = review;
    }
}
