/*
 * Drives the premium screen under Robolectric. Each test first sets up billing and ad behaviour
 * through static calls on BillingClient, RewardedAd and InterstitialAd. It then builds
 * PremiumActivity with a "start_source" extra and checks texts, finishing, result codes, stored
 * premium state and analytics log lines. Some tests start from MainActivity: they take the intent
 * its remove-ads button starts and hand PremiumActivity's result back to it, to see ads and a
 * side-menu entry disappear. The billing data and ad-failure switches are static and outlive a
 * test, so tearDown resets them after each test.
 */
package com.rennenia.bubblelevel.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.rennenia.bubblelevel.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import app.level.PremiumUtils;
import prefs.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {

    /**
     * The same product id is used for the offered product and for owned purchases, so the activity
     * can match a purchase to the product it shows.
     */
    private static final String SKU = "com.bubblelevel.hms.huawei.premium";

    /**
     * Runs after every test so products, owned purchases and forced ad failures from one test
     * never reach the next.
     */
    @After
    public void tearDown() {
        BillingClient.clearTestData();
        RewardedAd.setFailToLoad(false);
        InterstitialAd.setFailToLoad(false);
    }

    /**
     * Runs everything queued on the main looper, so work the activity posted during setup or a
     * click has finished before the assertions read state.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * setup() takes the activity through create, start and resume; the source number picks the
     * analytics category, e.g. 1 logs as "PremiumMenu", 3 as "PremiumLaserLevel" and 5 as
     * "PremiumClinometer" in these tests.
     */
    private static PremiumActivity start(int source) {
        PremiumActivity a = Robolectric.buildActivity(PremiumActivity.class,
                new Intent(app(), PremiumActivity.class).putExtra("start_source", source)).setup().get();
        idle();
        return a;
    }

    private static void offerProduct() {
        BillingClient.addProductDetails(new ProductDetails(SKU, BillingClient.ProductType.INAPP,
                "Premium", "No ads", "$1.99"));
    }

    /**
     * Matches the whole message exactly against every line logged under the "Analytics" tag, so
     * the expected text must give all four " / " separated parts.
     */
    private static boolean logged(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics"))
            if (item.msg.equals(event)) return true;
        return false;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String dialogText(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    @Test
    public void opening_showsTexts_arrowsFollowScroll_closeLogsCategory() {
        PremiumActivity a = start(3);
        // The upgrade text must be a Spanned: the two string resources are joined by one space,
        // and a StyleSpan must exist, or bold[0] fails.
        CharSequence upgrade = ((TextView) a.findViewById(R.id.shop_upgrade_to_premium_tv)).getText();
        String first = a.getString(R.string.upgrade_to_premium_version_1);
        assertEquals(first + " " + a.getString(R.string.upgrade_to_premium_version_2), upgrade.toString());
        StyleSpan[] bold = ((Spanned) upgrade).getSpans(0, upgrade.length(), StyleSpan.class);
        // The bold span starts at the index of the joining space; for a first part of length 10 it
        // must start at 10, so only the second part is bold.
        assertEquals(first.length(), ((Spanned) upgrade).getSpanStart(bold[0]));
        assertEquals(a.getString(R.string.watch_ad) + "\n" + a.getString(R.string.free_access),
                text(a, R.id.shop_product_watch_ad_btn));

        View up = a.findViewById(R.id.shop_arrow_up_btn), down = a.findViewById(R.id.shop_arrow_down_btn);
        View scroll = a.findViewById(R.id.shop_scroll_view);
        assertEquals(View.INVISIBLE, up.getVisibility());
        assertEquals(View.VISIBLE, down.getVisibility());
        // An offset far past the content leaves the scroll view at its bottom, where only the up
        // arrow should be visible; scrolling back to 0 swaps them again.
        scroll.scrollTo(0, 10000);
        assertEquals(View.VISIBLE, up.getVisibility());
        assertEquals(View.INVISIBLE, down.getVisibility());
        scroll.scrollTo(0, 0);
        assertEquals(View.INVISIBLE, up.getVisibility());
        assertEquals(View.VISIBLE, down.getVisibility());

        click(a, R.id.shop_close_btn);
        assertTrue(a.isFinishing());
        // Source 3 logs its close under the laser-level category, showing the category follows the
        // extra rather than a fixed name.
        assertTrue(logged("PremiumLaserLevel / CLOSE / CLOSE / 1"));
    }

    @Test
    public void price_fromBillingProduct() {
        offerProduct();
        PremiumActivity a = start(1);
        // The product was registered as "$1.99", but the button is expected to read "($ 1.99)" on
        // a second line below the buy text.
        assertEquals(a.getString(R.string.buy_premium) + "\n($ 1.99)", text(a, R.id.shop_product_price_btn));
    }

    @Test
    public void price_withoutProduct_buttonKeepsTextAndBuysNothing() {
        PremiumActivity a = start(1);
        assertEquals(a.getString(R.string.buy_premium), text(a, R.id.shop_product_price_btn));
        // With no product offered, the click must neither open a dialog nor finish the screen.
        click(a, R.id.shop_product_price_btn);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(a.isFinishing());
    }

    @Test
    public void buying_unpaidFlowChangesNothing_ownedPurchaseSetsPremiumAndResult27() {
        offerProduct();
        PremiumActivity a = start(1);
        // Launching the billing flow alone adds no purchase, so nothing may change until an owned
        // purchase exists.
        click(a, R.id.shop_product_price_btn);
        assertFalse(AppPrefs.isPremium(a));
        assertFalse(a.isFinishing());

        // A fresh activity started with an owned purchase on record restores it at once: premium
        // is stored, the result is 27, the screen finishes and PAID is logged under the source-1
        // category.
        BillingClient.addOwnedPurchase(new Purchase(SKU));
        PremiumActivity b = start(1);
        assertTrue(AppPrefs.isPremium(b));
        assertEquals(27, shadowOf(b).getResultCode());
        assertTrue(b.isFinishing());
        assertTrue(logged("PremiumMenu / PAID / PURCHASE / 1"));
    }

    @Test
    public void callerRefreshesAdsAndMenuOnResult27() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View removeAds = main.findViewById(R.id.remove_ads_button);
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        removeAds.performClick();
        Intent premium = shadowOf(main).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());

        BillingClient.addOwnedPurchase(new Purchase(SKU));
        PremiumActivity p = Robolectric.buildActivity(PremiumActivity.class, premium).setup().get();
        idle();
        // Hands PremiumActivity's result code (27 here) to MainActivity's result handling, as a
        // finished child activity would.
        shadowOf(main).receiveResult(premium, shadowOf(p).getResultCode(), null);
        idle();
        assertEquals(View.INVISIBLE, removeAds.getVisibility());
        // Item id 895 is the side-menu entry that must vanish once premium is active.
        assertFalse(hasMenuItem(main, 895));
    }

    @Test
    public void levelScreenRestoresOwnedPurchaseAtStart() {
        BillingClient.addOwnedPurchase(new Purchase(SKU));
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // No PremiumActivity is opened here; MainActivity itself must find the owned purchase
        // during startup.
        assertTrue(AppPrefs.isPremium(b));
        assertFalse(hasMenuItem(b, 895));
    }

    private static boolean hasMenuItem(Activity a, int id) {
        ListView list = a.findViewById(R.id.applib_side_menu_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItemId(i) == id) return true;
        return false;
    }

    @Test
    public void watchAd_withoutNetwork_showsNoNetworkDialog() {
        PremiumActivity a = start(1);
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the activity see no connection, so the watch-ad click must
        // show the no-network message instead of loading an ad.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(a, R.id.shop_product_watch_ad_btn);
        assertEquals(a.getString(R.string.applib_no_network), dialogText(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void watchAd_rewardedAdWithoutReward_grantsNothing() {
        PremiumActivity a = start(1);
        click(a, R.id.shop_product_watch_ad_btn);
        // The click must log its event before any ad result is known.
        assertTrue(logged("PREMIUM_FREE_VIDEO_CLICK / CLICK / CLICK / 1"));
        assertFalse(PremiumUtils.isTemporaryPremium(a));
        assertFalse(AppPrefs.isPremium(a));
        assertFalse(a.isFinishing());
        // getLatestDialog must not be null here, so the click must have opened a dialog; it must
        // be closed again once the ad ends without a reward.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The second click, with the rewarded ad failing to load, must also leave the user without
        // premium and no dialog open.
        RewardedAd.setFailToLoad(true);
        click(a, R.id.shop_product_watch_ad_btn);
        assertFalse(AppPrefs.isPremium(a));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void adsFail_exitOfferCloseGrantsOneHourPremium() {
        RewardedAd.setFailToLoad(true);
        InterstitialAd.setFailToLoad(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Going through MainActivity yields the real intent, so the result can later be returned
        // to the same caller.
        main.findViewById(R.id.remove_ads_button).performClick();
        Intent premium = shadowOf(main).getNextStartedActivity();
        PremiumActivity a = Robolectric.buildActivity(PremiumActivity.class, premium).setup().get();
        idle();
        // With both ad types failing, the click shows an exit-offer dialog instead of an ad.
        click(a, R.id.shop_product_watch_ad_btn);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertNotNull(offer.findViewById(R.id.exit_offer_close_btn));
        assertFalse(PremiumUtils.isTemporaryPremium(a));
        offer.findViewById(R.id.exit_offer_close_btn).performClick();
        assertFalse(offer.isShowing());
        // Closing the offer grants temporary premium, returns RESULT_OK, finishes, and raises
        // AdReplacementCount from 0 to 1.
        assertTrue(PremiumUtils.isTemporaryPremium(a));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        assertEquals(1, AppPrefs.getPreferences(a).getInt("AdReplacementCount", 0));
        shadowOf(main).receiveResult(premium, shadowOf(a).getResultCode(), null);
        idle();
        // On RESULT_OK the caller hides its ad layout completely (GONE, not just invisible).
        assertEquals(View.GONE, main.findViewById(R.id.main_layout_advert).getVisibility());
    }

    @Test
    public void adsFail_afterThreeExitOffers_takesConsentFormPath() {
        RewardedAd.setFailToLoad(true);
        InterstitialAd.setFailToLoad(true);
        // A stored count of 3 is the case where the exit offer is no longer shown.
        AppPrefs.getPreferences(app()).edit().putInt("AdReplacementCount", 3).commit();
        PremiumActivity a = start(1);
        click(a, R.id.shop_product_watch_ad_btn);
        Dialog d = ShadowDialog.getLatestDialog();
        assertNull(d.findViewById(R.id.exit_offer_close_btn));
        assertEquals(a.getString(R.string.cannot_load_gdpr_dialog), dialogText(d));
        // The default -1 makes a missing key fail the check, so the counter must be written back
        // as 0, not removed.
        assertEquals(0, AppPrefs.getPreferences(a).getInt("AdReplacementCount", -1));
    }

    @Test
    public void homeKey_isLogged() {
        start(5);
        // A close-system-dialogs broadcast with reason "homekey" is what the activity treats as
        // the Home key; source 5 makes it log under the clinometer category.
        app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        assertTrue(logged("PremiumClinometer / HOME / HOME / 1"));
    }
}
