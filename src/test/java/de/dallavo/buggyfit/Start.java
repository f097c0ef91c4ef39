package de.dallavo.buggyfit;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app from SplashActivity, with the backend stand-in up, until HomeActivity shows and
 * prints what each screen shows. Not a test: run it with stubs/run mvn -B -q test -Dtest=Start
 */
public class Start extends AppTestBase {

    @Test
    public void start() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity home = Robolectric.buildActivity(HomeActivity.class, nextActivity(splash)).setup().get();
        System.out.println("== SplashActivity\n" + screenText(splash) + "\n== HomeActivity\n" + screenText(home));
    }
}
