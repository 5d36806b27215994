package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.rennenia.bubblelevel.R;

/**
 * The basic message dialog wit the title and the message
 */

public abstract class SavedImageMessageDialog extends Dialog implements View.OnClickListener {


    /**
     * Uses the same layout as SavedImageNameDialog, with the title and message supplied by the
     * caller.
     */
    public SavedImageMessageDialog(Context context, String title, String message) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_saved_image);
        ((TextView) findViewById(R.id.saved_message)).setText(message);
        ((TextView) findViewById(R.id.saved_title)).setText(title);
        findViewById(R.id.dialog_positive_button).setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        // Dismisses first, then hands control to the subclass.
        dismiss();
        onDismissed();
    }

    /**
     * The implementation of the class should perform whatever is needed next when this
     * dialog is gone.
     */
    public abstract void onDismissed();

}
