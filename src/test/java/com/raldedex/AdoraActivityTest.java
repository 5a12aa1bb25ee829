/*
 * Drives the main screen end to end through Robolectric against an in-process AdoraServer, signed
 * in with FINISHED_USER. Each test gets a fresh AppDriver, opens the screen as the launcher would,
 * and pumps the main looper with waitFor or settle while network calls run on worker threads. The
 * checks cover the home data, drawer navigation and titles, back handling, sharing, retry when the
 * server is down, location uploads and the session log entries.
 */
package com.raldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.raldedex.fragments.FragmentCharity;
import com.raldedex.fragments.FragmentHome;
import com.raldedex.fragments.FragmentInterest;
import com.raldedex.fragments.FragmentProfileTabs;
import com.raldedex.fragments.FragmentSavedAds;
import com.raldedex.views.TextProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import server.AdoraServer;

@RunWith(RobolectricTestRunner.class)
public class AdoraActivityTest {

    private AppDriver phone;
    /**
     * Set by each test that opens the screen; the helpers below depend on it.
     */
    private AdoraActivity main;

    @Before
    public void signIn() throws Exception {
        phone = new AppDriver(AppDriver.FINISHED_USER);
    }

    @After
    public void stop() {
        phone.stop();
    }

    private Fragment shown(String tag) {
        // Null when no fragment with that tag was ever added.
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void waitForHome() throws Exception {
        TextView amount = (TextView) main.findViewById(R.id.txtAmount);
        // A non-empty amount means the home call has come back and been shown.
        phone.waitFor("the home info", () -> amount.getText().length() > 0);
    }

    @Test
    public void homeShowsTheServersAmountProgressAndVideo() throws Exception {
        main = phone.openMainScreen();
        waitForHome();
        // The server's amount after Util.formatDecimal.
        assertEquals("$ 23.75", ((TextView) main.findViewById(R.id.txtAmount)).getText().toString());
        TextProgressBar bar = (TextProgressBar) main.findViewById(R.id.pb);
        // The bar's text field is private, so it is read by reflection.
        assertEquals("95%", ReflectionHelpers.getField(bar, "text"));
        // The progress animates, so the test waits for the final value instead of reading it at
        // once.
        phone.waitFor("the bar's animation", () -> bar.getProgress() == 95);
        assertEquals(phone.server.baseUrl() + "video.html?id=adora-intro",
                shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
        TextView name = (TextView) main.findViewById(R.id.txt_name);
        phone.waitFor("the drawer's header", () -> name.getText().length() > 0);
        assertEquals("Ana", name.getText().toString());
        assertEquals("Lopez", ((TextView) main.findViewById(R.id.txt_last_name)).getText().toString());
        assertEquals(main.getString(R.string.txt_menu_home), main.getTitle().toString());
    }

    @Test
    public void drawerRowsOpenOneScreenAtATimeWithItsTitle() throws Exception {
        main = phone.openMainScreen();
        waitForHome();
        int[] rows = {R.id.layout_btn_home, R.id.layout_btn_charity, R.id.layout_btn_my_profile,
                R.id.layout_btn_my_interest, R.id.layout_btn_saved_ads};
        String[] tags = {AdoraActivity.TAG_FRAG_HOME, AdoraActivity.TAG_FRAG_CHARITY, AdoraActivity.TAG_FRAG_PROFILE,
                AdoraActivity.TAG_FRAG_INTERESTS, AdoraActivity.TAG_FRAG_SAVED};
        Class<?>[] screens = {FragmentHome.class, FragmentCharity.class, FragmentProfileTabs.class,
                FragmentInterest.class, FragmentSavedAds.class};
        int[] titles = {R.string.txt_menu_home, R.string.txt_title_charity, R.string.txt_menu_profile,
                R.string.txt_title_interest, R.string.txt_title_saved};
        // Walks from the last row to the first, so each click moves away from the screen shown
        // before and the walk ends back on home.
        for (int row = rows.length - 1; row >= 0; row--) {
            main.findViewById(rows[row]).performClick();
            // Gives the fragment transaction time to run on the looper.
            phone.settle(100);
            for (int other = 0; other < tags.length; other++) {
                Fragment fragment = shown(tags[other]);
                // Only the screen for the clicked row may be visible; the tag names the failing
                // screen in the message.
                assertEquals(tags[other], other == row, fragment != null && fragment.isVisible());
            }
            // Also checks that the tag holds the right fragment type.
            assertTrue(screens[row].isInstance(shown(tags[row])));
            assertEquals(main.getString(titles[row]), main.getTitle().toString());
        }
    }

    @Test
    public void backWalksHomeThenAsksBeforeExiting() throws Exception {
        main = phone.openMainScreen();
        main.findViewById(R.id.layout_btn_charity).performClick();
        phone.settle(100);
        // The shadow's flags record pause and resume calls on the video.
        Object video = shadowOf((WebView) main.findViewById(R.id.webView));
        // Leaving home pauses the video.
        assertTrue(ReflectionHelpers.<Boolean>getField(video, "onPauseCalled"));
        // Resetting the flag means a true seen later can only come from going back home.
        ReflectionHelpers.setField(video, "onResumeCalled", false);
        main.onBackPressed();
        phone.settle(100);
        // The first back from another screen returns to home instead of leaving.
        assertTrue(shown(AdoraActivity.TAG_FRAG_HOME).isVisible());
        assertTrue("the video resumes", ReflectionHelpers.<Boolean>getField(video, "onResumeCalled"));
        assertFalse(shown(AdoraActivity.TAG_FRAG_CHARITY).isVisible());

        // Back on home asks in a dialog instead of finishing.
        main.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.you_want_exit), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        phone.settle(50);
        // The negative answer keeps the activity open.
        assertFalse(main.isFinishing());

        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle(50);
        // The positive answer finishes it.
        assertTrue(main.isFinishing());
    }

    @Test
    public void shareRowSendsTheShareTextAndFinishProfileOpensTheTabs() throws Exception {
        main = phone.openMainScreen();
        waitForHome();
        main.findViewById(R.id.layout_share).performClick();
        // The share row starts a send intent, which the shadow records instead of launching.
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.share_url), share.getStringExtra(Intent.EXTRA_TEXT));

        // The finish-profile button puts the profile tabs in place of home.
        main.findViewById(R.id.btnfinishProfile).performClick();
        phone.settle(100);
        assertTrue(shown(AdoraActivity.TAG_FRAG_PROFILE).isVisible());
        assertFalse(shown(AdoraActivity.TAG_FRAG_HOME).isVisible());
    }

    @Test
    public void homeWithTheServerDownOffersRetry() throws Exception {
        // Stopped before the screen opens, so the first home call fails.
        phone.server.stop();
        main = phone.openMainScreen();
        View home = shown(AdoraActivity.TAG_FRAG_HOME).getView();
        View retry = home.findViewById(R.id.retry_view);
        String offline = main.getString(R.string.notif_internet_error);
        // Both the retry view and the offline message must show.
        phone.waitFor("the retry view", () -> retry.getVisibility() == View.VISIBLE
                && offline.equals(AppDriver.notification(home)));

        // The restarted server is a separate instance and phone.server still points at the stopped
        // one, so the finally block stops this one.
        AdoraServer server = phone.restartServer();
        try {
            retry.findViewById(R.id.button_retry).performClick();
            waitForHome();
            // A successful retry hides the view again.
            assertEquals(View.GONE, retry.getVisibility());
            assertEquals("$ 23.75", ((TextView) main.findViewById(R.id.txtAmount)).getText().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void firstLocationFixIsUploadedThenUploadsStop() throws Exception {
        main = phone.openMainScreen();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(19.4326);
        fix.setLongitude(-99.1332);
        // Setting both times makes the fix complete and current.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix);
        // The server keeps the user's last uploaded position under "gps"; it stays null until an
        // upload arrives.
        phone.waitFor("the upload", () -> !phone.server.user(AppDriver.FINISHED_USER).isNull("gps"));
        assertEquals(19.4326, phone.server.user(AppDriver.FINISHED_USER).getJSONObject("gps").getDouble("latitude"), 1e-9);
        assertEquals(-99.1332, phone.server.user(AppDriver.FINISHED_USER).getJSONObject("gps").getDouble("longitude"), 1e-9);
        // Gives the app time to drop its listener after the first upload.
        phone.settle(300);
        // No listener left means updates stop after one fix.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locationUploadsEndWithTheScreenAndAScreenOpenedAgainGetsTheFixes() throws Exception {
        // Status 0 makes SplashActivity start the main screen, which is then built from the intent
        // it started.
        UserProfile.saveWizardStatus(0);
        for (int screen = 1; screen <= 2; screen++) {
            Robolectric.buildActivity(SplashActivity.class).setup();
            ActivityController<AdoraActivity> opened = Robolectric.buildActivity(AdoraActivity.class,
                    shadowOf(phone.app).getNextStartedActivity()).setup();
            Location fix = new Location(LocationManager.NETWORK_PROVIDER);
            // The latitude marks which screen got the fix, so the final check can tell the second
            // screen from the first.
            fix.setLatitude(screen);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf((LocationManager) opened.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            if (screen == 1) {
                phone.settle(50);
                // The first screen is torn down right after its fix.
                opened.pause().stop().destroy();
                phone.settle(1000);
                // A full second later the server still has no position, so a destroyed screen
                // uploads nothing.
                assertTrue("no upload after the screen is gone", phone.server.user(AppDriver.FINISHED_USER).isNull("gps"));
            } else {
                phone.waitFor("the upload", () -> !phone.server.user(AppDriver.FINISHED_USER).isNull("gps"));
                // Latitude 2 shows the upload came from the second screen's fix.
                assertEquals(2, phone.server.user(AppDriver.FINISHED_USER).getJSONObject("gps").getDouble("latitude"), 1e-9);
            }
        }
    }

    @Test
    public void touchingTheMenuHidesTheVideoUntilTheDrawerCloses() throws Exception {
        main = phone.openMainScreen();
        waitForHome();
        View menu = main.findViewById(R.id.menu);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // The home item is the action-bar toggle that opens and closes the drawer.
        shadowOf(main).clickMenuItem(android.R.id.home);
        // computeScroll steps the drawer's slide so it can finish while the looper runs.
        phone.waitFor("the drawer open", () -> { drawer.computeScroll(); return drawer.isDrawerOpen(menu); });
        // A down event at 5,5 on the menu's first child acts as a finger on the menu.
        long now = SystemClock.uptimeMillis();
        ((android.view.ViewGroup) menu).getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The video stays hidden while the menu is touched.
        assertEquals(View.GONE, main.findViewById(R.id.webView).getVisibility());

        shadowOf(main).clickMenuItem(android.R.id.home);
        phone.waitFor("the drawer closed", () -> { drawer.computeScroll(); return !drawer.isDrawerOpen(menu); });
        // Closing the drawer shows the video again.
        assertEquals(View.VISIBLE, main.findViewById(R.id.webView).getVisibility());
    }

    @Test
    public void flurrySessionFollowsTheScreen() throws Exception {
        ShadowLog.clear();
        // The activity is built directly, not through the launcher, and setup runs create, start
        // and resume.
        ActivityController<AdoraActivity> controller = Robolectric.buildActivity(AdoraActivity.class).setup();
        // The log entry at index 1 under that tag must record the session start for this activity.
        assertEquals("onStartSession AdoraActivity", ShadowLog.getLogsForTag("FlurryAgent").get(1).msg);
        controller.stop();
        // Stopping the activity adds the entry that ends the session.
        assertEquals("onEndSession AdoraActivity", ShadowLog.getLogsForTag("FlurryAgent").get(2).msg);
    }
}
