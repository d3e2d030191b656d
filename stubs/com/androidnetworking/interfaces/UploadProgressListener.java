// Stand-in for Fast Android Networking (com.androidnetworking), written for this project.
package com.androidnetworking.interfaces;

/** Called on the main thread while the request body is sent. */
public interface UploadProgressListener {

    void onProgress(long bytesUploaded, long totalBytes);
}
