/*
 * Holds one scale and one translation and writes both into the view's transform through one
 * matrix. Pinches change them through the ScaleGestureDetector, and single-finger moves change the
 * translation. Every change goes through applyTransform, which clamps the translation before
 * setting the matrix.
 */
package com.melsalix.itxberemo.MediaPlayer;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;

/**
 * TextureView whose picture zooms with a pinch between MIN_ZOOM and MAX_ZOOM and, once zoomed,
 * follows a one-finger drag. The picture always covers the view, so no empty edge shows.
 */
public class ZoomableTextureView extends TextureView {

    private static final float MAX_ZOOM = 5.0f;
    private static final float MIN_ZOOM = 1.0f;

    private final ScaleGestureDetector mScaleDetector;
    private final Matrix mMatrix = new Matrix();
    private float mScale = MIN_ZOOM;
    private float mTransX, mTransY;
    private float mLastX, mLastY;

    public ZoomableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the product, so a pinch at 4x with a factor of 1.5 stops at 5, and the
                // ratio below becomes 1.25, not 1.5.
                float scale = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, mScale * detector.getScaleFactor()));
                // The point under the fingers stays where it is.
                float factor = scale / mScale;
                // With focus 100, translation 0 and a scale going from 1 to 2, the translation
                // becomes 100 - 100 * 2 = -100, so content point 100 lands at 100 * 2 - 100 = 100
                // again.
                mTransX = detector.getFocusX() - (detector.getFocusX() - mTransX) * factor;
                mTransY = detector.getFocusY() - (detector.getFocusY() - mTransY) * factor;
                mScale = scale;
                applyTransform();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress below already reflects this one.
        mScaleDetector.onTouchEvent(event);
        int index = 0;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    mTransX += event.getX() - mLastX;
                    mTransY += event.getY() - mLastY;
                    applyTransform();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The drag goes on from the finger that stays.
                index = event.getActionIndex() == 0 ? 1 : 0;
                break;
        }
        // Recorded after every action, ACTION_DOWN included, so the first move's delta is measured
        // from the touch-down point.
        mLastX = event.getX(index);
        mLastY = event.getY(index);
        return true;
    }

    private void applyTransform() {
        // The translation is kept between size * (1 - scale) and 0: at width 1000 and scale 2, x
        // stays in [-1000, 0], and at scale 1 both bounds are 0.
        mTransX = Math.min(0, Math.max(getWidth() * (1 - mScale), mTransX));
        mTransY = Math.min(0, Math.max(getHeight() * (1 - mScale), mTransY));
        mMatrix.setScale(mScale, mScale);
        mMatrix.postTranslate(mTransX, mTransY);
        setTransform(mMatrix);
    }
}
