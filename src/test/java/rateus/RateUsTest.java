/*
 * Robolectric tests for the rate-us dialog: when it is offered at startup, what side-menu entry
 * 896 does, and how a rating is acted on. Each test seeds the app preferences (FIRST_INSTALL,
 * RATE_US_SHOWN, temporary_premium_start_time) before it starts an activity. It then finds the
 * open dialog by its star bar and drives it through the stars or the later button. The checks read
 * back AppPrefs, the menu entries, the broadcasts sent and the activities started. Ratings of 1
 * and 2 send ACTION_LOW_RATE to this package and open one mail chooser, while 4 and 5 turn the
 * offer off and remove entry 896.
 */
package rateus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RatingBar;

import com.rennenia.bubblelevel.R;
import com.rennenia.bubblelevel.activity.BubbleActivity;
import com.rennenia.bubblelevel.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import prefs.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class RateUsTest {

    /**
     * One hour in milliseconds, so installedAgo(21, …) sets FIRST_INSTALL to the current time
     * minus 75,600,000 ms.
     */
    private static final long HOUR = 3600_000L;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** FIRST_INSTALL that many hours ago, and whether the startup offer was already shown. */
    private static void installedAgo(long hours, boolean shown) {
        // commit() writes synchronously, so the values are stored before the next activity reads
        // them.
        AppPrefs.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("FIRST_INSTALL", System.currentTimeMillis() - hours * HOUR)
                .putBoolean("RATE_US_SHOWN", shown).commit();
    }

    private static Activity start(Class<? extends Activity> c) {
        Activity a = Robolectric.buildActivity(c).setup().get();
        idle();
        return a;
    }

    /**
     * Returns the stars of the first dialog that is still showing and has them; null means no
     * rate-us dialog is open.
     */
    private static RatingBar rateUsStars() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(R.id.applib_rate_us_stars) != null)
                return d.findViewById(R.id.applib_rate_us_stars);
        return null;
    }

    private static boolean hasEntry(Activity a, int id) {
        ListView list = a.findViewById(R.id.applib_side_menu_list);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemIdAtPosition(i) == id) return true;
        return false;
    }

    /**
     * Clicks the first row with the given item id and drains the looper; if the menu lacks that
     * id, the test fails.
     */
    private static void tapEntry(Activity a, int id) {
        ListView list = a.findViewById(R.id.applib_side_menu_list);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemIdAtPosition(i) == id) {
                list.performItemClick(null, i, id);
                idle();
                return;
            }
        fail("no menu entry " + id);
    }

    @Test
    public void offeredAtStartupOnceWhenDue() {
        // 19 hours is short of the 20-hour wait, so no offer appears; at 21 hours the offer
        // appears.
        installedAgo(19, false);
        start(MainActivity.class);
        assertNull("not yet 20 h", rateUsStars());

        installedAgo(21, false);
        start(MainActivity.class);
        assertNotNull(rateUsStars());
        // reset() clears the record of shown dialogs, so the next check sees only dialogs from the
        // third start, which relies on what the app stored after offering.
        ShadowDialog.reset();

        start(MainActivity.class);
        assertNull("only once", rateUsStars());

        // The offer is due again, but a temporary premium that starts now suppresses it.
        installedAgo(21, false);
        AppPrefs.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("temporary_premium_start_time", System.currentTimeMillis()).commit();
        start(MainActivity.class);
        assertNull("not for premium", rateUsStars());
    }

    @Test
    public void ratedFromMenuStopsOfferingAndLowRateOpensMail() {
        // With RATE_US_SHOWN true the startup offer stays away, so any dialog below comes from the
        // menu entry.
        installedAgo(21, true);
        Activity a = start(MainActivity.class);
        assertNull(rateUsStars());

        tapEntry(a, 896);
        rateUsStars().setRating(2);
        idle();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The most recent broadcast must be ACTION_LOW_RATE addressed to this app's package only.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(RateUsResultReceiver.ACTION_LOW_RATE, last.getAction());
        assertEquals("this app only", a.getPackageName(), last.getPackage());
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.mail_addr), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // A second read returns null, so the low rating started exactly one activity.
        assertNull("one mail", shadowOf(a).getNextStartedActivity());

        tapEntry(a, 896);
        // The later button is found through the dialog's root view; it closes the dialog without
        // starting anything and keeps both rate-us and the menu entry.
        rateUsStars().getRootView().findViewById(R.id.applib_rate_us_later).performClick();
        idle();
        assertNull(rateUsStars());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(AppPrefs.isRateUsAllowed(a));
        assertTrue(hasEntry(a, 896));

        tapEntry(a, 896);
        // A rating of 5 turns rate-us off and drops entry 896 from the menu, and no mail is
        // opened.
        rateUsStars().setRating(5);
        idle();
        assertFalse(AppPrefs.isRateUsAllowed(a));
        assertFalse(hasEntry(a, 896));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void otherScreensActOnTheOutcome() {
        AppPrefs.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("temporary_premium_start_time", System.currentTimeMillis()).commit();
        // Premium through the app's temporary-premium rule (on the main screen, closed as a
        // screen switch closes it): the other screens list 896 for premium users.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        Activity a = start(BubbleActivity.class);

        tapEntry(a, 896);
        // On this screen a rating of 1 opens exactly one mail chooser, and a rating of 4 below
        // turns rate-us off.
        rateUsStars().setRating(1);
        idle();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        assertNull("one mail", shadowOf(a).getNextStartedActivity());

        tapEntry(a, 896);
        rateUsStars().setRating(4);
        idle();
        assertFalse(AppPrefs.isRateUsAllowed(a));
        assertFalse(hasEntry(a, 896));
    }
}
