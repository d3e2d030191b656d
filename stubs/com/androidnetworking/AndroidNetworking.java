// Stand-in for Fast Android Networking (com.androidnetworking), written for this project.
// Only what the app calls; the requests are made with OkHttp (see common.ANRequest).
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

public final class AndroidNetworking {

    private AndroidNetworking() {
    }

    /** Nothing has to be set up: the shared OkHttp client is made on the first request. */
    public static void initialize(Context context) {
    }

    /** Starts a multipart/form-data POST to the url. */
    public static ANRequest.MultiPartBuilder upload(String url) {
        return new ANRequest.MultiPartBuilder(url);
    }
}
