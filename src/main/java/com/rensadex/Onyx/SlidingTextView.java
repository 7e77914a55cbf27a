/*
 * Single-line TextView whose setText(String, boolean) can slide the new text in horizontally from
 * the right over 300 ms.
 */
package com.rensadex.Onyx;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

/**
 * A title that slides its new text in from the side when asked to animate.
 */
public class SlidingTextView extends TextView {
    private static final long SLIDE_DURATION = 300;

    public SlidingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
    }

    public void setText(String text, boolean animate) {
        // Stops a slide still running from an earlier call, so the new text starts its own slide
        // from the beginning.
        clearAnimation();
        setText(text);

        if (animate) {
            // X moves from one whole view width to 0 while Y stays at 0, so the text enters from
            // the right edge.
            Animation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
            slideIn.setDuration(SLIDE_DURATION);
            startAnimation(slideIn);
        }
    }
}
