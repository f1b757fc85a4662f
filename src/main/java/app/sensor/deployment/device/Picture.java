/*
 * Stored image tied to a deployment: raw bytes with a MIME type, linked by passing the Deployment
 * object.
 */
package app.sensor.deployment.device;

import androidx.annotation.NonNull;

import app.operating.AreaRecord;

public interface Picture extends AreaRecord
{
    void setDeployment(@NonNull Deployment<?, ?> deployment);

    byte[] getImageData();

    void setMimeType(String value);

    void setImageData(byte[] value);
}
