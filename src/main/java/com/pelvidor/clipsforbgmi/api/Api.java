/*
 * Declares the Retrofit endpoints of the backend. Every call is a GET to default.php, and the type
 * query parameter selects the action. The other parameters carry the page number, device id,
 * search text, language or user id. Responses are JSON arrays that the Gson converter maps into
 * lists of model objects. Retrofit leaves out any query parameter whose value is null.
 */
package com.pelvidor.clipsforbgmi.api;

import com.pelvidor.clipsforbgmi.model.Category;
import com.pelvidor.clipsforbgmi.model.Language;
import com.pelvidor.clipsforbgmi.model.UserProfile;
import com.pelvidor.clipsforbgmi.model.VideoItem;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface Api {

    /**
     * Paged feed: page, device-id, type and lang are sent in the query string exactly as passed.
     */
    @GET("default.php")
    Call<List<VideoItem>> getVideosList(@Query("page") int page,
                                        @Query("device-id") String deviceId,
                                        @Query("type") String type,
                                        @Query("lang") String language);

    /**
     * Takes the same parameters as getVideosList plus the search text in s.
     */
    @GET("default.php")
    Call<List<VideoItem>> getSearchResult(@Query("page") int page,
                                        @Query("device-id") String deviceId,
                                        @Query("type") String type,
                                        @Query("s") String query,
                                        @Query("lang") String language);

    /**
     * Has the same parameter set and query names as getSearchResult, so the type value passed
     * decides what the server returns.
     */
    @GET("default.php")
    Call<List<VideoItem>> getCategoriesVideos(@Query("page") int page,
                                              @Query("device-id") String deviceId,
                                              @Query("type") String type,
                                              @Query("s") String query,
                                              @Query("lang") String language);

    /**
     * Takes no paging, so a single request returns the whole category list.
     */
    @GET("default.php")
    Call<List<Category>> getCategoriesList(@Query("type") String type);

    @GET("default.php")
    Call<List<Language>> getLanguageList(@Query("type") String type);

    /**
     * A profile lookup returns a list, even when only one entry is expected.
     */
    @GET("default.php")
    Call<List<UserProfile>> getProfile(@Query("id") String userId,
                                       @Query("type") String type);

    @GET("default.php")
    Call<List<VideoItem>> getMyVideos(@Query("page") int page,
                                                      @Query("id") String userId,
                                                      @Query("type") String type,
                                                      @Query("device-id") String deviceId);

    @GET("default.php")
    Call<List<VideoItem>> getUserVideos(@Query("page") int page,
                                      @Query("id") String userId,
                                      @Query("type") String type,
                                      @Query("device-id") String deviceId);

    /**
     * Unlike getUserVideos, this call sends no id parameter, only page, type and device-id.
     */
    @GET("default.php")
    Call<List<VideoItem>> getUserLikedVideos(@Query("page") int page,
                                             @Query("type") String type,
                                             @Query("device-id") String deviceId);
}
