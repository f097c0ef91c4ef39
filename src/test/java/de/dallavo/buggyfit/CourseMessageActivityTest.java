/*
 * Tests the path from a notification into a course message. The splash, given a course id as a
 * text extra, starts CourseMessageActivity, which shows the free place and a join button. Tapping
 * join books the logged-in user into course 102 and hides the button, and the booking appears in
 * the backend's usedUnitUsers.
 */
package de.dallavo.buggyfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CourseMessageActivityTest extends AppTestBase {

    @Test
    public void theSplashWithACourseIdOpensTheCourseMessageWhichJoinsIt() throws Exception {
        loginAs("anna", "anna123");
        // a notification hands its data over as text
        Intent start = new Intent(context, SplashActivity.class).putExtra("appcourse_id", "102");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, start).setup().get();

        Intent next = nextActivity(splash);
        assertEquals(CourseMessageActivity.class.getName(), next.getComponent().getClassName());
        CourseMessageActivity message = Robolectric.buildActivity(CourseMessageActivity.class, next).setup().get();
        String shown = screenText(message);
        assertTrue(shown, shown.startsWith("FREIER PLATZ\nBuggy-Fit Tiergarten\n"));
        assertTrue(shown, shown.endsWith(", 10:00\nAm Kurs teilnehmen\n"));

        // The join button has no id, so it is taken as the last child of the layout root inside
        // the content frame.
        ViewGroup screen = (ViewGroup) ((ViewGroup) message.findViewById(android.R.id.content)).getChildAt(0);
        View join = screen.getChildAt(screen.getChildCount() - 1);
        join.performClick();
        assertEquals("Du wurdest erfolgreich zum Kurs angemeldet.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, join.getVisibility());
        JSONArray bookings = data().getJSONArray("usedUnitUsers");
        JSONObject last = bookings.getJSONObject(bookings.length() - 1);
        assertEquals(3, last.getInt("user_id"));
        // The booking row refers to the course by the number that was passed as the text "102".
        assertEquals(102, last.getInt("appcourses_id"));
    }
}
