package app.level;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * No-op overlay controller.
 * <p>
 * Always reports hidden and does nothing on other calls.
 */
public class EmptyOverlayController implements OverlayController {

    @Override
    public void attach(Context context, RelativeLayout parent) {
    }

    @Override
    public void dismiss(Context context) {
    }

    /**
     * Always false, even after attach, because attach adds nothing to the parent layout.
     */
    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public void update(boolean hasLockedRotation, AdCallback adCallback, int id) {
    }
}
