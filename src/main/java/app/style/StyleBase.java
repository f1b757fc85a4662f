package app.style;

/**
 * Plain holder of marker style values. No setter checks its input, so negative or zero values are
 * stored as given.
 */
public class StyleBase {

    /**
     * Offset starts at 0 and scale at 1, so an untouched style applies no shift and no scaling.
     */
    private double offset = 0.0;
    private double scale = 1.0d;

    private int color;
    private int radius;
    private int strokeWidth = 1;
    /**
     * Alpha defaults to 75 and stroke width to 1, while color and radius default to 0.
     */
    private int alpha = 75;

    /**
     * Get the alpha value for this style marker.
     *
     * @return the alpha value.
     */
    public int getAlpha() {
        return alpha;
    }

    /**
     * Get the radius for this style marker.
     *
     * @return the radius.
     */
    public int getRadius() {
        return radius;
    }

    /**
     * Get the offset for this style marker.
     *
     * @return the offset.
     */
    public double getOffset() {
        return offset;
    }

    /**
     * Get the scale for this style marker.
     *
     * @return the scale.
     */
    public double getScale() {
        return scale;
    }

    /**
     * Get the colour value for this style marker.
     *
     * @return the colour value.
     */
    public int getColor() {
        return color;
    }

    /**
     * Get the stroke width value for this style marker.
     *
     * @return the stroke width value.
     */
    public int getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Sets the radius for this style marker.
     *
     * @param radius - the radius to set.
     */
    public void setRadius(int radius) {
        this.radius = radius;
    }

    /**
     * Sets the offset for this style marker.
     *
     * @param offset - the offset to set.
     */
    public void setOffset(double offset) {
        this.offset = offset;
    }

    /**
     * Sets the scale for this style marker.
     *
     * @param scale - the scale to set.
     */
    public void setScale(double scale) {
        this.scale = scale;
    }

    /**
     * Sets the colour for this style marker.
     *
     * @param color - the colour to set.
     */
    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Sets the stroke width for this style marker.
     *
     * @param strokeWidth - the stroke width to set.
     */
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
}
