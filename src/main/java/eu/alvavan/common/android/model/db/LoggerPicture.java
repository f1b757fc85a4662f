package eu.alvavan.common.android.model.db;

import androidx.annotation.NonNull;

import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.Picture;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Models a picture of a {@link LoggerDeployment}.
 */
@DatabaseTable
public class LoggerPicture implements Picture {
    /** The primary key. */
    @DatabaseField(generatedId = true)
    private int id;

    /** The byte array of the picture binary data. */
    @DatabaseField(canBeNull = false, dataType = DataType.BYTE_ARRAY)
    private byte[] imageData;

    /** The stored mimetype of the picture */
    @DatabaseField(canBeNull = false)
    private String mimeType;

    /** The logger deployment assigned to this picture. */
    @DatabaseField(canBeNull = false,
            unique = true,
            foreign = true,
            columnDefinition = "integer references loggerdeployment(id) on delete cascade")
    private LoggerDeployment loggerDeployment;

    public LoggerPicture() {
        // Required for ORMLite
    }

    public Deployment<?, ?> getDeployment() {
        return loggerDeployment;
    }

    @Override
    public byte[] getImageData() {
        // Returns the stored array itself, not a copy, so changes by the caller alter this
        // picture's data.
        return imageData;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public String getMimeType() {
        return mimeType;
    }

    @Override
    public void setDeployment(@NonNull Deployment<?, ?> deployment) {
        // Only LoggerDeployment is accepted; any other Deployment throws ClassCastException.
        loggerDeployment = (LoggerDeployment) deployment;
    }

    @Override
    public void setImageData(byte[] imageData) {
        // Keeps the caller's array by reference, so later changes to it show up here.
        this.imageData = imageData;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Creates a new logger picture for a logger deployment.
     *
     * @param imageData The binary image data.
     */
    public LoggerPicture(byte[] imageData) {
        // Only the image data is set. The MIME type and deployment are declared not null and must
        // be set before the row is inserted.
        setImageData(imageData);
    }

}
