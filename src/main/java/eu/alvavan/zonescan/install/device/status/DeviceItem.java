/*
 * Parcelable row model for a device in the status lists. The builder fills it through its
 * constructor and package-private setters, and the subclasses add type-specific fields and
 * override isAssigned. Each nullable field goes into the parcel as a flag byte, followed by its
 * value when present, in the order id, serialNo, reachabilityCount, rssi and coord. The device
 * type name comes last. The private Parcel constructor reads them back in exactly that order, so a
 * change to one side must be made to the other as well.
 */
package eu.alvavan.zonescan.install.device.status;

import android.os.Parcel;
import android.os.Parcelable;

import app.geo.model.GeoCoord;

import app.sensor.deployment.device.DeviceType;

public class DeviceItem implements Parcelable {

    private DeviceType deviceType;
    private Integer id;
    private Integer serialNo;
    private String name;
    private GeoCoord coord;

    private Integer reachabilityCount;
    private Integer rssi;

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public Integer getId() {
        return id;
    }

    public GeoCoord getCoord() {
        return coord;
    }

    public Integer getSerialNo() {
        return serialNo;
    }

    public String getName() {
        return name;
    }

    public Integer getReachabilityCount() {
        return reachabilityCount;
    }

    // a count of 0 means fully reachable, 5 means unreachable
    public String getReachabilityText() {
        // Integer division: a count of 2 gives (5-2)*100/5 = 60%, and 1 gives 80%. A null count
        // gives "-". A count outside 0 to 5 leaves the 0 to 100 range, so 6 gives -20%.
        return reachabilityCount != null ? ((5 - reachabilityCount) * 100 / 5) + "%" : "-";
    }

    public String getRssiText() {
        // An RSSI of 0 is shown like a missing one, as "-"; a value of -85 shows as "-85".
        return rssi != null && rssi != 0 ? Integer.toString(rssi) : "-";
    }

    public Integer getRssi() {
        return rssi;
    }

    /**
     * The base type always counts as assigned; LoggerItem and RepeaterItem override this with
     * their own rules.
     */
    public boolean isAssigned() {
        return true;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Package-private like the other setters it sits with, so only code in this package, such as
     * DeviceItemBuilder, fills these values.
     */
    void setCoord(GeoCoord coord) {
        this.coord = coord;
    }

    public void setSerialNo(Integer serialNo) {
        this.serialNo = serialNo;
    }

    public void setName(String name) {
        this.name = name;
    }

    void setReachabilityCount(Integer reachabilityCount) {
        this.reachabilityCount = reachabilityCount;
    }

    void setRssi(Integer rssi) {
        this.rssi = rssi;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Flag byte 0 stands for null; 1 is followed by the int value. The same pattern repeats
        // for the next three fields.
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(id);
        }

        if (serialNo == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(serialNo);
        }

        if (reachabilityCount == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(reachabilityCount);
        }

        if (rssi == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(rssi);
        }

        if (coord == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            // Latitude is written before longitude; the reader passes two readDouble calls to
            // GeoCoord, and Java evaluates them left to right, so the same order is kept.
            dest.writeDouble(coord.getLat());
            dest.writeDouble(coord.getLon());
        }

        // Writing requires a non-null device type, because name() is called on it.
        dest.writeString(deviceType.name());
    }

    public static final Parcelable.Creator<DeviceItem> CREATOR = new Parcelable.Creator<DeviceItem>() {
        @Override
        public DeviceItem createFromParcel(Parcel source) {
            return new DeviceItem(source);
        }

        @Override
        public DeviceItem[] newArray(int size) {
            return new DeviceItem[size];
        }
    };

    /**
     * Only the type, id and serial are set here; coord, reachability, RSSI and name are filled in
     * later through the setters.
     */
    public DeviceItem(DeviceType deviceType, Integer id, Integer serialNo) {
        this.deviceType = deviceType;
        this.id = id;
        this.serialNo = serialNo;
    }

    /**
     * Reads each flag, and the value when the flag is set, in the order writeToParcel wrote them.
     */
    private DeviceItem(Parcel in) {

        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readInt();
        }

        if (in.readByte() == 0) {
            serialNo = null;
        } else {
            serialNo = in.readInt();
        }

        if (in.readByte() == 0) {
            reachabilityCount = null;
        } else {
            reachabilityCount = in.readInt();
        }

        if (in.readByte() == 0) {
            rssi = null;
        } else {
            rssi = in.readInt();
        }

        if (in.readByte() == 0) {
            coord = null;
        } else {
            coord = new GeoCoord(in.readDouble(), in.readDouble());
        }

        String devTypeText = in.readString();
        // valueOf throws if the stored name is not a constant of DeviceType.
        deviceType = devTypeText != null ? DeviceType.valueOf(devTypeText) : null;
    }

}
