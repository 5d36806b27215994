/*
 * Shared base for the level screens: it builds the side menu (premium offer, rate-us, tool
 * screens, help, about), routes menu clicks to other activities or dialogs, and sizes or hides the
 * advert strip from stored preferences. onCreate records the first-launch time, sets the premium
 * flag from the temporary-premium state, registers a rate-us broadcast receiver, and starts
 * billing and the ad loaders; onDestroy unregisters that receiver. The first-launch time drives
 * isRateUsDue, which both the menu builder and showStartupDialogs consult, and showStartupDialogs
 * runs on every onResume. Results from the premium screen refresh ads, menu and banners, while all
 * other results go to the billing helper.
 */
package com.rennenia.bubblelevel.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.rennenia.bubblelevel.R;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;

import base.BaseActivity;
import purchase.ProductRequest;
import purchase.PurchaseListener;
import purchase.PurchaseManager;
import callback.RateUsCallback;
import dialogs.AboutUsDialog;
import app.level.EmptyOverlayController;
import app.level.EmptyStartupListener;
import app.level.HelpDialog;
import app.level.OverlayController;
import app.level.PremiumUtils;
import app.level.StartupListener;
import prefs.AppPrefs;
import rateus.RateUsResultReceiver;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import sidemenu.SideMenuHeader;
import sidemenu.SideMenuItem;
import app.common.PurchaseAvailability;

public abstract class LevelBaseActivity extends BaseActivity implements RateUsCallback {

    /**
     * Created and registered in onCreate and unregistered in onDestroy; it listens for the rated,
     * cancel and low-rate actions and reports back through this activity as its RateUsCallback.
     */
    private RateUsResultReceiver resultReceiver;

    protected PurchaseManager billingHelper;
    protected StartupListener startupAdLoader;
    protected OverlayController bannerAdLoader;

    /**
     * Holds the last toast shown so the next call can cancel it, which makes rapid messages
     * replace each other instead of queueing.
     */
    private Toast toast;
    /**
     * Product id passed to the purchase manager in initBilling.
     */
    private final String premiumSku = "com.bubblelevel.hms.huawei.premium";


    /**
     * Null whenever no progress dialog is current; showProgressDialog creates it and
     * hideProgressDialog dismisses and clears it.
     */
    private Dialog progressDialog;

    /**
     * Starts from the "nothelp" intent extra; once true, showStartupDialogs stops opening the help
     * dialog for this activity instance.
     */
    private boolean helpDialogShown;

    @Override
    protected boolean showsExitPrompt() {
        return false;
    }

    @Override
    protected void showToast(String message, int duration) {
        if (toast != null) {
            toast.cancel();
        }

        LayoutInflater inflater = getLayoutInflater();
        // Inflated against the content root with attachToRoot false, so the root supplies layout
        // params without the view being added to it.
        View toastLayout = inflater.inflate(R.layout.toast_layout,
                getContentRoot(), false);

        TextView tv = toastLayout.findViewById(R.id.toastMessage);
        tv.setText(message);

        toast = new Toast(getApplicationContext());
        toast.setDuration(duration);
        toast.setView(toastLayout);
        toast.show();
    }


    /**
     * Removing id 1400 first keeps a single about entry when the flagged variant is put back; the
     * rate-us entry (896) is added without a divider.
     */
    public void addFreeSideMenuItems() {
        if (!AppPrefs.isPremium(this)) {
            removeSideMenuItem(1400);

            addSideMenuItem(1400, createMenuItemWithFlag(
                    R.drawable.applib_ic_about_us,
                    R.string.applib_sidemenu_about_us_button, true));

            SideMenuItem.Builder rateUsItem = SideMenuItem.Builder.rateUs(this);
            rateUsItem.setDivider(false);
            addSideMenuItem(896, rateUsItem.build());

        }
    }

    protected int getBannerHeight() {

        // Returns 90 dp converted to pixels only when ads are enabled and there is no full
        // version, e.g. 180 px at density 2.0; otherwise 0, which collapses the advert strip.
        if (!AppPrefs.isAdsDisabled(this) && !AppPrefs.hasFullVersion(this)) {
            return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90f, getResources().getDisplayMetrics()));
        }
        return 0;
    }

    @Override
    protected AdSize getBannerAdSize() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Pixel width is turned into dp and truncated, e.g. 1080 px at density 2.75 gives 392 dp;
        // the banner height cap of 90 dp matches getBannerHeight.
        int widthDp = (int) (displayMetrics.widthPixels / displayMetrics.density);
        return AdSize.getInlineAdaptiveBannerAdSize(widthDp, 90);
    }


    /**
     * The rate-us entry (896) is removed in both branches; for non-premium users the about entry
     * (1400) is also rebuilt with its flag false, the reverse of addFreeSideMenuItems.
     */
    public void updateAboutMenuItem() {
        if (AppPrefs.isPremium(this)) {
            removeSideMenuItem(896);

        } else {
            removeSideMenuItem(896);
            removeSideMenuItem(1400);

            addSideMenuItem(1400, createMenuItemWithFlag(
                    R.drawable.applib_ic_about_us,
                    R.string.applib_sidemenu_about_us_button, false));


        }
    }

    @Override
    protected SideMenuHeader createSideMenuHeader() {
        return new SideMenuHeader.Builder(this, R.drawable.applib_ic_level_pro_side_menu_header,
                R.string.app_name)
                .build();
    }

    @Override
    protected SparseArray createSideMenuItems() {
        // Starts from the base items and adds by integer key; SparseArray keeps entries sorted by
        // key whatever order they are appended in.
        SparseArray result = super.createSideMenuItems();
        if (!AppPrefs.isPremium(this)) {
            result.append(895, SideMenuItem.Builder.premium(this).build());
            // Non-premium users always get the premium entry (895) and get rate-us only once it is
            // due; premium users get rate-us whenever it is enabled and allowed, with no time
            // check.
            if (isRateUsEnabled() && AppPrefs.isRateUsAllowed(this) && isRateUsDue())
                result.append(896, SideMenuItem.Builder.rateUs(this).setDivider(false).build());
        } else {
            if (isRateUsEnabled() && AppPrefs.isRateUsAllowed(this))
                result.append(896, SideMenuItem.Builder.rateUs(this).build());
        }

        // Drops item 1100 if the base list supplied it.
        if (result.indexOfKey(1100) >= 0)
            result.remove(1100);

        // Item 1010 opens a video link when clicked.
        result.put(1010, createMenuItem(R.drawable.ico_yt_small, R.string.goto_yt_msg));

        Drawable simpleDrawable =
                ContextCompat.getDrawable(this,
                        R.drawable.ic_simplelevel);
        // A bold span over the whole label marks the simple-level entry; it is built from a
        // drawable and a spannable instead of resource ids.
        SpannableStringBuilder simpleName = new SpannableStringBuilder();
        simpleName.append(getString(R.string.screen_simple));
        simpleName.setSpan(new StyleSpan(Typeface.BOLD),
                0, simpleName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        result.append(910,
                new SideMenuItem.Builder(simpleDrawable, simpleName).build());


        result.append(920, new SideMenuItem.Builder(this, R.drawable.ic_bubblelevel,
                R.string.screen_bubble)
                .setColor(0xff9ccd66)
                .build());

        result.append(930, new SideMenuItem.Builder(this, R.drawable.ic_laserlevel,
                R.string.screen_laser)
                .setColor(0xffe77373)
                .build());

        // The divider after the clinometer entry separates the tool screens from the help entry
        // below them.
        result.append(940, new SideMenuItem.Builder(this, R.drawable.ic_clinometer,
                R.string.screen_clino)
                .setColor(0xff41b4e7)
                .setDivider(true)
                .build());

        result.append(1350, new SideMenuItem.Builder(this, R.drawable.ic_help, R.string.help).build());

        return result;
    }

    @Override
    protected void onAdvertLayoutRequested() {
        // Updates the advert strip's visibility and height before handing over to the base layout
        // step.
        updateAdvertVisibility();
        super.onAdvertLayoutRequested();
    }


    @Override
    protected void onAdHidden() {
        super.onAdHidden();
        // runOnUiThread runs the refresh at once when already on the UI thread and posts it
        // otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                refreshAdViews();
            }
        });
    }

    @Override
    protected ReviewManager createReviewClient() {
        return ReviewManagerFactory.create(this);
    }


    @Override
    protected void onSideMenuItemClicked(final int id) {
        // The base handler runs first for every id; the switch then handles ids 895, 896, 1000,
        // 1010, 1350, 1400, 920, 930 and 940.
        super.onSideMenuItemClicked(id);

        switch (id) {
            case 895:
                // start_source 1 marks the menu as the origin; the result comes back to
                // onActivityResult under request code 1111.
                startActivityForResult(new Intent(this, PremiumActivity.class)
                                .putExtra("start_source", 1),
                        1111);
                break;

            case 896:
                // The source tag is "SIDEMENU", or "SIDEMENU_PREMIUM" for premium users.
                showRateUsDialog("SIDEMENU" + (AppPrefs.isPremium(this) ? "_PREMIUM" : ""));
                break;

            case 1000:
                startActivity(new Intent(this, SettingsActivity.class).putExtra("prev_acc", 0));
                // Finishing makes the settings screen replace this one rather than stack on top of
                // it.
                finish();
                break;

            case 1010:
                // Any exception from openUrl, such as no app able to view the link, is ignored.
                try {
                    openUrl("https://www.youtube.com/watch?v=A2GQlTx4aFs&t=28");
                } catch (Exception ignore) {
                }
                break;
            case 1350:
                new HelpDialog(this, false).show();
                break;
            case 1400:
                AboutUsDialog dlg = new AboutUsDialog(this);
                dlg.show();
                break;

            case 920:
                // Tool screens need the full version: with it the tool activity replaces this one,
                // otherwise the premium screen opens with source 4 here, 3 for laser and 5 for
                // clinometer.
                if (AppPrefs.hasFullVersion(this)) {
                    startActivity(new Intent(this, BubbleActivity.class));
                    this.finish();
                } else
                    startActivityForResult(new Intent(this, PremiumActivity.class)
                                    .putExtra("start_source", 4),
                            1111);
                break;

            case 930:
                if (AppPrefs.hasFullVersion(this)) {
                    startActivity(new Intent(this, LaserActivity.class));
                    this.finish();
                } else
                    startActivityForResult(new Intent(this, PremiumActivity.class)
                                    .putExtra("start_source", 3),
                            1111);
                break;

            case 940:
                if (AppPrefs.hasFullVersion(this)) {
                    startActivity(new Intent(this, ClinometerActivity.class));
                    this.finish();
                } else {
                    startActivityForResult(new Intent(this, PremiumActivity.class)
                                    .putExtra("start_source", 5),
                            1111);
                }
                break;
        }
    }

    private void initAds() {
        // The Mobile Ads SDK is initialized only when ads are not disabled, but the banner loader
        // is always the empty controller, dismissed straight away.
        if (!AppPrefs.isAdsDisabled(this)) {
            MobileAds.initialize(this);
        }
        bannerAdLoader = new EmptyOverlayController();
        bannerAdLoader.dismiss(this);
    }

    @Override
    protected void onPremiumChanged() {
        super.onPremiumChanged();

        // After a premium change, ads and the strip's visibility are refreshed on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshAdViews();
                updateAdvertVisibility();
            }
        });
    }

    @Override
    public PurchaseAvailability getPurchaseAvailability() {
        return super.getPurchaseAvailability();
    }

    /**
     * Shows the strip at getBannerHeight when ads are not disabled and hides it otherwise; the
     * strip stays visible with height 0 when a full version exists. Any exception is ignored.
     */
    private void updateAdvertVisibility() {
        try {
            View layout = findViewById(R.id.main_layout_advert);
            View advertContainer = findViewById(R.id.advert_container);

            if (layout != null) {
                if (!AppPrefs.isAdsDisabled(this)) {
                    layout.setVisibility(View.VISIBLE);
                    layout.getLayoutParams().height = getBannerHeight();
                    if (advertContainer != null) {
                        advertContainer.setVisibility(View.VISIBLE);
                    }
                } else
                    layout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Creates and initializes the purchase manager with this activity, then requests the premium
     * product; onActivityResult forwards results to it only when it is not null.
     */
    private void initBilling() {
        billingHelper = new PurchaseManager();
        billingHelper.init(this);
        billingHelper.requestProduct(new ProductRequest(premiumSku), new PurchaseListener() {
        });
    }

    @Override
    protected boolean isSideMenuEnabled() {
        return true;
    }

    @Override
    protected void hideProgressDialog() {
        // Dismisses only a showing dialog and ignores errors, but always clears the reference so
        // the next showProgressDialog builds a fresh one.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            progressDialog = null;
        }
    }

    private boolean isRateUsDue() {
        // A stored value of 0 means no first launch is recorded, so rate-us is never due;
        // otherwise it is due once more than 72,000,000 ms (20 hours) have passed and rate-us is
        // enabled and allowed.
        long firstInstall = getAppPreferences().getLong("FIRST_INSTALL", 0L);
        return isRateUsEnabled() && AppPrefs.isRateUsAllowed(this) && firstInstall > 0 &&
                System.currentTimeMillis() - firstInstall > 72000000L;
    }

    @Override
    protected boolean isBillingEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For the premium requests, temporary premium is made persistent and then the ads, menu
        // and banners refresh; result code 27 refreshes without setting premium, and other codes
        // do nothing. The base handler is not called for these two codes.
        if (requestCode == 1111 ||
                requestCode == 1112) {
            if (PremiumUtils.isTemporaryPremium(this)) {
                AppPrefs.setPremium(this, true);
                refreshAdViews();
                refreshSideMenu();
                hideBannerViews();
            } else if (resultCode == 27) {
                refreshAdViews();
                refreshSideMenu();
                hideBannerViews();
            }

        } else {
            if (billingHelper != null)
                billingHelper.handleActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        SharedPreferences.Editor editor = getAppPreferences().edit();

        // Records the first-launch time only once, before base setup; commit writes synchronously,
        // so isRateUsDue sees it immediately.
        long firstInstall = getAppPreferences().getLong("FIRST_INSTALL", 0L);
        if (firstInstall == 0)
            editor.putLong("FIRST_INSTALL",
                    System.currentTimeMillis()).commit();

        super.initActivity(savedInstanceState, 18293, 0, 0);

        // The "nothelp" extra lets a caller suppress the startup help dialog.
        helpDialogShown = getIntent().getBooleanExtra("nothelp", false);

        // Check if premium temporarily
        AppPrefs.setPremium(this,
                PremiumUtils.isTemporaryPremium(this));

        // The premium flag has just been overwritten from the temporary-premium state, so it drops
        // again when that state lapses; the receiver setup follows.
        IntentFilter filter = new IntentFilter();
        filter.addAction(RateUsResultReceiver.ACTION_RATED);
        filter.addAction(RateUsResultReceiver.ACTION_CANCEL);
        filter.addAction(RateUsResultReceiver.ACTION_LOW_RATE);

        resultReceiver = new RateUsResultReceiver(this);
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app.
        ContextCompat.registerReceiver(this, resultReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Billing starts first, then the startup listener, then ads, all after the receiver is
        // registered.
        initBilling();
        startupAdLoader = new EmptyStartupListener();
        startupAdLoader.onStartup(this);
        initAds();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        SharedPreferences prefs = AppPrefs.getPreferences(this);
        // Flips the stored hms_banner value on each destroy; the default is true, so the first
        // destroy stores false, the next true, and so on.
        prefs.edit().putBoolean("hms_banner", !prefs.getBoolean("hms_banner", true)).commit();

        // Pairs with the registration in onCreate.
        unregisterReceiver(resultReceiver);

    }


    @Override
    protected synchronized void onResume() {
        super.onResume();
        // KeepScreenOn (default true) is reread on every resume, so a change made in settings
        // applies on return.
        if (AppPrefs.getPreferences(this).getBoolean("KeepScreenOn", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        showStartupDialogs();
    }

    /**
     * Show the help dialog on startup, or
     * show "Rate Us" dialog if it's time
     */
    private void showStartupDialogs() {
        // Rate-us is shown at most once ever, because RATE_US_SHOWN is saved before the dialog
        // opens; the condition already requires non-premium, so the tag is normally "STARTUP".
        // Otherwise help opens unless it was already shown here or NOT_SHOW_AGAIN is set, so the
        // two never open in the same pass.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!AppPrefs.isPremium(LevelBaseActivity.this) &&
                        isRateUsDue() &&
                        !AppPrefs.getPreferences(LevelBaseActivity.this).getBoolean("RATE_US_SHOWN", false)) {
                    AppPrefs.getPreferences(LevelBaseActivity.this).edit().putBoolean("RATE_US_SHOWN", true).commit();
                    showRateUsDialog("STARTUP" + (AppPrefs.isPremium(LevelBaseActivity.this) ? "_PREMIUM" : ""));
                } else {
                    if (!helpDialogShown) {
                        if (!getAppPreferences().getBoolean("NOT_SHOW_AGAIN", false)) {
                            helpDialogShown = true;
                            new HelpDialog(LevelBaseActivity.this, true).show();

                        }
                    }
                }
            }
        });

    }

    @Override
    protected void showProgressDialog() {
        // A dialog that is already showing is reused; the fullscreen, non-cancelable dialog
        // ignores back presses and goes away only through hideProgressDialog.
        if (progressDialog != null &&
                progressDialog.isShowing()) {
            return;
        }
        progressDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setCancelable(false);
        progressDialog.setContentView(R.layout.progress_layout);
        progressDialog.show();

    }

    private void openUrl(String url) {
        // No check for a handling app is made here; the 1010 menu case catches the resulting
        // failure.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Each banner view is hidden only if it exists in the current layout.
     */
    private void hideBannerViews() {
        RelativeLayout bannerHms = findViewById(R.id.banner_hms);
        if (bannerHms != null) {
            bannerHms.setVisibility(View.GONE);
        }

        View adContainer = findViewById(R.id.advert_container);
        if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
    }
}
