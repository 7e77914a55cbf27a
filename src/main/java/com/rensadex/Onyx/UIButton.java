/*
 * Builds a compound button from an inflated layout that holds an active-state indicator image, an
 * icon ImageButton and a white caption. Values from XML attributes, or the field defaults when
 * there are none, are stored in the fields and then applied through the public setters, so the
 * same visibility rules apply whether a value comes from a layout or from code. Click and touch
 * listeners are forwarded to the inner ImageButton, and a default touch listener fades the icon
 * while it is pressed.
 */
package com.rensadex.Onyx;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UIButton extends LinearLayout {
    boolean mIsEnabled = true;
    boolean mIsActive = false;
    boolean mHasActiveIndicator = false;
    boolean mHasTitle = true;
    String mText = "";
    int mSrc;

    ImageView mIndicatorView;
    ImageButton mButtonView;
    TextView mTextView;

    public UIButton(Context context) {
        super(context);
        init(null);
    }

    public UIButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public UIButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // The layout is inflated into this view itself, so the child lookups below work only after
        // this call.
        inflate(getContext(), R.layout.ui_button, this);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        mIndicatorView = (ImageView) findViewById(R.id.button_active_indicator);
        mButtonView = (ImageButton) findViewById(R.id.button_icon);
        mTextView = (TextView) findViewById(R.id.button_text);
        mTextView.setTextColor(Color.WHITE);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.UIButton);
            // Without attributes the field defaults stay in force: title shown, no indicator,
            // empty text and image resource 0.
            mHasTitle = a.getBoolean(R.styleable.UIButton_hasTitle, true);
            mHasActiveIndicator = a.getBoolean(R.styleable.UIButton_hasActiveIndicator, false);
            // getString yields null when the attribute is absent, and setText turns that into an
            // empty caption.
            mText = a.getString(R.styleable.UIButton_text);
            mSrc = a.getResourceId(R.styleable.UIButton_src, 0);
            // The TypedArray must be recycled once read so the framework can reuse it.
            a.recycle();
        }

        setHasTitle(mHasTitle);
        setText(mText);
        setHasActiveIndicator(mHasActiveIndicator);
        setSrc(mSrc);
        // Set up the on touch listener. This is used to help manage the image button being
        // clicked to make a fade in/out.
        mButtonView.setOnTouchListener(new UIButtonTouch());
    }

    public void setText(String text) {
        mText = text;
        mTextView.setText(mText != null ? mText : "");
    }

    public void setText(int resId) {
        setText(getContext().getString(resId));
    }

    public void setHasTitle(boolean hasTitle) {
        mHasTitle = hasTitle;
        mTextView.setVisibility(hasTitle ? VISIBLE : GONE);
    }

    public void setHasActiveIndicator(boolean hasIndcator) {
        mHasActiveIndicator = hasIndcator;
        // With an indicator the view starts INVISIBLE rather than GONE, so its space stays
        // reserved and later active-state changes do not shift the icon and text.
        mIndicatorView.setVisibility(mHasActiveIndicator ? INVISIBLE : GONE);
    }

    public void setSrc(int resId) {
        mSrc = resId;
        mButtonView.setImageResource(resId);
    }

    @Override
    public void setEnabled(boolean enabled) {
        mIsEnabled = enabled;
        mButtonView.setEnabled(mIsEnabled);
        // A disabled button is dimmed to half opacity, the same value the press fade uses.
        mButtonView.setAlpha(mIsEnabled ? 1.0f : 0.5f);
    }

    public void setActive(boolean active) {
        mIsActive = active;
        // Without an indicator the active flag is still stored, but nothing changes on screen.
        if (mHasActiveIndicator)
            mIndicatorView.setVisibility(active ? VISIBLE : INVISIBLE);
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        mButtonView.setOnClickListener(onClickListener);
    }

    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        // A listener set here replaces the fade listener that init installed on the inner button.
        mButtonView.setOnTouchListener(onTouchListener);
    }

    class UIButtonTouch implements OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    // Cancel is handled like release, so the icon is restored when a press is
                    // aborted.
                    view.setAlpha(1.0f);
                    break;
                }
                case MotionEvent.ACTION_DOWN: {
                    view.setAlpha(0.5f);
                    break;
                }
            }
            // Returning false leaves the event unconsumed, so the ImageButton still runs its own
            // press and click handling.
            return false;
        }
    }
}
