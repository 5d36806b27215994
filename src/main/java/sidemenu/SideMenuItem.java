/*
 * Immutable description of one side-menu row, created through a fluent Builder whose setters
 * return the builder so calls can chain before build copies all five values. Icon and title are
 * fixed when the builder is created, either from resource ids or from ready objects. Colour,
 * divider and highlight default to 0, false and false. The premium and rateUs factories return
 * preset builders that callers can still adjust before building.
 */
package sidemenu;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.rennenia.bubblelevel.R;

/**
 * One row of the side menu: an icon and a title, an optional title colour, a line below it and a
 * highlighted background.
 */
public class SideMenuItem {

    private final Drawable icon;
    private final CharSequence title;
    private final int color;
    private final boolean divider;
    private final boolean highlighted;

    private SideMenuItem(Builder builder) {
        icon = builder.icon;
        title = builder.title;
        color = builder.color;
        divider = builder.divider;
        highlighted = builder.highlighted;
    }

    public Drawable getIcon() {
        return icon;
    }

    public CharSequence getTitle() {
        return title;
    }

    /**
     * The title colour, or 0 for the default one.
     */
    public int getColor() {
        return color;
    }

    public boolean hasDivider() {
        return divider;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public static class Builder {

        private final Drawable icon;
        private final CharSequence title;
        private int color;
        private boolean divider;
        private boolean highlighted;

        /**
         * Resolves the resources and then delegates to the object constructor, so both ways of
         * creating a builder leave it in the same state.
         */
        public Builder(Context ctx, int icon, int title) {
            this(ContextCompat.getDrawable(ctx, icon), ctx.getString(title));
        }

        public Builder(Drawable icon, CharSequence title) {
            this.icon = icon;
            this.title = title;
        }

        /**
         * The entry that opens the premium screen.
         */
        public static Builder premium(Context ctx) {
            return new Builder(ctx, R.drawable.applib_ic_premium, R.string.applib_sidemenu_premium_button);
        }

        /**
         * The rate-us entry, with a line below it.
         */
        public static Builder rateUs(Context ctx) {
            return new Builder(ctx, R.drawable.applib_ic_rate_us, R.string.applib_sidemenu_rate_us_button)
                    .setDivider(true);
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public Builder setDivider(boolean divider) {
            this.divider = divider;
            return this;
        }

        public Builder setHighlighted(boolean highlighted) {
            this.highlighted = highlighted;
            return this;
        }

        /**
         * Each call makes a new item from the builder's current values, so setter calls made
         * afterwards do not change items already built.
         */
        public SideMenuItem build() {
            return new SideMenuItem(this);
        }
    }
}
