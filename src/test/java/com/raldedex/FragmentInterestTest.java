/*
 * Robolectric tests of the interests screen, opened from the main screen's drawer for the
 * signed-in FINISHED_USER and checked against the user JSON that phone.server stores. Setup opens
 * the screen and caches the fragment's view and its grid, which every helper and test reads. Tests
 * first wait on the adapter's count: 12 when loaded, 13 after a proposal. Rows are then found by
 * their label through row(). The failure tests stop the server to bring up the retry view, then
 * bring it back with restartServer and stop each restarted server in a finally block.
 */
package com.raldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.AdoraServer;

@RunWith(RobolectricTestRunner.class)
public class FragmentInterestTest {

    /**
     * Created fresh for each test in setup and stopped after it; it drives the app and gives
     * access to the backend through phone.server.
     */
    private AppDriver phone;
    private AdoraActivity main;
    private View screen;
    private GridView grid;

    @Before
    public void openInterestsFromTheDrawer() throws Exception {
        // The same token is the key later passed to phone.server.user to read what the app stored.
        phone = new AppDriver(AppDriver.FINISHED_USER);
        main = phone.openMainScreen();
        main.findViewById(R.id.layout_btn_my_interest).performClick();
        phone.settle(50);
        // Looked up only after settle, so the fragment the click shows can be found by its tag; if
        // it is not there yet, getView() on null throws here.
        screen = main.getSupportFragmentManager().findFragmentByTag(AdoraActivity.TAG_FRAG_INTERESTS).getView();
        grid = (GridView) screen.findViewById(R.id.interest);
    }

    @After
    public void stop() {
        phone.stop();
    }

    private void waitForInterests(int count) throws Exception {
        // Both parts matter: the count proves the right list is loaded, and a laid-out child
        // proves row() has views to scan instead of returning null at once.
        phone.waitFor("the interests", () -> grid.getAdapter().getCount() == count && grid.getChildCount() > 0);
    }

    /** The shown row whose name is this text, scrolled to if need be. */
    private View row(String name) throws Exception {
        // GridView only holds children for what is on screen, so each position is selected in turn
        // and the visible children are scanned after each scroll; once every position has been
        // tried without a match the method returns null, which the delete test relies on.
        for (int position = 0; position < grid.getAdapter().getCount(); position++) {
            grid.setSelection(position);
            // Lets the selection's layout run before the children are read.
            phone.settle(20);
            for (int i = 0; i < grid.getChildCount(); i++) {
                TextView label = (TextView) grid.getChildAt(i).findViewById(R.id.interest_name);
                if (label.getText().toString().equals(name)) {
                    return grid.getChildAt(i);
                }
            }
        }
        return null;
    }

    private void propose(String interest) {
        ((EditText) screen.findViewById(R.id.input_interest)).setText(interest);
        // The text is set before the click; nothing waits here, so callers wait for the result
        // themselves.
        screen.findViewById(R.id.btn_propuse).performClick();
    }

    @Test
    public void gridShowsTheUsersFlagsAndSaveStoresTheToggles() throws Exception {
        // 12 is the number of interests this user has before any proposal.
        waitForInterests(12);
        ImageView food = (ImageView) row("Food").findViewById(R.id.btn_interest_select);
        assertEquals(View.VISIBLE, food.getVisibility());
        // The drawable's source resource shows the state: Food starts with its flag shown and
        // selected, while Activities starts with its flag hidden.
        assertEquals(R.drawable.btn_okint_press, shadowOf(food.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, row("Activities").findViewById(R.id.btn_interest_select).getVisibility());

        // Activities is turned on and Food turned off; only the first is checked on screen, both
        // are checked in the stored flags.
        row("Activities").performClick();
        row("Food").performClick();
        phone.settle(50);
        assertEquals(View.VISIBLE, row("Activities").findViewById(R.id.btn_interest_select).getVisibility());

        // Save is a menu item on the activity; the server is read only after the success
        // notification, so the request has been answered.
        shadowOf(main).clickMenuItem(R.id.action_save);
        String saved = main.getString(R.string.notif_success);
        phone.waitFor("the saved message", () -> saved.equals(AppDriver.notification(screen)));
        JSONObject flags = phone.server.user(AppDriver.FINISHED_USER).getJSONObject("interests");
        // Keys 2 and 1 reflect the two toggles; key 4 was never clicked and stays true.
        assertTrue(flags.getBoolean("2"));
        assertFalse(flags.getBoolean("1"));
        assertTrue(flags.getBoolean("4"));
    }

    @Test
    public void proposalIsStoredShownAndDeleted() throws Exception {
        waitForInterests(12);
        propose("Hiking");
        // The proposal shows up as a thirteenth entry once the server has taken it.
        waitForInterests(13);
        // Proposals are stored in an array of objects, separate from the interests flags.
        assertEquals("Hiking", phone.server.user(AppDriver.FINISHED_USER)
                .getJSONArray("proposed_interests").getJSONObject(0).getString("interest"));
        View hiking = row("Hiking");
        // Proposed rows show a delete button and hide the select flag.
        assertEquals(View.VISIBLE, hiking.findViewById(R.id.btn_delete).getVisibility());
        assertEquals(View.INVISIBLE, hiking.findViewById(R.id.btn_interest_select).getVisibility());

        // Delete asks for confirmation; the positive button of the latest dialog confirms it.
        hiking.findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForInterests(12);
        // The server keeps the proposal in the array and sets its active field to false, while the
        // grid drops it.
        assertFalse(phone.server.user(AppDriver.FINISHED_USER)
                .getJSONArray("proposed_interests").getJSONObject(0).getBoolean("active"));
        assertNull(row("Hiking"));
    }

    @Test
    public void proposalOfTwentyFiveLettersIsRefused() throws Exception {
        waitForInterests(12);
        // A 25-letter proposal is refused with invalidLengthProposed.
        propose("abcdefghijklmnopqrstuvwxy");
        String refused = main.getString(R.string.invalidLengthProposed);
        phone.waitFor("the length message", () -> refused.equals(AppDriver.notification(screen)));
        // The extra settle gives any request time to arrive before the stored list is checked as
        // empty.
        phone.settle(200);
        assertEquals(0, phone.server.user(AppDriver.FINISHED_USER).getJSONArray("proposed_interests").length());
    }

    @Test
    public void failedLoadAndFailedSaveAreRetried() throws Exception {
        waitForInterests(12);
        // Stopped after the load, so the save below fails.
        phone.server.stop();
        View retry = screen.findViewById(R.id.retry_view);
        row("Beauty").performClick();
        shadowOf(main).clickMenuItem(R.id.action_save);
        // Both the retry view and the connection error text must appear before the test moves on.
        phone.waitFor("the retry view", () -> retry.getVisibility() == View.VISIBLE
                && "Internet Conection Error".equals(AppDriver.notification(screen)));

        // restartServer returns the new server, held here so it can be read and stopped.
        AdoraServer server = phone.restartServer();
        try {
            retry.findViewById(R.id.button_retry).performClick();
            // optBoolean gives false while key 3 is missing, so the wait can poll before the save
            // arrives without throwing.
            phone.waitFor("the save", () -> server.user(AppDriver.FINISHED_USER).getJSONObject("interests").optBoolean("3"));
            // Stopped again so the next load of the screen fails.
            server.stop();

            // Going home and back makes the screen load its interests again, and that load meets
            // the stopped server.
            main.findViewById(R.id.layout_btn_home).performClick();
            main.findViewById(R.id.layout_btn_my_interest).performClick();
            phone.waitFor("the retry view", () -> retry.getVisibility() == View.VISIBLE);
            AdoraServer again = phone.restartServer();
            try {
                // The reload is detected by identity (!=), so a new list with equal content still
                // counts as reloaded.
                Object before = grid.getAdapter().getItem(0);
                retry.findViewById(R.id.button_retry).performClick();
                phone.waitFor("the reload", () -> grid.getAdapter().getItem(0) != before);
                // A successful reload hides the retry view.
                assertEquals(View.GONE, retry.getVisibility());
            } finally {
                again.stop();
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void aProposalWhoseCallFailsOffersRetryAndKeepsTheText() throws Exception {
        waitForInterests(12);
        propose("Hiking");
        // The save goes to the running backend; the proposal, sent once the save is answered, finds none.
        phone.restartServer().stop();
        View retry = screen.findViewById(R.id.retry_view);
        phone.waitFor("the retry view", () -> retry.getVisibility() == View.VISIBLE
                && "Internet Conection Error".equals(AppDriver.notification(screen)));
        // The typed proposal stays in the field after the failed call, so it can be sent again
        // without retyping.
        assertEquals("Hiking", ((EditText) screen.findViewById(R.id.input_interest)).getText().toString());
    }
}
