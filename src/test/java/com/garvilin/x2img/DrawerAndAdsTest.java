/*
 * Starts MainActivity under Robolectric and checks what the navigation drawer launches, when the
 * rating prompt appears, and the free-version state. Activity launches are read back as the next
 * started Intent from the shadow activity, and dialogs through TestSupport.latestDialog. Each test
 * begins with cleanAppDir. The rating and free-version checks steer the app by writing keys into
 * default SharedPreferences before the activity is built.
 */
package com.garvilin.x2img;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import garvilin.com.common.AppInfo;

import static com.garvilin.x2img.TestSupport.cleanAppDir;
import static com.garvilin.x2img.TestSupport.latestDialog;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 9 (drawer items, rate prompt) and job 18 (free version: licence check, banner). */
@RunWith(RobolectricTestRunner.class)
public class DrawerAndAdsTest {

    @Test
    public void drawerItemsStartTheirScreensAndIntents() {
        cleanAppDir();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu drawer = ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu();

        // performIdentifierAction runs the same handler a tap on the drawer item would, so each
        // launch is read with next(home) straight after.
        drawer.performIdentifierAction(R.id.main_nav_sub_settings, 0);
        assertEquals(SettingsActivity.class.getName(), next(home).getComponent().getClassName());
        // Feedback opens a list dialog; item 0 leads to a mail intent and item 1 to a web page.
        drawer.performIdentifierAction(R.id.main_nav_sub_menu_feedback, 0);
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 0, 0);
        assertView(Intent.ACTION_SENDTO, "mailto:support@appmaker.example", next(home));
        drawer.performIdentifierAction(R.id.main_nav_sub_menu_feedback, 0);
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 1, 1);
        assertView(Intent.ACTION_VIEW, "http://blog.appmaker.example/?p=108", next(home));
        drawer.performIdentifierAction(R.id.main_nav_sub_menu_user_guide, 0);
        assertView(Intent.ACTION_VIEW, "http://blog.appmaker.example/?p=144", next(home));
        drawer.performIdentifierAction(R.id.main_nav_sub_menu_website, 0);
        assertView(Intent.ACTION_VIEW, "http://www.appmaker.example", next(home));
        drawer.performIdentifierAction(R.id.main_nav_sub_menu_get_pro, 0);
        assertView(Intent.ACTION_VIEW, "market://details?id=com.garvilin.x2img.pro", next(home));

        // Share wraps an ACTION_SEND text intent in a chooser, so the inner intent is taken from
        // EXTRA_INTENT.
        drawer.performIdentifierAction(R.id.main_nav_sub_menu_share, 0);
        Intent chooser = next(home);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // Only the prefix is checked, so the rest of the shared text can change without breaking
        // the test.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("X2IMG :1.0"));
    }

    @Test
    public void afterSuccessfulConversionEverySecondStartAsksForRating() {
        cleanAppDir();
        // Two starts with no successful conversion recorded must show no dialog at all.
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(latestDialog());

        // Records a successful conversion; commit writes synchronously, so the next activity built
        // sees the value.
        prefs().edit().putBoolean("sp_if_convert_success", true).commit();
        for (int start = 1; start <= 4; start++) {
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            Dialog rate = latestDialog();
            // The prompt is expected on starts 2 and 4 only, one start in two.
            assertEquals("start " + start, start % 2 == 0, rate != null && rate.isShowing());
            // Start 2 declines with the negative button, yet the prompt returns at start 4, so
            // declining does not stop it for good.
            if (start == 2) {
                ((AlertDialog) rate).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            } else if (start == 4) {
                ((AlertDialog) rate).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                // Idling the main looper lets work posted by the click run before the started
                // intent is read.
                shadowOf(Looper.getMainLooper()).idle();
                assertView(Intent.ACTION_VIEW, "market://details?id=com.garvilin.x2img", next(home));
            }
        }
    }

    @Test
    public void freeVersionStaysUnpaidAndShowsBanner() {
        cleanAppDir();
        // Stores a time two days in the past (86,400,000 ms per day) under pref_store_time_ssss
        // before launch.
        prefs().edit().putLong("pref_store_time_ssss", System.currentTimeMillis() - 2 * 86_400_000L).commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertFalse(AppInfo.isPro());
        assertFalse(AppInfo.isFullVersion());
        // Startup is expected to remove that key and still leave the app neither pro nor full
        // version.
        assertFalse(prefs().contains("pref_store_time_ssss"));
        // The banner's parent view is visible in this state.
        assertEquals(View.VISIBLE, home.findViewById(R.id.adViewParent).getVisibility());
    }

    /**
     * Default SharedPreferences of the test application, the store whose keys these tests set
     * before launching.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Pops the next intent the activity started; Robolectric returns null once none remain.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Compares action and data string only; extras and component are not checked.
     */
    private static void assertView(String action, String data, Intent intent) {
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }
}
