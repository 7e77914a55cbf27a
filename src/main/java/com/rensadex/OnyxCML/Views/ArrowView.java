/*
 * Draws a stroked chevron pointing right inside a square whose side is the smaller of the view's
 * padded width and height. The stroke colour and width come from the ArrowView styled attributes,
 * defaulting to white and 1, and the public setters can change them later. Each size change
 * rebuilds the path, and onDraw strokes it.
 */
package com.rensadex.OnyxCML.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.rensadex.Onyx.R;

public class ArrowView extends View {

    private Paint mStrokePaint;
    private RectF mBounds;
    private Path mPath;
    private float mRotateDegrees = 45.f;

    public ArrowView(Context context) {
        super(context);
        init(context, null);
    }
    public ArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }
    public ArrowView(Context context, AttributeSet attrs, int defstyle) {
        super(context, attrs, defstyle);
        init(context, attrs);
    }

    /**
     * When the view is built from code, attrs is null, so no TypedArray is obtained and the white,
     * width-1 defaults apply. A TypedArray that was obtained is recycled once both values are
     * read.
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray arr = null;
        if (attrs != null) {
            arr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ArrowView, 0, 0);
        }

        mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setColor(arr != null ? arr.getColor(R.styleable.ArrowView_arrowStrokeColor, Color.WHITE) : Color.WHITE);
        mStrokePaint.setStrokeWidth(arr != null ? arr.getDimension(R.styleable.ArrowView_arrowStrokeWidth, 1) : 1);

        if (arr != null)
            arr.recycle();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        calculateBounds();
    }

    /**
     * Takes the side as the smaller padded dimension, so the arrow stays square. For example, a
     * 120x100 view with no padding gives a side of 100.
     */
    private void calculateBounds() {
        float xpad = (float) (getPaddingLeft() + getPaddingRight());
        float ypad = (float) (getPaddingTop() + getPaddingBottom());

        float ww = (float) getWidth() - xpad;
        float hh = (float) getHeight() - ypad;
        float size = Math.min(ww, hh);

        mBounds = new RectF(0.f, 0.f, size, size);
        mPath = new Path();

        // This equals (size - strokeWidth) / sqrt(2). For size 100 and stroke 2 that is about
        // 69.3, so the path runs from (30.7, 0) to the tip at (100, 50) and then to (30.7, 100).
        float length = (float) Math.sqrt((Math.pow((size - mStrokePaint.getStrokeWidth()), 2) / 2));
        mPath.moveTo(mBounds.right - length, mBounds.top);
        mPath.lineTo(mBounds.right, mBounds.height()/2);
        mPath.lineTo(mBounds.right - length, mBounds.bottom);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // mPath is only created in calculateBounds, so drawing depends on onSizeChanged having run
        // first.
        canvas.drawPath(mPath, mStrokePaint);
    }


    /**
     * Sets the edges and the minimum size to the same pixel count, then asks for a new layout so
     * that the path is recomputed at the new size.
     */
    public void setSize(int pixels) {
        setRight(pixels);
        setBottom(pixels);
        setMinimumWidth(pixels);
        setMinimumHeight(pixels);
        requestLayout();
        invalidate();
    }

    public void setColor(int color) {
        mStrokePaint.setColor(color);
        invalidate();
    }

    public void setLineWidth(int pixels) {
        mStrokePaint.setStrokeWidth(pixels);
        invalidate();
    }

    public void setAngle(float degrees) {
        mRotateDegrees = degrees - 45.0f;
    }

}
