/*
 * Holds one row of the project list: the server project id, the name, the server and local flags,
 * plus counts inherited from ProjectCounts. It is Parcelable so it can travel in Bundles.
 * writeToParcel and the Parcel constructor must keep the same order: an int array of exactly four
 * values (id, alphas, repeaters, loggers), then two flag bytes, then the name.
 */
package app.project;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Project list item.
 */

public class ProjectItem extends ProjectCounts implements Parcelable
{
    /**
     * Used as the key for measurement-store lookups and as the server project id in the list
     * screen.
     */
    private Integer zsNetId;
    private String name;

    // server project meta-data
    private boolean onServer = false;
    private boolean local = false;

    /**
     * Android rebuilds parcelled objects through a public static field that must be named CREATOR.
     */
    public static final Parcelable.Creator<ProjectItem> CREATOR = new Parcelable.Creator<ProjectItem>()
    {
        public ProjectItem createFromParcel(Parcel in) {
            return new ProjectItem(in);
        }

        public ProjectItem[] newArray(int size) {
            return new ProjectItem[size];
        }
    };

    /** Project ID on server */
    public Integer getZsNetId()
    {
        return zsNetId;
    }

    public String getName()
    {
        return name;
    }

    public boolean isLocal()
    {
        return local;
    }

    /**
     * Is project hosted on the server?
     */
    boolean isOnServer()
    {
        return onServer;
    }

    public void setLocal(boolean local)
    {
        this.local = local;
    }

    /** Set server project ID */
    public void setZsNetId(Integer projectId)
    {
        this.zsNetId = projectId;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    void setOnServer(boolean onServer)
    {
        this.onServer = onServer;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The id travels packed with the three counts; the reading side allocates exactly four
        // slots, so adding a value here means changing both sides.
        dest.writeIntArray(new int[] { getZsNetId(), getAlphas(), getRepeaters(), getLoggers() });
        // Booleans are written as 1 or 0 and read back as "non-zero means true".
        dest.writeByte((byte) (isOnServer() ? 1 : 0));
        dest.writeByte((byte) (isLocal() ? 1 : 0));
        dest.writeString(getName());
    }

    /**
     * The server and local flags start false; the parcel constructor and the setters change them.
     */
    ProjectItem(Integer zsNetId, String name)
    {
        this.zsNetId = zsNetId;
        this.name = name;
    }

    private ProjectItem(Parcel in)
    {
        // The length must equal the four values written, because readIntArray fills a caller-sized
        // array.
        int[] data = new int[4];
        in.readIntArray(data);
        setZsNetId(data[0]);
        setAlphas(data[1]);
        setRepeaters(data[2]);
        setLoggers(data[3]);

        setOnServer(in.readByte() != 0);
        setLocal(in.readByte() != 0);

        setName(in.readString());
    }
}
