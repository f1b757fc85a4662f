/*
 * Stores one image for an Alpha deployment as raw bytes with its MIME type. The unique foreign key
 * allows at most one picture per deployment, and the picture is deleted with the deployment.
 * AlphaDeployment reads it back through its foreign collection and getPicture.
 */
package eu.alvavan.common.android.model.db;

import androidx.annotation.NonNull;

import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.Picture;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

public class AlphaPicture implements Picture {

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Back-reference to deployment picture.
     */
    @DatabaseField(canBeNull = false, unique = true,
            columnDefinition = "integer references alphaDeployment(id) on delete cascade", foreign = true)
    private AlphaDeployment alphaDeployment;

    /**
     * Raw image data.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.BYTE_ARRAY)
    private byte[] imageData;

    /**
     * Mime type of image data.
     */
    @DatabaseField(canBeNull = false)
    private String mimeType;

    public AlphaPicture() {}

    /**
     * @return linked deployment
     */
    public Deployment<?, ?> getDeployment() {
        return alphaDeployment;
    }

    public Integer getId() {
        return id;
    }

    public byte[] getImageData() {
        return this.imageData;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    /**
     * @param deployment must be AlphaDeployment
     */
    public void setDeployment(@NonNull Deployment<?, ?> deployment) {

        // A non-AlphaDeployment argument throws ClassCastException.
        this.alphaDeployment = (AlphaDeployment) deployment;
    }

    public void setId(int id) {

        this.id = id;
    }


    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }


    /**
     * Sets only the bytes; mimeType and deployment are non-null columns, so both must be set
     * before the row is created.
     */
    public AlphaPicture(byte[] raw_data) {
        setImageData(raw_data);
    }


}
