package com.rensadex.OnyxCML.Views;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * One tab of a row of choices (holiday occurrence and weekday). The click callback gets this view
 * itself; a selected tab is drawn at full strength, the others dimmed.
 */
public class TabButton extends AppCompatButton {

    public TabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAlpha(0.5f);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setAlpha(selected ? 1.0f : 0.5f);
    }
}
