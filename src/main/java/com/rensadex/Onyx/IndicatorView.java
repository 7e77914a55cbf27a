package com.rensadex.Onyx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Class Description - this draws a page indicator, either as a dot or as a home icon
 */
public class IndicatorView extends View {

    boolean mIsActive = false;
    /**
     * This must be set before the view is first sized. Only onSizeChanged builds mHomeBitmap, and
     * setIsHome neither rescales nor redraws.
     */
    boolean mIsHome = false;

    Bitmap mHomeBitmap;

    Paint mPaint;

    int mInactiveColor = Color.parseColor("#333333");
    int mActiveColor = Color.WHITE;

    /**
     * Creates the indicator.
     */
    public IndicatorView(Context context) {
        super(context);
        init();
    }

    /**
     * Initializes the class variables
     */
    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Provides a public access getter for local variable.
     * @return mIsActive indicates whether this indicator is active or not
     */
    public boolean getIsActive() {
        return mIsActive;
    }

    /**
     * Provides a public access setter for local variable.
     * @param isActive indicates whether this indicator is active or not
     */
    public void setIsActive(boolean isActive) {
        this.mIsActive = isActive;
        // Redraws so the new color shows at once.
        invalidate();
    }

    /**
     * Determines whether this indicator is drawn as the home icon.
     * @return mIsHome indicates whether the home icon is drawn
     */
    public boolean isHome() {
        return mIsHome;
    }

    /**
     * Provides a public access setter for local variable.
     * @param isHome indicates whether the home icon is drawn instead of a dot
     */
    public void setIsHome(boolean isHome) {
        this.mIsHome = isHome;
    }

    /**
     * Scales the home icon to the new view size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (mIsHome) {
            Bitmap homeBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.home_icon);

            float ratio = ((float) homeBitmap.getWidth()) / homeBitmap.getHeight();
            // The scaled size comes from the view size and the icon's aspect ratio. For example, a
            // 200x100 icon in a 40x40 view gives 40x20, and a square icon in a 40x40 view gives
            // 40x40.
            int width = homeBitmap.getWidth() > homeBitmap.getHeight() ? w : Math.round(h * ratio);
            int height = homeBitmap.getWidth() < homeBitmap.getHeight() ? h : Math.round(width / ratio);

            mHomeBitmap = Bitmap.createScaledBitmap(homeBitmap, width, height, true);
        }
    }


    /**
     * Draws either the dot in its active or inactive color, or the home icon.
     * @param canvas canvas to draw on
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(!mIsHome) {
            //draw circle
            int color = mIsActive ? mActiveColor : mInactiveColor;
            mPaint.setColor(color);
            // The radius is half the width, so the dot fills a square view. In a view wider than
            // it is tall, the circle is clipped top and bottom.
            canvas.drawCircle(getWidth()/2, getHeight()/2, getWidth()/2, mPaint);
        } else {
            //draw home icon
            mPaint.setColor(Color.WHITE);
            canvas.drawBitmap(mHomeBitmap, 0, 0, mPaint);
        }
    }

}
