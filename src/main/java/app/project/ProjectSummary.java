/*
 * Parcelable area summary: an id and name plus the three counts inherited from ProjectCounts. The
 * four Integers travel as one int array in a fixed order followed by the name, and the Parcel
 * constructor reads them back in exactly that order.
 */
package app.project;

import android.os.Parcel;
import android.os.Parcelable;

public class ProjectSummary extends ProjectCounts implements Parcelable {

    public static final Parcelable.Creator<ProjectSummary> CREATOR =
            new Parcelable.Creator<ProjectSummary>() {
                public ProjectSummary createFromParcel(Parcel in) {
                    return new ProjectSummary(in);
                }

                public ProjectSummary[] newArray(int size) {
                    return new ProjectSummary[size];
                }
            };

    private Integer projectId;
    private String projectName;

    ProjectSummary(final Integer projectId, final String projectName) {
        this.projectId = projectId;
        this.projectName = projectName;
    }

    public Integer getProjectId() {
        return projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is id, alphas, repeaters, loggers, and the Parcel constructor must use the same
        // order; all four must be non-null because they are unboxed into the array.
        int[] integers = {getProjectId(), getAlphas(), getRepeaters(), getLoggers()}; // ints
        dest.writeIntArray(integers);
        dest.writeString(getProjectName()); // Strings
    }

    protected ProjectSummary(Parcel in) {
        // The length 4 must match the array written in writeToParcel.
        int[] integers = new int[4];
        in.readIntArray(integers); // ints
        setProjectId(integers[0]);
        setAlphas(integers[1]);
        setRepeaters(integers[2]);
        setLoggers(integers[3]);
        setProjectName(in.readString()); // Strings
    }
}
