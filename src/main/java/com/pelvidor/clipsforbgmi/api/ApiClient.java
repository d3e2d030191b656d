/*
 * Builds one Retrofit-backed Api with a Gson converter on the first getService call, and returns
 * that same instance afterwards.
 */
package com.pelvidor.clipsforbgmi.api;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    public static Api service;

    public static Api getService(){

        if(service == null) {
            // The base URL ends with "/" so that Retrofit resolves default.php beneath that path.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://videos.example/tiktok/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            service = retrofit.create(Api.class);
        }

        return service;
    }
}
