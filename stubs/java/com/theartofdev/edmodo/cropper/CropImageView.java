// Stand-in for android-image-cropper's CropImageView (com.theartofdev.edmodo, not served): only the nested types the app uses, not the real thing.
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

/**
 * Unlike the real CropImageView, which is a crop widget placed in layouts, this stub is no View
 * and cannot be built; only its nested types are usable.
 */
public class CropImageView {

    private CropImageView() {
    }

    /** When the crop window shows its guide lines. */
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }

    /** A finished crop: the URI of the cropped image, or the error that stopped it. */
    public static class CropResult {
        private final Uri uri;
        private final Exception error;

        CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }

        public boolean isSuccessful() {
            return error == null;
        }
    }
}
