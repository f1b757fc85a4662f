/*
 * Stores one image as raw bytes with its MIME type, linked to a RepeaterDeployment. The unique
 * foreign key allows at most one picture per deployment, and the row is deleted together with its
 * deployment. Both the image data and the MIME type are non-null columns, so each must be set
 * before the row is inserted.
 */
package eu.alvavan.common.android.model.db;

import androidx.annotation.NonNull;

import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.Picture;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

/**
 * This class defines the table <tt>repeaterPicture</tt>.
 */
public class RepeaterPicture implements Picture {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(canBeNull = false, dataType = DataType.BYTE_ARRAY)
	private byte[] imageData;

	@DatabaseField(canBeNull = false)
	private String mimeType;

	@DatabaseField(canBeNull = false, columnDefinition = "integer references repeaterDeployment(id) on delete cascade", foreign = true, unique = true)
	private RepeaterDeployment repeaterDeployment;

	public RepeaterPicture() {
		// needed by ORMLite
	}

	/**
	 * Sets only the image bytes; the MIME type stays null until setMimeType is called.
	 */
	public RepeaterPicture(byte[] imageData) {
		setImageData(imageData);
	}

	public Deployment<?, ?> getDeployment() {
		return repeaterDeployment;
	}

	@Override
	public Integer getId() {
		return this.id;
	}

	@Override
	public byte[] getImageData() {
		return this.imageData;
	}

	public String getMimeType() {
		return this.mimeType;
	}

	@Override
	public void setDeployment(@NonNull Deployment<?, ?> deployment) {
		// Cast to the concrete RepeaterDeployment, so other Deployment implementations throw
		// ClassCastException.
		this.repeaterDeployment = (RepeaterDeployment) deployment;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}

	@Override
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

}
