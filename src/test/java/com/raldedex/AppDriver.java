/*
 * Sets up each test's world and then drives it. The constructor starts an AdoraServer on the
 * stubs/server data directory, points URLHelper at it, clears the GPSProvider singleton and stores
 * a sign-in token in UserProfile. Tests then open screens through launchNext or openMainScreen and
 * let work run with waitFor or settle. Both of those alternate looper idling with real sleeps, so
 * AsyncTask requests on other threads can finish. Static helpers read texts, banners and pager
 * pages out of the view tree.
 */
package com.raldedex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldedex.network.RESTClient;
import com.raldedex.network.URLHelper;
import com.raldedex.utils.GPSProvider;
import com.raldedex.views.ViewNotifications;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import server.AdoraServer;

/**
 * Plays the phone for the tests: the backend stand-in in-process, a signed-in user, activities
 * launched as the app starts them, and the main looper run until a condition holds.
 */
public class AppDriver {

    /**
     * Tokens passed to the constructor to sign in; the server's records are looked up by them, as
     * in server.user(token).
     */
    public static final String NEW_USER = "tok-ben";
    public static final String FINISHED_USER = "tok-ana";

    /**
     * Final: restartServer returns a new server but leaves this field on the old one.
     */
    public final AdoraServer server;
    public final Application app = RuntimeEnvironment.getApplication();

    public AppDriver(String token) throws Exception {
        server = AdoraServer.start(0, new File("stubs/server"));
        // A static field, so every later request the app makes goes to this server.
        URLHelper.baseurl = server.baseUrl();
        // Static state outlives a test in the same JVM, so the singleton is cleared to give each
        // test a fresh provider.
        ReflectionHelpers.setStaticField(GPSProvider.class, "instance", null);
        // The profile is loaded before the token is saved into it.
        UserProfile.loadUser(app);
        UserProfile.saveToken(token);
    }

    /** Builds the next activity the app started, as the phone would launch it. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T launchNext() throws Exception {
        // Takes the oldest recorded start request off the application's queue.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        // The class named in the intent decides the activity; the cast is unchecked, so a wrong T
        // shows up as a ClassCastException at the caller.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, post-create and resume, and makes the activity visible.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Opens the main screen as SplashActivity does for a user whose wizard is finished. */
    public AdoraActivity openMainScreen() throws Exception {
        // Status 0 makes SplashActivity pick AdoraActivity.
        UserProfile.saveWizardStatus(0);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // SplashActivity finishes itself, and the intent it started builds the main screen.
        return launchNext();
    }

    /** Starts a new backend on the same data dir and points the app at it. */
    public AdoraServer restartServer() throws Exception {
        // The new server reads the same data directory, so it serves the same records, but it is a
        // separate instance at its own base URL.
        AdoraServer restarted = AdoraServer.start(0, new File("stubs/server"));
        URLHelper.baseurl = restarted.baseUrl();
        return restarted;
    }

    /** Runs the main looper, with the app's background calls going on, until the condition holds. */
    public void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Gives up after 10 s of wall time.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs main-looper tasks due in the next 20 ms, including results that AsyncTask posts
            // back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            // The real sleep lets worker threads make progress before the next check.
            Thread.sleep(20);
        }
        // Fails the test and names what never happened.
        fail("timed out waiting for " + what);
    }

    /** Runs the main looper for a while, for work that has no visible end. */
    public void settle(long millis) throws Exception {
        // Runs for the given wall time; 0 or less runs nothing.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** A call to the backend, as the app makes it. */
    public JSONObject call(String name, JSONObject body) throws Exception {
        // Posts the body to the named endpoint and parses the answer as a JSON object. An error
        // status throws IOException.
        return new JSONObject(RESTClient.execute(server.baseUrl() + name, RESTClient.RequestMethod.POST, body.toString()));
    }

    public JSONObject storedProfile(String token) throws Exception {
        // Throws JSONException when the record has no "profile" object.
        return server.user(token).getJSONObject("profile");
    }

    /** The texts of the shown text views under a view, in screen order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is invisible or gone hides its whole subtree, so its children are skipped
        // too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A text view counts only when it has text and getGlobalVisibleRect reports some part of
        // it on screen.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getGlobalVisibleRect(new Rect())) {
            texts.add(((TextView) view).getText().toString());
        }
        // Depth first, with the parent before its children and children in index order, so the
        // list follows the view tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The text of the last message a notification banner under the view has shown, or null. */
    public static String notification(View view) {
        if (view instanceof ViewNotifications) {
            // The banner's message view is private, so it is read by reflection.
            TextView message = ReflectionHelpers.getField(view, "tvMessage");
            // The text is returned whether or not the banner is showing; an empty message returns
            // "" and ends the search.
            return message == null ? null : message.getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The first banner found depth first wins.
                String text = notification(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    /** The page a FragmentPagerAdapter made for this position of the pager. */
    public static <T extends Fragment> T page(FragmentManager manager, int pagerId, int position) {
        @SuppressWarnings("unchecked")
        T fragment = (T) manager.findFragmentByTag("android:switcher:" + pagerId + ":" + position);
        return fragment;
    }

    public void stop() {
        server.stop();
    }
}
