package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.rennenia.bubblelevel.R;
import com.rennenia.bubblelevel.activity.SaveImageActivity;

import app.level.ScreenshotTask;

/**
 * Dialog shown after screenshot completion. It shows a preview of the screenshot and allows user
 * to save ot share.
 */

public abstract class ScreenshotDialog extends Dialog implements View.OnClickListener {


    /**
     * Cancel button
     */
    private TextView cancelButton;
    /**
     * Save Button
     */
    private TextView saveButton;
    /**
     * Share button
     */
    private TextView shareButton;

    /**
     * The view with an screen preview at the center of the dialog
     */
    private ImageView screenshotImage;

    /**
     * The progress bar showing the screenshot creation progress
     */
    private ProgressBar progressBar;

    /**
     * Labels
     */
    private TextView titleView, messageView;

    /**
     * Spacing view between the buttons
     */
    private View buttonSpacing;


    /**
     * Created screenshot result
     */
    private ScreenshotTask.ScreenshotResult result = null;

    /**
     * Creates the screenshot dialog. Should be later shown using show().
     */
    public ScreenshotDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_create_screenshot);
        bindViews();
    }

    /**
     * Sets the dialog state to the fail state with all contorls reflecting this and
     * showing label that indicate that failure occured.
     */
    private void showFailedState() {
        // Save and share stay hidden here, so the only way out is the cancel button, relabelled as
        // OK.
        buttonSpacing.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        screenshotImage.setVisibility(View.GONE);
        titleView.setText(getContext().getString(R.string.screenshot_failed_title));
        messageView.setText(getContext().getString(R.string.screenshot_failed_to_save));
        messageView.setVisibility(View.VISIBLE);
        cancelButton.setText(getContext().getString(R.string.ok));
    }

    /**
     * Acquires logical references to controls and sets up the buttons
     */
    private void bindViews() {
        progressBar = findViewById(R.id.progressbar);
        // The progress bar covers 0 to 100, matching the percentage passed to setProgress().
        progressBar.setMax(100);
        progressBar.setProgress(0);
        screenshotImage = findViewById(R.id.screenshot_image);

        titleView = findViewById(R.id.dialog_title);
        messageView = findViewById(R.id.dialog_message);

        buttonSpacing = findViewById(R.id.buttonSpacing);

        cancelButton = findViewById(R.id.dialog_cancel);
        saveButton = findViewById(R.id.dialog_save);
        shareButton = findViewById(R.id.dialog_share);

        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);

    }

    /**
     * Sets the percentage of the given current screenshot generation progress.
     *
     * @param progress The progress value between 0 and 100
     */
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    /**
     * Shows the success (failure) screen based on the given screenshot result.
     *
     * @param result Result of the screenshot back from {@link ScreenshotTask}
     */
    public void showResult(ScreenshotTask.ScreenshotResult result) {
        this.result = result;
        progressBar.setVisibility(View.GONE);
        // A null result is treated the same as a failed one. In that case save and share are never
        // made visible.
        if ((result != null) && (result.success)) {
            screenshotImage.setImageBitmap(result.bitmap);
            screenshotImage.setVisibility(View.VISIBLE);
            titleView.setText(getContext().getString(R.string.screenshot_created_title));
            messageView.setText(getContext().getString(R.string.screenshot_created_message));
            buttonSpacing.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);

        } else {
            screenshotImage.setVisibility(View.GONE);
            titleView.setText(getContext().getString(R.string.screenshot_failed_title));
            messageView.setText(getContext().getString(R.string.screenshot_failed_message));
            messageView.setVisibility(View.VISIBLE);
            cancelButton.setText(getContext().getString(R.string.ok));
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.dialog_cancel:
                // The subclass callback runs before the dialog is dismissed.
                onCancelClicked();
                dismiss();
                break;
            case R.id.dialog_save:
                // The guard runs before result.file is read. A missing or failed result switches
                // the dialog to the failure screen instead of launching anything.
                if ((result == null) || (!result.success)) {
                    showFailedState();
                } else {
                    Intent intent = new Intent(getContext(), SaveImageActivity.class).putExtra("BitmapPath", result.file.getAbsolutePath());
                    getContext().startActivity(intent);
                    dismiss();
                }
                break;

            case R.id.dialog_share:
                if ((result == null) || (!result.success)) {
                    showFailedState();
                } else {
                    Uri bitmapUri;
                    // The authority must equal the package name plus ".provider", matching the
                    // FileProvider declared for this app. Otherwise getUriForFile throws.
                    bitmapUri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", result.file);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("*/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(getContext().getString(R.string.share_photo_message), getContext().getString(R.string.google_play_link)));
                    // As in the save branch, "BitmapPath" is the file path string SaveImageActivity reads.
                    Intent intentPreview = new Intent(getContext(), SaveImageActivity.class).putExtra("BitmapPath", result.file.getAbsolutePath());
                    // Read permission is granted on both the preview and the chooser intents, so
                    // whichever target is picked can open the content Uri.
                    intentPreview.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, getContext().getString(R.string.share_image_activity_name));
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, shareIntent);
                    // Puts the app's own preview activity at the top of the chooser, ahead of the
                    // external share targets.
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intentPreview});
                    getContext().startActivity(chooserIntent);
                    dismiss();
                }
                break;
        }
    }

    public abstract void onCancelClicked();
}
