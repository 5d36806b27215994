/*
 * Shows a premium upsell screen offering either a paid purchase or free temporary premium earned
 * by watching an ad. onCreate inflates the layout under a forced default font scale, reads the
 * start source and asks the purchase flow for the product, whose price callbacks then fill the
 * price button. The ad path tries a rewarded ad, falls back to an interstitial, and then to an
 * exit-offer dialog or a consent form; a successful ad ends in grantTemporaryPremium, which stores
 * a start time, sets the premium flag and finishes. priceLoaded and priceRequested let a
 * price-button tap made before the price arrives start the purchase once it does.
 */
package com.rennenia.bubblelevel.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennenia.bubblelevel.R;
import com.rennenia.bubblelevel.view.ScrollViewExt;
import com.rennenia.bubblelevel.view.ScrollViewListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import app.common.PurchaseAvailability;
import app.common.SkuInfo;

import app.level.HomeKeyWatcher;

import base.BaseActivity;
import consent.ConsentFormError;
import dialog.ExitOfferDialog;
import data.Analytics;
import prefs.AppPrefs;
import purchase.ProductRequest;
import purchase.PurchaseFlow;
import purchase.PurchaseListener;
import purchase.PurchaseManager;

public class PremiumActivity extends BaseActivity implements OnClickListener,
        ScrollViewListener, PurchaseListener {

	private HomeKeyWatcher homeWatcher;
	private PurchaseFlow purchaseFlow;
	private ScrollViewExt scrollView;
	private Button arrowUpButton, arrowDownButton, priceButton, watchAdButton;
	private RelativeLayout priceButtonLayout;
	private ProgressBar progressBar;
	private boolean isFreeUser, awaitingReturn = false;
	/**
	 * Read from the "start_source" extra in onCreate (default 0); it only selects the analytics
	 * category in trackPremiumEvent.
	 */
	private int startSource = 0;
	/**
	 * Set by onPriceLoaded even when the request comes back null, so later price-button taps go
	 * straight to startPurchase.
	 */
	private boolean priceLoaded = false;
	/**
	 * Set when the price button is tapped before the price is known, so onPriceLoaded can start
	 * the purchase itself.
	 */
	private boolean priceRequested = false;
	private boolean hmsLoggedIn = false;

	private final String productId = "com.bubblelevel.hms.huawei.premium";
	/**
	 * Set by the reward listener passed to RewardedAd.show and read when the rewarded ad is
	 * dismissed.
	 */
	private boolean rewardEarned = false;
	/**
	 * Stamped in onAdShowedFullScreenContent and compared against the dismissal time to measure
	 * how long the ad stayed up.
	 */
	private long rewardedAdShownTime;
	private long interstitialAdShownTime;

	/**
	 * Installed on each loaded rewarded ad before it is shown. For example, an ad closed after
	 * 2500 ms without a reward only hides the progress dialog, while one closed after 3200 ms
	 * grants premium.
	 */
	private final FullScreenContentCallback rewardedAdCallback =
			new FullScreenContentCallback() {
				@Override
				public void onAdDismissedFullScreenContent() {
					super.onAdDismissedFullScreenContent();
					long elapsed = System.currentTimeMillis() - rewardedAdShownTime;
					// Grant only if the reward was earned or the ad stayed on screen for at least 3 seconds.
					if (rewardEarned || elapsed >= 3000) {
						grantTemporaryPremium();
					} else {
						hideProgressDialog();
					}
				}

				@Override
				public void onAdFailedToShowFullScreenContent(AdError adError) {
					// A rewarded ad that cannot be shown falls back to an interstitial; if even
					// starting that throws, the spinner is hidden so the screen is not left
					// blocked.
					super.onAdFailedToShowFullScreenContent(adError);
					try {
						showInterstitialAd();
					} catch (Exception e) {
						e.printStackTrace();
						hideProgressDialog();
					}
				}

				@Override
				public void onAdShowedFullScreenContent() {
					super.onAdShowedFullScreenContent();
					rewardedAdShownTime = System.currentTimeMillis();
				}
			};

	/**
	 * Same 3000 ms rule as the rewarded ad, but with no reward flag; an interstitial that fails to
	 * show grants premium outright.
	 */
	private final FullScreenContentCallback interstitialAdCallback =
			new FullScreenContentCallback() {
				@Override
				public void onAdDismissedFullScreenContent() {
					super.onAdDismissedFullScreenContent();
					if (System.currentTimeMillis() - interstitialAdShownTime >= 3000) {
						grantTemporaryPremium();
					} else {
						hideProgressDialog();
					}
				}

				@Override
				public void onAdFailedToShowFullScreenContent(AdError adError) {
					super.onAdFailedToShowFullScreenContent(adError);
					grantTemporaryPremium();
				}

				@Override
				public void onAdShowedFullScreenContent() {
					super.onAdShowedFullScreenContent();
					interstitialAdShownTime = System.currentTimeMillis();
				}
			};

	/**
	 * Mutates the live Configuration and pushes it through updateConfiguration. A negative
	 * scaledDensity or densityDpi means derive it: with fontScale 1.0 and density 2.0,
	 * scaledDensity becomes 2.0, and densityDpi falls back to the current display value.
	 */
	private void applyFontScale(float fontScale, float scaledDensity, int densityDpi) {
		// Set fontScale for text size.
		Configuration configuration = getResources().getConfiguration();
		configuration.fontScale = fontScale;

		// Set scaledDensity for text positions.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		metrics.scaledDensity = scaledDensity < 0 ? configuration.fontScale * metrics.density : scaledDensity;

		configuration.densityDpi = densityDpi < 0 ? getResources().getDisplayMetrics().densityDpi : densityDpi;

		// Apply changes.
		getResources().updateConfiguration(configuration, metrics);
	}

	private void watchAdForFreeAccess() {
		showRewardedAd();
	}

	/**
	 * The first line is bold; the smaller 60% span starts at line1.length(), so it also covers the
	 * newline before the second line.
	 */
	private SpannableStringBuilder buildWatchAdText() {
		String line1 = getString(R.string.watch_ad);
		String line2 = getString(R.string.free_access);
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(line1);
		sb.append("\n");
		sb.append(line2);
		sb.setSpan(new StyleSpan(Typeface.BOLD), 0, line1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new RelativeSizeSpan(0.6f), line1.length(), sb.length(), 0);
		return sb;
	}

	private void initViews() {
		TextView description = findViewById(R.id.shop_upgrade_to_premium_tv);
		String description1 = getString(R.string.upgrade_to_premium_version_1);
		String description2 = getString(R.string.upgrade_to_premium_version_2);
		// The bold span starts at description1.length(), so the joining space and all of
		// description2 are bold while description1 stays plain.
		SpannableStringBuilder sb = new SpannableStringBuilder(description1 + " " + description2);
		sb.setSpan(
				new StyleSpan(Typeface.BOLD),
				description1.length(),
				(description1 + " " + description2).length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		description.setText(sb);

		priceButtonLayout = findViewById(R.id.shop_product_price_btn_layout);
		priceButton = findViewById(R.id.shop_product_price_btn);
		priceButton.setOnClickListener(this);
		priceButton.setTransformationMethod(null);
		progressBar = findViewById(R.id.shop_progress_bar);

		scrollView = findViewById(R.id.shop_scroll_view);
		scrollView.setScrollViewListener(this);

		watchAdButton = findViewById(R.id.shop_product_watch_ad_btn);
		watchAdButton.setOnClickListener(this);
		watchAdButton.setTransformationMethod(null);
		watchAdButton.setText(buildWatchAdText());

		// Runs once after the first layout, when the watch-ad button has a measured height; the
		// listener removes itself first so the height changes below do not retrigger it.
		priceButtonLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				priceButtonLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				LinearLayout.LayoutParams priceButtonLayoutParams = (LinearLayout.LayoutParams) priceButtonLayout.getLayoutParams();
				priceButtonLayoutParams.height = watchAdButton.getHeight();
				priceButtonLayout.setLayoutParams(priceButtonLayoutParams);

				RelativeLayout.LayoutParams priceButtonParams = (RelativeLayout.LayoutParams) priceButton.getLayoutParams();
				priceButtonParams.height = watchAdButton.getHeight();
				priceButton.setLayoutParams(priceButtonParams);

				// Raised after the resize so the spinner is drawn above the price button it shares
				// the layout with.
				progressBar.bringToFront();
			}
		});

		arrowUpButton = findViewById(R.id.shop_arrow_up_btn);
		arrowDownButton = findViewById(R.id.shop_arrow_down_btn);

		arrowUpButton.setOnClickListener(this);
		arrowDownButton.setOnClickListener(this);

		// Hides the down arrow when the content already fits: with a height of 800, padding 16 +
		// 16 and content of 700, 732 ≤ 800, so there is nothing to scroll to.
		scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				removeLayoutListener(scrollView, this);
				View child = findViewById(R.id.shop_scroll_content);
				if (scrollView.getHeight() >=
                        child.getHeight()
						+ scrollView.getPaddingTop()
						+ scrollView.getPaddingBottom()) {
					arrowDownButton.setVisibility(View.INVISIBLE);
				}
			}
		});

		// Setup Close button
		View closeButton = findViewById(R.id.shop_close_btn);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				trackPremiumEvent("CLOSE", "CLOSE");
				finish();
			}
		});
	}

	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	private void onConsentFormFailed(ConsentFormError error) {
		showGdprError();
	}

	/**
	 * Loading is asynchronous, so the progress dialog is shown right after the load starts and is
	 * hidden by whichever callback ends the chain.
	 */
	private void showRewardedAd() {
		if (!isNetworkAvailable()) {
			showNoNetworkDialog();
			return;
		}

		AdRequest adRequest = new AdRequest.Builder().build();

		RewardedAd.load(this,
				getString(R.string.admob_rewarded_interstitial_id),
				adRequest,
				new RewardedAdLoadCallback() {
					@Override
					public void onAdLoaded(RewardedAd rewardedAd) {
						super.onAdLoaded(rewardedAd);
						// The callback must be attached before show so the show and dismissal
						// timestamps are recorded.
						rewardedAd.setFullScreenContentCallback(rewardedAdCallback);
						rewardedAd.show(PremiumActivity.this, item -> markRewardEarned(item));
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						super.onAdFailedToLoad(loadAdError);
						try {
							showInterstitialAd();
						} catch (Exception e) {
							e.printStackTrace();
							hideProgressDialog();
						}
					}
				});
		showProgressDialog();

		Analytics.getInstance(this).logEvent("PREMIUM_FREE_VIDEO_CLICK", "CLICK", "CLICK", 1L);
	}

	private void markRewardEarned(RewardItem rewardItem) {
		rewardEarned = true;
	}

	/**
	 * A fresh watcher is created on every onResume and stopped in onPause, so exactly one is
	 * active while the screen is in front.
	 */
	private void registerHomeWatcher() {
		homeWatcher = new HomeKeyWatcher(this);
		homeWatcher.setListener(new HomeKeyWatcher.HomeKeyListener() {
			@Override
			public void onHomeKeyPressed() {
				trackPremiumEvent("HOME", "HOME");
				if (isFreeUser) {
					trackPremiumEvent("FREE", "HOME");
				}
			}

			@Override
			public void onRecentAppsPressed() {}
		});
		homeWatcher.startWatch();
	}

	public static void removeLayoutListener(View view, OnGlobalLayoutListener list) {
		ViewTreeObserver obs = view.getViewTreeObserver();
		obs.removeOnGlobalLayoutListener(list);
	}

	/**
	 * commit writes the start time synchronously before the premium flag is set; RESULT_OK tells
	 * the caller that premium came from an ad rather than a purchase.
	 */
	private void grantTemporaryPremium() {
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putLong("temporary_premium_start_time", System.currentTimeMillis()).commit();
		AppPrefs.setPremium(this, true);
		setResult(Activity.RESULT_OK);
		finish();
	}

	private void scrollDownBy() {
		// Scrolls by half the visible height, so each arrow tap moves half a screen.
		scrollView.smoothScrollBy(0, scrollView.getHeight() / 2);
	}

	private void scrollUpBy() {
		scrollView.smoothScrollBy(0, -scrollView.getHeight() / 2);
	}

    /**
     * Start sources 1, 6, 7 and 8 share the PremiumMenu category; 0 and any unlisted value log
     * nothing.
     */
    private void trackPremiumEvent(String action, String value) {
        String cat = null;
        switch (startSource) {
            case 1:
            case 6:
            case 7:
            case 8:
                cat = "PremiumMenu";
                break;
            case 2:
                cat = "PremiumBannerOffline";
                break;
            case 3:
                cat = "PremiumLaserLevel";
                break;
            case 4:
                cat = "Premium3in1Level";
                break;
            case 5:
                cat = "PremiumClinometer";
                break;
            default:
                break;
        }
        if (cat != null) {
	    	Analytics.getInstance(this).logEvent(cat, action, value, 1L);
        }
    }

	private void showGdprError() {
		androidx.appcompat.app.AlertDialog.Builder adb = new androidx.appcompat.app.AlertDialog.Builder(this);
		adb.setCancelable(false);
		adb.setMessage(getResources().getString(R.string.cannot_load_gdpr_dialog));
		adb.setPositiveButton(getString(R.string.ok), (dialog, which) -> { PremiumActivity.dismissDialog(dialog, which); });
		adb.create().show();
	}

	private void showHmsLoginDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.hms_login_dialog_title)
				.setMessage(R.string.hms_login_dialog_msg)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	private void applyKeepScreenOn() {
		if (AppPrefs.getPreferences(this).getBoolean("KeepScreenOn", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	public void onSkuInfoLoaded(SkuInfo skuInfo) {
		super.onSkuInfoLoaded(skuInfo);
		priceButton.setVisibility(View.VISIBLE);
		String price = skuInfo.getPrice();
		// Splits wherever digits meet non-digits, so "US$1.99" becomes "US$", "1", ".", "99".
		String[] priceSplit = price.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");

		String priceFormat = "";
		for (int i = 0; i < priceSplit.length; i++) {
			priceSplit[i] = priceSplit[i].replaceAll("\\s+", "");
		}

		// Rejoins the pieces: "." and "," attach directly, as does any piece following a trailing
		// separator, and other pieces get a space. "US$1.99" becomes "US$ 1.99" and "1,99 €"
		// becomes "1,99 €". The check uses the first "." or ",", so only a single separator is
		// handled this way.
		for (int i = 0; i < priceSplit.length; i++) {
			if (i == 0) {
				priceFormat += priceSplit[i];
			} else if (priceSplit[i].equalsIgnoreCase(",") || priceSplit[i].equalsIgnoreCase(".") || priceFormat.indexOf(".") == priceFormat.length() - 1 || priceFormat.indexOf(",") == priceFormat.length() - 1 || priceFormat.lastIndexOf(" ") == priceFormat.length() - 1) {
				priceFormat += priceSplit[i];
			} else {
				priceFormat += " " + priceSplit[i];
			}
		}

        // The button shows the bold buy_premium label with the bracketed price below it at 60%
        // size.
        String line1 = getString(R.string.buy_premium);
        price = "(" + priceFormat + ")";
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(line1);
        sb.append("\n");
        sb.append(price);
        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, line1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new RelativeSizeSpan(0.6f), line1.length(), sb.length(), 0);
        priceButton.setTransformationMethod(null);
        priceButton.setText(sb);
	}

	public void retryPurchase() {
		reconnectBilling();
	}

	@Override
	public void onPurchaseSuccess() {
		super.onPurchaseSuccess();
		// A result code distinct from RESULT_OK, so the caller can tell a real purchase from a
		// temporary ad grant; the event below is still logged because finish only schedules the
		// close.
		setResult(27);
        finish();
        trackPremiumEvent("PAID", "PURCHASE");
	}

	@Override
	public void onPriceLoaded(ProductRequest productRequest) {
		if (productRequest != null) {
			priceButton.setVisibility(View.VISIBLE);
			if (productRequest.price.length() > 0) {
				priceButton.setText(productRequest.price);
			}
			priceLoaded = true;
			if (priceRequested) {
				purchaseFlow.startPurchase();
				hideProgressDialog();
			}
		} else {
			priceLoaded = true;
		}
	}

	@Override
	public void onScrollChanged(ScrollViewExt scrollView, int l, int scrollY, int oldL, int oldScrollY) {
		// diff is the distance from the bottom of the visible area to the bottom of the content: a
		// child bottom of 1500, height 800 and scrollY 700 give 0, hiding the down arrow.
		int diff = (scrollView.getChildAt(scrollView.getChildCount() - 1).getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
		// Scroll at top, hide up button.
		if (scrollY <= 0) {
			arrowUpButton.setVisibility(View.INVISIBLE);
		} else {
			arrowUpButton.setVisibility(View.VISIBLE);
		}

		// Scroll at end, hide down button.
		if (diff <= 0) {
			arrowDownButton.setVisibility(View.INVISIBLE);
		} else {
			arrowDownButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows its own spinner because it can be entered directly; a load failure hides it and moves
	 * on to the exit-dialog or consent path.
	 */
	public void showInterstitialAd() {
		showProgressDialog();
		InterstitialAd.load(this,
				getString(R.string.applib_interstitial_id),
				new AdRequest.Builder().build(),
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd interstitialAd) {
						super.onAdLoaded(interstitialAd);
						interstitialAd.setFullScreenContentCallback(interstitialAdCallback);
						interstitialAd.show(PremiumActivity.this);
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						super.onAdFailedToLoad(loadAdError);
						hideProgressDialog();
						showAdOrExitDialog();
					}
				});
	}

	public void showExitDialog() {
		// Back and close both grant temporary premium, so dismissing the offer still ends the flow
		// with premium.
		ExitOfferDialog dialog = new ExitOfferDialog(this) {
			@Override
			public void onBackPressed() {
				super.onBackPressed();
				grantTemporaryPremium();
				finish();
			}

			@Override
			public void onCloseClicked() {
				super.onCloseClicked();
				grantTemporaryPremium();
				finish();
			}
		};
		dialog.show();
	}

	/**
	 * AdReplacementCount counts the times ads failed: values 0, 1 and 2 show the exit dialog and
	 * increment the count, and at 3 the count resets to 0 and the consent path is tried, so every
	 * fourth failure reaches it.
	 */
	public void showAdOrExitDialog() {
		int adReplacementCount = AppPrefs.getPreferences(this).getInt("AdReplacementCount", 0);
		boolean showExitDialog = (adReplacementCount < 3);
		if (showExitDialog) {
			showExitDialog();
			SharedPreferences.Editor sharedPreferencesEditor = AppPrefs.getPreferences(this).edit();
			sharedPreferencesEditor.putInt("AdReplacementCount", ++adReplacementCount).apply();
		} else {
			SharedPreferences.Editor sharedPreferencesEditor = AppPrefs.getPreferences(this).edit();
			sharedPreferencesEditor.putInt("AdReplacementCount", 0).apply();
			PurchaseAvailability purchaseAvailability = getPurchaseAvailability();
			// The consent path only records the temporary-premium start time; it does not set the
			// premium flag or finish, and a failed form shows the GDPR error dialog.
			if (purchaseAvailability != null && purchaseAvailability.isConsentFormAvailable()) {
				purchaseAvailability.loadConsentForm(error -> { onConsentFormFailed(error); });
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putLong("temporary_premium_start_time", System.currentTimeMillis()).commit();
			} else {
				showExitDialog();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards billing results so the purchase flow can complete a purchase started from this
		// screen.
		if (purchaseFlow != null) {
			purchaseFlow.handleActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		trackPremiumEvent("BACK", "BACK");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.shop_arrow_down_btn:
				scrollDownBy();
				break;
			case R.id.shop_arrow_up_btn:
				scrollUpBy();
				break;
			case R.id.shop_product_price_btn:
				// With the price known the purchase starts at once; otherwise, when hmsLoggedIn is
				// false the tap is remembered and a spinner shown until onPriceLoaded, and when it
				// is true the login dialog appears.
				if (priceLoaded) {
					purchaseFlow.startPurchase();
				} else if (!hmsLoggedIn) {
					priceRequested = true;
					showProgressDialog();
				} else {
					showHmsLoginDialog();
				}
                break;
			case R.id.shop_product_watch_ad_btn:
				watchAdForFreeAccess();
				break;
            default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.createWithWindowFlags(savedInstanceState, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

		// Calculate the real fontScale and scaledDensity.
		float realFontScale = getResources().getConfiguration().fontScale;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float realScaledDensity = metrics.scaledDensity;
		int realDensityDpi = getResources().getConfiguration().densityDpi;

		// Set fontScale and scaledDensity to default value.
		applyFontScale(1.0f, -1f, -1);

		// Inflated and set up while the font scale is forced to 1.0, so the layout's text sizes
		// ignore the user's font setting; the real values are restored right after.
		setContentView(R.layout.activity_premium);
		initViews();

		// Set fontScale and scaledDensity to device-specific value.
		applyFontScale(realFontScale, realScaledDensity, realDensityDpi);

		if (getIntent().getExtras() != null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// A missing extra leaves 0, for which trackPremiumEvent logs nothing.
				startSource = extras.getInt("start_source", 0);
			}
		}

		// Created after initViews because the price callbacks write to priceButton.
		purchaseFlow = new PurchaseManager();
		purchaseFlow.init(this);

		ProductRequest productRequest = new ProductRequest(productId);
		purchaseFlow.requestProduct(productRequest, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with registerHomeWatcher in onResume.
		homeWatcher.stopWatch();
	}

	@Override
	protected void onResume() {
		super.onResume();

        // Re-read on every resume so a change to the "KeepScreenOn" preference takes effect when
        // returning to this screen.
        applyKeepScreenOn();

		registerHomeWatcher();
		awaitingReturn = false;
	}
}
