/*
 * Runs the bubble level screen: it keeps one BubbleLevelFragment per mode, shows one at a time in
 * the fragment container, and feeds it accelerometer events. Each switch press cycles the
 * vertical, horizontal and round levels. For non-premium users a switch is gated by ad logic,
 * either a banner-loader counter or AdMob interstitials whose callbacks call back into
 * showDefaultScene and hideProgressDialog. lastScene is shared by selectScene, showScene,
 * updateSceneIcon and onRemoveAds. onCreate must read the rotation, get the sensor and bind views
 * before the first scene is shown.
 */
package com.rennenia.bubblelevel.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.rennenia.bubblelevel.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.HashMap;

import prefs.AppPrefs;
import data.Analytics;
import app.level.AdCallback;
import app.level.InterstitialPrefs;
import app.ui.BubbleLevelFragment;

public class MainActivity extends LevelBaseActivity {
   /**
    * Scene code set by showScene: 0 vertical, 1 horizontal, 3 round; -1 before the first scene,
    * which makes selectScene pick the vertical level.
    */
   private int lastScene = -1;
   private SensorManager sensorManager;
   private Sensor accelerometer;
   private int displayRotation;
   private ImageView switchButton;
   private RelativeLayout bannerLayout;
   private ImageView lockButton;
   private View calibrateButton;
   private View calibrationDoneView;
   private View removeAdsButton;
   private Handler handler;
   private final Runnable hideCalibrationRunnable = () -> {
      calibrateButton.setVisibility(View.GONE);
      calibrationDoneView.setVisibility(View.VISIBLE);
   };
   /**
    * Fragment shown and registered for accelerometer events; null until the first successful
    * showScene.
    */
   private BubbleLevelFragment currentLevelView = null;
   /**
    * One fragment per mode, created on first use and afterwards only hidden or shown, so switching
    * back reuses the same instance.
    */
   private final HashMap<BubbleLevelFragment.Mode, BubbleLevelFragment> levelViewCache = new HashMap<>(3);
   /**
    * Switch presses left before another AdMob interstitial may load; it lives in the activity
    * instance and starts at 0.
    */
   private int adCountdown = 0;

   private void initSensor() {
      this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
      if (this.sensorManager != null) {

         this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      }
   }

   private void bindViews() {
      this.switchButton = findViewById(R.id.switch_button);
      this.calibrateButton = findViewById(R.id.calibrateButton);
      this.calibrationDoneView = findViewById(R.id.showCalibrate);
      this.lockButton = findViewById(R.id.lock_button);
      this.removeAdsButton = findViewById(R.id.remove_ads_button);
   }
   /**
    * Advances the scene and clears the progress dialog; used after returning from the premium
    * fallback.
    */
   private void refreshScene() {
      selectScene(true);
   }
   /**
    * The banner appears only when the loader reports visible, ads are not disabled and the
    * hms_banner flag is set. In that case the layout gets the banner height, the loader attaches
    * to it and the separate advert layout is hidden; every other case hides the banner layout.
    */
   private void setupBanner() {
      bannerLayout = this.findViewById(R.id.banner_hms);
      if(bannerAdLoader.isVisible()) {
         if (AppPrefs.isAdsDisabled(this)) {
            bannerLayout.setVisibility(View.GONE);
         } else {
            if (AppPrefs.getPreferences(this).getBoolean("hms_banner", false)) {
               if (bannerLayout != null) {
                  bannerLayout.getLayoutParams().height = this.getBannerHeight();
                  bannerLayout.setVisibility(View.VISIBLE);
                  bannerAdLoader.attach(this, bannerLayout);
                  if (findViewById(R.id.main_layout_advert) != null) {
                     findViewById(R.id.main_layout_advert).setVisibility(View.GONE);
                  }
               }
            } else {
               if (bannerLayout != null) {
                  bannerLayout.setVisibility(View.GONE);
               }
            }
         }
      } else {
         bannerLayout.setVisibility(View.GONE);
      }
   }

   /**
    * Moves to the scene after the current one, as a switch press does, but leaves the progress
    * dialog to the caller; onCreate uses it for the first scene and the ad callbacks after an
    * interstitial.
    */
   final void showDefaultScene() {
      selectScene(false);
   }

   private void selectScene(final boolean newScene) {
      // The next mode follows from the current code: after vertical (0) comes horizontal, after
      // horizontal (1) round, after round (3) or before any scene (-1) vertical. Example:
      // lastScene 1 shows Round and showScene then sets it to 3.
      switch (lastScene) {
         case 0:
            showScene(BubbleLevelFragment.Mode.Horizontal);
            break;
         case 1:
            showScene(BubbleLevelFragment.Mode.Round);
            break;
         case 2:
            showScene(BubbleLevelFragment.Mode.Round);
            break;
         default:
            showScene(BubbleLevelFragment.Mode.Vertical);
            break;
      }
      // Runs after showScene, so the stored value is the code of the scene just shown; commit
      // writes synchronously.
      getAppPreferences().edit().putInt("LAST_SCENE", this.lastScene).commit();
      if (newScene) {
         hideProgressDialog();
      }
   }

   private void showScene(final BubbleLevelFragment.Mode mode) {
      final FragmentManager fragmentManager = this.getSupportFragmentManager();
      final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      // Committing after the state is saved would throw, so the switch is skipped and lastScene
      // stays unchanged.
      if (fragmentManager.isDestroyed() || fragmentManager.isStateSaved()) {
         return;
      }
      if (this.currentLevelView != null) {
         // The outgoing fragment is hidden, not removed, and stops getting sensor events before
         // the incoming one is registered.
         fragmentTransaction.hide(this.currentLevelView);
         this.sensorManager.unregisterListener(this.currentLevelView);
      }
      BubbleLevelFragment levelFragment = this.levelViewCache.get(mode);
      if (levelFragment == null) {
         levelFragment = BubbleLevelFragment.newInstance(mode, this.displayRotation);
         this.levelViewCache.put(mode, levelFragment);
         fragmentTransaction.add(R.id.fragment_container, levelFragment);
      } else {
         fragmentTransaction.show(levelFragment);
      }
      // If commit still throws IllegalStateException, lastScene, currentLevelView and both icons
      // keep their previous values.
      try {
         fragmentTransaction.commit();
         switch (mode) {
            case Horizontal:
               this.lastScene = 1;
               Analytics.getInstance(this).logEvent("ui_event", "HorizontalLevel", "enterScreen", 1L);
               break;
            case Vertical:
               this.lastScene = 0;
               Analytics.getInstance(this).logEvent("ui_event", "VerticalLevel", "enterScreen", 1L);
               break;
            case Round:
               this.lastScene = 3;
               Analytics.getInstance(this).logEvent("ui_event", "RoundLevel", "enterScreen", 1L);
               break;

         }
         this.currentLevelView = levelFragment;
         this.sensorManager.registerListener(this.currentLevelView, this.accelerometer, SensorManager.SENSOR_DELAY_GAME);
         this.updateLockIcon();
         this.updateSceneIcon();
      } catch (final IllegalStateException ignored) {
      }
   }

   private void showInterstitialAd(final boolean recordAdShowTime) {
      // The dialog covers the load; AdContentCallback hides it once the ad shows, fails to show or
      // is dismissed.
      showProgressDialog();
      // Hide the progress indicator after a timeout in case the ad never arrives
      new Handler().postDelayed(new Runnable() {
         @Override
         public void run() {
            if (!isFinishing()) {
               hideProgressDialog();
            }
         }
      }, 10000);

      // recordAdShowTime travels inside AdLoadCallback, so the time is stored for ads that count
      // toward the two-minute gap but not for the very first one.
      InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build(), new AdLoadCallback(this, recordAdShowTime));
   }

   private void updateLockIcon() {
      // Needs currentLevelView to be set; it is only called after a scene has been shown.
      this.lockButton.setImageResource(this.currentLevelView.isPaused() ? R.drawable.locked : R.drawable.unlocked);
   }

   private void updateSceneIcon() {
      // The icon previews the scene a press would show: code 0 (vertical shown) gives the
      // horizontal icon, 1 the round icon, and 3 falls through to the vertical icon.
      switch (this.lastScene) {
         case 0:
            this.switchButton.setImageResource(R.drawable.ic_scene_horizontal);
            break;
         case 1:
         case 2:
            this.switchButton.setImageResource(R.drawable.ic_scene_round);
            break;
         default:
            this.switchButton.setImageResource(R.drawable.ic_scene_vertical);
            break;
      }
   }
   @Override
   protected void openPremium() {
      // Request code 1111 gets no scene refresh in onActivityResult, unlike the ad fallback's
      // 1112.
      startActivityForResult(new Intent(this, PremiumActivity.class).putExtra("start_source", 1), 1111);
   }
   @Override
   protected void refreshAdViews() {
      super.refreshAdViews();
      this.removeAdsButton.setVisibility(!AppPrefs.isPremium(this) ? View.VISIBLE : View.INVISIBLE);
   }
   @Override
   protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
      if (requestCode == 1112) {
         // 1112 comes from AdLoadCallback's premium fallback; the press that triggered it has not
         // switched the scene, so the scene advances half a second after returning.
         handler.postDelayed(() -> refreshScene(), 500);
      }
      super.onActivityResult(requestCode, resultCode, data);
   }
   public void onConfirmCalibration(final View view) {
      if (this.currentLevelView != null) {
         this.currentLevelView.calibrate();
      }
      // Cancelling the pending auto-hide keeps it from running again after the views are reset
      // here.
      this.handler.removeCallbacks(hideCalibrationRunnable);
      this.calibrateButton.setVisibility(View.GONE);
      this.calibrationDoneView.setVisibility(View.VISIBLE);
      this.showToast(getString(R.string.calibration_saved), Toast.LENGTH_LONG);
   }

   @Override
   protected void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_main);

      // Read before the first scene because each new fragment is created with this rotation.
      this.displayRotation = this.getWindowManager().getDefaultDisplay().getRotation();

      initSensor();
      bindViews();

      // Must follow initSensor and bindViews, since showScene registers the accelerometer listener
      // and updates the lock and scene icons.
      this.showDefaultScene();
      this.handler = new Handler();
      this.setupBanner();
      this.refreshAdViews();
   }

   public void onLockClicked(final View view) {
      if (this.currentLevelView != null) {
         this.currentLevelView.togglePaused();
         this.updateLockIcon();
      }
   }

   public void onMenuClicked(final View view) {
      openMenu();
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Stops sensor delivery while the activity is paused; onResume registers the same fragment
      // again.
      if (this.currentLevelView != null) {
         this.sensorManager.unregisterListener(this.currentLevelView);
      }
   }

   public void onRemoveAds(View view) {
      // Opens premium only when lastScene is neither 1 nor 2; with the codes showScene sets, the
      // button does nothing while the horizontal level is shown.
      if (lastScene != 1 && lastScene != 2
      )
         openPremium();
   }

   @Override
   protected void onResume() {
      super.onResume();
      if (this.currentLevelView != null) {
         this.sensorManager.registerListener(this.currentLevelView, this.accelerometer, SensorManager.SENSOR_DELAY_GAME);
         this.updateLockIcon();
         this.updateSceneIcon();
      }
   }

   public void onShowCalibration(final View view) {
      this.calibrateButton.setVisibility(View.VISIBLE);
      this.calibrationDoneView.setVisibility(View.GONE);
      this.showToast(getString(R.string.calibration_confirm), Toast.LENGTH_LONG);
      // Unless the user confirms within 3.5 seconds, hideCalibrationRunnable restores the done
      // view; onConfirmCalibration cancels it.
      this.handler.postDelayed(hideCalibrationRunnable, 3500L);
   }

   public void onSwitchButtonPressed(final View view) {
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            final SharedPreferences prefs = AppPrefs.getPreferences(MainActivity.this);
            // Stored in preferences, so it outlives the activity; only the banner-loader branch
            // reads it.
            final int counter = prefs.getInt("interstitial_counter", 0);


            if (!AppPrefs.isPremium(MainActivity.this)) {
               if (bannerAdLoader.isVisible() && (prefs.getBoolean("hms_banner", false))) {
                  // Every third press on this branch goes to the banner loader instead of
                  // switching: counters 0 and 1 switch and count up, counter 2 resets to 0 and
                  // calls update without changing the scene.
                  if (counter >= 2) {
                     prefs.edit().putInt("interstitial_counter", 0).apply();
                     bannerAdLoader.update(true, new AdCallback() {
                     }, 0);
                  } else {
                     selectScene(true);
                     prefs.edit().putInt("interstitial_counter", counter + 1).apply();
                  }
               } else { // AdMob
                  // The first press ever loads an ad without recording its time and sets the
                  // countdown to 2.
                  if (!InterstitialPrefs.isFirstInterstitialShown(MainActivity.this)) {
                     InterstitialPrefs.setFirstInterstitialShown(MainActivity.this, true);
                     adCountdown = 2;
                     // The scene changes later in AdContentCallback, once the ad shows or fails to
                     // show.
                     showInterstitialAd(false);
                  } else if (adCountdown <= 0 && System.currentTimeMillis() - InterstitialPrefs.getLastInterstitialTime(MainActivity.this) > 120000) {
                     adCountdown = 2;
                     showInterstitialAd(true);
                  } else {
                     // Each press without an ad counts down: from 2, two presses switch (2 to 1, 1
                     // to 0); after that an ad loads once more than 120000 ms have passed since
                     // the stored time, and until then the count keeps falling below 0.
                     adCountdown = adCountdown - 1;
                     selectScene(true);
                  }
               }
            } else {
               // Premium users switch on every press with no ad logic.
               selectScene(true);
            }
         }
      });
   }
}
