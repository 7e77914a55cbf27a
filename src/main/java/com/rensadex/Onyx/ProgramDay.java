/*
 * Lays out one day as equal-width columns, one per period, each holding an optional generated top
 * label, a time button straddling the column's left edge at the bottom, and heat and cool setpoint
 * buttons placed vertically by temperature. Configuration setters and setTempRanges are meant to
 * run before setPeriodData, which rebuilds every child through addViews. onLayout takes the
 * dashed-line height and label height from the first children, and getTopForValue uses both to
 * turn setpoints into y positions. Touches on the background go through a GestureDetector that
 * highlights the touched column and reports its index. Button clicks are forwarded together with
 * their period's data.
 */
package com.rensadex.Onyx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class ProgramDay extends ViewGroup {

    /**
     * Type codes stored in each ProgramDayButton; onMeasure, onLayout and the button's onDraw
     * branch on them.
     */
    public static final int PERIOD_TIME_BUTTON = 0;
    public static final int PERIOD_HEAT_BUTTON = 1;
    public static final int PERIOD_COOL_BUTTON = 2;

    private int mDay;
    /**
     * Width of one column in pixels, excluding the margins between columns; recomputed on size
     * change and in setPeriodData.
     */
    private int mColumnWidth;
    GestureDetector mPeriodClickDetector;
    private Rect mPeriodClickRect = new Rect();
    private Paint mPeriodClickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index of the highlighted column, or -1 for none; set in onDown and reset by
     * cancelPeriodClick.
     */
    private int mPeriodClickDown = -1;
    private OnPeriodClickListener mPeriodClickListener = null;
    private OnProgramButtonClickListener mProgramButtonClickListener;

    /**
     * Labels keyed by period; onLayout finds a label's column by looking up its key here, so every
     * label added as a child must also be stored here.
     */
    public SparseArray<View> topLabels = new SparseArray<View>();
    /**
     * Height of the first label met in onLayout; getTopForValue places setpoints below it, and it
     * keeps its earlier value when no labels exist.
     */
    private int mTopLabelHeight = 0;

    private Paint mColumnSeparatorPaint;
    private Path mColumnSeparatorPath = new Path();

    private int mPrimaryColor = Color.WHITE;

    private int mSecondaryColor = 0xFF777777;
    private int mRedColor = Color.parseColor("#af190a");
    private int mBlueColor = Color.parseColor("#0068ed");
    /**
     * Holds {high, low, high - low} from setTempRanges; getTopForValue needs it before heat and
     * cool buttons can be laid out.
     */
    private int[] mTempRange;
    private Rect mTmpContainerRect = new Rect();
    private Paint mLinePaint;
    private int mLineWidth;
    /**
     * Bottom of the column area: the view height minus one time button's height, or the full
     * height without time buttons.
     */
    private int mDashedLineHeight = 0;
    /**
     * Shared params put on every non-time child during onMeasure: width is the column width,
     * height wraps content.
     */
    private ViewGroup.LayoutParams mChildLayoutParams = new ViewGroup.LayoutParams(0, 0);

    private int mPeriodAmount = 4;
    private boolean hasTimeButtons = true;
    /**
     * When set, period 0 is drawn in the secondary color, gets no button listeners or backgrounds,
     * and is not highlighted on touch.
     */
    private boolean firstPeriodDisabled = true;
    /**
     * Gap in pixels between adjacent columns, added once per preceding column to each x position.
     */
    private int columnMargin = 0;

    private TopLabelGenerator mTopLabelGenerator = null;

    private boolean isCelsiusEnabled = false;
    private boolean disableButtonListeners = false;
    private ArrayList<ProgramPeriodData> mPeriodData = new ArrayList<ProgramPeriodData>();

    public ProgramDay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public ProgramDay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ProgramDay(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // A ViewGroup skips onDraw by default; clearing this flag lets the separators and
        // highlight draw.
        setWillNotDraw(false);

        mPeriodClickDetector = new GestureDetector(getContext(), new PeriodClickDetector());

        mPeriodClickPaint.setStyle(Paint.Style.FILL);
        mPeriodClickPaint.setColor(Color.parseColor("#44FFFFFF"));

        mLineWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);
        // Dash pattern for the separators: 5dp drawn, then a 3dp gap.
        float[] intervals = new float[2];
        intervals[0] = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
        intervals[1] = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics);

        mColumnSeparatorPaint = new Paint();
        mColumnSeparatorPaint.setAntiAlias(true);
        mColumnSeparatorPaint.setStyle(Paint.Style.STROKE);
        mColumnSeparatorPaint.setColor(mPrimaryColor);
        mColumnSeparatorPaint.setStrokeWidth(mLineWidth);
        mColumnSeparatorPaint.setPathEffect(new DashPathEffect(intervals, 0));

        mLinePaint = new Paint();
        // Color is set per button at draw time, since heat and cool lines differ.
        mLinePaint.setAntiAlias(false);
        mLinePaint.setStrokeWidth(mLineWidth);

        // In the layout editor, sample ranges and five periods fill the preview; setTempRanges(88,
        // 50, 90, 52) yields high 90, low 50, gap 40.
        if (isInEditMode()) {
            setTempRanges(88, 50, 90, 52);
            mPeriodAmount = 5;
            mPeriodData.add(new ProgramPeriodData(1, 0, 50, 90, 10, 0));
            mPeriodData.add(new ProgramPeriodData(1, 1, 69, 71, 11, 0));
            mPeriodData.add(new ProgramPeriodData(1, 2, 71, 75, 12, 0));
            mPeriodData.add(new ProgramPeriodData(1, 3, 69, 71, 22, 0));
            mPeriodData.add(new ProgramPeriodData(1, 4, 50, 90, 23, 0));
            addViews();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // With width 1000, margin 10 and 4 periods, (1000 - 30) / 4 gives 242, the half pixel
        // dropped by integer division.
        mColumnWidth = getColumnWidthWithViewWidth(w);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Computed from the spec rather than mColumnWidth, because onSizeChanged has not yet run
        // for a new size.
        int newColumnWidth = getColumnWidthWithViewWidth(MeasureSpec.getSize(widthMeasureSpec));
        // Despite its name this is a width spec, exactly one column wide.
        int columnHeightSpec = MeasureSpec.makeMeasureSpec(newColumnWidth, MeasureSpec.EXACTLY);
        mChildLayoutParams.width = newColumnWidth;
        mChildLayoutParams.height = LayoutParams.WRAP_CONTENT;

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // Time buttons keep their default wrap-content params and measure against the whole
            // view, so they can be wider than a column; labels and setpoint buttons are forced to
            // the column width with wrapped height.
            if (child instanceof ProgramDayButton) {
                if (child.getVisibility() != GONE) {
                    if (((ProgramDayButton) child).getType() == PERIOD_TIME_BUTTON) {
                        measureChild(child, widthMeasureSpec, heightMeasureSpec);
                    } else {
                        child.setLayoutParams(mChildLayoutParams);
                        measureChild(child, columnHeightSpec, heightMeasureSpec);
                    }
                }
            } else {
                child.setLayoutParams(mChildLayoutParams);
                measureChild(child, columnHeightSpec, heightMeasureSpec);
            }
        }

        // The view takes the spec sizes as given, whatever its children measure.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // First pass finds the heights that the placements in the second pass depend on.
        boolean dashedLineHeightSet = false;
        boolean topLabelHeightSet = false;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            // addViews adds each period's label before its buttons and the time button before heat
            // and cool, so with time buttons the first button met is a time button and its height
            // is taken off the total.
            if (child instanceof ProgramDayButton && !dashedLineHeightSet) {
                if (hasTimeButtons) {
                    mDashedLineHeight = getHeight() - child.getMeasuredHeight();
                } else {
                    mDashedLineHeight = getHeight();
                }
                dashedLineHeightSet = true;
            } else if (!(child instanceof ProgramDayButton)) {
                // The loop stops as soon as a label and a button have both been seen, so this
                // comes from the first label.
                mTopLabelHeight = child.getMeasuredHeight();
                topLabelHeightSet = true;
            }

            if (dashedLineHeightSet && topLabelHeightSet) {
                break;
            }
        }

        childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {

            View child = getChildAt(i);
            int childHeight = child.getMeasuredHeight();

            if (child instanceof ProgramDayButton) {
                int type = ((ProgramDayButton) child).getType();
                int period = ((ProgramDayButton) child).getPeriod();

                if (type == PERIOD_TIME_BUTTON) {
                    // Centered on the column's left boundary: with column width 242, margin 10,
                    // period 2 and a button 100 wide, left = 484 - 50 + 20 = 454.
                    mTmpContainerRect.left = mColumnWidth * period - (child.getMeasuredWidth() / 2) + columnMargin * period;
                    mTmpContainerRect.top = getHeight() - childHeight;
                    mTmpContainerRect.right = mTmpContainerRect.left + child.getMeasuredWidth();
                    mTmpContainerRect.bottom = mTmpContainerRect.top + childHeight;
                } else {
                    // Needs an entry in mPeriodData for every period that has a setpoint button.
                    int temp = type == PERIOD_HEAT_BUTTON
                            ? mPeriodData.get(period).heatSetpoint
                            : mPeriodData.get(period).coolSetpoint;

                    mTmpContainerRect.top = getTopForValue(type, temp, childHeight);
                    mTmpContainerRect.bottom = mTmpContainerRect.top + childHeight;
                    // Setpoint buttons span their column; the vertical place comes from the
                    // setpoint alone.
                    mTmpContainerRect.left = mColumnWidth * period + columnMargin * period;
                    mTmpContainerRect.right = mTmpContainerRect.left + mColumnWidth;
                    ((ProgramDayButton) child).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                }
            } else {
                mTmpContainerRect.top = 0;
                // A label's column is the period it was generated for, so a period whose
                // generator returns null leaves its column empty.
                int labelPeriod = topLabels.keyAt(topLabels.indexOfValue(child));
                mTmpContainerRect.left = mColumnWidth * labelPeriod + columnMargin * labelPeriod;
                mTmpContainerRect.right = mTmpContainerRect.left + mColumnWidth;
                mTmpContainerRect.bottom = mTmpContainerRect.top + mTopLabelHeight;
            }

            child.layout(mTmpContainerRect.left, mTmpContainerRect.top, mTmpContainerRect.right, mTmpContainerRect.bottom);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The highlight is drawn first so the dashed separators stay visible on top of it.
        drawPeriodClickRect(canvas);
        drawColumnSeparators(canvas);
    }

    private int getColumnWidthWithViewWidth(int width) {
        return (width - (columnMargin * (mPeriodAmount - 1))) / mPeriodAmount;
    }

    private void drawPeriodClickRect(Canvas canvas) {
        // With the first period disabled the threshold is 0, so column 0 is not highlighted; -1,
        // meaning no touch, never is.
        if (mPeriodClickDown > (firstPeriodDisabled ? 0 : -1)) {

            mPeriodClickRect.top = 0;
            mPeriodClickRect.left = mColumnWidth * mPeriodClickDown + columnMargin * mPeriodClickDown;
            mPeriodClickRect.right = mPeriodClickRect.left + mColumnWidth;
            // The highlight stops at the dashed-line bottom, leaving the time button row
            // uncovered.
            mPeriodClickRect.bottom = mDashedLineHeight;
            canvas.drawRect(mPeriodClickRect, mPeriodClickPaint);
        }
    }

    private void drawColumnSeparators(Canvas canvas) {
        // Each column draws both its own edges so margins show as gaps between pairs of lines;
        // with width 242 and margin 10, column 1 gets lines at 252 and 494.
        if (mColumnWidth > 0) {

            for (int i = 0; i < mPeriodAmount; i++) {
                // Each column is a separate path so its color can differ; rewind clears the
                // previous one.
                mColumnSeparatorPath.rewind();

                mColumnSeparatorPath.moveTo((mColumnWidth * i) + (columnMargin * i), 0);
                mColumnSeparatorPath.lineTo((mColumnWidth * i) + (columnMargin * i), mDashedLineHeight);
                mColumnSeparatorPath.moveTo((mColumnWidth * (i + 1)) + (columnMargin * i), 0);
                mColumnSeparatorPath.lineTo((mColumnWidth * (i + 1)) + (columnMargin * i), mDashedLineHeight);

                mColumnSeparatorPaint.setColor((firstPeriodDisabled && i == 0) ? mSecondaryColor : mPrimaryColor);
                canvas.drawPath(mColumnSeparatorPath, mColumnSeparatorPaint);
            }
        } else {

            for (int i = 1; i <= mPeriodAmount; i++) {

                mColumnSeparatorPath.rewind();
                mColumnSeparatorPath.moveTo(mColumnWidth * i, 0);
                mColumnSeparatorPath.lineTo(mColumnWidth * i, mDashedLineHeight);
                mColumnSeparatorPaint.setColor((firstPeriodDisabled && i == mPeriodAmount) ? mSecondaryColor : mPrimaryColor);
                canvas.drawPath(mColumnSeparatorPath, mColumnSeparatorPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector consumes touches only when a period listener is set; otherwise, or when an
        // up ends a drag rather than a tap, up or cancel clears any highlight.
        if (!mPeriodClickDetector.onTouchEvent(event)) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                cancelPeriodClick();
            }

            return super.onTouchEvent(event);
        }
        return true;
    }

    private void cancelPeriodClick() {
        mPeriodClickDown = -1;
        invalidate();
    }

    /**
     * Rebuilds all children from the new list, which needs at least mPeriodAmount entries because
     * addViews reads one per period.
     */
    public void setPeriodData(int day, ArrayList<ProgramPeriodData> periodData) {
        mDay = day;
        mPeriodData = periodData;
        // Recomputed here because a changed period amount alters the column width without any size
        // change.
        mColumnWidth = getColumnWidthWithViewWidth(getWidth());
        removeAllViews();
        addViews();
    }

    public void setTempRanges(int heatHigh, int heatLow, int coolHigh, int coolLow) {
        // Heat and cool share one scale spanning both ranges: heat 88..50 with cool 90..52 gives
        // high 90, low 50, gap 40.
        int high = Math.max(heatHigh, coolHigh);
        int low = Math.min(heatLow, coolLow);
        int gap = high - low;

        mTempRange = new int[]{high, low, gap};
    }

    public void setOnProgramButtonClickListener(OnProgramButtonClickListener listener) {
        mProgramButtonClickListener = listener;
    }

    public void setOnPeriodClickListener(OnPeriodClickListener listener) {
        mPeriodClickListener = listener;
    }

    public View getTopLabelView(int period) {
        return topLabels.get(period);
    }

    public void setTopLabelGenerator(TopLabelGenerator generator) {
        mTopLabelGenerator = generator;
    }

    /**
     * This and the following setters only store values; addViews reads most of them while building
     * children, so they need setting before setPeriodData.
     */
    public void setHasTimeButtons(boolean hasTimeButtons) {
        this.hasTimeButtons = hasTimeButtons;
    }

    public void setFirstPeriodDisabled(boolean firstPeriodDisabled) {
        this.firstPeriodDisabled = firstPeriodDisabled;
    }

    /**
     * The column width follows only on the next size change or setPeriodData.
     */
    public void setPeriodAmount(int periodAmount) {
        mPeriodAmount = periodAmount;
    }

    public void setColumnMargin(int columnMargin) {
        this.columnMargin = columnMargin;
    }

    public void setCelsiusEnabled(boolean celsiusEnabled) {
        isCelsiusEnabled = celsiusEnabled;
    }

    public void setDisableButtonListeners(boolean disableButtonListeners) {
        this.disableButtonListeners = disableButtonListeners;
    }

    /**
     * Children are added per period in the order label, time, heat, cool. onLayout's first pass
     * depends on this order.
     */
    private void addViews() {
        // Density-independent paddings in pixels: 8dp across and 10dp vertically for time buttons,
        // 16dp all round for setpoint buttons.
        int timeButtonPad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getContext().getResources().getDisplayMetrics());

        int timeButtonPadVertical = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                getContext().getResources().getDisplayMetrics());

        int tempButtonPad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getContext().getResources().getDisplayMetrics());

        for (int i = 0; i < mPeriodAmount; i++) {
            View topLabel = null;
            if (mTopLabelGenerator != null) {
                // The generator gets the period's data and may return null, leaving that column
                // without a label.
                topLabel = mTopLabelGenerator.createTopLabelForPeriod(i, mPeriodData.get(i));
            }

            if (topLabel != null) {
                topLabels.put(i, topLabel);
                addView(topLabel);
            }

            ProgramPeriodData data = i < mPeriodAmount ? mPeriodData.get(i) : null;

            if (hasTimeButtons) {
                ProgramDayButton periodTimeView = new ProgramDayButton(getContext(), PERIOD_TIME_BUTTON, i);
                periodTimeView.setPadding(timeButtonPad, timeButtonPadVertical, timeButtonPad, timeButtonPadVertical);
                // A disabled period's time button shows the midnight text without background, tag
                // or listeners.
                if (firstPeriodDisabled && (i == 0 || i == mPeriodAmount)) {
                    periodTimeView.setText(getResources().getString(R.string.program_day_midnight));
                    periodTimeView.setDrawBackground(false);
                } else {
                    periodTimeView.setText(
                            getResources().getString(R.string.program_day_time, data.getStringHour(), data.getStringMinute(), data.getStringTimeOfDay()));
                    periodTimeView.setTag(data);
                    // The touch listener dims text while pressed; the click listener forwards to
                    // mProgramButtonClickListener.
                    if (!disableButtonListeners) {
                        periodTimeView.setOnClickListener(new ProgramDayButtonClick());
                        periodTimeView.setOnTouchListener(new ProgramDayButtonTouch());
                    }
                }

                addView(periodTimeView);
            }

            if (firstPeriodDisabled && i == mPeriodAmount) {
                break;
            }

            ProgramDayButton periodHeatView = new ProgramDayButton(getContext(), PERIOD_HEAT_BUTTON, i);

            if (isCelsiusEnabled) {
                // Only the displayed text is converted with fahrenheitToCelcius; getTopForValue
                // still places the button by the stored setpoint.
                periodHeatView.setText(getResources().getString(R.string.program_day_setpoint_celsius, UTTempSetpoint.fahrenheitToCelcius(data.heatSetpoint)));
            } else {
                periodHeatView.setText(getResources().getString(R.string.program_day_setpoint, data.heatSetpoint));
            }

            periodHeatView.setTag(data);
            periodHeatView.setPadding(tempButtonPad, tempButtonPad, tempButtonPad, tempButtonPad);

            // The disabled first period's setpoint buttons get neither background nor listeners.
            if (firstPeriodDisabled && i == 0) {
                periodHeatView.setDrawBackground(false);
            } else {
                if (!disableButtonListeners) {
                    periodHeatView.setOnClickListener(new ProgramDayButtonClick());
                    periodHeatView.setOnTouchListener(new ProgramDayButtonTouch());
                }
            }

            addView(periodHeatView);

            ProgramDayButton periodCoolView = new ProgramDayButton(getContext(), PERIOD_COOL_BUTTON, i);

            if (isCelsiusEnabled) {
                periodCoolView.setText(getResources().getString(R.string.program_day_setpoint_celsius, UTTempSetpoint.fahrenheitToCelcius(data.coolSetpoint)));
            } else {
                periodCoolView.setText(getResources().getString(R.string.program_day_setpoint, data.coolSetpoint));
            }

            periodCoolView.setTag(data);
            periodCoolView.setPadding(tempButtonPad, tempButtonPad, tempButtonPad, tempButtonPad);


            if (firstPeriodDisabled && i == 0) {
                periodCoolView.setDrawBackground(false);
            } else {
                if (!disableButtonListeners) {
                    periodCoolView.setOnClickListener(new ProgramDayButtonClick());
                    periodCoolView.setOnTouchListener(new ProgramDayButtonTouch());
                }
            }

            addView(periodCoolView);
        }
    }

    // Maps a temperature onto a vertical position between the top labels and the dashed line bottom.
    private int getTopForValue(int type, int value, int childHeight) {
        int diff = mTempRange[0] - value;

        float pixelsPerDegree = ((float) (mDashedLineHeight - mTopLabelHeight - (childHeight * 2))) / mTempRange[2];
        int yPos = (int) (diff * pixelsPerDegree) + mTopLabelHeight;

        // Cool draws its line along its bottom edge and heat along its top, so shifting heat down
        // one button height puts both lines at one y: setpoint 70 with high 90 gives 20 * 11 + 40
        // = 260, so cool spans 260 to 320, heat 320 to 380, both lines at 320.
        return yPos + (type == PERIOD_HEAT_BUTTON ? childHeight : 0);
    }

    /**
     * Receives the tapped button, its type code and the period's entry from the current data list.
     */
    public interface OnProgramButtonClickListener {
        void onClick(View view, int type, ProgramPeriodData periodData);
    }

    /**
     * Receives the column index computed in onDown.
     */
    public interface OnPeriodClickListener {
        void onClick(int period);
    }

    /**
     * Called once per period by addViews; returning null leaves that period without a label.
     */
    public interface TopLabelGenerator {
        View createTopLabelForPeriod(int period, ProgramPeriodData periodData);
    }

    private class ProgramDayButtonClick implements OnClickListener {

        @Override
        public void onClick(View button) {
            // The data comes from mPeriodData by the button's period rather than from its tag.
            ProgramDayButton programDayButton = (ProgramDayButton) button;
            if (mProgramButtonClickListener != null) {
                mProgramButtonClickListener.onClick(button, programDayButton.getType(), mPeriodData.get(programDayButton.getPeriod()));
            }
        }
    }

    private class ProgramDayButtonTouch implements OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();

            // The current red, green and blue are kept and only alpha changes: 76 of 255 while
            // pressed, back to 255 on release or cancel.
            int color = ((TextView) view).getCurrentTextColor();

            if (action == MotionEvent.ACTION_DOWN) {
                ((TextView) view).setTextColor(Color.argb(76, Color.red(color), Color.green(color), Color.blue(color)));
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                ((TextView) view).setTextColor(Color.argb(255, Color.red(color), Color.green(color), Color.blue(color)));
            }
            // Returning false lets the view handle the touch itself, so its click listener still
            // fires.
            return false;
        }
    }

    private class PeriodClickDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            if (mPeriodClickListener != null) {
                float x = e.getAxisValue(MotionEvent.AXIS_X);

                // The column comes from an equal split of the full width with columnMargin
                // ignored; width 1000 with 4 periods gives 250 per slot, so x = 600 maps to column
                // 2.
                mPeriodClickDown = (int) Math.floor(x / (getWidth() / mPeriodAmount));
                invalidate();
                // The detector only reports later tap events when onDown returns true, so the
                // gesture is claimed only when a listener exists.
                return true;
            }
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mPeriodClickListener != null) {
                // Reports the index from onDown, 0 included even when the first period is
                // disabled, then clears the highlight.
                mPeriodClickListener.onClick(mPeriodClickDown);
                cancelPeriodClick();
                return true;
            }
            return false;
        }
    }

    /**
     * A text button carrying its type and period; it paints a background and its setpoint line
     * beneath its text.
     */
    private class ProgramDayButton extends TextView {
        private int mType;
        private int mPeriod;
        private float mBorderRadius;
        private int mBackgroundPad;
        private Paint mBackgroundPaint;
        private RectF mBackgroundRectF = new RectF();
        private Rect mBackgroundRect = new Rect();

        private boolean mDrawBackground = true;

        public ProgramDayButton(Context context, int type, int period) {
            super(context);

            mType = type;
            mPeriod = period;

            mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mBackgroundPaint.setColor(Color.parseColor("#363636"));
            mBorderRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                    getResources().getDisplayMetrics());
            mBackgroundPad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                    getContext().getResources().getDisplayMetrics());

            // Text of the disabled first period uses the secondary color.
            setTextColor(firstPeriodDisabled && (mPeriod == 0 || mPeriod == mPeriodAmount) ? mSecondaryColor : mPrimaryColor);
            // Time buttons use 14sp text and setpoint buttons 16sp.
            setTextSize(TypedValue.COMPLEX_UNIT_SP, mType == PERIOD_TIME_BUTTON ? 14 : 16);
        }

        public int getType() {
            return mType;
        }

        public int getPeriod() {
            return mPeriod;
        }

        public void setDrawBackground(boolean drawBackground) {
            mDrawBackground = drawBackground;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        protected void onDraw(Canvas canvas) {

            // Backgrounds are painted before super.onDraw so the text lands on top.
            if (mDrawBackground && (mType == PERIOD_HEAT_BUTTON || mType == PERIOD_COOL_BUTTON)) {
                if (isCelsiusEnabled) {
                    // Celsius text gets a pill around its text bounds instead of a circle; the
                    // bounds are relative to the baseline with a negative top, padded by two pads
                    // across and 1.75 vertically, moved to the origin, then centered in the view.
                    getPaint().getTextBounds(getText().toString(), 0, getText().length(), mBackgroundRect);

                    mBackgroundRectF.left = mBackgroundRect.left - (mBackgroundPad * 2);
                    mBackgroundRectF.top = mBackgroundRect.bottom - (mBackgroundPad * 1.75f);
                    mBackgroundRectF.right = mBackgroundRect.right + (mBackgroundPad * 2);
                    mBackgroundRectF.bottom = -mBackgroundRect.top + (mBackgroundPad * 1.75f);
                    mBackgroundRectF.offset(-mBackgroundRectF.left, -mBackgroundRectF.top);
                    mBackgroundRectF.offset((float) (getMeasuredWidth() / 2) - mBackgroundRectF.width() / 2f, (float) (getMeasuredHeight() / 2) - mBackgroundRectF.height() / 2f);
                    // A corner radius of half the height gives fully rounded ends.
                    canvas.drawRoundRect(mBackgroundRectF, mBackgroundRectF.height() / 2f, mBackgroundRectF.height() / 2f, mBackgroundPaint);
                } else {
                    // The circle fits the shorter side, inset by one pad.
                    canvas.drawCircle(getWidth() / 2, getHeight() / 2, Math.min(getWidth(), getHeight()) / 2 - mBackgroundPad, mBackgroundPaint);
                }
            } else if (mDrawBackground && mType == PERIOD_TIME_BUTTON) {
                // The time background spans the full width, inset vertically by one pad.
                mBackgroundRectF.left = 0;
                mBackgroundRectF.top = mBackgroundPad;
                mBackgroundRectF.right = getMeasuredWidth();
                mBackgroundRectF.bottom = getMeasuredHeight() - mBackgroundPad;
                canvas.drawRoundRect(mBackgroundRectF, mBorderRadius, mBorderRadius, mBackgroundPaint);
            }

            if (mType == PERIOD_HEAT_BUTTON) {
                // This line along the top edge, and the cool line along the bottom, mark the
                // setpoint positions that getTopForValue aligns; gray for the disabled first
                // period.
                mLinePaint.setColor((firstPeriodDisabled && mPeriod == 0) ? mSecondaryColor : mRedColor);
                canvas.drawRect(-(getWidth() / 2), 0, getWidth(), mLineWidth, mLinePaint);
            } else if (mType == PERIOD_COOL_BUTTON) {
                mLinePaint.setColor((firstPeriodDisabled && mPeriod == 0) ? mSecondaryColor : mBlueColor);
                canvas.drawRect(-(getWidth() / 2), getHeight() - mLineWidth, getWidth(), getHeight(), mLinePaint);
            }

            super.onDraw(canvas);
        }

    }
}
