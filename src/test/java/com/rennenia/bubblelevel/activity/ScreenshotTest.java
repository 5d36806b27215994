/*
 * Drives the laser screen's share button end to end. setUp starts LaserActivity through
 * LaserActivityTest's helpers, takes its camera, and sends the preview's surface-created event.
 * capture() then feeds one synthetic preview frame and waits for the dialog to finish. The tests
 * check the merged JPEG written to the external cache, camera release and reopening, permission
 * handling, the share chooser, and SaveImageActivity's document writing.
 */
package com.rennenia.bubblelevel.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.widget.*;

import com.rennenia.bubblelevel.R;
import com.rennenia.bubblelevel.view.CameraPreview;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;

import dialogs.*;

import static com.rennenia.bubblelevel.activity.LaserActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The laser screen's picture: capture, save, share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotTest {
    /**
     * The camera is read from the activity's private "camera" field, so frames can be fed to, and
     * release checked on, the very object the screen uses.
     */
    LaserActivity a;
    Camera camera;

    @Before
    public void setUp() {
        prepare();
        a = start();
        camera = ReflectionHelpers.getField(a, "camera");
        surfaceCreated(a.cameraPreview);
    }

    /**
     * Clears camera info registered with ShadowCamera during setup, so every test starts with an
     * empty camera list.
     */
    @After
    public void tearDown() { ShadowCamera.clearCameraInfo(); }

    ScreenshotDialog tapShare() {
        click(a, R.id.share_pic_button);
        ScreenshotDialog d = (ScreenshotDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    ScreenshotDialog capture() {
        ScreenshotDialog d = tapShare();
        // The frame is only fed once progress reaches 30, the point the test treats as the dialog
        // waiting for a preview frame.
        until(() -> ((ProgressBar) d.findViewById(R.id.progressbar)).getProgress() >= 30);
        byte[] f = new byte[640 * 480 * 3 / 2]; // a 640x480 NV21 preview frame, all blue
        // NV21 puts 640*480 luma bytes (Y = 41) first, then interleaved V, U pairs at a quarter
        // resolution (V = 110 on even, U = 240 on odd indices); by BT.601 that gives roughly R 16,
        // G 15, B 239, which isBlue accepts.
        for (int i = 0; i < f.length; i++) f[i] = (byte) (i < 640 * 480 ? 41 : i % 2 == 0 ? 110 : 240);
        shadowOf(camera).invokePreviewCallback(f);
        // The save button appears only after the merged picture has been written.
        until(() -> d.findViewById(R.id.dialog_save).isShown());
        return d;
    }

    File export() {
        // The same cache path is what the save intent and the share URI must point at.
        return new File(a.getExternalCacheDir(), "laser_level_export.jpg");
    }

    static boolean isBlue(int p) {
        // Loose bounds allow for JPEG compression shifting colours slightly away from the pure
        // frame colour.
        return Color.blue(p) > 200 && Color.red(p) < 60 && Color.green(p) < 60;
    }

    /** The camera is given back and opens anew for the screen. */
    void cameraReopened(CameraPreview old) {
        // Polls until the preview is rebuilt as a new instance, then requires the old camera
        // object to have been released.
        until(() -> a.cameraPreview != null && a.cameraPreview != old);
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void captureMergesFrameUnderLayout() throws Exception {
        CameraPreview old = a.cameraPreview;
        ScreenshotDialog d = capture();
        assertTrue(d.findViewById(R.id.screenshot_image).isShown() && d.findViewById(R.id.dialog_share).isShown());
        byte[] jpeg = Files.readAllBytes(export().toPath());
        Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Only the pixel count is compared, so the picture must be exactly as large as the fed
        // frame.
        assertEquals(640 * 480, shot.getWidth() * shot.getHeight());
        // Here nothing is drawn over the frame, so the blue frame must show through.
        assertTrue(isBlue(shot.getPixel(80, 400)));
        assertFalse(isBlue(shot.getPixel(516, 204))); // the menu bar, drawn over the frame
        cameraReopened(old);
        d.findViewById(R.id.dialog_save).performClick();
        Intent save = shadowOf(a).getNextStartedActivity();
        // The save button passes the exported file's path under "BitmapPath" to the activity it
        // starts.
        assertEquals(export().getAbsolutePath(), save.getStringExtra("BitmapPath"));
    }

    @Test
    public void noFrameWithinTenSecondsShowsTheFailure() {
        ScreenshotDialog d = tapShare();
        // No frame is fed, so the capture must give up and show the failure title, and the save
        // button must stay hidden.
        until(() -> ((TextView) d.findViewById(R.id.dialog_title)).getText().toString().equals(a.getString(R.string.screenshot_failed_title)));
        assertFalse(d.findViewById(R.id.dialog_save).isShown());
    }

    @Test
    public void cancelClosesTheDialogAndReleasesTheCamera() {
        CameraPreview old = a.cameraPreview;
        ScreenshotDialog d = tapShare();
        // Cancel during capture must close the dialog and still release and reopen the camera.
        d.findViewById(R.id.dialog_cancel).performClick();
        assertFalse(d.isShowing());
        cameraReopened(old);
    }

    @Test
    public void permissionsAskedThenCaptureOrSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        click(a, R.id.share_pic_button);
        // Request code 2126 is the screenshot permission request; the helper handles the denied
        // case, which must point to the settings screen with the storage message.
        ShadowActivity.PermissionsRequest r = deniedLeadsToSettings(a, 2126, R.string.app_requires_external_storage_screenshoy);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // 0 is PERMISSION_GRANTED for each entry; once granted the capture dialog opens and is
        // cancelled so no capture is left running.
        a.onRequestPermissionsResult(2126, r.requestedPermissions, new int[]{0, 0});
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick(); // a ScreenshotDialog
    }

    /** Native BitmapFactory.decodeFile needs --add-opens java.base/java.io on Java 17: legacy here. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void saveWritesJpegIntoDocumentOrTellsOfCancel() throws Exception {
        File shot = export();
        try (FileOutputStream f = new FileOutputStream(shot)) {
            // Writes a plain 640x480 JPEG where SaveImageActivity expects its input.
            Bitmap.createBitmap(640, 480, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, f);
        }
        Activity s = Robolectric.buildActivity(SaveImageActivity.class,
                new Intent().putExtra("BitmapPath", shot.getPath())).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, ask.intent.getAction());
        // The suggested file name must be "BubbleLevel_", four digits, five dash-separated digit
        // pairs, then ".jpg".
        assertTrue(ask.intent.getStringExtra(Intent.EXTRA_TITLE).matches("BubbleLevel_\\d{4}(-\\d\\d){5}\\.jpg"));
        Uri doc = Uri.parse("content://docs/shot.jpg");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Bytes written to this document URI land in out, so the copy can be decoded and checked.
        shadowOf(s.getContentResolver()).registerOutputStream(doc, out);
        shadowOf(s).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().setData(doc));
        until(() -> ShadowDialog.getLatestDialog() instanceof SavedImageNameDialog);
        assertEquals(640, BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size()).getWidth());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
        assertTrue(s.isFinishing());
        // Runs main-looper work scheduled up to four seconds ahead, so delayed tasks of the first
        // activity finish before the next cases.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        Activity m = Robolectric.buildActivity(SaveImageActivity.class, s.getIntent()).setup().get(); // a document that cannot be opened
        // No output stream is registered for this URI, so writing must fail and a message dialog
        // must appear instead of the name dialog.
        shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/gone.jpg")));
        until(() -> ShadowDialog.getLatestDialog() instanceof SavedImageMessageDialog);

        Activity c = Robolectric.buildActivity(SaveImageActivity.class, s.getIntent()).setup().get();
        // A cancelled document picker shows the failure title, and its positive button must finish
        // the activity.
        shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        SavedImageMessageDialog d = (SavedImageMessageDialog) ShadowDialog.getLatestDialog();
        assertEquals(c.getString(R.string.screenshot_failed_title), ((TextView) d.findViewById(R.id.saved_title)).getText().toString());
        d.findViewById(R.id.dialog_positive_button).performClick();
        assertTrue(c.isFinishing());
    }

    @Test
    public void shareOffersTheProviderUriWithOwnSaveFirst() {
        ScreenshotDialog d = capture();
        d.findViewById(R.id.dialog_share).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The read grant lets whichever app is picked open the FileProvider URI.
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://com.rennenia.bubblelevel.provider/external_cache/laser_level_export.jpg",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // The chooser's initial intents list SaveImageActivity first, with the same export path,
        // so saving locally is offered beside other apps.
        Intent own = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(SaveImageActivity.class.getName(), own.getComponent().getClassName());
        assertEquals(export().getAbsolutePath(), own.getStringExtra("BitmapPath"));
    }
}
