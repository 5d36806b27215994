/*
 * Shows a clinometer. Accelerometer readings are low-pass filtered and remapped to the display
 * rotation. They are then normalised and turned into two tilt angles by asin, minus a stored
 * calibration offset, and passed to the ClinometerView. An optional back-camera preview loads off
 * the main thread behind a loader dialog once camera permission is held, with guide lines drawn
 * over it. onResume and onPause load and save offset, unit, lines mode and the camera flag, and
 * onStart and onStop open and release the camera. A lock flag freezes readings, and a side menu
 * switches screens by integer code.
 */
package com.rennenia.bubblelevel.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.rennenia.bubblelevel.R;
import com.rennenia.bubblelevel.view.CameraPreview;
import com.rennenia.bubblelevel.view.CameraPreview.PreviewListener;
import com.rennenia.bubblelevel.view.ClinometerView;

import base.BaseActivity;

import dialogs.AboutUsDialog;
import dialogs.CalibrationToastDialog;
import dialogs.HelpDialog;

import sidemenu.SideMenuItem;
import sidemenu.SideMenuHeader;

import app.level.AngleUnit;
import app.level.SensorMath;

import prefs.AppPrefs;

public class ClinometerActivity extends BaseActivity implements PreviewListener, SensorEventListener {

    /**
     * Set by confirmCalibration while unlocked. The next onSensorChanged clears it and stores that
     * reading's angles as the offset, so the displayed angles become zero.
     */
    public boolean needsCalibration;
    /**
     * While true, onSensorChanged returns at once, so tiltAngles and the view keep the last
     * reading.
     */
    public boolean locked = false;

    private SensorManager sensorManager;
    private Sensor accelerometer;

    private FrameLayout cameraPreviewContainer;
    private ImageView cameraToggle, modeToggle, linesModeToggle;
    private CameraPreview cameraPreview;
    private ClinometerView clinometerView;
    private Camera camera;
    private Dialog loaderDialog;

    private long lastBackPressTime;
    private Toast toast;
    private View horizontalLine, verticalLine;

    // Tilt calculation
    private float[] smoothedValues = { 0.0f, 0.0f, 0.0f };

    /**
     * The filtered vector remapped to the current display rotation, replaced on each sensor event.
     */
    private float[] rotatedValues = {0,0,0};
    /**
     * Offsets in radians for x and y, subtracted from every reading. They are read from
     * CLINO_CALIB_X/Y in onResume and written back in onPause.
     */
    private final float[] calibrationOffset = {0.0f, 0.0f};
    /**
     * 0 shows no guide, 1 shows the horizontal line, and 2 shows both lines. The guides appear
     * only while a camera preview exists.
     */
    private int linesMode = 0;

    // Calibration handling
    private View showCalibrateView;
    private View calibrateButton;
    /**
     * Created in onCreate on the main thread, so runnables posted to it run there and may touch
     * views.
     */
    private Handler handler;
    /**
     * The last calibrated angles in radians. confirmCalibration reads them while locked.
     */
    private float[] tiltAngles = {0,0};

    /**
     * Posted 3.5 s after onShowCalibrate to hide the confirm button again if it was not pressed.
     */
    private final Runnable resetCalibrateRunnable = new Runnable() {
        @Override
        public void run() {
            calibrateButton.setVisibility(View.GONE);
            showCalibrateView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Must run after setContentView. Later methods use these fields without null checks.
     */
    private void initViews() {
        clinometerView = findViewById(R.id.round);
        showCalibrateView = findViewById(R.id.showCalibrate);
        calibrateButton = findViewById(R.id.calibrateButton);

        calibrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCalibration();
            }
        });

        linesModeToggle = findViewById(R.id.lines_mode_toggle);
        cameraToggle = findViewById(R.id.camera_toggle);
        modeToggle = findViewById(R.id.mode_toggle);
        horizontalLine = findViewById(R.id.horizontal_line);
        verticalLine = findViewById(R.id.vertical_line);
    }

    private void confirmCalibration() {
        if (locked) {
            // The frozen tiltAngles already have the old offset subtracted, so they are added to it.
            calibrationOffset[0] += tiltAngles[0];
            calibrationOffset[1] += tiltAngles[1];

            // Zeroing the frozen angles means a second confirm while still locked adds nothing.
            // For example, offset 0.02 plus frozen 0.01 gives offset 0.03, then 0.03 plus 0 stays
            // 0.03.
            tiltAngles[0] = 0.0f;
            tiltAngles[1] = 0.0f;

            clinometerView.setAngles(0.0f, 0.0f);
        } else {
            // Unlocked, the new zero is taken from the next sensor event rather than from the
            // possibly stale tiltAngles.
            needsCalibration = true;
        }

        // Immediate visual feedback for the user
        handler.removeCallbacks(resetCalibrateRunnable);
        // The pending reset is removed first, so it cannot fire again later after the button has
        // already been hidden here.
        calibrateButton.setVisibility(View.GONE);
        showCalibrateView.setVisibility(View.VISIBLE);
        showToast(getString(R.string.calibration_saved), Toast.LENGTH_LONG);
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and touch the dialog and views.
     * doInBackground only opens the camera and stores it in the activity's camera field.
     */
    private class CameraLoadTask extends AsyncTask<Void, Void, Void> {
        private final boolean showLoader;
        private CameraLoadTask(boolean showLoader) { this.showLoader = showLoader; }

        @Override
        protected void onPreExecute() {
            if (showLoader) showProgressDialog();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                try { Thread.sleep(2000); } catch (InterruptedException e) { e.printStackTrace(); }
                // Any failure leaves camera null. onPostExecute then shows the load-failure toast;
                // a device without a camera takes the same path.
                try { camera = openCamera(); } catch (Exception e) { camera = null; }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (camera != null && !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                // The screen was left during the load and onStop has run: the camera is given
                // back, and the flag makes onStart open it again.
                camera.release();
                AppPrefs.getPreferences(ClinometerActivity.this).edit().putBoolean("CinometerCameraOn", true).apply();
            } else if (camera != null) {
                // The activity serves as both Context and PreviewListener for the preview, which
                // is added to the container from the layout.
                cameraPreview = new CameraPreview(ClinometerActivity.this, camera, ClinometerActivity.this, 90);
                cameraPreviewContainer = findViewById(R.id.cameraPreview);
                cameraPreviewContainer.addView(cameraPreview);
                cameraToggle.setImageResource(R.drawable.camera_on);
                clinometerView.setCamMode(true);
                updateAuxiliaryViews();
            } else {
                Toast.makeText(ClinometerActivity.this, R.string.cameraLoadFail, Toast.LENGTH_LONG).show();
            }
            // The loader is hidden on every branch, including failure and the stopped-screen case.
            if (showLoader) hideProgressDialog();
        }
    }

    private void requestCameraPermission() {
        // The answer arrives in onRequestPermissionsResult under the same request code, and on
        // grant it calls startCamera again.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2125);
    }

    /**
     * Walks the cameras in index order and returns the first back-facing one that opens. A
     * RuntimeException from Camera.open moves on to the next camera, and null comes back if none
     * opens.
     */
    private Camera openCamera() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try { return Camera.open(i); } catch (RuntimeException e) {}
            }
        }
        return null;
    }

    private void showCalibrationInfo() {
        // The dialog is given the same preference key, so ticking its opt-out stops later calls
        // from showing it.
        if (!getAppPreferences().getBoolean("CLINO_TOAST_NOT_SHOW_AGAIN", false))
            new CalibrationToastDialog(this,
                    getString(R.string.custom_calibration_info, getString(R.string.screen_clino)),
                    "CLINO_TOAST_NOT_SHOW_AGAIN").show();
    }

    @Override
    public void onCameraDataReceived(byte[] data) { }

    /**
     * With permission, a new load task starts each call. Without it, only the permission request
     * is made.
     */
    public void startCamera(boolean showLoader) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            new CameraLoadTask(showLoader).execute();
        } else {
            requestCameraPermission();
        }
    }

    /**
     * With no preview, only the toggle icon, the view's camera mode and the guides are reset.
     * cameraPreview becomes null, which other methods read as camera off.
     */
    public void stopCamera() {
        if (cameraPreview != null) {
            cameraPreview.release();
            if (cameraPreviewContainer != null)
                cameraPreviewContainer.removeView(cameraPreview);
            cameraPreview = null;
        }
        cameraToggle.setImageResource(R.drawable.camera_off);
        clinometerView.setCamMode(false);
        updateAuxiliaryViews();
    }

    /**
     * The guides use INVISIBLE inside camera mode and GONE outside it. For example, linesMode 1
     * with a preview shows the horizontal line, hides the vertical one, and sets the single-line
     * icon.
     */
    private void updateAuxiliaryViews() {
        if (cameraPreview != null) {
            horizontalLine.setVisibility(linesMode > 0 ? View.VISIBLE : View.INVISIBLE);
            verticalLine.setVisibility(linesMode > 1 ? View.VISIBLE : View.INVISIBLE);
            linesModeToggle.setVisibility(View.VISIBLE);
            linesModeToggle.setImageResource(linesMode == 0 ? R.drawable.auxiliary_mode_none :
                    (linesMode == 1 ? R.drawable.auxiliary_mode_line : R.drawable.auxiliary_mode_cross));
        } else {
            linesModeToggle.setVisibility(View.GONE);
            horizontalLine.setVisibility(View.GONE);
            verticalLine.setVisibility(View.GONE);
        }
    }

    @Override
    protected SparseArray createSideMenuItems() {
        // The keys of this array are the codes onSideMenuItemClicked switches on. put replaces an
        // existing key, and append adds in key order.
        SparseArray sa = super.createSideMenuItems();
        // Drops 1100 from the base menu when present. The keys put here are the codes
        // onSideMenuItemClicked switches on.
        if (sa.indexOfKey(1100) >= 0) sa.remove(1100);

        // Non-premium users get item 895. Premium users get the rate-us item 896 only when both
        // rate-us checks pass.
        if (!AppPrefs.isPremium(this))
            sa.put(895, SideMenuItem.Builder.premium(this)
                    .build());
        else if (isRateUsEnabled() && AppPrefs.isRateUsAllowed(this))
            sa.append(896, SideMenuItem.Builder.rateUs(this)
                    .build());

        sa.put(1010, createMenuItem(R.drawable.ico_yt_small,
                R.string.goto_yt_msg));

        sa.append(1350, new SideMenuItem.Builder(this, R.drawable.ic_help,
                R.string.help).build());

        Drawable icon = ContextCompat.getDrawable(this,
                R.drawable.ic_clinometer);
        SpannableStringBuilder title = new SpannableStringBuilder();
        title.append(getString(R.string.screen_clino));
        title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Simple
        sa.append(910, new SideMenuItem.Builder(this,
                R.drawable.ic_bubblelevel_simple, R.string.screen_simple).build());
        // Bubble
        sa.append(920, new SideMenuItem.Builder(this,
                R.drawable.ic_bubblelevel, R.string.screen_bubble).setColor(0xFF9CCD66)
                .build());
        // Laser
        sa.append(930, new SideMenuItem.Builder(this,
                R.drawable.ic_laserlevel, R.string.screen_laser).setColor(0xFFE77373)
                .build());

        // The entry for this screen uses a bold title, its own color and the highlighted state.
        sa.append(940, new SideMenuItem.Builder(icon, title)
                .setColor(0xFF41B4E7).setHighlighted(true).build());

        return sa;
    }

    @Override
    protected SideMenuHeader createSideMenuHeader() {
        return new SideMenuHeader.Builder(this, R.drawable.quiet_icon,
                R.string.app_name).build();
    }

    @Override
    protected boolean isSideMenuEnabled() {
        return true;
    }

    @Override
    protected void onSideMenuItemClicked(int code) {
        // The screen-switching codes start the target activity, then finish this one so screens do
        // not stack. The base class handles its part first.
        super.onSideMenuItemClicked(code);
        switch (code) {
            case 895:
                startActivityForResult(
                        new Intent(this, PremiumActivity.class).putExtra(
                                "start_source",
                                8),
                        1111);
                break;
            case 896:
                // The source tag is SIDEMENU, with _PREMIUM appended for premium users.
                showRateUsDialog("SIDEMENU" + (AppPrefs.isPremium(this) ? "_PREMIUM" : ""));
                break;
            case 1000:
                startActivity(new Intent(this, SettingsActivity.class)
                        .putExtra("prev_acc", 2));
                finish();
                break;
            case 1400:
                new AboutUsDialog(this).show();

                break;
            case 1350:
                new HelpDialog(this, 2).show();
                break;
            case 1010: {
                try {
                    // A failure to start the view intent is swallowed, so the menu tap then does
                    // nothing.
                    openUrl("https://www.youtube.com/watch?v=A2GQlTx4aFs&t=28");
                } catch (Exception e) {}
            }
            break;
            case 920:
                startActivity(new Intent(this, BubbleActivity.class));
                finish();
                break;
            case 910:
                startActivity(
                        new Intent(this, MainActivity.class).putExtra(
                                "nothelp", true));
                finish();
                break;
            case 930:
                startActivity(new Intent(this, LaserActivity.class));
                finish();
                break;
        }
    }

    private void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                .parse(url)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 27 from request 1111 triggers onPremiumPurchased. Other results for
        // 1111 are dropped, and other request codes go to the base class.
        if (requestCode == 1111) {
            if (resultCode == 27) {
                onPremiumPurchased();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Goes through BaseActivity's createWithWindowFlags with the fullscreen flag before the
        // layout is set.
        super.createWithWindowFlags(savedInstanceState, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.layout_clinometer);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Views are looked up after setContentView, and the handler is created here before any
        // lifecycle callback can post to it.
        initViews();
        handler = new Handler();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) { }

    public void onCameraToggle(View view) {
        // Taps are ignored while the loader shows, so a second load task cannot start during a
        // load.
        if (loaderDialog == null || !loaderDialog.isShowing()) {
            if (cameraPreview == null)
                startCamera(true);
            else
                stopCamera();
        }
    }

    public void onLinesModeToggle(View view) {
        // Cycles 0, 1, 2 and back to 0, then updates the guides at once.
        linesMode++;
        if (linesMode > 2) linesMode = 0;
        updateAuxiliaryViews();
    }

    public void onLockToggle(View view) {
        // The clicked view must be an ImageButton; its icon shows the new state.
        locked = !locked;
        ((ImageButton)view).setImageResource(locked ? R.drawable.locked : R.drawable.unlocked);
    }

    public void onOpenMenu(View view) { getDrawerLayout().openDrawer(Gravity.LEFT); }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops readings while the screen is not in the foreground; onResume registers again.
        sensorManager.unregisterListener(this);
        AppPrefs.getPreferences(this).edit()
                .putFloat("CLINO_CALIB_X", calibrationOffset[0])
                .putFloat("CLINO_CALIB_Y", calibrationOffset[1])
                .putBoolean("CinometerCameraOn", cameraPreview != null)
                .putInt("CLINO_UNIT_MODE", clinometerView.getMode().getValue())
                .putInt("CLINO_LINES_MODE", linesMode)
                .apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           final String[] permissions, int[] grantResults) {
        if (requestCode == 2125) {
            // An empty result, as after an interrupted request, counts as a denial and shows the
            // dialog offering the settings page.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                startCamera(true);
            } else {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.app_requires_camera)
                        .setPositiveButton(R.string.applib_sidemenu_settings_button,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Opens this app's details page in system settings, in a
                                        // new task that is kept out of history and recents.
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                        intent.setData(Uri.fromParts(
                                                "package", getPackageName(),
                                                null));
                                        startActivity(intent);
                                        dialog.dismiss();

                                    }
                                }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();

                                    }
                                }).create().show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeping the screen on is the default when the preference was never set.
        if (AppPrefs.getPreferences(this).getBoolean("KeepScreenOn", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Registered on every resume because onPause unregisters. Events arrive at the
        // SENSOR_DELAY_GAME rate.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        calibrationOffset[0] = AppPrefs.getPreferences(this).getFloat("CLINO_CALIB_X", 0);
        calibrationOffset[1] = AppPrefs.getPreferences(this).getFloat("CLINO_CALIB_Y", 0);
        // The unit is read as an int and mapped through AngleUnit.fromValue, with 2 as the
        // default.
        clinometerView.setMode(AngleUnit.fromValue(AppPrefs.getPreferences(this).getInt("CLINO_UNIT_MODE", 2)));
        linesMode = AppPrefs.getPreferences(this).getInt("CLINO_LINES_MODE", 0);
        updateModeIcon();
        updateAuxiliaryViews();
        // The calibration info dialog is shown only when both saved offsets are nonzero.
        if (calibrationOffset[0] != 0 && calibrationOffset[1] != 0) showCalibrationInfo();
    }

    public void onRotate(View view) { clinometerView.rotateTarget(); }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (locked) return;

        // The filter takes a copy of the event values and the previous smoothed vector. Its result
        // becomes the new filter state before being remapped to the display rotation.
        rotatedValues = SensorMath.remapAxes(smoothedValues = SensorMath.lowPassFilter(event.values.clone(), smoothedValues), getWindowManager().getDefaultDisplay().getRotation());

        // Tilt angles from the normalised vector, less the calibration
        float gravity = SensorMath.magnitude(rotatedValues);
        // Dividing by the magnitude normalises the vector so asin gets values in range. For
        // example, a rotated vector of (0, 4.9, 8.5) has magnitude about 9.81, giving y near 0.5
        // and an angle near 0.524 rad.
        float[] angles = toTiltAngles(rotatedValues[0]/gravity, rotatedValues[1]/gravity);
        if(needsCalibration) {
            needsCalibration = false;
            // This event's raw angles become the offset, so the subtraction below yields zero for
            // this reading.
            calibrationOffset[0] = angles[0] ;
            calibrationOffset[1] = angles[1];
        }
        angles[0] -= calibrationOffset[0];
        angles[1] -= calibrationOffset[1];
        // The reference is replaced with a new array each event, and the view receives the
        // calibrated values.
        tiltAngles = angles;

        clinometerView.setAngles(tiltAngles[0], tiltAngles[1]);
    }

    // Tilt angles in radians from the normalised x and y components, the asin of each.
    private float[] toTiltAngles(float x, float y) {
        // asin returns radians in the range -π/2 to π/2. For example, x = 0.5 gives about 0.524.
        return new float[]{(float) Math.asin(x), (float) Math.asin(y)};
    }

    public void onShowCalibrate(View view) {
        // Reveals the confirm button for 3.5 s. confirmCalibration cancels the pending reset when
        // pressed in time.
        calibrateButton.setVisibility(View.VISIBLE);
        showCalibrateView.setVisibility(View.GONE);
        showToast(getString(R.string.calibration_confirm), Toast.LENGTH_LONG);
        handler.postDelayed(resetCalibrateRunnable, 3500);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The icon starts as off. The load task sets it on once a preview is attached.
        cameraToggle.setImageResource(R.drawable.camera_off);
        // The flag is written by onPause, or by CameraLoadTask when the screen was stopped during
        // a load.
        if (AppPrefs.getPreferences(this).getBoolean("CinometerCameraOn", false))
            startCamera(true);
        else
            updateAuxiliaryViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The preview is torn down on every stop; onStart brings it back from the saved flag.
        stopCamera();
    }

    public void onToggleUnit(View view) {
        // The view chooses the next unit, and only the icon is refreshed here.
        clinometerView.toggleMode();
        updateModeIcon();
    }

    private void updateModeIcon() {
        // The plain degrees icon is kept for any mode without its own case.
        int res = R.drawable.ico_degrees;
        switch (clinometerView.getMode()) {
            case PERCENT: res = R.drawable.ico_percent; break;
            case DEGREE_DEC: res = R.drawable.ico_degrees_dec; break;
            case PERCENT_DEC: res = R.drawable.ico_percent_dec; break;
        }
        modeToggle.setImageResource(res);
    }

    @Override
    public void onBackPressed() {
        // A second press within 2 s opens the main screen and finishes this one. Otherwise the
        // time is recorded and a hint is shown.
        if (System.currentTimeMillis() - lastBackPressTime < 2000) {
            startActivity(new Intent(this, MainActivity.class).putExtra("nothelp", true));
            super.onBackPressed();
        } else {
            this.lastBackPressTime = System.currentTimeMillis();
            showToast(getString(R.string.back_press_to_menu), Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected void hideProgressDialog() {
        // A dismiss that throws is ignored. The field is then cleared, so onCameraToggle accepts
        // taps again.
        if (loaderDialog != null) {
            if (loaderDialog.isShowing()) {
                try {
                    loaderDialog.dismiss();
                } catch (Exception e) {
                }
            }
            loaderDialog = null;
        }
    }

    @Override
    protected void showProgressDialog() {
        // A full-screen transparent dialog that cannot be cancelled, so it blocks interaction
        // until hideProgressDialog runs.
        loaderDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        loaderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        loaderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loaderDialog.setCancelable(false);
        loaderDialog.setContentView(R.layout.loader_layout);
        loaderDialog.show();
    }

    @Override
    protected void showToast(String message, int duration) {
        // The previous toast is cancelled so only the newest message shows. Each call builds a
        // fresh view from toast_layout.
        if (toast != null) toast.cancel();
        View view = getLayoutInflater().inflate(R.layout.toast_layout, null, false);
        TextView text = view.findViewById(R.id.toastMessage);
        text.setText(message);
        toast = new Toast(getApplicationContext());
        toast.setDuration(duration);
        toast.setView(view);
        toast.show();
    }

    /**
     * An empty click handler: a view that uses it takes the click and does nothing.
     */
    public void preventClicks(View view) { }
}
