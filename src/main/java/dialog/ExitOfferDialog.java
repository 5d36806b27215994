package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.rennenia.bubblelevel.R;

/**
 * Offer shown when no ad could be loaded for the free access; its close button calls
 * onCloseClicked, which callers override to act on the offer.
 */
public class ExitOfferDialog extends Dialog {

    public ExitOfferDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_exit_offer);
        // Only the close button or the back key leave the offer.
        setCanceledOnTouchOutside(false);

        findViewById(R.id.exit_offer_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClicked();
            }
        });
    }

    public void onCloseClicked() {
        dismiss();
    }
}
