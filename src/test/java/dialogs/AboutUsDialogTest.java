/*
 * Robolectric tests that open the About us dialog from the main screen's side menu and check its
 * controls: the version text, the mail chooser, the privacy policy link, the close button and the
 * privacy settings link. Each test starts MainActivity, taps menu item id 1400 through openAboutUs
 * and then acts on the dialog. The main looper is drained after each step that posts work, so
 * dialogs and started activities exist before the assertions read them.
 */
package dialogs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rennenia.bubblelevel.R;
import com.rennenia.bubblelevel.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import prefs.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class AboutUsDialogTest {

    /**
     * Runs the tasks queued on the main looper; without it, posted work such as showing a dialog
     * would not have happened yet when the test checks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens About us from the side menu (entry 1400). */
    private static Dialog openAboutUs(Activity a) {
        // Clicks each row whose item id is 1400, passing that id as the row id, so getLatestDialog
        // below returns the dialog the click showed.
        ListView list = a.findViewById(R.id.applib_side_menu_list);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemIdAtPosition(i) == 1400) list.performItemClick(null, i, 1400);
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof AboutUsDialog);
        assertTrue(d.isShowing());
        return d;
    }

    private static Activity start() {
        // setup() drives the activity through create, start, resume and visible, and idle() then
        // runs what those callbacks posted.
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    @Test
    public void showsVersionAndOpensMailAndPolicy() {
        Activity a = start();
        Dialog d = openAboutUs(a);
        // versionName 1.0 (manifest), applib_version 1, ads stand-in version 0.0
        assertEquals("Version 1.0.1_0.0_6.2.1",
                ((TextView) d.findViewById(R.id.about_us_ver)).getText().toString());

        // getNextStartedActivity also removes the intent it returns, so the later read for the
        // policy link sees only the intent that link started.
        d.findViewById(R.id.about_us_main_mail).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(a.getString(R.string.mail_addr), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Only the presence of privacypolicy in the URL is checked, not the full address.
        d.findViewById(R.id.about_www_privacy).performClick();
        Intent policy = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertTrue(policy.getDataString().contains("privacypolicy"));

        d.findViewById(R.id.about_us_close).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void privacySettingsLoadsConsentFormOrAsksAgain() {
        Activity a = start();
        Dialog d = openAboutUs(a);
        View link = d.findViewById(R.id.about_www_privacy_settings);
        assertEquals(View.VISIBLE, link.getVisibility());
        // In this run the tap closes About us and shows an alert with the cannot_load_gdpr_dialog
        // text, which its positive button dismisses.
        link.performClick();
        idle();
        assertFalse(d.isShowing());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(a.getString(R.string.cannot_load_gdpr_dialog),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(alert.isShowing());

        // No consent needed (an answer is stored): the link asks for consent again.
        AppPrefs.getPreferences(a).edit().putBoolean("CONSENT_ANSWERED", true).commit();
        d = openAboutUs(a);
        d.findViewById(R.id.about_www_privacy_settings).performClick();
        idle();
        assertFalse(d.isShowing());
        assertTrue(AppPrefs.needsConsent(a));
        // assertSame proves that no alert followed this tap, because the latest dialog is still
        // the About us dialog that just closed.
        assertSame(d, ShadowDialog.getLatestDialog());
    }
}
