/*
 * Builds a Retrofit client with a Gson converter and 60-second read and connect timeouts, and
 * returns a SwUserService implementation backed by it. Every getService call builds a new client
 * and overwrites the static retrofit field.
 */
package com.pelvidor.clipsforbgmi.mvmaker.Retrofit;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    public static Retrofit retrofit = null;

    public static SwUserService getService() {
        // The timeouts are set on this builder, which Retrofit uses as its client.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(60L, TimeUnit.SECONDS);
        builder.connectTimeout(60L, TimeUnit.SECONDS);
        // Paths in SwUserService resolve against this base URL; Retrofit rejects one without a
        // trailing slash.
        String BASE_URL = "http://clips.example/";
        retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(builder.build())
                .build();

        return retrofit.create(SwUserService.class);
    }

}
