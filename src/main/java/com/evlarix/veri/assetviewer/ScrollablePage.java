package com.evlarix.veri.assetviewer;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image page that zooms with a pinch or a double tap, up to maxZoom, and pans while zoomed if
 * scrollEnabled. A single tap goes to the click listener. Unzoomed it draws with its own scale
 * type; zoomed it draws through a matrix that starts from that scale type's fit.
 */
public class ScrollablePage extends ImageView {
    public boolean scrollEnabled = true;

    private float maxZoom = 3f;
    private float zoom = 1f;
    private ScaleType baseScaleType = ScaleType.FIT_CENTER;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ScrollablePage(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoomBy(isZoomed() ? 1f / zoom : 2f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scrollEnabled && isZoomed()) {
                    matrix.postTranslate(-dx, -dy);
                    fitTranslation();
                    setImageMatrix(matrix);
                }
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public boolean isZoomed() {
        return zoom > 1f;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        if (scaleType != ScaleType.MATRIX) {
            baseScaleType = scaleType;
        }
        super.setScaleType(scaleType);
    }

    /**
     * A new image (the full-size one replacing the thumbnail) starts unzoomed.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        if (zoom > 1f) {
            zoom = 1f;
            super.setScaleType(baseScaleType);
        }
        super.setImageDrawable(drawable);
    }

    /**
     * True while zoomed and the image still has hidden content on that side: direction < 0 asks
     * about the left edge, direction > 0 about the right.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (!isZoomed() || getDrawable() == null) {
            return false;
        }
        float[] values = new float[9];
        matrix.getValues(values);
        float left = values[Matrix.MTRANS_X];
        float right = left + getDrawable().getIntrinsicWidth() * values[Matrix.MSCALE_X];
        return direction < 0 ? left < -1f : right > getWidth() + 1f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        if (getDrawable() == null) {
            return;
        }
        float target = Math.max(1f, Math.min(maxZoom, zoom * factor));
        if (target == zoom) {
            return;
        }
        if (zoom == 1f) {
            // The fit the base scale type drew with is where the zoom starts.
            matrix.set(getImageMatrix());
            super.setScaleType(ScaleType.MATRIX);
        }
        matrix.postScale(target / zoom, target / zoom, focusX, focusY);
        zoom = target;
        if (zoom == 1f) {
            super.setScaleType(baseScaleType);
        } else {
            fitTranslation();
            setImageMatrix(matrix);
        }
    }

    /**
     * Keeps the image over the view: a side smaller than the view is centred, a larger one may not
     * leave a gap at either edge.
     */
    private void fitTranslation() {
        float[] values = new float[9];
        matrix.getValues(values);
        float width = getDrawable().getIntrinsicWidth() * values[Matrix.MSCALE_X];
        float height = getDrawable().getIntrinsicHeight() * values[Matrix.MSCALE_Y];
        float dx = fitOffset(values[Matrix.MTRANS_X], width, getWidth());
        float dy = fitOffset(values[Matrix.MTRANS_Y], height, getHeight());
        matrix.postTranslate(dx, dy);
    }

    private static float fitOffset(float position, float contentSize, float viewSize) {
        if (contentSize <= viewSize) {
            return (viewSize - contentSize) / 2f - position;
        }
        if (position > 0) {
            return -position;
        }
        if (position + contentSize < viewSize) {
            return viewSize - contentSize - position;
        }
        return 0;
    }
}
