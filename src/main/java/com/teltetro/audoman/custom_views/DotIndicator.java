/*
 * Draws a horizontal row of page dots and marks one of them as selected. setDotCount rebuilds the
 * dots using the spacing set beforehand, then reapplies the remembered selection. setSelection
 * puts the plain drawable back on the old dot and the selection drawable on the new one, fading it
 * in when fading is enabled. Spacing and drawables must be set before the calls that use them.
 */
package com.teltetro.audoman.custom_views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.teltetro.audoman.R;

/**
 * A row of dots, one a page; the selected one shows the selection drawable, fading in when fading
 * is enabled.
 */
public class DotIndicator extends LinearLayout {

    private Drawable selectionDrawable;
    /**
     * selection is -1 when no dot is selected. It may also hold an index past the current dots,
     * which is kept until setDotCount makes it valid.
     */
    private int dotSpacing, fadeDuration, selection = -1;
    private boolean fadeEnabled;

    public DotIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setSelectionDrawable(Drawable drawable) {
        selectionDrawable = drawable;
    }

    public void setDotSpacing(int spacing) {
        dotSpacing = spacing;
    }

    public void setFadeDuration(int duration) {
        fadeDuration = duration;
    }

    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
    }

    public void setDotCount(int count) {
        removeAllViews();
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(getContext());
            dot.setImageResource(R.drawable.dot_bg);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Half the spacing on each side gives the full spacing between neighbours: a spacing
            // of 10 puts 5 + 5 between two dots and 5 at each end.
            params.setMargins(dotSpacing / 2, 0, dotSpacing / 2, 0);
            addView(dot, params);
        }
        int selected = selection;
        // Clearing selection first gets past the same-index return in setSelection, so the rebuilt
        // dot is painted again.
        selection = -1;
        setSelection(selected);
    }

    public void setSelection(int index) {
        if (index == selection) return;
        if (selection >= 0 && selection < getChildCount()) ((ImageView) getChildAt(selection)).setImageResource(R.drawable.dot_bg);
        selection = index;
        // An out-of-range index is still stored, so a later setDotCount can show it.
        if (index < 0 || index >= getChildCount()) return;
        ImageView dot = (ImageView) getChildAt(index);
        dot.setImageDrawable(selectionDrawable);
        if (fadeEnabled) {
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(fadeDuration);
            dot.startAnimation(fadeIn);
        }
    }
}
