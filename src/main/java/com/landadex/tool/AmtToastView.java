package com.landadex.tool;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

/**
 * The toast's view: a TextView on a rounded background. setRadius sets the corner radius in pixels
 * and setBackgroundColor fills the rounded background instead of the whole view.
 */
public class AmtToastView extends TextView {
    private final GradientDrawable background = new GradientDrawable();

    public AmtToastView(Context context){
        super(context);
        // The view keeps this drawable as its background, so later color and radius changes show
        // on the view.
        setBackground(background);
    }
    public void setRadius(int radius){
        background.setCornerRadius(radius);
    }
    /**
     * Overridden so the color goes into the rounded shape; View's own method would put a plain
     * rectangle in its place.
     */
    @Override
    public void setBackgroundColor(int color){
        background.setColor(color);
    }
}
