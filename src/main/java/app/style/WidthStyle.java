/*
 * Style adding a float width, separate from the inherited stroke width.
 */
package app.style;

public class WidthStyle extends StyleBase{

    private float width;

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }
}
