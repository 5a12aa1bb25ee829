/*
 * Robolectric tests of the three-page sign-up wizard for NEW_USER, opened as the splash opens it.
 * Each page is a fragment in the activity's pager; the continue and final menu items send the
 * shown page and move on. Progress is kept as wizard_status on the server and in UserProfile: 2
 * after page one, 3 after page two, 0 when finished. The failure tests stop the server to bring up
 * a retry view, restart it, and check that retry redoes the same send.
 */
package com.raldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.NumberPicker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.AdoraServer;

@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest {

    private AppDriver phone;
    private WizardActivity wizard;
    private ViewPager pager;

    @Before
    public void startWizardAsSplashDoes() throws Exception {
        // A new user, so the splash sends the wizard on its first page.
        phone = new AppDriver(AppDriver.NEW_USER);
    }

    @After
    public void stop() {
        phone.stop();
    }

    private void openWizard() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // launchNext starts the activity the splash asked for, here the wizard.
        wizard = phone.launchNext();
        pager = (ViewPager) wizard.findViewById(R.id.pager);
        // Three pager children mean every page's fragment has a view for page() to read.
        phone.waitFor("the pager", () -> pager.getAdapter() != null && pager.getChildCount() == 3);
    }

    private View page(int position) {
        return AppDriver.page(wizard.getSupportFragmentManager(), R.id.pager, position).getView();
    }

    private void fillPageOne(String zip) {
        View page = page(0);
        // The woman button is what makes the stored sexo "F".
        page.findViewById(R.id.ib_woman0).performClick();
        ((NumberPicker) page.findViewById(R.id.numberPickerAge)).setValue(30);
        ((EditText) page.findViewById(R.id.et_zipcode0)).setText(zip);
    }

    private void pressMenu(int id) {
        shadowOf(wizard).clickMenuItem(id);
    }

    private void finishPageOne() throws Exception {
        // A five-digit zip passes; pageOneRefusesAShortZipAndSendsNothing shows three digits fail.
        fillPageOne("12345");
        pressMenu(R.id.action_continue);
        // Pager index 1 is page two.
        phone.waitFor("page 2", () -> pager.getCurrentItem() == 1);
    }

    private void finishPageTwo() throws Exception {
        GridView grid = (GridView) page(1).findViewById(R.id.interest);
        // More than three children ensures indexes 1 and 2 exist; their toggles are stored under
        // keys 2 and 3.
        phone.waitFor("the interests", () -> grid.getChildCount() > 3);
        grid.getChildAt(1).performClick();
        grid.getChildAt(2).performClick();
        pressMenu(R.id.action_continue);
        phone.waitFor("page 3", () -> pager.getCurrentItem() == 2);
    }

    @Test
    public void pageOneSendsGenderAgeAndZipAndMovesOn() throws Exception {
        openWizard();
        finishPageOne();
        JSONObject profile = phone.storedProfile(AppDriver.NEW_USER);
        assertEquals("F", profile.getString("sexo"));
        assertEquals(30, profile.getInt("age"));
        assertEquals("12345", profile.getString("zip_code"));
        assertEquals(2, profile.getInt("wizard_status"));
        // The status is checked both on the server and locally.
        assertEquals(2, UserProfile.getWizardStatus());
    }

    @Test
    public void aStartedAgainWizardKeepsTheServersAgeOnPageOne() throws Exception {
        phone.call("setProfile.php", new JSONObject().put("token", AppDriver.NEW_USER).put("age", 47));
        // With the server's age at 47 and local status 2, the wizard resumes on index 1 yet page
        // one still shows the server's age.
        UserProfile.saveWizardStatus(2);
        openWizard();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(47, ((NumberPicker) page(0).findViewById(R.id.numberPickerAge)).getValue());
    }

    @Test
    public void pageOneRefusesAShortZipAndSendsNothing() throws Exception {
        openWizard();
        fillPageOne("123");
        pressMenu(R.id.action_continue);
        String message = wizard.getString(R.string.invalidZipCode);
        phone.waitFor("the zip message", () -> message.equals(AppDriver.notification(page(0))));
        assertEquals(0, pager.getCurrentItem());
        // JSONObject.isNull is true for a missing key too, so these prove nothing was stored.
        assertTrue(phone.storedProfile(AppDriver.NEW_USER).isNull("zip_code"));
        assertTrue(phone.storedProfile(AppDriver.NEW_USER).isNull("wizard_status"));
    }

    @Test
    public void pageTwoSendsTheToggledInterests() throws Exception {
        openWizard();
        finishPageOne();
        finishPageTwo();
        JSONObject user = phone.server.user(AppDriver.NEW_USER);
        assertTrue(user.getJSONObject("interests").getBoolean("2"));
        assertTrue(user.getJSONObject("interests").getBoolean("3"));
        assertFalse(user.getJSONObject("interests").getBoolean("1"));
        // The server keeps wizard_status inside the profile object, not at the top of the user.
        assertEquals(3, user.getJSONObject("profile").getInt("wizard_status"));
        assertEquals(3, UserProfile.getWizardStatus());
    }

    @Test
    public void pageThreeSavesTheCharityAndOpensTheMainScreen() throws Exception {
        openWizard();
        finishPageOne();
        finishPageTwo();
        ExpandableListView list = (ExpandableListView) page(2).findViewById(R.id.list_charity);
        phone.waitFor("the categories", () -> list.getExpandableListAdapter().getGroupCount() == 4);
        // Expands group 1 and clicks flat list position 3; the server stores the choice as
        // category 4.
        list.expandGroup(1);
        phone.settle(100);
        list.performItemClick(null, 3, 0);
        pressMenu(R.id.action_final);
        // Finishing is the sign the wizard handed over; the started activity is checked below.
        phone.waitFor("the main screen", wizard::isFinishing);
        assertEquals(4, phone.server.user(AppDriver.NEW_USER).getInt("category"));
        // Status 0 is what the splash reads as finished.
        assertEquals(0, UserProfile.getWizardStatus());
        assertEquals(AdoraActivity.class.getName(),
                shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backReturnsToPageOneAndTheDotsFollow() throws Exception {
        openWizard();
        ImageView dots = (ImageView) wizard.findViewById(R.id.iv_progress_dots);
        finishPageOne();
        // The dots image follows the page: icon_barra22 on page two, icon_barra11 after going
        // back.
        assertEquals(R.drawable.icon_barra22, shadowOf(dots.getDrawable()).getCreatedFromResId());
        wizard.onBackPressed();
        phone.settle(100);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.drawable.icon_barra11, shadowOf(dots.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void failedProfileShowsRetryAndRetryLoadsThePager() throws Exception {
        // Stopped before the splash, so the wizard's first profile load fails.
        phone.server.stop();
        Robolectric.buildActivity(SplashActivity.class).setup();
        wizard = phone.launchNext();
        View retry = wizard.findViewById(R.id.retry_view);
        phone.waitFor("the retry view", () -> retry.getVisibility() == View.VISIBLE);

        AdoraServer server = phone.restartServer();
        try {
            retry.findViewById(R.id.button_retry).performClick();
            pager = (ViewPager) wizard.findViewById(R.id.pager);
            phone.waitFor("the pager", () -> pager.getAdapter() != null && pager.getChildCount() == 3);
            // A successful retry hides the retry view as the pager loads.
            assertEquals(View.GONE, retry.getVisibility());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFailedPageSendIsRetriedAsThatPagesSend() throws Exception {
        openWizard();
        finishPageOne();
        GridView grid = (GridView) page(1).findViewById(R.id.interest);
        phone.waitFor("the interests", () -> grid.getChildCount() > 3);
        // Page three's categories are loaded while the server still runs, so the final send has a
        // choice to send.
        ExpandableListView list = (ExpandableListView) page(2).findViewById(R.id.list_charity);
        phone.waitFor("the categories", () -> list.getExpandableListAdapter().getGroupCount() == 4);
        list.expandGroup(1);
        phone.settle(100);
        list.performItemClick(null, 3, 0);
        // Index page - 1: continue sends page two (position 1), and final sends page three
        // (position 2).
        int[] buttons = {R.id.action_continue, R.id.action_final};
        AdoraServer server = phone.server;
        for (int page = 1; page <= 2; page++) {
            server.stop();
            pressMenu(buttons[page - 1]);
            // Each page has its own retry view, read from that page's fragment.
            View retry = page(page).findViewById(R.id.retry_view);
            phone.waitFor("the retry view", () -> retry.getVisibility() == View.VISIBLE);
            // Reassigned so the next pass stops the server now running.
            server = phone.restartServer();
            try {
                retry.findViewById(R.id.button_retry).performClick();
                if (page == 1) {
                    phone.waitFor("page 3", () -> pager.getCurrentItem() == 2);
                    // The retried send has the same effect as a successful first one: page three
                    // is shown and the status is 3.
                    assertEquals(3, server.user(AppDriver.NEW_USER).getJSONObject("profile").getInt("wizard_status"));
                } else {
                    phone.waitFor("the main screen", wizard::isFinishing);
                    assertEquals(4, server.user(AppDriver.NEW_USER).getInt("category"));
                    assertEquals(0, UserProfile.getWizardStatus());
                }
            } finally {
                server.stop();
            }
        }
    }
}
