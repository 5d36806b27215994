/*
 * Shows the help layout as an untitled dialog with a transparent window background, closed by its
 * OK button. When the constructor flag is set, it also shows a "don't show again" row; tapping
 * either its checkbox or its text flips the NOT_SHOW_AGAIN boolean in AppPrefs and redraws the
 * checkbox icon and tint to match.
 */
package app.level;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.rennenia.bubblelevel.R;

import prefs.AppPrefs;

public class HelpDialog extends Dialog implements View.OnClickListener {
    boolean dontShowAgain = false;
    private ImageView checkBox;

    public HelpDialog(Context context, boolean dontShowAgain) {
        super(context);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside touches do not close the dialog; the OK button's dismiss does.
        setCancelable(false);
        setContentView(R.layout.dialog_help);

        this.dontShowAgain = dontShowAgain;
        checkBox = findViewById(R.id.donotshowagain_toggle);
        // Without the flag, the toggle row keeps its layout visibility and gets no click
        // listeners.
        if (dontShowAgain) {
            initToggle();
        }

        findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void toggleDontShowAgain() {
        // Reads the stored value and writes its inverse with commit, which saves synchronously, so
        // taps starting from the default false store true, then false, then true.
        final boolean dontShow = !AppPrefs.getPreferences(getContext()).getBoolean("NOT_SHOW_AGAIN", false);
        AppPrefs.getPreferences(getContext()).edit().putBoolean("NOT_SHOW_AGAIN", dontShow).commit();
        checkBox.setImageResource(dontShow ? R.drawable.ic_check_box_black_24dp : R.drawable.ic_check_box_outline_blank_black_24dp);
        checkBox.setColorFilter(dontShow ? ContextCompat.getColor(getContext(), R.color.colorAccent) : 0xFF555555);
    }

    /**
     * Draws the checkbox from the stored preference, wires both checkbox and text to onClick,
     * makes the row visible and returns this dialog for chaining.
     */
    public HelpDialog initToggle() {
        checkBox = findViewById(R.id.donotshowagain_toggle);
        final boolean dontShowAgain = AppPrefs.getPreferences(getContext()).getBoolean("NOT_SHOW_AGAIN", false);
        checkBox.setImageResource(dontShowAgain ? R.drawable.ic_check_box_black_24dp : R.drawable.ic_check_box_outline_blank_black_24dp);
        checkBox.setColorFilter(dontShowAgain ? getContext().getResources().getColor(R.color.colorAccent) : 0xFF555555);
        checkBox.setOnClickListener(this);
        findViewById(R.id.donotshowagain_text).setOnClickListener(this);
        findViewById(R.id.donotshowagain_layout).setVisibility(View.VISIBLE);
        return this;

    }

    @Override
    public void onClick(View v) {
        toggleDontShowAgain();
    }
}
