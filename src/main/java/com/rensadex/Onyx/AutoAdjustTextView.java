/*
 * Resizes the text to the largest size, in 2px steps from 10px, at which the whole string fits on
 * one line inside the padded view area. An optional cap comes from the maxTextSize XML attribute
 * or from setMaxTextSize. Size and text changes both call resizeText, which does nothing until a
 * non-zero content area is known.
 */
package com.rensadex.Onyx;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoAdjustTextView extends TextView {
    /**
     * Content width and height in pixels, with padding removed; zero until the first
     * onSizeChanged.
     */
    float mWidth;
    float mHeight;
    int mMaxTextSize;

    public AutoAdjustTextView(Context context) {
        super(context);
        init(context, null);
    }

    public AutoAdjustTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AutoAdjustTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AutoAdjustTextView);

        // Integer.MAX_VALUE as the default means no upper cap when the attribute is absent.
        mMaxTextSize = a.getDimensionPixelSize(R.styleable.AutoAdjustTextView_maxTextSize, Integer.MAX_VALUE);

        a.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w - (getPaddingLeft() + getPaddingRight());
        mHeight = h - (getPaddingTop() + getPaddingBottom());
        resizeText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        resizeText();
    }

    // Grows the text size in steps of 2px until it no longer fits, then uses the last fitting size
    private void resizeText() {
        if (getText().length() == 0 || mWidth == 0 || mHeight == 0)
            return;

        // Measures with a copy, so trying out sizes never changes the view's own paint.
        TextPaint textPaint = new TextPaint(getPaint());
        int i = 10;
        textPaint.setTextSize(i);
        // Example: if 14px fits but 16px does not, the loop sets 16, fails the test, and 14 is
        // applied; if 10px already fails, 8 is applied. The cap also ends the loop: with a cap of
        // 20, i reaches 22 and 20 is applied.
        while (textPaint.measureText(getText().toString()) <= mWidth &&
                textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top <= mHeight &&
                i <= mMaxTextSize)
            textPaint.setTextSize(i+=2);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, i-2);
    }

    /**
     * Takes effect only on the next size or text change; it does not resize the text by itself.
     */
    public void setMaxTextSize(int pixels) {
        mMaxTextSize = pixels;
    }
}
