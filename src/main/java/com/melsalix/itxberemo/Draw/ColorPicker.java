package com.melsalix.itxberemo.Draw;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour picker dialog: a ring of hues around the current colour, and below it a bar with the
 * default colour, since the ring gives neither black nor white. Touching the ring or the bar
 * picks a colour; touching the centre confirms it and closes the dialog.
 */
public class ColorPicker extends Dialog {

    public interface OnColorChangedListener {
        void colorChanged(String key, int color);
    }

    private static final int[] HUES = {
            Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};

    private final OnColorChangedListener mListener;
    private final String mKey;
    private final int mInitialColor;
    private final int mDefaultColor;

    public ColorPicker(Context context, OnColorChangedListener listener, String key, int initialColor, int defaultColor) {
        super(context);
        mListener = listener;
        mKey = key;
        mInitialColor = initialColor;
        mDefaultColor = defaultColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new PickerView(getContext()));
    }

    private class PickerView extends View {
        private final float mSize = 240 * getResources().getDisplayMetrics().density;
        private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mDefaultPaint = new Paint();
        private final Paint mFramePaint = new Paint();

        PickerView(Context context) {
            super(context);
            mRingPaint.setShader(new SweepGradient(mSize / 2, mSize / 2, HUES, null));
            mRingPaint.setStyle(Paint.Style.STROKE);
            mRingPaint.setStrokeWidth(mSize / 6);
            mCenterPaint.setColor(mInitialColor);
            mDefaultPaint.setColor(mDefaultColor);
            mFramePaint.setColor(Color.GRAY);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension((int) mSize, (int) (mSize * 1.25f));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float r = mSize / 2;
            canvas.drawCircle(r, r, r - mSize / 12, mRingPaint);
            canvas.drawCircle(r, r, mSize / 6, mCenterPaint);
            // A grey frame keeps a white default bar visible on the dialog.
            canvas.drawRect(0, mSize * 1.05f, mSize, mSize * 1.25f, mFramePaint);
            canvas.drawRect(2, mSize * 1.05f + 2, mSize - 2, mSize * 1.25f - 2, mDefaultPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float dx = event.getX() - mSize / 2;
            float dy = event.getY() - mSize / 2;
            double distance = Math.hypot(dx, dy);
            if (event.getY() > mSize) {
                mCenterPaint.setColor(mDefaultColor);
            } else if (distance > mSize / 3) {
                // Clockwise from the right, as the gradient runs: red, yellow, green, cyan, ...
                float hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
                mCenterPaint.setColor(Color.HSVToColor(new float[]{hue, 1, 1}));
            } else if (distance < mSize / 6 && event.getAction() == MotionEvent.ACTION_UP) {
                mListener.colorChanged(mKey, mCenterPaint.getColor());
                dismiss();
            }
            invalidate();
            return true;
        }
    }
}
