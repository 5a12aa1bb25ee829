/*
 * Robolectric tests of the profile screen opened from the drawer: the header, the four tabs shown
 * as a ViewPager's child fragments, saving through the menu, validation, and how negative stored
 * answers show. openProfile must run before any helper, since it sets main, profile and pager,
 * which tab, field, choice and save read. Tab fragments are found with AppDriver.page on the
 * profile's child fragment manager, by pager id and position. Saved values are read back with
 * phone.storedProfile under the server's field names, such as nombre and sexo.
 */
package com.raldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentProfileTabsTest {

    /**
     * These are set by openProfile rather than setup, so a test can change server data with
     * phone.call before the screen opens, as the negative-answers test does.
     */
    private AppDriver phone;
    private AdoraActivity main;
    private Fragment profile;
    private ViewPager pager;

    @Before
    public void signIn() throws Exception {
        // Only signs in; each test opens the profile itself.
        phone = new AppDriver(AppDriver.FINISHED_USER);
    }

    @After
    public void stop() {
        phone.stop();
    }

    /** Opens the profile from the drawer, once it shows the user, and waits for the four tabs. */
    private void openProfile() throws Exception {
        main = phone.openMainScreen();
        TextView drawerName = (TextView) main.findViewById(R.id.txt_name);
        // The profile is opened only once the drawer's header shows a name, so the user's data is
        // loaded; the save test later reads this same header.
        phone.waitFor("the drawer's header", () -> drawerName.getText().length() > 0);
        main.findViewById(R.id.layout_btn_my_profile).performClick();
        phone.settle(50);
        profile = main.getSupportFragmentManager().findFragmentByTag(AdoraActivity.TAG_FRAG_PROFILE);
        pager = (ViewPager) profile.getView().findViewById(R.id.pager_profile);
        // All four tabs must have views before the tests read them: position 3 is the fourth tab,
        // and field() fails on any tab without a view.
        phone.waitFor("the tabs", () -> pager.getAdapter() != null && tab(3) != null && tab(3).getView() != null);
        phone.settle(100);
    }

    private Fragment tab(int position) {
        // Tabs are found by pager position, so 0 to 3 map to the four tabs in order.
        return AppDriver.page(profile.getChildFragmentManager(), R.id.pager_profile, position);
    }

    private View field(int tab, int id) {
        // Throws a NullPointerException when the tab has no view, so it is used only after
        // openProfile has waited.
        return tab(tab).getView().findViewById(id);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private int choice(int tab, int id) {
        // Returns the selected index in the spinner's list, not a stored value; the assertions
        // compare indexes.
        return ((Spinner) field(tab, id)).getSelectedItemPosition();
    }

    private void save() {
        shadowOf(main).clickMenuItem(R.id.action_save);
    }

    @Test
    public void headerAndTabsShowTheStoredProfile() throws Exception {
        openProfile();
        View screen = profile.getView();
        assertEquals("Ana Lopez", text(screen, R.id.tv_name));
        // After a save that fills every tab, this becomes "$ 25.00" and the percentage becomes
        // "100%".
        assertEquals("$ 23.75", text(screen, R.id.tv_max_amount));
        assertEquals("95%", text(screen, R.id.tv_porcent));
        ProgressBar bar = (ProgressBar) screen.findViewById(R.id.pb);
        // Polled rather than read once; the test only needs the bar to reach 95.
        phone.waitFor("the bar", () -> bar.getProgress() == 95);

        assertEquals("Ana", ((EditText) field(0, R.id.input_name)).getText().toString());
        assertEquals("Lopez", ((EditText) field(0, R.id.input_last_name)).getText().toString());
        assertEquals("ana@example.com", ((EditText) field(0, R.id.input_email)).getText().toString());
        assertEquals(R.drawable.btn_girl_press,
                shadowOf(((ImageButton) field(0, R.id.ib_woman)).getDrawable()).getCreatedFromResId());
        assertEquals(36, ((NumberPicker) field(0, R.id.numberPickerBasicAge)).getValue());
        assertEquals("1990-04-12", ((TextView) field(0, R.id.tv_full_birthday)).getText().toString());

        assertEquals("5551234567", ((EditText) field(1, R.id.input_phone)).getText().toString());
        // Plan index 2 is the one stored as phone_plan "U" in the save test.
        assertEquals(2, choice(1, R.id.input_plan));
        assertEquals("94110", ((EditText) field(1, R.id.et_zip_code)).getText().toString());
        assertTrue(((Switch) field(1, R.id.switch_gps_adv)).isChecked());
        assertEquals(1, choice(1, R.id.input_ethnicity));
        assertEquals(2, choice(1, R.id.input_relation_status));

        assertEquals(3, choice(2, R.id.input_education));
        assertEquals(2, choice(2, R.id.input_occupation));
        assertFalse(((Switch) field(2, R.id.switch_looking_work)).isChecked());
        assertEquals(2, choice(2, R.id.input_income));

        assertEquals(2, choice(3, R.id.travel));
        assertEquals(1, choice(3, R.id.currently_donate));
        assertEquals(0, choice(3, R.id.children));
        assertEquals(2, choice(3, R.id.pets));
    }

    @Test
    public void saveSendsEveryTabAndUpdatesHeaderAndDrawer() throws Exception {
        openProfile();
        ((EditText) field(0, R.id.input_name)).setText("Anna");
        ((EditText) field(1, R.id.input_phone)).setText("5559876543");
        ((Switch) field(2, R.id.switch_looking_work)).setChecked(true);
        ((Spinner) field(3, R.id.children)).setSelection(1);
        save();
        TextView amount = (TextView) profile.getView().findViewById(R.id.tv_max_amount);
        // The new amount in the header signals that the save was answered and the header
        // refreshed.
        phone.waitFor("the new amount", () -> amount.getText().toString().equals("$ 25.00"));

        JSONObject stored = phone.storedProfile(AppDriver.FINISHED_USER);
        assertEquals("Anna", stored.getString("nombre"));
        // sexo and the income, pets and plan values were not edited, yet they are still sent with
        // the save.
        assertEquals("F", stored.getString("sexo"));
        assertEquals("5559876543", stored.getString("phone"));
        assertEquals("U", stored.getString("phone_plan"));
        assertEquals(1, stored.getInt("looking_work"));
        assertEquals(2, stored.getInt("id_household_income"));
        assertEquals(1, stored.getInt("id_children"));
        assertEquals(2, stored.getInt("id_pets"));
        assertEquals("100%", text(profile.getView(), R.id.tv_porcent));
        assertEquals("Anna Lopez", text(profile.getView(), R.id.tv_name));
        // The drawer header and UserProfile both take the new first name, not the full name.
        assertEquals("Anna", text(main.findViewById(R.id.menu), R.id.txt_name));
        assertEquals("Anna", UserProfile.getName());
    }

    @Test
    public void validationShowsTheFailingTabAndSendsNothing() throws Exception {
        // Each case gives the tab, the field, a bad value and the message expected for it.
        Object[][] cases = {
                {0, R.id.input_name, "", R.string.invalidUserName},
                {0, R.id.input_email, "ana@", R.string.invalidEmail},
                {1, R.id.input_phone, "1234567", R.string.invalidPhoneDigits},
                {1, R.id.et_zip_code, "123", R.string.invalidZipCode},
        };
        for (Object[] fault : cases) {
            // The profile is reopened for each case; nothing is saved, so each starts from the
            // same stored values.
            openProfile();
            int tab = (Integer) fault[0];
            // The pager is moved to the last tab first, so the check below proves validation
            // brings up the failing tab.
            pager.setCurrentItem(3);
            ((EditText) field(tab, (Integer) fault[1])).setText((String) fault[2]);
            save();
            String message = main.getString((Integer) fault[3]);
            phone.waitFor(message, () -> message.equals(AppDriver.notification(profile.getView())));
            // The message is the assertion's label, naming the case that failed.
            assertEquals(message, tab, pager.getCurrentItem());
            phone.settle(200);
            // After the settle, the stored name and phone are unchanged, so no save was sent.
            assertEquals("Ana", phone.storedProfile(AppDriver.FINISHED_USER).getString("nombre"));
            assertEquals("5551234567", phone.storedProfile(AppDriver.FINISHED_USER).getString("phone"));
        }
    }

    @Test
    public void answersTheServerHoldsAsNegativeShowTheFirstEntry() throws Exception {
        // Writes -1 to nine answers straight to the server before the profile opens; the keys are
        // the server's own names.
        phone.call("setProfile.php", new JSONObject().put("token", AppDriver.FINISHED_USER)
                .put("ethnicity", -1).put("relationship_status", -1).put("education", -1).put("ocupation", -1)
                .put("household_income", -1).put("travel_often", -1).put("currently_donate", -1)
                .put("children", -1).put("pets", -1));
        openProfile();
        int[][] spinners = {{1, R.id.input_ethnicity}, {1, R.id.input_relation_status}, {2, R.id.input_education},
                {2, R.id.input_occupation}, {2, R.id.input_income}, {3, R.id.travel}, {3, R.id.currently_donate},
                {3, R.id.children}, {3, R.id.pets}};
        for (int[] spinner : spinners) {
            // Each spinner's tab is shown and laid out before it is read.
            pager.setCurrentItem(spinner[0]);
            phone.settle(100);
            // A stored -1 shows as the first entry, index 0.
            assertEquals(0, choice(spinner[0], spinner[1]));
        }
    }
}
