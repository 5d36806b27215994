package base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.rennenia.applib.utils.InAppUpdateManager;
import com.rennenia.bubblelevel.R;

import java.util.Locale;

import app.common.LocaleHelper;
import app.common.PurchaseAvailability;
import app.common.SkuInfo;
import callback.RateUsCallback;
import consent.ConsentFormAvailability;
import data.Analytics;
import prefs.AppPrefs;
import purchase.PurchaseAvailabilityProvider;
import rateus.RateUsResultReceiver;
import sidemenu.SideMenuHeader;
import sidemenu.SideMenuItem;

/**
 * The base of the app's screens: the side menu in a drawer around the screen's own layout, the
 * chosen language, the rate-us dialog, progress and no-network dialogs, the in-app update check,
 * and the hooks that premium, billing and ads call.
 */
public class BaseActivity extends AppCompatActivity implements PurchaseAvailabilityProvider {

    private DrawerLayout drawerLayout;
    private ViewGroup contentRoot;
    private SparseArray<SideMenuItem> sideMenuItems = new SparseArray<>();
    private SideMenuAdapter sideMenuAdapter;
    private Dialog progressDialog;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // The override has to be in place before the resources are first used.
        LocaleHelper.setCurrentLocale(storedLocale(newBase));
        LocaleHelper.applyToContext(this);
    }

    /**
     * Creates the screen: the base layout (a drawer around the content frame), the side menu
     * when {@link #isSideMenuEnabled()}, the screen's layout in the content frame, and on a fresh
     * start the in-app update check.
     *
     * @param appId       the app's number in the app library; nothing here reads it
     * @param layoutResId the screen's layout, or 0 to set it later with setContentView
     * @param windowFlags window flags to add, or 0
     */
    protected void initActivity(Bundle savedInstanceState, int appId, int layoutResId, int windowFlags) {
        super.onCreate(savedInstanceState);
        applyLocale();
        getWindow().addFlags(windowFlags);
        super.setContentView(R.layout.applib_activity_base);
        drawerLayout = findViewById(R.id.applib_drawer_layout);
        contentRoot = findViewById(R.id.applib_activity_content);

        if (isSideMenuEnabled()) {
            SideMenuHeader header = createSideMenuHeader();
            ((ImageView) findViewById(R.id.applib_side_menu_header_icon)).setImageDrawable(header.getIcon());
            ((TextView) findViewById(R.id.applib_side_menu_header_title)).setText(header.getTitle());
            ListView list = findViewById(R.id.applib_side_menu_list);
            sideMenuAdapter = new SideMenuAdapter();
            list.setAdapter(sideMenuAdapter);
            list.setOnItemClickListener((parent, view, position, id) -> {
                drawerLayout.closeDrawer(GravityCompat.START);
                onSideMenuItemClicked((int) id);
            });
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        if (layoutResId != 0)
            setContentView(layoutResId);

        if (savedInstanceState == null)
            checkForUpdate();
    }

    protected void createWithWindowFlags(Bundle savedInstanceState, int flags) {
        initActivity(savedInstanceState, 0, 0, flags);
    }

    /**
     * Puts the layout into the content frame once initActivity has set up the base layout.
     */
    @Override
    public void setContentView(int layoutResID) {
        if (contentRoot == null) {
            super.setContentView(layoutResID);
            return;
        }
        contentRoot.removeAllViews();
        getLayoutInflater().inflate(layoutResID, contentRoot, true);
        onAdvertLayoutRequested();
    }

    protected ViewGroup getContentRoot() {
        return contentRoot;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Built here, after the screen's onCreate, so the entries match the current state.
        refreshSideMenu();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (showsExitPrompt()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.applib_exit_question)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Whether back asks before leaving the screen.
     */
    protected boolean showsExitPrompt() {
        return false;
    }

    // Language

    private static Locale storedLocale(Context context) {
        String code = AppPrefs.getLocale(context);
        return code.isEmpty() ? null : new Locale(code);
    }

    /**
     * Makes the language stored in AppPrefs the current one, for the app's context too. The
     * screen's own texts change with {@link #refreshViews()}.
     */
    public void applyLocale() {
        Locale locale = storedLocale(this);
        LocaleHelper.setCurrentLocale(locale);
        if (locale != null)
            LocaleHelper.applyToApplication(getApplication(), getResources().getConfiguration());
    }

    /**
     * Builds the screen again, so its texts come in the current language.
     */
    public void refreshViews() {
        recreate();
    }

    protected SharedPreferences getAppPreferences() {
        return AppPrefs.getPreferences(this);
    }

    protected void showToast(String message, int duration) {
        Toast.makeText(this, message, duration).show();
    }

    // Side menu

    protected boolean isSideMenuEnabled() {
        return false;
    }

    protected SideMenuHeader createSideMenuHeader() {
        return new SideMenuHeader.Builder(this, R.drawable.ic_bubblelevel, R.string.app_name).build();
    }

    /**
     * The menu entries by id, in id order. The base ones are 1000 (settings) and 1400 (about us).
     */
    protected SparseArray<SideMenuItem> createSideMenuItems() {
        SparseArray<SideMenuItem> items = new SparseArray<>();
        items.put(1000, createMenuItem(R.drawable.applib_ic_settings, R.string.applib_sidemenu_settings_button));
        items.put(1400, createMenuItem(R.drawable.applib_ic_about_us, R.string.applib_sidemenu_about_us_button));
        return items;
    }

    /**
     * Called with the id of a tapped entry, after the menu has closed. The screens act on the
     * ids, the base ones included.
     */
    protected void onSideMenuItemClicked(int id) {
    }

    protected SideMenuItem createMenuItem(int icon, int title) {
        return new SideMenuItem.Builder(this, icon, title).build();
    }

    protected SideMenuItem createMenuItemWithFlag(int icon, int title, boolean divider) {
        return new SideMenuItem.Builder(this, icon, title).setDivider(divider).build();
    }

    protected void addSideMenuItem(int id, SideMenuItem item) {
        sideMenuItems.put(id, item);
        if (sideMenuAdapter != null)
            sideMenuAdapter.notifyDataSetChanged();
    }

    protected void removeSideMenuItem(int id) {
        sideMenuItems.remove(id);
        if (sideMenuAdapter != null)
            sideMenuAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the entries again from {@link #createSideMenuItems()}.
     */
    protected void refreshSideMenu() {
        if (sideMenuAdapter != null) {
            sideMenuItems = createSideMenuItems();
            sideMenuAdapter.notifyDataSetChanged();
        }
    }

    protected void openMenu() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    protected DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    private class SideMenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return sideMenuItems.size();
        }

        @Override
        public SideMenuItem getItem(int position) {
            return sideMenuItems.valueAt(position);
        }

        @Override
        public long getItemId(int position) {
            return sideMenuItems.keyAt(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.applib_side_menu_item, parent, false);
            SideMenuItem item = getItem(position);
            ((ImageView) row.findViewById(R.id.applib_side_menu_item_icon)).setImageDrawable(item.getIcon());
            TextView title = row.findViewById(R.id.applib_side_menu_item_title);
            title.setText(item.getTitle());
            title.setTextColor(item.getColor() != 0 ? item.getColor() : 0xff333333);
            row.findViewById(R.id.applib_side_menu_item_divider).setVisibility(item.hasDivider() ? View.VISIBLE : View.GONE);
            row.setBackgroundColor(item.isHighlighted() ? 0x1f000000 : 0);
            return row;
        }
    }

    // Progress

    protected void showProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            return;
        progressDialog = new Dialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setCancelable(false);
        progressDialog.setContentView(new ProgressBar(this));
        progressDialog.show();
    }

    protected void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // Rate us

    protected boolean isRateUsEnabled() {
        return true;
    }

    /**
     * Asks for a rating. Four or five stars count as rated, fewer as a low rate; closing the
     * dialog cancels. The outcome goes out as a broadcast to this app.
     *
     * @param source where the dialog was opened from, for the analytics log
     */
    protected void showRateUsDialog(final String source) {
        Analytics.getInstance(this).logEvent("RATE_US", "SHOW", source, 1L);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.applib_dialog_rate_us);
        RatingBar stars = dialog.findViewById(R.id.applib_rate_us_stars);
        stars.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            if (rating < 1)
                return;
            dialog.dismiss();
            sendRateUsResult(rating >= 4 ? RateUsResultReceiver.ACTION_RATED : RateUsResultReceiver.ACTION_LOW_RATE, source);
        });
        dialog.findViewById(R.id.applib_rate_us_later).setOnClickListener(v -> dialog.cancel());
        dialog.setOnCancelListener(d -> sendRateUsResult(RateUsResultReceiver.ACTION_CANCEL, source));
        dialog.show();
    }

    private void sendRateUsResult(String action, String source) {
        Analytics.getInstance(this).logEvent("RATE_US", action, source, 1L);
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
        // A screen that is a RateUsCallback hears the broadcast through its own
        // RateUsResultReceiver; the others act on the outcome here.
        if (!(this instanceof RateUsCallback)) {
            if (RateUsResultReceiver.ACTION_RATED.equals(action))
                onRateUsRated();
            else if (RateUsResultReceiver.ACTION_LOW_RATE.equals(action))
                onRateUsLowRated();
            else
                onRateUsCanceled();
        }
    }

    /**
     * Rate-us is not offered again, and the store's in-app review starts. Without the Play Store
     * the review request fails and nothing more happens.
     */
    public void onRateUsRated() {
        AppPrefs.setRateUsAllowed(this, false);
        refreshSideMenu();
        final ReviewManager reviewManager = createReviewClient();
        reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful())
                reviewManager.launchReviewFlow(this, task.getResult());
        });
    }

    /**
     * Opens a feedback mail to the developer.
     */
    public void onRateUsLowRated() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.mail_addr)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_to_exa)));
    }

    public void onRateUsCanceled() {
    }

    protected ReviewManager createReviewClient() {
        return ReviewManagerFactory.create(this);
    }

    // Premium and billing

    protected void openPremium() {
    }

    /**
     * Called when the premium screen reports a purchase.
     */
    protected void onPremiumPurchased() {
        onPremiumChanged();
    }

    /**
     * The premium state changed; the menu entries follow it. Billing may call from another
     * thread.
     */
    protected void onPremiumChanged() {
        runOnUiThread(this::refreshSideMenu);
    }

    /**
     * Whether this screen runs a billing connection of its own.
     */
    protected boolean isBillingEnabled() {
        return false;
    }

    /**
     * Screens with a billing connection start it again here.
     */
    protected void reconnectBilling() {
    }

    /**
     * Billing found the product's details.
     */
    public void onSkuInfoLoaded(SkuInfo skuInfo) {
    }

    /**
     * Billing completed a purchase; premium is already set.
     */
    public void onPurchaseSuccess() {
        onPremiumChanged();
    }

    @Override
    public PurchaseAvailability getPurchaseAvailability() {
        return new ConsentFormAvailability(this);
    }

    public AppConfig getAppConfig() {
        return new AppConfig(getResources().getBoolean(R.bool.premium_fallback_enabled));
    }

    /**
     * The app's settings from its resources.
     */
    public static class AppConfig {

        private final boolean premiumFallbackEnabled;

        AppConfig(boolean premiumFallbackEnabled) {
            this.premiumFallbackEnabled = premiumFallbackEnabled;
        }

        /**
         * Whether the premium screen is shown when an interstitial ad fails to load.
         */
        public boolean isPremiumFallbackEnabled() {
            return premiumFallbackEnabled;
        }
    }

    // Network

    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    protected void showNoNetworkDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.applib_no_network)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // Ads

    protected AdSize getBannerAdSize() {
        return new AdSize(320, 50);
    }

    /**
     * Called when the screen's layout has been put in place, so its advert area can be set up.
     */
    protected void onAdvertLayoutRequested() {
    }

    /**
     * Called when an ad has been hidden.
     */
    protected void onAdHidden() {
    }

    /**
     * Brings the screen's ad-related views up to date with the premium state.
     */
    protected void refreshAdViews() {
        onAdvertLayoutRequested();
    }

    // In-app update

    private void checkForUpdate() {
        final InAppUpdateManager updateManager = InAppUpdateManager.getInstance();
        updateManager.checkForUpdate(this, (updateAvailable, updateVersion) -> {
            if (updateAvailable)
                updateManager.startUpdate(this, null);
        });
    }
}
