/*
 * Declares the three POST calls the activities make, each sending a Gson JsonObject as the JSON
 * body and receiving a model parsed by the converter ApiClient installs. getCatVideo and
 * getSearchedVideo post to the same path, so only the fields the caller puts in the body tell the
 * requests apart.
 */
package com.pelvidor.clipsforbgmi.mvmaker.Retrofit;

import com.pelvidor.clipsforbgmi.api.model.CategoryResponse;
import com.pelvidor.clipsforbgmi.api.model.ClipResponse;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface SwUserService {

    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @POST("getallcategory.php")
    Call<CategoryResponse> getAllCategory(@Body JsonObject clipRequest);


    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @POST("getdatacategorywise1.php")
    Call<ClipResponse> getCatVideo(@Body JsonObject clipRequest);

    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @POST("getdatacategorywise1.php")
    Call<ClipResponse> getSearchedVideo(@Body JsonObject clipRequest);


}
