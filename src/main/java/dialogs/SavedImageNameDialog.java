package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.rennenia.bubblelevel.R;

/**
 * Dialog telling that an image was saved under the given name.
 */

public abstract class SavedImageNameDialog extends Dialog implements View.OnClickListener {


    /**
     * The name of the image file
     */
    private String imageName;

    /**
     * Main constructor
     *
     * @param context   Host context
     * @param imageName Name of the saved file, or "no_name" for the simple message
     */
    public SavedImageNameDialog(Context context, String imageName) {
        // imageName must be non-null, because equals() is called on it. The exact value "no_name"
        // selects the simple message without a file name.
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_saved_image);
        ((TextView) findViewById(R.id.saved_message)).setText(imageName.equals("no_name") ? getContext().getString(R.string.saving_image_done_message_simple) : getContext().getString(R.string.saving_image_done_message, imageName));

        findViewById(R.id.dialog_positive_button).setOnClickListener(this);
        this.imageName = imageName;

    }


    @Override
    public void onClick(View view) {
        // The dialog is dismissed before the subclass continues, so the next step never runs with
        // this dialog still on screen.
        dismiss();
        onDismissed();
    }

    /**
     * The implementation of the class should perform whatever is needed next when this
     * dialog is gone.
     */
    public abstract void onDismissed();

}
