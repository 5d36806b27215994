package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rennenia.bubblelevel.R;
import com.google.android.gms.ads.MobileAds;

import consent.ConsentFormError;

import base.BaseActivity;

import prefs.AppPrefs;

import purchase.PurchaseAvailabilityProvider;

import app.common.PurchaseAvailability;

/**
 * Implementation of "About us" form
 */
public class AboutUsDialog extends Dialog implements View.OnClickListener {


    /**
     * Main constructor of the dialog.
     *
     * @param activity The activity that is hosting the dialog. Needed to display
     *                 GDPR consent
     */
    public AboutUsDialog(final BaseActivity activity) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Color 0 is fully transparent, so only the layout's own background shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert_aboutus);

        setCancelable(true);
        findViewById(R.id.about_us_close).setOnClickListener(this);
        findViewById(R.id.about_us_main_mail).setOnClickListener(this);

        // Main privacy policy hyperlinks
        TextView link = findViewById(R.id.about_www_privacy);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.developer.example/privacypolicy/?dev=Sample%20Developer&app=Pocket%20Bubble%20Level")));
            }
        });
        link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // GDPR consent form hyperlinks
        link = findViewById(R.id.about_www_privacy_settings);
        link.setOnClickListener(v -> onPrivacySettingsClick(activity, v));
        link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Hide the link in situations where it is not supported
        PurchaseAvailability availOnHost = getHostConfig(activity);
        // The privacy settings link is hidden unless the host activity supplies a
        // PurchaseAvailability that reports itself available.
        if ((availOnHost == null) || (!availOnHost.isConsentFormAvailable()))
            link.setVisibility(View.GONE);
        // Version label
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);

            // Label format: label, versionName, ".", integer resource, "_", ads SDK major.minor,
            // then the fixed suffix. For example, versionName "2.0", integer 5 and SDK 22.6 give
            // "… 2.0.5_22.6_6.2.1".
            String ver = getContext().getString(R.string.applib_version_nr) + " " + pInfo.versionName + "." + getContext().getResources().getInteger(R.integer.applib_version) + "_" + MobileAds.getVersion().getMajorVersion() + "." + MobileAds.getVersion().getMinorVersion() + "_6.2.1";

            ((TextView) findViewById(R.id.about_us_ver)).setText(ver);

        } catch (PackageManager.NameNotFoundException e) {
            // On lookup failure the version label keeps its layout text.
            e.printStackTrace();
        }
    }

    /**
     * Returning the {@link PurchaseAvailability} interface of the given activity. Works well
     * only if the activity is a {@link PurchaseAvailabilityProvider}.
     *
     * @param activity Base activity to eventually execute some actions back on (such as the GDPR)
     * @return Interface of this activity or null
     */
    private PurchaseAvailability getHostConfig(Activity activity) {
        if (activity instanceof PurchaseAvailabilityProvider) {
            return ((PurchaseAvailabilityProvider) activity).getPurchaseAvailability();
        }
        return null;
    }

    /**
     * Error handling of GDPR consent
     *
     * @param formError Error reported while loading the consent form
     */
    private void onConsentFailure(ConsentFormError formError) {
        showConsentError();
    }

    /**
     * Displayer of GDPR consent form
     *
     * @param activity The activity that is hsoting this alert. It will use its interface to
     *                 execute consent form if eligible.
     * @param view     View where the givent hand click event came from
     */
    private void onPrivacySettingsClick(BaseActivity activity, View view) {
        // The dialog closes first, so the consent form or the error alert appears over the host
        // activity.
        dismiss();
        // When consent is needed but the host provides no PurchaseAvailability, the click does
        // nothing beyond closing.
        if (AppPrefs.needsConsent(getContext())) {
            if (getHostConfig(activity) != null)
                getHostConfig(activity).loadConsentForm(formError -> onConsentFailure(formError));
        } else
            AppPrefs.requestConsent(activity);
    }

    /**
     * Dismisses the dialog when its button is clicked
     *
     * @param dialog      Dialog to dismiss
     * @param whichButton Clicked button
     */
    private static void dismissDialog(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }

    /**
     * Feedback e-mail event
     */
    private void sendFeedbackEmail() {
        String appInfo = "App: " + getContext().getString(R.string.app_name);
        String androidInfo = "Version: " + Build.VERSION.RELEASE;
        String phoneModel = "Model: " + Build.MODEL;
        try {
            // A failed lookup is ignored; the mail then carries only the app name, without " v.".
            appInfo = appInfo + " v." + getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
        }

        // Two leading blank lines and a separator leave room for the user's text above the device
        // details.
        String mailBody = "\n\n--------------------------------------------------\n" + appInfo + "\n" + androidInfo + "\n" + phoneModel;

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // This MIME type keeps the chooser to mail clients.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getContext().getString(R.string.mail_addr)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.app_name));
        emailIntent.putExtra(Intent.EXTRA_TEXT, mailBody);
        getContext().startActivity(Intent.createChooser(emailIntent, getContext().getString(R.string.send_to_exa)));
    }


    /**
     * Shows an alert indicating that GDPR consent form failed to be downloaded
     */
    private void showConsentError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);

        builder.setMessage(getContext().getResources().getString(R.string.cannot_load_gdpr_dialog));
        builder.setPositiveButton(getContext().getString(R.string.ok), (dialog, whichButton) -> dismissDialog(dialog, whichButton));

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.about_us_close) {
            dismiss();
        } else if (id == R.id.about_us_main_mail) {
            sendFeedbackEmail();
        }

    }
}
