// Stand-in for Android Image Cropper (com.theartofdev.edmodo.cropper), written for this project.
// Only the result type that the app reads; there is no crop view.
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

public final class CropImageView {

    private CropImageView() {
    }

    public static class CropResult {
        private final Uri uri;
        private final Exception error;

        CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        /** The file Uri of the cropped JPEG, or null on error. */
        public Uri getUri() {
            return uri;
        }

        /** Why cropping failed, or null. */
        public Exception getError() {
            return error;
        }
    }
}
