/*
 * Resolves an activity, runs it through setup, and lets queued main-looper work finish before
 * drawing. The window's decor view is drawn into a bitmap of its own size, and each dialog still
 * showing is drawn centred over it. The texts of visible views are printed for the screen first,
 * then dialog by dialog. The picture is written under target/screens and named after the
 * activity's simple class name.
 */
package com.rennenia.bubblelevel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): starts the manifest's launcher activity, or the activity named
 * by -Dactivity, as Android would, draws its window and dialogs into a PNG and prints the texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String name = System.getProperty("activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            // A bare name such as MainActivity becomes the app package plus
            // .activity.MainActivity; a name containing a dot is taken as a full class name.
            String className = name.contains(".") ? name : context.getPackageName() + ".activity." + name;
            intent = new Intent().setClassName(context, className);
        }
        // The class is read from the intent's component, so the launch intent and a named one are
        // handled alike; a class that is not an Activity fails here with ClassCastException.
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        System.out.println("Screen " + activityClass.getSimpleName() + ":");
        printTexts(decor);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The shown-dialog list can include dismissed dialogs, so only those still showing are
            // drawn and printed.
            if (!dialog.isShowing()) continue;
            View dialogDecor = dialog.getWindow().getDecorView();
            // Saving and restoring keeps each dialog's centring offset from adding up across
            // dialogs; for a 360-wide screen and a 300-wide dialog, x moves by 30.
            canvas.save();
            canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f,
                    (decor.getHeight() - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
            canvas.restore();
            System.out.println("Dialog:");
            printTexts(dialogDecor);
        }
        File png = new File("target/screens/" + activityClass.getSimpleName() + ".png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png);
    }

    private static void printTexts(View view) {
        // The check comes before the recursion, so a hidden view's whole subtree is skipped; empty
        // texts print nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
