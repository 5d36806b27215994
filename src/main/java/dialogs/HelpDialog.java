/*
 * Shows a full-screen help panel whose visible section is chosen by a mode number. The constructor
 * inflates one layout that holds all three sections, keeps a reference to each, wires the three
 * back buttons and makes one section visible. Clicking any back button dismisses the dialog.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.rennenia.bubblelevel.R;

/**
 * Help layout chooser that will depend on the mode for which it is started
 */
public class HelpDialog extends Dialog implements View.OnClickListener {

    private View modeOneLayout;

    private View modeTwoLayout;

    private View modeThreeLayout;

    /**
     * Main constructor
     *
     * @param context The context inside of which the dialog is being shown
     * @param mode    The mode in which the dialog is being displayed
     */
    public HelpDialog(Context context, int mode) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_help_2);
        // With cancelling off, the system back key does not close the dialog, so the three back
        // buttons are the only way out.
        setCancelable(false);
        this.modeOneLayout = findViewById(R.id.mode_one_help_layout);
        this.modeTwoLayout = findViewById(R.id.mode_two_help_layout);
        this.modeThreeLayout = findViewById(R.id.mode_three_help_layout);
        findViewById(R.id.one_back).setOnClickListener(this);
        findViewById(R.id.two_back).setOnClickListener(this);
        findViewById(R.id.three_back).setOnClickListener(this);
        // Mode numbers do not follow section order: 1 shows the first section, 0 the second and 2
        // the third. Any other value changes no section and leaves them as the layout sets them.
        switch (mode) {
            case 1:
                showModeOne();
                break;
            case 0:
                showModeTwo();
                break;
            case 2:
                showModeThree();
                break;
            default:
                break;
        }
    }

    private HelpDialog showModeOne() {
        modeOneLayout.setVisibility(View.VISIBLE);
        return this;
    }

    private HelpDialog showModeThree() {
        modeThreeLayout.setVisibility(View.VISIBLE);
        return this;
    }

    private HelpDialog showModeTwo() {
        modeTwoLayout.setVisibility(View.VISIBLE);
        return this;
    }


    @Override
    public void onClick(View v) {
        // All three back buttons share this listener, and each one just dismisses the dialog.
        switch (v.getId()) {
            case R.id.one_back:
            case R.id.two_back:
            case R.id.three_back:
                this.dismiss();
                break;
            default:
                break;
        }
    }
}
