/*
 * Switches the view to the MATRIX scale type on its first touch, seeding the matrix from the
 * current image matrix so the picture does not jump. Every event goes to a ScaleGestureDetector,
 * which scales the matrix about the pinch focus. Moves outside a pinch translate the matrix by the
 * distance since the previous event.
 */
package com.valvoria.services.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with two fingers and pans with one, starting from the image as laid out.
 */
public class TouchImageView extends ImageView {

    /**
     * Accumulates every scale and pan step and is pushed to the view after each change.
     */
    private Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    /**
     * Position of the tracked pointer at the previous event, used as the origin of the next pan
     * step.
     */
    private float lastX, lastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Each factor is relative to the previous scale event, so successive post-scales
                // multiply into the total zoom.
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Happens only once; later touches keep the accumulated matrix.
        if (getScaleType() != ScaleType.MATRIX) {
            matrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
        scaleDetector.onTouchEvent(event);
        // When the first finger (index 0) lifts while another stays down, index 1 is read instead.
        // lastX and lastY then come from the finger that remains, and the next move does not jump.
        int i = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()) {
            // For example, a down at (10,10) then moves to (20,10) and (50,30) translate by (10,0)
            // and then (30,20).
            matrix.postTranslate(event.getX(i) - lastX, event.getY(i) - lastY);
            setImageMatrix(matrix);
        }
        lastX = event.getX(i);
        lastY = event.getY(i);
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
}
