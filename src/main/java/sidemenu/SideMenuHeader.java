/*
 * Immutable header data for the side menu. It holds a drawable and a title, which the nested
 * Builder resolves from resource ids; since the constructor is private, the Builder is the only
 * way to create one.
 */
package sidemenu;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * The top of the side menu: a picture and a title.
 */
public class SideMenuHeader {

    private final Drawable icon;
    private final CharSequence title;

    private SideMenuHeader(Drawable icon, CharSequence title) {
        this.icon = icon;
        this.title = title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public CharSequence getTitle() {
        return title;
    }

    public static class Builder {

        private final Drawable icon;
        private final CharSequence title;

        /**
         * Both resources are resolved here rather than in build. Every build from this builder
         * therefore shares the same Drawable instance.
         */
        public Builder(Context ctx, int icon, int title) {
            this.icon = ContextCompat.getDrawable(ctx, icon);
            this.title = ctx.getString(title);
        }

        public SideMenuHeader build() {
            return new SideMenuHeader(icon, title);
        }
    }
}
