// Stand-in for Fast Android Networking (com.androidnetworking), written for this project.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import org.json.JSONObject;

/** Called on the main thread with the parsed reply or the error. */
public interface JSONObjectRequestListener {

    void onResponse(JSONObject response);

    void onError(ANError anError);
}
