/*
 * Runs a laser level screen: a live back-camera preview sits behind a LaserView that reports an
 * angle, and the angle is shown as text in the chosen unit, with a sliding menu bar of mode, lock,
 * unit, help-line, calibrate and share buttons. onStart opens the camera on a background AsyncTask
 * (or asks for permission) and attaches a CameraPreview, while onStop releases it and saves the
 * unit and menu state, so the camera is held only between those two calls. Sharing may chain three
 * steps: open the camera, poll until the preview is ready, then run ScreenshotTask. The side menu
 * routes picks to other screens and finishes this one.
 */
package com.rennenia.bubblelevel.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.rennenia.bubblelevel.R;
import com.rennenia.bubblelevel.view.CameraPreview;
import com.rennenia.bubblelevel.view.LaserView;
import com.rennenia.bubblelevel.view.OutlineTextView;

import app.level.AngleFormatter;
import app.level.AngleUnit;
import app.level.ScreenshotTask;
import base.BaseActivity;
import dialogs.AboutUsDialog;
import dialogs.CalibrationToastDialog;
import dialogs.HelpDialog;
import prefs.AppPrefs;
import sidemenu.SideMenuHeader;
import sidemenu.SideMenuItem;

/**
 * Receives preview callbacks from CameraPreview and angle callbacks from LaserView, which it
 * registers on itself in onCreate.
 */
public class LaserActivity extends BaseActivity implements CameraPreview.PreviewListener, LaserView.LaserViewListener {
    private LaserView laserView;
    /**
     * Written by CameraOpenTask on its worker thread and read back in onPostExecute on the main
     * thread.
     */
    private Camera camera;
    /**
     * Package-private so the inner tasks can read it; null whenever no preview is attached, which
     * sharePicture uses to decide whether the camera must be opened first.
     */
    CameraPreview cameraPreview;
    private FrameLayout cameraPreviewContainer;
    private OutlineTextView angleText;
    private Toast toast;
    private Handler handler;
    /**
     * Time of the last back press that did not leave, compared against the next press in
     * onBackPressed.
     */
    private long lastBackPressTime;
    /**
     * Time of the last angle text update, used to throttle onAngleChanged.
     */
    private long lastUpdateTime;
    private Dialog loaderDialog;
    private LinearLayout menuBar;
    private ImageButton menuButton;
    TextView calibrateText;
    ImageButton showCalibrateButton;
    private ImageButton modeButton;
    private ImageButton lockButton;
    private ImageButton helpLineButton;
    private ImageButton unitButton;
    /**
     * True when the menu bar has been slid into place; restored in onStart and saved in onStop.
     */
    private boolean menuVisible;
    private Animation slideInAnimation;
    private Animation slideOutAnimation;
    /**
     * Restores the calibrate button if the user does not confirm within the delay posted from the
     * showCalibrate click; removed from the handler when calibration is confirmed.
     */
    private final Runnable hideCalibrateTask = new Runnable() {
        @Override
        public void run() {
            calibrateText.setVisibility(View.GONE);
            showCalibrateButton.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Starting value only; onStart replaces it with the saved unit before any angle is formatted
     * for display.
     */
    private AngleUnit unitMode = AngleUnit.DEGREE_DEC;

    /**
     * Tries each back-facing camera in index order and returns the first one that opens; if
     * opening one throws, it moves on to the next. Returns null when there are no cameras, no back
     * camera, or none could be opened.
     */
    private Camera openBackCamera() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int cameraIndex = 0; cameraIndex < numberOfCameras; ++cameraIndex) {
            Camera.getCameraInfo(cameraIndex, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    return Camera.open(cameraIndex);
                } catch (RuntimeException ignored) {
                }
            }
        }
        return null;
    }

    private void showLaserHintDialog() {
        // Shown only when the user has not set the opt-out flag stored under "LASER_DO_NOT_SHOW"
        // (the same key is handed to the dialog) and camera permission is already granted, so the
        // hint never stacks on top of a permission prompt.
        if (!getAppPreferences().getBoolean("LASER_DO_NOT_SHOW", false) && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            new CalibrationToastDialog(this, getString(R.string.custom_calibration_info, getString(R.string.screen_laser)), "LASER_DO_NOT_SHOW").show();
        }
    }

    private void initMenuAnimations() {
        // Moves the bar from its own position to two of its own widths to the right; the other
        // animation moves it back. setFillAfter keeps the bar where each animation ends, so the
        // last animation played sets where the bar stays.
        slideInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 2f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        slideInAnimation.setDuration(500L);
        slideInAnimation.setFillAfter(true);
        slideOutAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 2f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        slideOutAnimation.setDuration(500L);
        slideOutAnimation.setFillAfter(true);
        // Plays the sliding-away animation at creation; onStart then brings the bar back only if
        // it was saved as visible.
        menuBar.startAnimation(slideInAnimation);
    }

    /**
     * Lock and help-line buttons are not looked up here; their update methods find them lazily on
     * first use.
     */
    private void findMenuViews() {
        menuBar = findViewById(R.id.menu_bar);
        menuButton = findViewById(R.id.menu_button);
        calibrateText = findViewById(R.id.calibrateButton);
        showCalibrateButton = findViewById(R.id.showCalibrate);
        modeButton = findViewById(R.id.mode_button);
        unitButton = findViewById(R.id.laser_toggle_unit);
    }

    private void toggleMenu() {
        // Flipping the flag first means true plays slideOutAnimation, which brings the bar into
        // place, and false slides it away again.
        menuVisible = !menuVisible;
        menuBar.startAnimation(menuVisible ? slideOutAnimation : slideInAnimation);
    }

    private void updateLockIcon() {
        if (lockButton == null) {
            lockButton = findViewById(R.id.lock_button);
        }
        lockButton.setImageResource(laserView.isLocked() ? R.drawable.lock_img : R.drawable.unlock_img);
    }

    private void updateModeIcon() {
        if (modeButton == null) {
            modeButton = findViewById(R.id.mode_button);
        }
        modeButton.setImageResource(laserView.isVerticalLineEnabled() ? R.drawable.mode_cross : R.drawable.mode_line);
    }

    private void updateHelpLineIcon() {
        if (helpLineButton == null) {
            helpLineButton = findViewById(R.id.help_line);
        }
        // Only modes 1 to 3 have an icon; any other value leaves the current image unchanged.
        switch (laserView.getSupportLineMode()) {
            case 1:
                helpLineButton.setImageResource(R.drawable.auxiliary_mode_none);
                break;
            case 2:
                helpLineButton.setImageResource(R.drawable.auxiliary_mode_line);
                break;
            case 3:
                helpLineButton.setImageResource(R.drawable.auxiliary_mode_cross);
                break;
        }
    }

    private void updateUnitIcon() {
        int iconRes;
        switch (unitMode) {
            case DEGREE_DEC:
                iconRes = R.drawable.ico_laser_degrees_dec;
                break;
            case PERCENT:
                iconRes = R.drawable.ico_laser_percent;
                break;
            case PERCENT_DEC:
                iconRes = R.drawable.ico_laser_percent_dec;
                break;
            case DEGREE:
                iconRes = R.drawable.ico_laser_degrees;
                break;
            // Any unit not listed above falls back to the general degrees icon.
            default:
                iconRes = R.drawable.ico_degrees;
                break;
        }
        unitButton.setImageResource(iconRes);
    }

    private void requestCameraPermission() {
        // The request code routes the answer to the camera branch of onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2125);
    }

    private void sharePicture() {
        // From Android Q on, the storage permission is not checked and counts as granted; below Q
        // it must be held along with the camera permission.
        boolean hasStoragePermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED : true;
        if (!hasStoragePermission || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // If either permission is missing, both are requested together and the 2126 branch of
            // onRequestPermissionsResult calls this method again once both are granted. If a
            // preview exists but is not ready yet, nothing happens.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2126);
        } else if (cameraPreview == null) {
            // Open the camera first, then take the screenshot once the preview is ready
            new CameraThenWaitTask(true).execute();
        } else if (cameraPreview.isPreviewReady()) {
            new ScreenshotTask(this, cameraPreview).execute();
        }
    }

    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    private void refreshMenuIcons() {
        updateHelpLineIcon();
        updateModeIcon();
        updateLockIcon();
        updateUnitIcon();
    }

    @Override
    protected void showToast(String message, int length) {
        // Cancels the previous toast so quick messages replace each other instead of queueing.
        if (toast != null) {
            toast.cancel();
        }
        LayoutInflater inflater = getLayoutInflater();
        View toastView = inflater.inflate(R.layout.toast_layout, null, false);
        TextView text = toastView.findViewById(R.id.toastMessage);
        text.setText(message);
        toast = new Toast(getApplicationContext());
        toast.setDuration(length);
        toast.setView(toastView);
        toast.show();
    }

    public void startCameraLoading(boolean showLoader) {
        // Without permission the request goes out, and a grant comes back through the 2125 branch,
        // which calls this method again with the loader shown.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            new CameraOpenTask(showLoader).execute();
        } else {
            requestCameraPermission();
        }
    }

    /**
     * Each clicked view id selects one action; ids not listed are ignored.
     */
    public void OnOptionClicked(View view) {
        switch (view.getId()) {
            case R.id.help_line:
                laserView.cycleSupportLineMode();
                updateHelpLineIcon();
                break;
            case R.id.mode_button:
                // The icon refresh must follow each state change in LaserView, because every icon
                // is derived from the view's current state rather than stored here.
                laserView.setIsVerticalLineEnabled(!laserView.isVerticalLineEnabled());
                updateModeIcon();
                break;
            case R.id.laser_toggle_unit:
                unitMode = AngleUnit.next(unitMode);
                updateUnitIcon();
                break;
            case R.id.lock_button:
                laserView.setIsLocked(!laserView.isLocked());
                updateLockIcon();
                break;
            case R.id.menu_button:
                toggleMenu();
                break;
            case R.id.share_pic_button:
                sharePicture();
                break;
            case R.id.showCalibrate:
                // Swaps the button for the confirm text and schedules hideCalibrateTask, so the
                // text disappears after 3.5 s unless it is tapped.
                calibrateText.setVisibility(View.VISIBLE);
                showCalibrateButton.setVisibility(View.GONE);
                showToast(getString(R.string.calibration_confirm), Toast.LENGTH_LONG);
                handler.postDelayed(hideCalibrateTask, 3500L);
                break;
            case R.id.calibrateButton:
                laserView.requestCalibration();
                // Removes the pending hide so it cannot run after the confirmation has already
                // restored the button.
                handler.removeCallbacks(hideCalibrateTask);
                calibrateText.setVisibility(View.GONE);
                showCalibrateButton.setVisibility(View.VISIBLE);
                showToast(getString(R.string.calibration_saved), Toast.LENGTH_LONG);
                break;
        }
    }

    @Override
    protected SideMenuHeader createSideMenuHeader() {
        return new SideMenuHeader.Builder(this, R.drawable.applib_ic_level_pro_side_menu_header, R.string.app_name).build();
    }

    public void releaseCameraPreview() {
        // Releases the preview before removing it from the container, then clears the field so
        // later calls and sharePicture treat the camera as not loaded; a second call does nothing.
        if (cameraPreview != null) {
            cameraPreview.release();
            if (cameraPreviewContainer != null) {
                cameraPreviewContainer.removeView(cameraPreview);
            }
            cameraPreview = null;
        }
    }

    @Override
    protected SparseArray createSideMenuItems() {
        SparseArray sideMenuItems = super.createSideMenuItems();
        // Drops item 1100 if the base menu contains it.
        if (sideMenuItems.indexOfKey(1100) >= 0) {
            sideMenuItems.remove(1100);
        }
        // Users without premium get the premium item; premium users get the rate-us item only when
        // it is enabled and allowed, so at most one of the two is shown.
        if (!AppPrefs.isPremium(this)) {
            sideMenuItems.put(895, SideMenuItem.Builder.premium(this).build());
        } else if (isRateUsEnabled() && AppPrefs.isRateUsAllowed(this)) {
            sideMenuItems.append(896, SideMenuItem.Builder.rateUs(this).build());
        }
        sideMenuItems.put(1010, createMenuItem(R.drawable.ico_yt_small, R.string.goto_yt_msg));
        Drawable laserDrawable = ContextCompat.getDrawable(this, R.drawable.ic_laserlevel);
        SpannableStringBuilder title = new SpannableStringBuilder();
        title.append(getString(R.string.screen_laser));
        // The laser entry's title is bold across its whole length, setting it apart from the other
        // screen entries.
        title.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // append is used for keys added in ascending order after the ones already present, while
        // put handles keys in any position.
        sideMenuItems.append(910, new SideMenuItem.Builder(this, R.drawable.ic_bubblelevel_simple, R.string.screen_simple).build());
        sideMenuItems.append(920, new SideMenuItem.Builder(this, R.drawable.ic_bubblelevel, R.string.screen_bubble).setColor(0xff9ccd66).build());
        // Item 930 has no case in onSideMenuItemClicked below, so picking it runs only the base
        // class handling.
        sideMenuItems.append(930, new SideMenuItem.Builder(laserDrawable, title).setColor(0xffe77373).build());
        sideMenuItems.append(940, new SideMenuItem.Builder(this, R.drawable.ic_clinometer, R.string.screen_clino).setColor(0xff41b4e7).setHighlighted(true).build());
        sideMenuItems.append(1350, new SideMenuItem.Builder(this, R.drawable.ic_help, R.string.help).build());
        return sideMenuItems;
    }

    @Override
    protected void onSideMenuItemClicked(int id) {
        super.onSideMenuItemClicked(id);
        switch (id) {
            case 895:
                // Request code 1111 is matched in onActivityResult to detect a completed purchase.
                startActivityForResult(new Intent(this, PremiumActivity.class).putExtra("start_source", 6), 1111);
                break;
            case 896:
                // The rate-us source tag gets a "_PREMIUM" suffix for premium users.
                showRateUsDialog("SIDEMENU" + (AppPrefs.isPremium(this) ? "_PREMIUM" : ""));
                break;
            case 910:
                // Each screen switch finishes this activity, so onStop releases the camera and the
                // laser screen does not stay on the back stack.
                startActivity(new Intent(this, MainActivity.class).putExtra("nothelp", true));
                finish();
                break;
            case 920:
                startActivity(new Intent(this, BubbleActivity.class));
                finish();
                break;
            case 940:
                startActivity(new Intent(this, ClinometerActivity.class));
                finish();
                break;
            case 1000:
                startActivity(new Intent(this, SettingsActivity.class).putExtra("prev_acc", 3));
                finish();
                break;
            case 1010:
                // Any exception from opening the link, for instance when no app can handle the
                // view intent, is swallowed so the menu stays usable.
                try {
                    openUrl("https://www.youtube.com/watch?v=A2GQlTx4aFs&t=28");
                } catch (Exception ignored) {
                }
                break;
            case 1350:
                new HelpDialog(this, 0).show();
                break;
            case 1400:
                new AboutUsDialog(this).show();
                break;
        }
    }

    @Override
    protected boolean isSideMenuEnabled() {
        return true;
    }

    @Override
    protected void hideProgressDialog() {
        // Dismiss failures are ignored, and the reference is cleared either way, so the next
        // showProgressDialog always builds a fresh dialog.
        if (loaderDialog != null) {
            if (loaderDialog.isShowing()) {
                try {
                    loaderDialog.dismiss();
                } catch (Exception ignored) {
                }
            }
            loaderDialog = null;
        }
    }

    @Override
    public void onAngleChanged(float angle) {
        // Updates only when more than 150 ms have passed: after an update at 1000 ms, a callback
        // at 1150 is skipped and one at 1151 updates. The stored time is read again after
        // formatting.
        long now = System.currentTimeMillis();
        // Throttle text updates to one every 150 ms
        if (now - lastUpdateTime > 150L) {
            angleText.setText(AngleFormatter.getInstance(this).format(angle, unitMode));
            lastUpdateTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onCameraDataReceived(byte[] data) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request 1111 are handled here and never passed up; only result code 27
        // triggers onPremiumPurchased.
        if (requestCode == 1111) {
            if (resultCode == 27) {
                onPremiumPurchased();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // A second press within 2000 ms leaves and opens MainActivity; a slower press starts a new
        // window. Example: presses at 0 ms and 1500 ms leave, while presses at 0 ms and 2500 ms
        // show the toast twice.
        if (System.currentTimeMillis() - lastBackPressTime < 2000L) {
            super.onBackPressed();
            startActivity(new Intent(this, MainActivity.class).putExtra("nothelp", true));
        } else {
            lastBackPressTime = System.currentTimeMillis();
            showToast(getString(R.string.back_press_to_menu), Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class creates the activity with a fullscreen window flag before the layout is
        // set.
        super.createWithWindowFlags(savedInstanceState, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.layout_laser_level);
        angleText = findViewById(R.id.angleValue);
        laserView = findViewById(R.id.laserLevel);
        laserView.setListener(this);
        // Created on the main thread in onCreate, so the runnables posted to it run on the UI
        // thread where views may be changed.
        handler = new Handler();
        findMenuViews();
        // Must follow findMenuViews, because it starts an animation on menuBar.
        initMenuAnimations();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2125:
                // A grant opens the camera with the loader shown; a denial or an empty result
                // offers a button to the app's system settings page.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCameraLoading(true);
                } else {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.app_requires_camera)
                            .setPositiveButton(R.string.applib_sidemenu_settings_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The settings screen opens as a new task with no history and is kept
                            // out of recents, so returning lands back here.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                }
                break;
            case 2126:
                // Both entries must be present and granted; sharePicture is then called again and
                // goes on to the camera or screenshot step.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    sharePicture();
                } else {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.app_requires_external_storage_screenshoy)
                            .setPositiveButton(R.string.applib_sidemenu_settings_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppPrefs.getPreferences(this).getBoolean("KeepScreenOn", true)) {
            // The preference defaults to true and is read on every resume, so a change in settings
            // applies on return.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The camera is opened on every start because onStop always releases it.
        startCameraLoading(true);
        laserView.startListening();
        SharedPreferences prefs = getAppPreferences();
        // A missing saved value reads as 0 and goes through AngleUnit.fromValue.
        unitMode = AngleUnit.fromValue(prefs.getInt("LASER_UNIT_MODE", 0));
        menuVisible = prefs.getBoolean("IS_MENU_VISIBLE", true);
        // The bar was slid away in onCreate, so it is brought back only when it was saved as
        // visible.
        if (menuVisible) {
            menuBar.startAnimation(slideOutAnimation);
        }
        // Runs after unitMode is loaded so the unit icon matches the restored unit.
        refreshMenuIcons();
        // The laser hint is shown only once LaserView reports that it is calibrated.
        if (laserView.isCalibrated()) {
            showLaserHintDialog();
        }
    }

    @Override
    protected void onStop() {
        // Camera and sensors are released before the base onStop; the unit and menu state are then
        // written with apply, which saves asynchronously.
        releaseCameraPreview();
        laserView.stopListening();
        SharedPreferences.Editor editor = AppPrefs.getPreferences(this).edit();
        editor.putInt("LASER_UNIT_MODE", unitMode.getValue());
        editor.putBoolean("IS_MENU_VISIBLE", menuVisible);
        editor.apply();
        super.onStop();
    }

    @Override
    protected void showProgressDialog() {
        // The fullscreen theme makes the loader cover the whole screen; each call replaces the
        // stored dialog reference.
        loaderDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // A transparent background with no title, and it cannot be cancelled, so the loader
        // blocks input until hideProgressDialog.
        loaderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        loaderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loaderDialog.setCancelable(false);
        loaderDialog.setContentView(R.layout.loader_layout);
        loaderDialog.show();
    }

    /**
     * Opens the back camera off the main thread, then attaches the preview on the main thread; the
     * optional loader covers the whole wait.
     */
    class CameraOpenTask extends AsyncTask<Void, Void, Void> {
        private final boolean showLoader;

        CameraOpenTask(boolean showLoader) {
            this.showLoader = showLoader;
        }

        protected Void openCameraInBackground(Void... params) {
            // On a device without the camera feature, the camera field is left as it was and no
            // camera is opened.
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                try {
                    camera = openBackCamera();
                } catch (Exception e) {
                    camera = null;
                }
            }
            return null;
        }

        /**
         * Runs on the main thread from onPostExecute and is overridden by CameraThenWaitTask to
         * chain the next step.
         */
        protected void onCameraOpened(Void result) {
            super.onPostExecute(result);
            if (camera != null && !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                // The screen was left during the open and onStop has run: the camera is given
                // back, and onStart opens it again.
                camera.release();
            } else if (camera != null) {
                try {
                    cameraPreview = new CameraPreview(LaserActivity.this, camera, LaserActivity.this, 0);
                    cameraPreviewContainer = findViewById(R.id.cameraPreview);
                    cameraPreviewContainer.addView(cameraPreview);
                } catch (Exception exception) {
                    camera.release();
                    cameraPreview = null;
                    Toast.makeText(LaserActivity.this, R.string.cameraLoadFail, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(LaserActivity.this, R.string.cameraLoadFail, Toast.LENGTH_LONG).show();
            }
            // Each of the three outcomes above reaches this point, so a loader shown in
            // onPreExecute is always hidden.
            if (showLoader) {
                hideProgressDialog();
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the loader is up before the camera
            // open starts.
            if (showLoader) {
                showProgressDialog();
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void[] voids) {
            // AsyncTask calls this on its worker thread; the work itself sits in an overridable
            // helper method.
            return openCameraInBackground(voids);
        }

        @Override
        protected void onPostExecute(Void result) {
            onCameraOpened(result);
        }
    }

    /**
     * Used by sharePicture when no preview exists: after the camera opens, it starts the wait for
     * a ready preview only if one was actually created.
     */
    class CameraThenWaitTask extends CameraOpenTask {

        CameraThenWaitTask(boolean showLoader) {
            super(showLoader);
        }

        @Override
        protected void onCameraOpened(Void result) {
            // The parent hides its own loader first; CameraWaitTask then shows a fresh one for the
            // wait.
            super.onCameraOpened(result);
            if (cameraPreview != null) {
                new CameraWaitTask().execute();
            }
        }
    }

    /**
     * Polls for a ready preview on a worker thread, then schedules the screenshot on the main
     * thread.
     */
    class CameraWaitTask extends AsyncTask<Void, Void, Void> {
        protected Void waitForCamera(Void... params) {
            int retries = 0;
            // Wait up to ten seconds for the preview to become ready
            while ((cameraPreview == null || !cameraPreview.isPreviewReady()) && retries < 10) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException exception) {
                    // An interrupted sleep is logged and still counts as one try, so the loop
                    // always ends within 10 passes.
                    exception.printStackTrace();
                }
                ++retries;
            }
            return null;
        }

        protected void onWaitFinished(Void result) {
            super.onPostExecute(result);
            // When the preview is ready, the screenshot runs 1 s later through the handler; if it
            // still is not ready after the retries, no screenshot is taken.
            hideProgressDialog();
            if (cameraPreview == null || cameraPreview.isPreviewReady()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new ScreenshotTask(LaserActivity.this, cameraPreview).execute();
                    }
                }, 1000L);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loader stays up for the whole polling period and is hidden in onWaitFinished.
            showProgressDialog();
        }

        @Override
        protected Void doInBackground(Void[] voids) {
            return waitForCamera(voids);
        }

        @Override
        protected void onPostExecute(Void result) {
            onWaitFinished(result);
        }
    }

    public void preventClicks(View view) {
    }
}
