/*
 * Tests the charity screen, opened from the main screen's drawer, against an in-process
 * AdoraServer. The list shows four categories as groups with sub-categories as children; each
 * child is a JSON object whose "selected" flag the tests read. Tests tap children, save from the
 * action bar and propose a new charity. They then check both the screen's banner and what the
 * server stored for the user.
 */
package com.raldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.AdoraServer;

@RunWith(RobolectricTestRunner.class)
public class FragmentCharityTest {

    private AppDriver phone;
    private AdoraActivity main;
    private View screen;
    private ExpandableListView list;

    @Before
    public void openCharityFromTheDrawer() throws Exception {
        phone = new AppDriver(AppDriver.FINISHED_USER);
        main = phone.openMainScreen();
        main.findViewById(R.id.layout_btn_charity).performClick();
        phone.settle(50);
        // The fragment's root view, which holds the list, the input and the banner.
        screen = main.getSupportFragmentManager().findFragmentByTag(AdoraActivity.TAG_FRAG_CHARITY).getView();
        list = (ExpandableListView) screen.findViewById(R.id.list_charity);
    }

    @After
    public void stop() {
        phone.stop();
    }

    private void waitForCategories() throws Exception {
        // Four groups means the categories call has come back.
        phone.waitFor("the categories", () -> list.getExpandableListAdapter().getGroupCount() == 4);
    }

    /** Expands the group and taps its child, as a finger on the list does. */
    private void pick(int group, int child) throws Exception {
        // Expanding first puts the group's children into the flat list, so the position below
        // exists.
        list.expandGroup(group);
        phone.settle(50);
        // The flat position turns the group and child pair into the list's row index, and the
        // click goes through the list's item-click path.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        phone.settle(50);
    }

    private boolean selected(int group, int child) throws Exception {
        // Reads the adapter's JSON row, not the drawn check mark.
        return ((JSONObject) list.getExpandableListAdapter().getChild(group, child)).getBoolean("selected");
    }

    private void save() {
        shadowOf(main).clickMenuItem(R.id.action_save);
    }

    @Test
    public void pickingASubCategoryChecksItAloneAndSaveStoresIt() throws Exception {
        waitForCategories();
        // The server's data starts with this sub-category chosen.
        assertTrue(selected(1, 0));
        pick(2, 1);
        assertTrue(selected(2, 1));
        // Picking another clears the earlier one, so only one is selected at a time.
        assertEquals(false, selected(1, 0));
        // ListView children are only the rows on screen, so the flat position is offset by the
        // first visible one.
        ImageView check = (ImageView) list.getChildAt(list.getFlatListPosition(
                ExpandableListView.getPackedPositionForChild(2, 1)) - list.getFirstVisiblePosition()).findViewById(R.id.btn_selected);
        // The row's check image must be the selected drawable.
        assertEquals(R.drawable.btn_checkboxmenu_select, shadowOf(check.getDrawable()).getCreatedFromResId());

        save();
        String saved = main.getString(R.string.notif_success);
        phone.waitFor("the saved message", () -> saved.equals(AppDriver.notification(screen)));
        // The server stores this pick's id as the user's category.
        assertEquals(6, phone.server.user(AppDriver.FINISHED_USER).getInt("category"));
    }

    @Test
    public void proposalSavesTheSelectionThenIsStoredAndTheListReloads() throws Exception {
        waitForCategories();
        pick(0, 0);
        // The adapter's current row object, kept by identity to spot a reload.
        Object before = list.getExpandableListAdapter().getChild(0, 0);
        EditText input = (EditText) screen.findViewById(R.id.input_charity);
        input.setText("Food Bank");
        screen.findViewById(R.id.btn_propuse).performClick();
        phone.waitFor("the proposal", () -> phone.server.user(AppDriver.FINISHED_USER)
                .getJSONArray("proposed_categories").length() == 1);
        assertEquals("Food Bank", phone.server.user(AppDriver.FINISHED_USER).getJSONArray("proposed_categories").getString(0));
        // The pick made before the proposal was saved along with it.
        assertEquals(1, phone.server.user(AppDriver.FINISHED_USER).getInt("category"));
        // A different object at (0,0) means the list was loaded again.
        phone.waitFor("the reload", () -> list.getExpandableListAdapter().getChild(0, 0) != before);
        // The input is emptied after the proposal goes through.
        assertEquals("", input.getText().toString());
        // The reloaded list still has the earlier pick selected.
        assertTrue(selected(0, 0));
    }

    @Test
    public void oneLetterProposalIsRefusedAndNothingIsSent() throws Exception {
        waitForCategories();
        ((EditText) screen.findViewById(R.id.input_charity)).setText("F");
        // A one-letter name must be refused before anything is sent.
        screen.findViewById(R.id.btn_propuse).performClick();
        String refused = main.getString(R.string.invalidLengthProposed);
        // The length message shows in the banner.
        phone.waitFor("the length message", () -> refused.equals(AppDriver.notification(screen)));
        // Gives any request time to reach the server before checking that none did.
        phone.settle(200);
        assertEquals(0, phone.server.user(AppDriver.FINISHED_USER).getJSONArray("proposed_categories").length());
        // The stored category stays as it was.
        assertEquals(3, phone.server.user(AppDriver.FINISHED_USER).getInt("category"));
    }

    @Test
    public void failedLoadAfterAFailedSaveRetriesTheLoad() throws Exception {
        waitForCategories();
        // Stopped before the save, so the save fails.
        phone.server.stop();
        save();
        View retry = screen.findViewById(R.id.retry_view);
        // After the failed save, the screen shows the retry view with the connection error.
        phone.waitFor("the retry view", () -> retry.getVisibility() == View.VISIBLE
                && "Internet Conection Error".equals(AppDriver.notification(screen)));

        // Leaving for home and coming back to charity does not clear the retry view.
        main.findViewById(R.id.layout_btn_home).performClick();
        main.findViewById(R.id.layout_btn_charity).performClick();
        phone.settle(500);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // phone.server still points at the stopped server, so this instance is stopped in the
        // finally block.
        AdoraServer server = phone.restartServer();
        try {
            Object before = list.getExpandableListAdapter().getChild(0, 0);
            // The retry brings a fresh list, as the change in the adapter's row objects shows.
            retry.findViewById(R.id.button_retry).performClick();
            phone.waitFor("the reload", () -> list.getExpandableListAdapter().getChild(0, 0) != before);
            // The retry view hides once the load succeeds.
            assertEquals(View.GONE, retry.getVisibility());
        } finally {
            server.stop();
        }
    }
}
