/*
 * Draws the selected entry of a string list large in the centre with one smaller neighbour above
 * and below, and lets the user drag to change it. All state is one index into mList: code sets it
 * through setList, setValue or setValueIndex, while a drag moves it live as the finger moves and
 * then commits on release. moveTo is the one place the listener is called, and only when the index
 * really changes and a source other than -1 is given.
 */
package com.rensadex.Onyx;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of text values. Dragging moves through the list; the listener hears once per
 * settled change. Entries may come from android:entries in the layout or from setList.
 */
public class WheelPicker extends View {
    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAGGING = 1;
    public static final int SOURCE_CODE = 0;
    public static final int SOURCE_USER = 1;

    /**
     * Rows shown on each side of the value; it sets both the measured height and the drawing loop.
     */
    private static final int VISIBLE_NEIGHBOURS = 1;

    public interface OnValueChangeListener {
        void onValueChanged(WheelPicker picker, String oldValue, String newValue, int source);
    }

    private List<String> mList = new ArrayList<>();
    /**
     * Kept within the list by setList, setValueIndex and the clamped drag; on an empty list it is
     * 0 and getValue gives null.
     */
    private int mIndex = 0;
    private int mInteractionState = STATE_IDLE;
    private OnValueChangeListener mListener;

    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mNeighbourPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Drag origin: the y at ACTION_DOWN, with the index it started from, so each move is measured
     * from there.
     */
    private float mDragStartY;
    private int mDragStartIndex;

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads android:entries from the layout; without it the list starts empty.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.entries});
        CharSequence[] entries = a.getTextArray(0);
        a.recycle();
        if (entries != null) {
            for (CharSequence entry : entries) {
                mList.add(entry.toString());
            }
        }

        // scaledDensity makes the 28 and 18 sizes follow the user's font scale, as sp would.
        float density = getResources().getDisplayMetrics().scaledDensity;
        mValuePaint.setColor(Color.WHITE);
        mValuePaint.setTextSize(28 * density);
        mNeighbourPaint.setColor(Color.LTGRAY);
        mNeighbourPaint.setTextSize(18 * density);
        setTextAlignment(Paint.Align.CENTER);
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        mListener = listener;
    }

    public List<String> getList() {
        return mList;
    }

    public void setList(List<String> list) {
        // The current value is looked up in the new list: if present the wheel stays on it,
        // otherwise it goes to index 0. The listener is not told.
        String value = getValue();
        // Copied, so later changes to the caller's list do not affect the wheel.
        mList = new ArrayList<>(list);
        int index = mList.indexOf(value);
        mIndex = index >= 0 ? index : 0;
        invalidate();
    }

    public String getValue() {
        return mIndex < mList.size() ? mList.get(mIndex) : null;
    }

    public void setValue(String value) {
        setValue(value, false, false);
    }

    public void setValue(String value, boolean animated, boolean notify) {
        // A value not in the list gives -1, which setValueIndex ignores.
        setValueIndex(mList.indexOf(value), animated, notify);
    }

    public int getValueIndex() {
        return mIndex;
    }

    /**
     * An index outside the list leaves the wheel where it is.
     */
    public void setValueIndex(int index, boolean animated, boolean notify) {
        if (index < 0 || index >= mList.size()) {
            return;
        }
        // With notify false the source is -1, so moveTo does not call the listener.
        moveTo(index, notify ? SOURCE_CODE : -1);
    }

    public int getInteractionState() {
        return mInteractionState;
    }

    public void setTextAlignment(Paint.Align align) {
        mValuePaint.setTextAlign(align);
        mNeighbourPaint.setTextAlign(align);
        invalidate();
    }

    // Moves to the index; a source of -1 tells nobody
    private void moveTo(int index, int source) {
        String oldValue = getValue();
        // Compared before mIndex changes, so moving to the current index notifies nobody.
        boolean changed = index != mIndex;
        mIndex = index;
        invalidate();
        if (source != -1 && mListener != null && changed) {
            mListener.onValueChanged(this, oldValue, getValue(), source);
        }
    }

    private float itemHeight() {
        // Row pitch is 1.5 times the value text size, used alike for layout, drawing and drag
        // steps.
        return mValuePaint.getTextSize() * 1.5f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Three rows tall: at text size 56 px a row is 84 px, giving a wanted height of 252 px and
        // width of 168 px plus padding; resolveSize lets the parent's limits override them.
        int height = (int) (itemHeight() * (1 + 2 * VISIBLE_NEIGHBOURS)) + getPaddingTop() + getPaddingBottom();
        int width = (int) (mValuePaint.getTextSize() * 3) + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x;
        // The x follows the paint alignment so drawText's anchor lands at the left padding, the
        // right padding or the centre.
        if (mValuePaint.getTextAlign() == Paint.Align.LEFT) {
            x = getPaddingLeft();
        } else if (mValuePaint.getTextAlign() == Paint.Align.RIGHT) {
            x = getWidth() - getPaddingRight();
        } else {
            x = getWidth() / 2f;
        }
        float centre = getHeight() / 2f;
        for (int offset = -VISIBLE_NEIGHBOURS; offset <= VISIBLE_NEIGHBOURS; offset++) {
            int index = mIndex + offset;
            // Neighbours past either end are skipped, so the first entry has no row above it.
            if (index < 0 || index >= mList.size()) {
                continue;
            }
            Paint paint = offset == 0 ? mValuePaint : mNeighbourPaint;
            // Subtracting half of descent plus ascent, where ascent is negative, centres the
            // glyphs on the row rather than putting the baseline there.
            float y = centre + offset * itemHeight() - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(mList.get(index), x, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false for a disabled or empty wheel leaves the touch to other views.
        if (!isEnabled() || mList.isEmpty()) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInteractionState = STATE_DRAGGING;
                mDragStartY = event.getY();
                mDragStartIndex = mIndex;
                // Stops scrolling parents from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only the shown index moves while dragging; the listener is not told yet.
                mIndex = clampedIndex(event.getY());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mInteractionState = STATE_IDLE;
                int index = clampedIndex(event.getY());
                // Reset to the drag start so moveTo compares the final index with where the drag
                // began: dragging away and back notifies nobody, and a real change notifies once
                // with the starting value as old. CANCEL commits the same way as UP.
                mIndex = mDragStartIndex;
                moveTo(index, SOURCE_USER);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    // Dragging up moves to later entries
    private int clampedIndex(float y) {
        // One row height of travel is one step: with 84 px rows, moving from y 300 to 130 gives
        // round(170 / 84) = 2, two entries later; the result is then clamped to the list.
        int index = mDragStartIndex + Math.round((mDragStartY - y) / itemHeight());
        return Math.max(0, Math.min(mList.size() - 1, index));
    }
}
