/*
 * A LinearLayout that paints itself with a rounded-rectangle GradientDrawable whose fill color
 * comes from a MorphConfiguration. The constructor builds a default configuration and the
 * drawable. setConfiguration swaps in a new configuration and recolors the same drawable, so the
 * background object is created once and only its color changes.
 */
package com.rennenia.applib.utils;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.rennenia.bubblelevel.R;

public class MorphView extends LinearLayout {

    /**
     * Created in initialize before setConfiguration can be called, and kept so later color changes
     * reach the view's background.
     */
    private GradientDrawable backgroundDrawable;
    private MorphConfiguration configuration;

    public MorphView( Context context, AttributeSet attrSet) {
        super(context, attrSet);
       initialize( context);
    }

    private void initialize( Context context) {
        configuration = new MorphConfiguration();
        backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
        backgroundDrawable.setColor(configuration.getColor());
        backgroundDrawable.setCornerRadius(5f);
        setBackground(backgroundDrawable);
    }


    public void setMorphListener(MorphListener morphListener) {
    }

    public void setConfiguration(MorphConfiguration morphConfiguration) {
        this.configuration = morphConfiguration;
        backgroundDrawable.setColor(configuration.getColor());
    }

    public MorphConfiguration getConfiguration() {
        return configuration;
    }

    public interface MorphListener {

    }


    /**
     * An inner, non-static class, so it needs an enclosing MorphView, whose getContext() resolves
     * defaultColor at construction.
     */
    public class MorphConfiguration {

        private int width = 50;
        private int height = 50;
        private int minRadius = 40;
        private int maxRadius = 40;
        private int color = -1;
        private int defaultColor = ContextCompat.getColor(getContext(), R.color.defaultMorphColor);

        public int getColor() {
            return color;
        }

    }
}
