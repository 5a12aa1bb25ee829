/*
 * Picks the first screen from the stored wizard status and then closes itself. UserProfile must be
 * loaded before the status is read.
 */
package com.raldedex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens the main screen once the wizard is finished (status 0), or the wizard on its
 * stored 1-based page, page 1 when none is stored.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status read below comes from the profile loaded here.
        UserProfile.loadUser(getApplicationContext());

        int wizardStatus = UserProfile.getWizardStatus();
        Intent intent;
        if (wizardStatus == 0) {
            intent = new Intent(this, AdoraActivity.class);
        } else {
            intent = new Intent(this, WizardActivity.class);
            // A status below 0 opens page 1, e.g. -1 gives 1, while 3 opens page 3.
            intent.putExtra("status", wizardStatus > 0 ? wizardStatus : 1);
        }
        startActivity(intent);
        // Finishing keeps the launcher out of the back stack, so back never returns to it.
        finish();
    }
}
