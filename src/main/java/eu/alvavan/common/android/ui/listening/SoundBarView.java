/*
 * Draws a filled rectangle in the paint's colour over the image. It runs from a settable gap below
 * the top down to the bottom edge, so the bar's height is the view height minus that gap.
 */
package eu.alvavan.common.android.ui.listening;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SoundBarView extends AppCompatImageView {
    private Paint paint = new Paint();

    /**
     * Pixels left unpainted above the bar; in a 100-pixel-tall view a gap of 30 fills rows 30 to
     * 100.
     */
    private int barGapFromTop;

    public SoundBarView(Context _Context, AttributeSet _AttrSet) {
        super(_Context, _AttrSet);
    }

    public void setBarGapFromTop(int _BarGapFromTop) {
        barGapFromTop = _BarGapFromTop;
    }

    public void setColor(int _Color) {
        paint.setAntiAlias(true);
        paint.setColor(_Color);
    }

    @Override
    public void onDraw(Canvas _Canvas) {
        super.onDraw(_Canvas);
        _Canvas.drawRect(0, barGapFromTop, getWidth(), getHeight(), paint);
    }
}
