/*
 * Holds a double array together with the tag and weight fields inherited from Sample. The
 * constructor and clone each copy the array, so a series never shares storage with the caller.
 */
package data.series;

public class DoubleSeries extends Sample implements Snapshot {

    private double[] values;
    public DoubleSeries(double[] ds, int tag, double weight) {
        this.values = ds != null ? ds.clone() : null;
        this.tag = tag;
        this.weight = weight;
    }

    public Snapshot clone() {
        double[] v;
        if(this.values != null) {
            int childCount = this.size();
            v = new double[childCount];
            System.arraycopy(this.values, 0, v, 0, childCount);
        } else {
            v = null;
        }

        return new DoubleSeries(v, this.tag, this.weight);
    }

    public int size() {
        // A null array counts as size zero, and clone keeps it null.
        return this.values != null ? this.values.length : 0;
    }
}
