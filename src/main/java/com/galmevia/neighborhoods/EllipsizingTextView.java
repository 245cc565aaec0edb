package com.galmevia.neighborhoods;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The TextView of a listing description column, clamped to a few lines with an ellipsis until
 * the person asks for more.
 */
public class EllipsizingTextView extends TextView {
    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
