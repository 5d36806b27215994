package app.level;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.rennenia.bubblelevel.R;
import com.rennenia.bubblelevel.activity.LaserActivity;
import com.rennenia.bubblelevel.view.CameraPreview;

import dialogs.ScreenshotDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Asynchronous task for capturing a screenshot of a live camera feed.
 * <p>
 * The task works in four steps:
 * 1. Captures the current layout as a bitmap.
 * 2. Waits for camera data to be delivered.
 * 3. Merges the camera feed and the layout into a single bitmap.
 * 4. Saves the merged bitmap to a JPEG file.
 * <p>
 * Progress is reported to a {@link ScreenshotDialog}.
 */
public class ScreenshotTask extends AsyncTask<Void, Integer, ScreenshotTask.ScreenshotResult> implements CameraPreview.PreviewListener {

    private final String logTag = "Screenshot";

    private LaserActivity activity;
    private ScreenshotDialog progressDialog;
    private CameraPreview cameraView;
    /**
     * The constructor always replaces this value, so it is never used for saving.
     */
    private String saveDirectory = Environment.getExternalStorageDirectory().toString();
    /**
     * Measured from the start of captureScreenshot; the wait loop gives up after this.
     */
    private final long timeoutMs = 10000;

    /**
     * Stays null until the preview delivers a frame; the background loop polls it.
     */
    private byte[] cameraData = null;
    /**
     * Each 500 ms wait adds 2 to the progress value. About 20 waits fit in the timeout, reaching
     * roughly 70.
     */
    private int waitCount = 0;
    /**
     * Captured on the UI thread in onPreExecute; the background step only scales and draws it.
     */
    private Bitmap layoutBitmap = null;

    /**
     * Creates a new screenshot task.
     * <p>
     * Sets up the camera preview listener and prepares the screenshot directory.
     * 
     * @param activity The activity that hosts the UI.
     * @param cameraView The camera preview used to capture live frames.
     *                   Can be {@code null} if no camera is available.
     */
    public ScreenshotTask(LaserActivity activity, CameraPreview cameraView) {

        this.activity = activity;
        this.cameraView = cameraView;
        // Without a camera the wait loop is skipped, cameraData stays null and the result is a
        // failure.
        if (this.cameraView != null)
            this.cameraView.setListener(this);

        // Used only below Android 10; newer versions save to the app's external cache directory.
        saveDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                + "/" + activity.getString(R.string.folder_name) + "/.temp/";

        progressDialog = new ScreenshotDialog(this.activity) {
            @Override
            public void onCancelClicked() {
                // cancel(true) interrupts the sleeping background thread. AsyncTask then calls
                // onCancelled instead of onPostExecute.
                ScreenshotTask.this.cancel(true);
            }
        };
    }

    /**
     * Logs a message with tag and message text.
     * 
     * @param message The text to log.
     */
    private void log(String message) {
        Log.d(logTag, message);
    }

    /**
     * Takes a snapshot of the screen layout excluding the camera view.
     * 
     * @return A bitmap representing the layout content.
     */
    private Bitmap captureLayout() {
        View layout = activity.findViewById(R.id.laser_level_content);
        // The bitmap is copied before the cache is disabled, because disabling it destroys the
        // cached bitmap.
        layout.setDrawingCacheEnabled(true);
        layout.buildDrawingCache();
        Bitmap cache = layout.getDrawingCache();
        Bitmap b = Bitmap.createBitmap(cache);
        layout.setDrawingCacheEnabled(false);
        return b;
    }

    /**
     * The result of a completed screenshot task.
     */
    public class ScreenshotResult {
        public Bitmap bitmap;
        public File file;
        public boolean success;

        /**
         * Creates a result that holds the captured bitmap, the file where
         * it was saved and whether the capture succeeded.
         * 
         * @param bitmap The merged bitmap of camera feed and layout.
         * @param file The file where the bitmap was saved.
         * @param success {@code true} if the screenshot was taken correctly.
         */
        public ScreenshotResult(Bitmap bitmap, File file, boolean success) {
            this.bitmap = bitmap;
            this.file = file;
            this.success = success;
        }
    }

    /**
     * Performs the screenshot in the background.
     * <p>
     * Steps:
     * 1. Wait for camera data (up to 10 seconds).
     * 2. Merge the layout captured before execution and the camera feed into a single bitmap.
     * 3. Save the merged bitmap as a JPEG file.
     * <p>
     * Progress is reported via {@code publishProgress}.
     * <p>
     * Returns a {@link ScreenshotResult} with the final bitmap, file and a success flag.
     * If any step fails or the camera data is not received in time,
     * the result will contain {@code success = false}.
     */
    protected ScreenshotResult captureScreenshot(Void... params) {
        long startTime = System.currentTimeMillis();

        // Starts at 30 because the layout was already captured in onPreExecute.
        publishProgress(30);

        log("Start Background");
        try {
            log("Layout shot created in: " + (System.currentTimeMillis() - startTime) + "ms");
            // Without a layout shot every step is skipped and the failure result is returned.
            if (layoutBitmap != null) {
                // waits for data from camera
                while (cameraView != null && !isCancelled() && cameraData == null && (System.currentTimeMillis() - startTime) < timeoutMs) {
                    Thread.sleep(500);
                    log("Waiting for data from camera ...");
                    waitCount++;
                    publishProgress(30 + waitCount * 2);
                }
                // A timeout or a cancel ends here without data and falls through to the failure
                // result.
                if (!isCancelled() && cameraData != null) {
                    publishProgress(60);
                    log("Received data from camera");
               
                    // create camera Bitmap from camera bytearray
                    Bitmap cameraBitmap = BitmapFactory.decodeByteArray(cameraData, 0, cameraData.length, null);
                    log("Created bitmap from camera");
                    
                    // merge screenshot bitmaps
                    publishProgress(70);

                    // The output takes the camera frame's size. decodeByteArray returns null for
                    // undecodable data, and the exception that follows ends in the failure result.
                    int width = cameraBitmap.getWidth();
                    int height = cameraBitmap.getHeight();
                    // RGB_565 has no alpha, which is acceptable here because the opaque camera
                    // frame covers the whole canvas.
                    Bitmap mergedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

                    // resize layout bitmap
                    layoutBitmap = Bitmap.createScaledBitmap(layoutBitmap, width, height, true);

                    // draw merged bitmap
                    Canvas canvas = new Canvas(mergedBitmap);
                    canvas.drawBitmap(cameraBitmap, 0, 0, null);
                    // The layout must be drawn after the camera frame, otherwise the frame would
                    // cover it.
                    canvas.drawBitmap(layoutBitmap, 0, 0, null);

                    log("Created merged bitmap from layout and camera");
                    publishProgress(90);

                    // save merged bitmap
                    File file;

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        file = new File(saveDirectory);
                    } else {
                        // getExternalCacheDir can return null when storage is unavailable; that
                        // surfaces as an exception caught below.
                        file = activity.getExternalCacheDir();  //Gets the Apps Cache Directory to store files inside your App
                    }
                    // The mkdirs result is ignored; a missing directory only shows up when the
                    // stream is opened.
                    file.mkdirs();

                    // The file name is fixed, so each export replaces the previous one.
                    new File(file, "laser_level_export.jpg").delete();
                    File outFile = new File(file, "laser_level_export.jpg");


                    FileOutputStream out = new FileOutputStream(outFile);
                    mergedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();

                    log("Saved merged bitmap to file");
                    publishProgress(100);

                    return new ScreenshotResult(mergedBitmap, outFile, true);
                } else {
                    log("Not received data from camera");
                }
            }
        } catch (Exception e) {
            // Every failure, including interruption after a cancel, ends here and returns the
            // failure result.
            log("" + e.getCause());
        }
        return new ScreenshotResult(null, null, false);
    }

    /**
     * Called on the UI thread when the screenshot task has finished.
     * <p>
     * Shows the result in the progress dialog unless the task was
     * cancelled, and releases the camera preview.
     * 
     * @param result The result of the screenshot task.
     */
    protected void finish(ScreenshotResult result) {

        // A cancelled task does not show a result, but the camera is still released below.
        if (!isCancelled())
            progressDialog.showResult(result);

        // Release errors are swallowed so they cannot disturb the result shown above.
        try {
            activity.releaseCameraPreview();
            activity.startCameraLoading(false);
        }  catch (Exception ignore) {}
    }

    /**
     * Updates the progress dialog with the given value.
     * 
     * @param progress Integer array whose first element is the
     *                 progress value [0-100].
     */
    protected void updateProgress(Integer... progress) {
        // Only the first value is used, expected in the range 0 to 100.
        progressDialog.setProgress(progress[0]);
    }

    @Override
    protected ScreenshotResult doInBackground(Void... params) {
        return captureScreenshot(params);
    }

    /**
     * Displays the progress dialog. 
     */
    public void showProgress() {
        progressDialog.show();
    }

    @Override
    public void onCameraDataReceived(byte[] data) {
        // Only the first frame is kept; handing the listener back to the activity stops later
        // frames from overwriting it.
        cameraData = data;
        // stop receiving data from camera preview
        if (cameraView != null)
            cameraView.setListener(activity);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        try {
            // Repeats finish's cleanup, because onPostExecute is not called after a cancel.
            activity.releaseCameraPreview();
            activity.startCameraLoading(false);
        }  catch (Exception ignore) {}
    }

    @Override
    protected void onPostExecute(ScreenshotResult result) {
        
        finish(result);
    }

    @Override
    protected void onPreExecute() {
        // The frame is requested first so the camera can deliver it while the background step
        // waits.
        if (cameraView != null)
            cameraView.requestPreviewFrame();
        log("onPreExecute");
        showProgress();
        // Runs before doInBackground, so layoutBitmap is set before the background step reads it.
        layoutBitmap = captureLayout();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

}
