/*
 * Plain holder for an NB-IoT registration record. Setters store each value exactly as the string
 * received, and getters return them unparsed, with the status and detail getters reading the ECL
 * and band fields.
 */
package eu.alvavan.zonescan.install.device.status;

/**
 * An NB-IoT logger's network registration as the server reports it (NetworkRegDownloader): the
 * coverage enhancement level is the registration status, the band in use its detail.
 */
public class NbIotInfo {

    /**
     * Every field stays null until its setter is called; no getter substitutes a default.
     */
    private String serialNo;
    private String regEcl;
    private String regUsedBand;
    private String signalPower;
    private String modemInfo;

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public void setRegEcl(String regEcl) {
        this.regEcl = regEcl;
    }

    public void setRegUsedBand(String regUsedBand) {
        this.regUsedBand = regUsedBand;
    }

    public void setSignalPower(String signalPower) {
        this.signalPower = signalPower;
    }

    public void setModemInfo(String modemInfo) {
        this.modemInfo = modemInfo;
    }

    public String getSignalPower() {
        return signalPower;
    }

    public String getRegStatus() {
        return regEcl;
    }

    public String getRegDetails() {
        return regUsedBand;
    }
}
