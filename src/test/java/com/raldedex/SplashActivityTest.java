/*
 * Checks where SplashActivity sends the user by reading the next activity started on the
 * application: the wizard with a status extra, or the main screen. The choice depends on the
 * wizard status stored through UserProfile.
 */
package com.raldedex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * getNextStartedActivity returns null if the splash started nothing, and the callers'
     * getComponent would then throw.
     */
    private Intent routeFromSplash() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void newUserStartsTheWizardOnItsFirstPage() {
        Intent intent = routeFromSplash();
        assertEquals(WizardActivity.class.getName(), intent.getComponent().getClassName());
        // -1 is the default, so a missing extra fails rather than passing by accident.
        assertEquals(1, intent.getIntExtra("status", -1));
    }

    @Test
    public void userHalfWayResumesOnTheStoredPage() {
        // loadUser is called with the application before the status is saved, as each test that
        // stores one does.
        UserProfile.loadUser(RuntimeEnvironment.getApplication());
        UserProfile.saveWizardStatus(3);
        Intent intent = routeFromSplash();
        assertEquals(WizardActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("status", -1));
    }

    @Test
    public void finishedWizardOpensTheMainScreen() {
        UserProfile.loadUser(RuntimeEnvironment.getApplication());
        // Status 0 marks the wizard as finished.
        UserProfile.saveWizardStatus(0);
        assertEquals(AdoraActivity.class.getName(), routeFromSplash().getComponent().getClassName());
    }
}
