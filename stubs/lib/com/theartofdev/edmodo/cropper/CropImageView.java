package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the image-crop library's crop view (see {@link CropImage}): shows a bitmap scaled
 * to fit, with a crop window the user moves by dragging inside it and resizes by dragging a
 * corner; with {@link Guidelines#ON} the window shows lines at its thirds.
 * {@link #getCroppedImage()} cuts the window's part out of the bitmap.
 */
public class CropImageView extends View {

    /** Whether the crop window shows guide lines. */
    public enum Guidelines {
        /**
         * Only ON exists in this stub, while the library's Guidelines also has OFF and ON_TOUCH
         * and its view defaults to ON_TOUCH; here guidelines start as null, so no lines are drawn
         * until setGuidelines(ON) is called.
         */
        ON
    }

    /** The outcome of a crop: the URI of the cropped image. */
    public static class CropResult {
        /**
         * This stub's result holds only a URI, whereas the library's CropResult also carries the
         * cropped bitmap, the crop rectangle, the rotation and any error.
         */
        private final Uri uri;

        CropResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }

    private static final int MOVE = -1;
    private static final int NONE = -2;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final Matrix matrix = new Matrix();
    private final RectF imageRect = new RectF();
    private final RectF window = new RectF();
    private final float touchRadius;
    private final float minSize;
    private Bitmap bitmap;
    private Guidelines guidelines;
    private int dragging = NONE;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        touchRadius = 24 * density;
        minSize = 48 * density;
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
        shadePaint.setColor(Color.argb(140, 0, 0, 0));
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        layoutImage();
        invalidate();
    }

    /**
     * The part of the bitmap under the crop window, or null when no bitmap is shown.
     */
    public Bitmap getCroppedImage() {
        if (bitmap == null || imageRect.isEmpty()) {
            return null;
        }
        float scale = bitmap.getWidth() / imageRect.width();
        int x = Math.max(0, Math.round((window.left - imageRect.left) * scale));
        int y = Math.max(0, Math.round((window.top - imageRect.top) * scale));
        int w = Math.min(bitmap.getWidth() - x, Math.round(window.width() * scale));
        int h = Math.min(bitmap.getHeight() - y, Math.round(window.height() * scale));
        return Bitmap.createBitmap(bitmap, x, y, Math.max(1, w), Math.max(1, h));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    /** Fits the bitmap into the view and starts with a window over the whole image. */
    private void layoutImage() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        RectF source = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.setRectToRect(source, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        matrix.mapRect(imageRect, source);
        window.set(imageRect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, matrix, null);
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, window.top, shadePaint);
        canvas.drawRect(imageRect.left, window.bottom, imageRect.right, imageRect.bottom, shadePaint);
        canvas.drawRect(imageRect.left, window.top, window.left, window.bottom, shadePaint);
        canvas.drawRect(window.right, window.top, imageRect.right, window.bottom, shadePaint);
        canvas.drawRect(window, framePaint);
        if (guidelines == Guidelines.ON) {
            for (int i = 1; i < 3; i++) {
                float x = window.left + window.width() * i / 3;
                float y = window.top + window.height() * i / 3;
                canvas.drawLine(x, window.top, x, window.bottom, framePaint);
                canvas.drawLine(window.left, y, window.right, y, framePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = cornerAt(x, y);
                if (dragging == NONE && window.contains(x, y)) {
                    dragging = MOVE;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging == MOVE) {
                    float dx = Math.max(imageRect.left - window.left, Math.min(imageRect.right - window.right, x - lastX));
                    float dy = Math.max(imageRect.top - window.top, Math.min(imageRect.bottom - window.bottom, y - lastY));
                    window.offset(dx, dy);
                } else if (dragging >= 0) {
                    moveCorner(dragging, x, y);
                }
                invalidate();
                break;
            default:
                dragging = NONE;
                break;
        }
        lastX = x;
        lastY = y;
        return dragging != NONE;
    }

    /** Corner 0..3 (top left, top right, bottom right, bottom left) near the point, or NONE. */
    private int cornerAt(float x, float y) {
        float[][] corners = {{window.left, window.top}, {window.right, window.top},
                {window.right, window.bottom}, {window.left, window.bottom}};
        for (int i = 0; i < corners.length; i++) {
            if (Math.abs(corners[i][0] - x) <= touchRadius && Math.abs(corners[i][1] - y) <= touchRadius) {
                return i;
            }
        }
        return NONE;
    }

    private void moveCorner(int corner, float x, float y) {
        if (corner == 0 || corner == 3) {
            window.left = Math.max(imageRect.left, Math.min(x, window.right - minSize));
        } else {
            window.right = Math.min(imageRect.right, Math.max(x, window.left + minSize));
        }
        if (corner == 0 || corner == 1) {
            window.top = Math.max(imageRect.top, Math.min(y, window.bottom - minSize));
        } else {
            window.bottom = Math.min(imageRect.bottom, Math.max(y, window.top + minSize));
        }
    }
}
