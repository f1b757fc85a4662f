/*
 * Holds one device's firmware update state, keyed by serial number. The serial number and transfer
 * progress are fixed when the object is built. The current and new major and minor version numbers
 * are filled in later through the setters, and each reads 0 until its setter runs.
 */
package app.galnezo;

public class FirmwareUpdateStatus {
	private int currentMajorVersion, newMinorVersion, newMajorVersion, currentMinorVersion, serialNo;
	private TransferState updateProgress;

	/**
	 * Package-private, so only classes in this package create instances. The four version fields
	 * stay at 0 here.
	 */
	FirmwareUpdateStatus(int serialNo, TransferState updateProgress) {
		this.serialNo = serialNo;
		this.updateProgress=updateProgress;
	}

	public int getCurrentMajorVersion() {
		return currentMajorVersion;
	}

	public int getNewMinorVersion() {
		return newMinorVersion;
	}

	public int getNewMajorVersion() {
		return newMajorVersion;
	}

	public int getCurrentMinorVersion() {
		return currentMinorVersion;
	}

	public int getSerialNo() {
		return serialNo;
	}

	public TransferState getUpdateProgress() {
		return updateProgress;
	}

	public void setCurrentMajorVersion(int currentMajorVersion) {
		this.currentMajorVersion = currentMajorVersion;
	}

	public void setNewMinorVersion(int newMinorVersion) {
		this.newMinorVersion = newMinorVersion;
	}

	public void setNewMajorVersion(int newMajorVersion) {
		this.newMajorVersion = newMajorVersion;
	}

	public void setCurrentMinorVersion(int currentMinorVersion) {
		this.currentMinorVersion = currentMinorVersion;
	}
	@Override
	public String toString() {
		return "FirmwareUpdateStatus{" +
				"serialNo=" + serialNo +
				", updateProgress=" + updateProgress +
				", newMajorVersion=" + newMajorVersion +
				", currentMajorVersion=" + currentMajorVersion +
				'}';
	}

}
