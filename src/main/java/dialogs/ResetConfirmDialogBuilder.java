/*
 * Builds a confirmation alert for resetting calibration. Cancel only dismisses the alert, and Yes
 * hands the decision to the callback given at construction.
 */
package dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.rennenia.bubblelevel.R;
import com.rennenia.bubblelevel.activity.SettingsActivity;

public class ResetConfirmDialogBuilder extends AlertDialog.Builder {

    /**
     * May be null; Yes then runs no callback, and the alert simply closes.
     */
    SettingsActivity.ResetCallback resetListener;

    public ResetConfirmDialogBuilder(Context context, SettingsActivity.ResetCallback listener) {
        super(context);
        resetListener = listener;
    }

    @Override
    public AlertDialog create() {
        // The strings and listeners are applied on every call to create(), before the superclass builds
        // the dialog.
        setMessage(getContext().getString(R.string.calibration_reset_confirm));
        setNegativeButton(getContext().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        }).setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (resetListener!=null)
                    resetListener.onConfirm();
            }

        });
        // Any message or Cancel and Yes buttons set on this builder before create() are replaced
        // by the ones set above.
        return super.create();
    }

}
