/*
 * Robolectric tests of the lock screen: the screen-off broadcast starts UnlockScreenActivity, the
 * sponsor loads and enables the actions, drops on the targets send answers, see-later keeps the ad
 * locally, unlock logs an analytics hit, and share sends the image's URL. Drops are faked with a
 * DragEvent built through reflection. Native graphics mode gives drawn bitmaps real pixels, which
 * are compared with a fixed colour.
 */
package com.raldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.DragEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnlockScreenActivityTest {

    /**
     * ARGB value expected at the sample point that centrePixel reads from the sponsor image.
     */
    private static final int SPONSOR_1_COLOUR = 0xFF00838F;

    private AppDriver phone;
    private UnlockScreenActivity lock;

    @Before
    public void signIn() throws Exception {
        phone = new AppDriver(AppDriver.FINISHED_USER);
    }

    @After
    public void stop() {
        phone.stop();
    }

    /** The screen goes off, and the phone launches what that starts. */
    private void lockThePhone() throws Exception {
        phone.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        phone.settle(50);
        // launchNext starts the activity the broadcast asked for and returns it, so lock is set
        // only after the settle.
        lock = phone.launchNext();
    }

    private void waitForSponsor() throws Exception {
        // The like target being enabled is the sign that a sponsor has arrived.
        phone.waitFor("the sponsor", () -> lock.findViewById(R.id.iv_like).isEnabled());
    }

    /** Android's drop here: the dragged Adora icon enters the target. */
    private void dropOn(int target) {
        // DragEvent has no public constructor, so one is built by reflection with only mAction
        // set; entering the target is enough to trigger its action.
        DragEvent event = ReflectionHelpers.callConstructor(DragEvent.class);
        ReflectionHelpers.setField(event, "mAction", DragEvent.ACTION_DRAG_ENTERED);
        lock.findViewById(target).dispatchDragEvent(event);
    }

    private static int centrePixel(ImageView view) {
        BitmapDrawable drawable = (BitmapDrawable) view.getDrawable();
        // Samples the pixel at half the width, two rows above the bottom edge; a 100x50 bitmap
        // gives (50, 48). Callers first check for BitmapDrawable, since the cast throws otherwise.
        return drawable.getBitmap().getPixel(drawable.getBitmap().getWidth() / 2, drawable.getBitmap().getHeight() - 2);
    }

    @Test
    public void screenOffStartsTheLockScreen() throws Exception {
        phone.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        phone.settle(50);
        Intent started = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(UnlockScreenActivity.class.getName(), started.getComponent().getClassName());
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from outside an
        // activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void sponsorImageLoadsAndEnablesTheActions() throws Exception {
        lockThePhone();
        waitForSponsor();
        for (int id : new int[]{R.id.iv_like, R.id.iv_share, R.id.iv_see_later, R.id.iv_dislike}) {
            assertTrue(lock.findViewById(id).isEnabled());
        }
        ImageView image = (ImageView) lock.findViewById(R.id.imageBG);
        phone.waitFor("the sponsor's image", () -> image.getDrawable() instanceof BitmapDrawable
                && centrePixel(image) == SPONSOR_1_COLOUR);
    }

    @Test
    public void withNoSponsorLeftOnlyUnlockWorks() throws Exception {
        // Sponsor ids 1 and 2 are both answered before the lock opens, which this test treats as
        // leaving no sponsor to show.
        for (int id = 1; id <= 2; id++) {
            phone.call("setSponsorUsuario", new JSONObject().put("token", AppDriver.FINISHED_USER)
                    .put("id_sponsor", id).put("status", "like"));
        }
        lockThePhone();
        // A fixed settle is used because nothing gets enabled for waitFor to watch.
        phone.settle(500);
        assertFalse(lock.findViewById(R.id.iv_like).isEnabled());
        dropOn(R.id.iv_like);
        phone.settle(200);
        // A drop on the disabled like target does not close the screen; only unlock does.
        assertFalse(lock.isFinishing());
        dropOn(R.id.iv_unlock);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void likeAndDislikeAreStoredAndCloseTheScreen() throws Exception {
        lockThePhone();
        waitForSponsor();
        dropOn(R.id.iv_like);
        phone.waitFor("the screen to close", lock::isFinishing);
        // Answers are stored by sponsor id; the second lock shows sponsor 2 because 1 is already
        // answered.
        assertEquals("like", phone.server.user(AppDriver.FINISHED_USER).getJSONObject("answers").getString("1"));

        lockThePhone();
        waitForSponsor();
        dropOn(R.id.iv_dislike);
        phone.waitFor("the screen to close", lock::isFinishing);
        // A dislike is stored as "unlike".
        assertEquals("unlike", phone.server.user(AppDriver.FINISHED_USER).getJSONObject("answers").getString("2"));
    }

    @Test
    public void seeLaterKeepsTheAdOnceAndSavedAdsShowsIt() throws Exception {
        lockThePhone();
        waitForSponsor();
        dropOn(R.id.iv_see_later);
        // Dropped twice on purpose: the ad is kept once, and the screen stays open.
        dropOn(R.id.iv_see_later);
        assertFalse(lock.isFinishing());
        // Saved ads are kept locally as JSON under UserProfile, with a "sponsor" array.
        JSONArray saved = new JSONObject(UserProfile.getAdvs()).getJSONArray("sponsor");
        assertEquals(1, saved.length());
        assertEquals("1", saved.getJSONObject(0).getString("id_sponsor"));

        // The main screen is built directly, not through the splash.
        AdoraActivity main = Robolectric.buildActivity(AdoraActivity.class).setup().get();
        phone.settle(200);
        main.findViewById(R.id.layout_btn_saved_ads).performClick();
        // The saved ads grid may not exist yet, hence the null check before counting its children.
        phone.waitFor("the saved ads", () -> main.findViewById(R.id.interest) != null
                && ((GridView) main.findViewById(R.id.interest)).getChildCount() == 1);
        GridView grid = (GridView) main.findViewById(R.id.interest);
        // For a saved ad, the label in the grid cell shows a date.
        assertEquals("2027-01-31", ((TextView) grid.getChildAt(0).findViewById(R.id.interest_name)).getText().toString());
        ImageView image = (ImageView) grid.getChildAt(0).findViewById(R.id.imageBG);
        phone.waitFor("the ad's image", () -> image.getDrawable() instanceof BitmapDrawable
                && centrePixel(image) == SPONSOR_1_COLOUR);
    }

    @Test
    public void unlockSendsTheAnalyticsEventAndBackDoesNotClose() throws Exception {
        lockThePhone();
        lock.onBackPressed();
        assertFalse(lock.isFinishing());
        // The log is cleared so get(0) is the hit sent by the unlock.
        ShadowLog.clear();
        dropOn(R.id.iv_unlock);
        assertTrue(lock.isFinishing());
        String hit = ShadowLog.getLogsForTag("GoogleAnalytics").get(0).msg;
        // The hit must name the screen plus the event's action and category.
        assertTrue(hit, hit.contains("screen=Unlock_Screen") && hit.contains("ea=Unlock") && hit.contains("ec=Unlock"));
    }

    @Test
    public void shareSendsTheSponsorImage() throws Exception {
        lockThePhone();
        waitForSponsor();
        dropOn(R.id.iv_share);
        // The share is started from the lock activity, so it is read from the activity's shadow.
        Intent share = shadowOf(lock).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the server's base URL followed by the sponsor image's path.
        assertEquals(phone.server.baseUrl() + "images/sponsor1.png", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
