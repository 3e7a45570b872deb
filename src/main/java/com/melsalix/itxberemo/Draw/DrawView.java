/*
 * Draws touch input as a list of path and paint pairs, repainted in order on every onDraw, so
 * later strokes cover earlier ones and the eraser works by painting wide strokes in the background
 * color. A touch-down starts a stroke pair, moves extend a freehand curve or track a shape's far
 * point, and touch-up completes the path and appends an empty pair for the next stroke. Undo and
 * redo move whole pairs between two lists, and the tool, size and color setters change the shared
 * Paint that later strokes copy. Mode, colors and widths are static, so they carry over to new
 * views in the same process.
 */
package com.melsalix.itxberemo.Draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DrawView extends View implements View.OnTouchListener {

    static final int DRAW_MODE_FREEHAND = 0;
    static final int DRAW_MODE_LINE = 1;
    static final int DRAW_MODE_RECTANGLE = 2;
    static final int DRAW_MODE_CIRCLE = 3;

    private static float MAX_ZOOM = 5.0f;
    private static float MIN_ZOOM = 1.0f;
    /**
     * A move shorter than 4 in both x and y is ignored, which thins out points and finger jitter.
     */
    private static final float TOUCH_TOLERANCE = 4;
    /**
     * Static state is shared by all DrawView instances; onCanvasInitialization picks up the last
     * pen color and width.
     */
    private static int m_draw_mode = DRAW_MODE_FREEHAND;

    private static int m_backgroundColor = Color.WHITE;
    private static int m_penColor = Color.BLACK;
    private static int m_eraseWidth = 40;
    private static int m_penWidth = 5;
    private static boolean mEraseMode = false;
    /**
     * Stroke start point; in freehand mode it is also the last accepted point, moved on each
     * accepted move.
     */
    private float mX, mY;
    /**
     * Far point of a line, rectangle or circle, updated as the finger moves.
     */
    private float nX, nY;
    private Canvas m_Canvas;
    private Path m_Path;
    /**
     * Working paint; each pair stores its own copy, so later setter calls don't restyle strokes
     * already made.
     */
    private Paint m_Paint;
    /**
     * Applied around the origin in onDraw; at 1 the drawing is unscaled.
     */
    private float scaleFactor = 1.f;
    /**
     * Empty paths get pairs at touch_up and on pen changes. touch_start drops them and adds one pair
     * for the stroke, in the paint it is drawn with, so one undo takes a stroke away.
     */
    ArrayList<Pair<Path, Paint>> paths = new ArrayList<Pair<Path, Paint>>();
    ArrayList<Pair<Path, Paint>> undonePaths = new ArrayList<Pair<Path, Paint>>();

    public DrawView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        this.setOnTouchListener(this);

        onCanvasInitialization();
    }

    public void onCanvasInitialization() {
        m_Paint = new Paint();
        m_Paint.setAntiAlias(true);
        m_Paint.setDither(true);
        m_Paint.setColor(m_penColor);
        m_Paint.setStyle(Paint.Style.STROKE);
        m_Paint.setStrokeJoin(Paint.Join.ROUND);
        m_Paint.setStrokeCap(Paint.Cap.ROUND);
        m_Paint.setStrokeWidth(m_penWidth);

        m_Canvas = new Canvas();
        m_Path = new Path();

        Paint newPaint = new Paint(m_Paint);
        // Seeds paths with an empty pair, which the first touch-down removes.
        paths.add(new Pair<Path, Paint>(m_Path, newPaint));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.scale(scaleFactor, scaleFactor);

        // List order is paint order, so an eraser stroke hides only what was drawn before it.
        for (Pair<Path, Paint> p : paths) {
            canvas.drawPath(p.first, p.second);
        }

        canvas.restore();
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Other actions such as ACTION_CANCEL are ignored, leaving that stroke without a touch_up.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touch_up();
                invalidate();
                break;
        }

        // Consuming every event keeps MOVE and UP arriving after DOWN.
        return true;
    }

    /** Drops the pairs of paths that hold no stroke; they draw nothing and would take an undo. */
    private void removeEmptyPaths() {
        // Walks backward so a removal doesn't shift indexes still to be checked.
        for (int i = paths.size() - 1; i >= 0; i--) {
            if (paths.get(i).first.isEmpty()) paths.remove(i);
        }
    }

    private void touch_start(float x, float y) {
        removeEmptyPaths();
        // A new stroke ends what redo could bring back.
        undonePaths.clear();

        // The eraser keeps the current draw mode, so it can also erase along a line, rectangle or
        // circle.
        if(mEraseMode) {
            m_Paint.setColor(m_backgroundColor);
            m_Paint.setStrokeWidth(m_eraseWidth);

            Paint newPaint = new Paint(m_Paint);
            paths.add(new Pair<Path, Paint>(m_Path, newPaint));
        } else {
            m_Paint.setColor(m_penColor);
            m_Paint.setStrokeWidth(m_penWidth);

            Paint newPaint = new Paint(m_Paint);
            paths.add(new Pair<Path, Paint>(m_Path, newPaint));
        }

        // Shape modes leave the path empty until touch_up, so the shape appears only on release.
        if(m_draw_mode == DRAW_MODE_FREEHAND) {
            m_Path.reset();
            m_Path.moveTo(x, y);
        } else if(m_draw_mode == DRAW_MODE_LINE ||
                m_draw_mode == DRAW_MODE_RECTANGLE ||
                m_draw_mode == DRAW_MODE_CIRCLE) {
            nX = x;
            nY = y;
        }

        mX = x;
        mY = y;
    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);

        if(dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            if(m_draw_mode == DRAW_MODE_FREEHAND) {
                // The previous point is the control and the midpoint the end, giving a smooth
                // curve; e.g. moving from (10,10) to (20,14) adds quadTo(10,10,15,12).
                m_Path.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                mX = x;
                mY = y;
            } else if(m_draw_mode == DRAW_MODE_LINE ||
                    m_draw_mode == DRAW_MODE_RECTANGLE ||
                    m_draw_mode == DRAW_MODE_CIRCLE) {
                nX = x;
                nY = y;
            }
        }
    }

    private void touch_up() {
        if(m_draw_mode == DRAW_MODE_FREEHAND) {
            // Extends the last curve, which ends at a midpoint, to the last accepted point.
            m_Path.lineTo(mX, mY);
        } else if(m_draw_mode == DRAW_MODE_LINE) {
            m_Path.moveTo(mX, mY);
            m_Path.lineTo(nX, nY);
        } else if(m_draw_mode == DRAW_MODE_RECTANGLE) {
            float x1, y1, x2, y2;

            // Orders the corners so x1<=x2 and y1<=y2; e.g. start (50,80) and end (20,100) give
            // the rectangle from 20,80 to 50,100.
            if(mX > nX) {
                x1 = nX;
                x2 = mX;
            } else {
                x1 = mX;
                x2 = nX;
            }

            if(mY > nY) {
                y1 = nY;
                y2 = mY;
            } else {
                y1 = mY;
                y2 = nY;
            }

            m_Path.addRect(x1, y1, x2, y2, Path.Direction.CW);
        } else if(m_draw_mode == DRAW_MODE_CIRCLE) {
            // The circle is centered on the touch-down point and its radius uses only the
            // horizontal distance; e.g. start (100,100) and end (130,200) give radius 30.
            float radius = nX > mX ? (nX - mX) : (mX - nX);

            m_Path.addCircle(mX, mY, radius, Path.Direction.CW);
        }

        m_Canvas.drawPath(m_Path, m_Paint);

        // The finished path stays in its pair; a fresh path with its own pair waits for the next
        // stroke.
        m_Path = new Path();

        if(mEraseMode) {
            m_Paint.setColor(m_backgroundColor);
            m_Paint.setStrokeWidth(m_eraseWidth);

            Paint newPaint = new Paint(m_Paint);
            paths.add(new Pair<Path, Paint>(m_Path, newPaint));
        } else {
            m_Paint.setColor(m_penColor);
            m_Paint.setStrokeWidth(m_penWidth);

            Paint newPaint = new Paint(m_Paint);
            paths.add(new Pair<Path, Paint>(m_Path, newPaint));
        }
    }

    public void onClickPenSizeButton(final int penSize) {
        mEraseMode = false;
        m_penWidth = penSize;
        // A fresh path gets its own pair in the new width; if it stays empty, the next touch-down
        // drops it.
        m_Paint.setStrokeWidth(m_penWidth);

        m_Path = new Path();
        Paint newPaint = new Paint(m_Paint);
        paths.add(new Pair<Path, Paint>(m_Path, newPaint));
    }

    public void onClickPenColorButton(final int penColor) {
        mEraseMode = false;
        m_penColor = penColor;
        m_Paint.setColor(m_penColor);

        // Reuses m_Path, which is empty between strokes, so this pair is dropped at the next
        // touch-down.
        Paint newPaint = new Paint(m_Paint);
        paths.add(new Pair<Path, Paint>(m_Path, newPaint));
    }

    public void onClickBackgroundColorButton(final int backgroundColor) {
        mEraseMode = false;
        // Only later eraser strokes use the new color; existing eraser pairs keep their old one.
        m_backgroundColor = backgroundColor;
    }

    public void onClickUndo () {
        // Without this, undo could take away an empty placeholder pair and seem to do nothing.
        removeEmptyPaths();
        if(paths.size()>0) {
            // Undone pairs stack up, so redo brings them back newest first.
            undonePaths.add(paths.remove(paths.size()-1));
            invalidate();
        }
    }

    public void onClickRedo (){
        if(undonePaths.size()>0) {
            paths.add(undonePaths.remove(undonePaths.size()-1));
            invalidate();
        }
    }

    public void onClickClear() {
        mEraseMode = false;
        // Both lists are emptied, so neither undo nor redo can bring the strokes back.
        paths.clear();
        undonePaths.clear();
        invalidate();
    }

    public void onClickEraser(final int penSize) {
        mEraseMode = true;
        // Takes effect at the next touch-down, which reads mEraseMode and this width.
        m_eraseWidth = penSize;
    }

    public void setDrawMode(final int drawmode) {
        mEraseMode = false;
        // Choosing a shape or freehand also leaves eraser mode.
        m_draw_mode = drawmode;
    }
}
