/*
 * Drives HomeActivity under Robolectric by clicking menu buttons and reading which activity class
 * each click started. The first test runs logged out: the trainer entry is hidden, the account
 * button leads to login, and a RESULT_OK handed back from LoginActivity makes Home start the
 * account screen. The second test logs in as a customer and then as a trainer, building a fresh
 * Home after each login so the visibility of the trainer and login entries follows the new
 * session.
 */
package de.dallavo.buggyfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import de.dallavo.buggyfit.Blog.BlogActivity;
import de.dallavo.buggyfit.News.NewsActivity;
import de.dallavo.buggyfit.Shop.ShopActivity;
import de.dallavo.buggyfit.Trainer.TrainerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeActivityTest extends AppTestBase {

    private HomeActivity home;

    /**
     * Clicks one button and returns the class name of the activity it started;
     * getNextStartedActivity takes the intent off the queue, so each call sees only its own click.
     */
    private String open(int button) {
        home.findViewById(button).performClick();
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theMenuReachesEveryScreenAndTheAccountAfterTheLogin() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.GONE, home.findViewById(R.id.trainer).getVisibility());

        // buttons and screens are paired by index, so both arrays must keep the same order and
        // length.
        int[] buttons = {R.id.courses, R.id.myCourses, R.id.shop, R.id.coupon, R.id.news, R.id.blog, R.id.login, R.id.support, R.id.about};
        Class<?>[] screens = {CourseFilterActivity.class, MyCoursesActivity.class, ShopActivity.class, CouponActivity.class,
                NewsActivity.class, BlogActivity.class, LoginActivity.class, SupportActivity.class, AboutActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(screens[i].getName(), open(buttons[i]));
        }

        assertEquals(LoginActivity.class.getName(), open(R.id.account));
        // Plays the login screen returning RESULT_OK to Home, which then starts the account
        // screen.
        shadowOf(home).receiveResult(new Intent(home, LoginActivity.class), Activity.RESULT_OK, null);
        assertEquals(AccountActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        assertTrue(screenText(Robolectric.buildActivity(AboutActivity.class).setup().get()).contains("Version 2.3.4"));
    }

    @Test
    public void theTrainerViewIsOfferedToTrainersOnly() {
        loginAs("anna", "anna123");
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.GONE, home.findViewById(R.id.trainer).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.login).getVisibility());
        assertEquals(AccountActivity.class.getName(), open(R.id.account));

        loginAs("trainer", "trainer123");
        // Home is built again after the second login, because the trainer entry's visibility is
        // set when the activity is created.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(TrainerActivity.class.getName(), open(R.id.trainer));
    }
}
