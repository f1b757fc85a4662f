/*
 * Shows the stored picture of one device and lets the user replace it with a cropped photo. The
 * caller sets the device type and id before the view is created, because onCreateView already
 * calls showImage. showImage gets the picture bytes from the deployment that SelectionManager
 * holds for that type and id. The button starts the crop activity with this fragment as its
 * target, so the result comes back to onActivityResult. That method decodes the cropped image,
 * shrinks it if it is large, saves it through DeploymentHelper and then reloads the view from the
 * saved deployment.
 */
package eu.alvavan.zonescan.install.device.status;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import app.sensor.deployment.device.DeviceType;
import app.sensor.deployment.device.logger.LoggerDeployment2;
import app.sensor.deployment.device.node.NodeDeployment;
import measurement.repeater.RepeaterDeployment2;
import app.selection.SelectionManager;
import app.ui.base2.BaseFragment;
import app.util.AppUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import eu.alvavan.zonescan.install.InstallHelper;
import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.install.DeploymentHelper;

import java.io.FileNotFoundException;

public class DeviceImageFragment extends BaseFragment {

    private DeviceType deviceType;
    private int deviceId;

    private ImageView imageView;

    /**
     * Each device type reads from its own stats source: ALPHA from sample stats as a
     * LoggerDeployment2, LOGGER from timeline stats as a NodeDeployment, and REPEATER from trend
     * stats. The result is null when the type is unset or is another type, when no deployment has
     * this id, or when the deployment has no picture.
     */
    private byte[] loadImageData() {
        if (deviceType != null) {

            switch (deviceType) {
                case ALPHA: {
                    LoggerDeployment2 deployment = (LoggerDeployment2) SelectionManager.getInstance().getSampleStats().getDeployment(deviceId);
                    if ((deployment != null) && (deployment.getPicture() != null)) {
                        return deployment.getPicture().getImageData();
                    }
                    break;
                }
                case LOGGER: {
                    NodeDeployment deployment = (NodeDeployment) SelectionManager.getInstance().getTimelineStats().getDeployment(deviceId);
                    if ((deployment != null) && (deployment.getPicture() != null)) {
                        return deployment.getPicture().getImageData();
                    }
                    break;
                }
                case REPEATER: {
                    RepeaterDeployment2 deployment = (RepeaterDeployment2) SelectionManager.getInstance().getTrendStats().getDeployment(deviceId);
                    if ((deployment != null) && (deployment.getPicture() != null)) {
                        return deployment.getPicture().getImageData();
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * When there are no bytes, the view keeps whatever drawable it already shows.
     */
    private void showImage() {

        byte[] data = loadImageData();
        if (data != null) {
            imageView.setImageDrawable(new BitmapDrawable(getResources(), AppUtils.bytesToBitmap(data)));
        }
    }

    /**
     * Set before the view is created; showImage reads it in onCreateView.
     */
    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Defaults to 0 until set; it is used both to look up the picture and to save it.
     */
    public void setDeviceId(int deviceId) { this.deviceId = deviceId; }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only crop results are handled here; any other request code goes only to super.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            // The activity is needed for its content resolver, so an OK result that arrives while
            // the fragment is detached is dropped without a message.
            if ((resultCode == Activity.RESULT_OK) && (getActivity() != null)) {

                try {
                    Uri imageUri = result.getUri();
                    // The cropped image is read back from the URI that the crop library returns.
                    Bitmap bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(imageUri));

                    // downscale large images before they are stored
                    if (bitmap.getWidth() * bitmap.getHeight() > 120000) {
                        // The threshold compares total pixels: 400x300 is exactly 120000 and stays
                        // as it is, while 401x300 is scaled.
                        bitmap = InstallHelper.scaleBitmap(bitmap);
                    }

                    if (bitmap != null) {
                        // showImage reads the picture back through SelectionManager instead of
                        // using this bitmap, so it must run after the save to show the new image.
                        new DeploymentHelper().savePicture(deviceId, deviceType, bitmap);
                        showImage();
                    }

                }
                catch (FileNotFoundException ex) {
                    // Raised when the cropped file's URI cannot be opened.
                    Toast.makeText(getActivity(), R.string.Image_not_loaded, Toast.LENGTH_LONG).show();
                }
            }
            else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A crop error gets the same message; a cancelled crop shows nothing.
                Toast.makeText(getActivity(), R.string.Image_not_loaded, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_device_drawable, container, false);
        imageView = view.findViewById(R.id.ivDeviceImage);

        FloatingActionButton btUpdateImage = view.findViewById(R.id.btUpdateImage);
        if (getActivity() != null) {
            // Passing this fragment to start routes the crop result to this fragment's
            // onActivityResult. The listener is attached only if an activity exists when the view
            // is created.
            btUpdateImage.setOnClickListener(v -> CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).start(getActivity(), this));
        }

        showImage();
        return view;
    }

}
