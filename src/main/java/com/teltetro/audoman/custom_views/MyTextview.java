/*
 * A TextView subclass with the two usual constructors and no behaviour of its own.
 */
package com.teltetro.audoman.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's text view for titles.
 */
public class MyTextview extends TextView {

    public MyTextview(Context context) {
        super(context);
    }

    public MyTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
