package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.rennenia.bubblelevel.R;

import prefs.AppPrefs;

/**
 * Toast-like dialog with a "do not show again" checkbox that fades out on its own.
 */
public class CalibrationToastDialog extends Dialog implements View.OnClickListener, Animation.AnimationListener {

    /**
     * Delay before the fade-out starts, in milliseconds.
     */
    private final int autoDismissDelay = 5000;
    /**
     * Content view that is faded out.
     */
    private View content;
    /**
     * Checkbox indicating if the user doesn't want to be notified about this event anymore
     */
    private ImageView checkBox;
    /**
     * Preference key of the setting that user toggles.
     */
    private String prefKey;
    /**
     * Animation that progressively makes the content transparent; the dialog is dismissed
     * when it ends.
     */
    private Animation fadeOut;
    /**
     * Handler that schedules the start of the fade-out.
     */
    private Handler handler;

    /**
     * constructor
     *
     * @param context              The context
     * @param msg                  Message to show
     * @param settingsKeyDoNotShow Preference key storing the "do not show again" state
     */
    public CalibrationToastDialog(Context context, String msg, String settingsKeyDoNotShow) {
        // The 600 ms fade starts 5000 ms after construction, so the toast is gone about 5.6 s
        // after it is created. The timer is posted below, in the constructor, so it does not wait
        // for show().
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.calibration_toast_layout);

        prefKey = settingsKeyDoNotShow;

        fadeOut = new AlphaAnimation(1.0f, 0f);
        fadeOut.setDuration(600);
        fadeOut.setAnimationListener(this);
        // Keeps the content transparent after the fade; otherwise it would snap back to opaque for
        // the moment before dismiss() runs.
        fadeOut.setFillAfter(true);

        content = findViewById(R.id.content);

        ((TextView) findViewById(R.id.toastMessage)).setText(msg);

        checkBox = findViewById(R.id.donotshowagain_toggle);
        // The checkbox starts from the stored value. A missing key counts as unchecked.
        boolean dontShowChecked = AppPrefs.getPreferences(getContext()).getBoolean(prefKey, false);
        checkBox.setImageResource(dontShowChecked ? R.drawable.ic_check_box_black_24dp : R.drawable.ic_check_box_outline_blank_black_24dp);
        checkBox.setColorFilter(dontShowChecked ? ContextCompat.getColor(getContext(), R.color.colorAccent) : 0xff555555);
        checkBox.setOnClickListener(this);

        // The no-argument Handler binds to the constructing thread's Looper, so the dialog must be
        // built on a thread that has one.
        handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                content.startAnimation(fadeOut);
            }
        }, autoDismissDelay);
    }


    /**
     * Toggling the checkbox state. It is saved in preferences.
     */
    private void toggleDoNotShowAgain() {
        // The new state comes from the stored preference, not from the icon. commit() writes it
        // synchronously before the icon is redrawn.
        boolean dontShowChecked = !AppPrefs.getPreferences(getContext()).getBoolean(prefKey, false);
        AppPrefs.getPreferences(getContext()).edit().putBoolean(prefKey, dontShowChecked).commit();
        checkBox.setImageResource(dontShowChecked ? R.drawable.ic_check_box_black_24dp : R.drawable.ic_check_box_outline_blank_black_24dp);
        checkBox.setColorFilter(dontShowChecked ? ContextCompat.getColor(getContext(), R.color.colorAccent) : 0xff555555);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Dismissal happens only when the fade finishes, never directly from the timer.
        dismiss();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onClick(View view) {
        toggleDoNotShowAgain();
    }

}
