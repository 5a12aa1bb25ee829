package com.raldedex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way its user does, with Robolectric as the phone and the backend stand-in
 * in-process: signs in the user of -Dadora.token (tok-ben, a new user, by default), starts
 * SplashActivity, launches what it starts, then turns the screen off and launches the lock screen.
 * Each screen's texts are printed and its picture written to target/screens/. Not part of the test
 * run: mvn -B test -Dtest=PhoneHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class PhoneHost {

    @Test
    public void run() throws Exception {
        AppDriver phone = new AppDriver(System.getProperty("adora.token", AppDriver.NEW_USER));
        try {
            Robolectric.buildActivity(SplashActivity.class).setup();
            show(phone, phone.launchNext(), "1-first-screen");

            phone.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            phone.settle(200);
            show(phone, phone.launchNext(), "2-lock-screen");
        } finally {
            phone.stop();
        }
    }

    private static void show(AppDriver phone, Activity activity, String name) throws Exception {
        phone.settle(2500);
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        for (String text : AppDriver.visibleTexts(decor)) {
            System.out.println("   " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("   picture: " + file.getPath());
    }
}
