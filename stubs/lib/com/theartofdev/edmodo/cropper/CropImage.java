/*
 * This stub's request and error codes are 301 and 302, unlike the published library, which uses
 * 203 and 204, so results here only match code that reads these constants.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for the image-crop library's entry point (com.theartofdev.edmodo.cropper, served by no
 * registry): only the members the app calls. {@link #activity()} builds the request that starts
 * {@link CropImageActivity} for a result; the result intent carries the URI of the cropped image,
 * which {@link #getActivityResult(Intent)} reads back.
 */
public final class CropImage {

    /** Request code of the crop activity. */
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 301;

    /** Result code of the crop activity when the image could not be read or written. */
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 302;

    static final String EXTRA_GUIDELINES = "cropper.guidelines";
    static final String EXTRA_RESULT_URI = "cropper.result.uri";

    private CropImage() {
    }

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /**
     * The result of the crop activity, or null when it returned no intent.
     */
    public static CropImageView.CropResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        return new CropImageView.CropResult((Uri) data.getParcelableExtra(EXTRA_RESULT_URI));
    }

    /**
     * Options of one crop request.
     */
    public static final class ActivityBuilder {
        private CropImageView.Guidelines guidelines;

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            this.guidelines = guidelines;
            return this;
        }

        /**
         * Starts the crop activity; its result goes to the fragment's onActivityResult with
         * {@link #CROP_IMAGE_ACTIVITY_REQUEST_CODE}.
         */
        public void start(Context context, Fragment fragment) {
            Intent intent = new Intent(context, CropImageActivity.class);
            if (guidelines != null) {
                intent.putExtra(EXTRA_GUIDELINES, guidelines.name());
            }
            fragment.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }
}
