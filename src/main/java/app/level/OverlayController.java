package app.level;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Controls an overlay shown inside an activity layout.
 */
public interface OverlayController {

    /**
     * Attaches the overlay to the given parent layout.
     *
     * @param context the context to use
     * @param parent  the parent layout
     */
    void attach(Context context, RelativeLayout parent);

    /**
     * Releases the overlay.
     *
     * @param context the context to use
     */
    void dismiss(Context context);

    /**
     * Returns {@code true} if the overlay is currently shown.
     */
    boolean isVisible();

    /**
     * Updates the overlay for the given state.
     */
    void update(boolean hasLockedRotation, AdCallback adCallback, int overlayViewId);
}
