/*
 * Opens MyCoursesActivity for the logged-in user and turns its table into a short string of
 * section headers and course ids, so a test can check both which courses appear and their order.
 * Upcoming courses sit under one header and past ones under the other, and a region_id extra
 * limits the list to one region. Leaving an upcoming course goes through a confirmation dialog,
 * sets the booking's status to 1 in the backend data and reloads the list.
 */
package de.dallavo.buggyfit;

import static de.dallavo.buggyfit.CourseSearchActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.util.StringJoiner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MyCoursesActivityTest extends AppTestBase {

    private MyCoursesActivity myCourses(Intent intent) {
        MyCoursesActivity mine = Robolectric.buildActivity(MyCoursesActivity.class, intent).setup().get();
        // The table is filled asynchronously; waiting until the progress text is hidden makes sure
        // it is complete before any test reads it.
        waitFor(() -> mine.findViewById(R.id.progress_text).getVisibility() == View.GONE);
        return mine;
    }

    /** The table's rows as "header" or course row, in order, e.g. "A 101 103 V 105". */
    private static String rows(MyCoursesActivity mine) throws Exception {
        ViewGroup table = mine.findViewById(R.id.tableContent);
        StringJoiner rows = new StringJoiner(" ");
        for (int i = 0; i < table.getChildCount(); i++) {
            View r = table.getChildAt(i);
            if (r instanceof TablerowDivider) {
                // A divider row is written as the first letter of its text, "A" for the upcoming
                // header and "V" for the past one.
                rows.add(screenText(r).substring(0, 1));
            } else {
                // A course row is found by comparing the view with row(mine, id) for each id in
                // this list; a row for any other course is left out of the string.
                for (int course : new int[]{101, 102, 103, 104, 105, 201, 202, 203, 204}) {
                    if (row(mine, course) == r) {
                        rows.add(String.valueOf(course));
                    }
                }
            }
        }
        return rows.toString();
    }

    @Test
    public void showsUpcomingAndPastCoursesOfAllRegionsOrOne() throws Exception {
        loginAs("anna", "anna123");

        MyCoursesActivity all = myCourses(new Intent(context, MyCoursesActivity.class));
        assertTrue(screenText(all).contains("Anstehende Kurse\n") && screenText(all).contains("Vergangene Kurse\n"));
        assertEquals("A 101 103 V 204 105", rows(all));
        // a past course can't be left
        assertFalse(row(all, 105).hasOnClickListeners());

        MyCoursesActivity berlin = myCourses(new Intent(context, MyCoursesActivity.class).putExtra("region_id", 1));
        // Region 2's course 204 is dropped here; in region 2 below only 204 remains and the
        // upcoming header still shows with no row under it.
        assertEquals("A 101 103 V 105", rows(berlin));
        MyCoursesActivity hamburg = myCourses(new Intent(context, MyCoursesActivity.class).putExtra("region_id", 2));
        assertEquals("A V 204", rows(hamburg));
    }

    @Test
    public void leavingAnUpcomingCourseCancelsItAndReloadsTheList() throws Exception {
        loginAs("anna", "anna123");
        MyCoursesActivity mine = myCourses(new Intent(context, MyCoursesActivity.class));

        row(mine, 101).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Möchtest du dich von diesem Kurs abmelden?", shadowOf(confirm).getMessage().toString());
        CourseSearchActivityTest.yes(confirm);

        assertEquals("Du wurdest vom Kurs abgemeldet.", ShadowToast.getTextOfLatestToast());
        JSONArray bookings = data().getJSONArray("usedUnitUsers");
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject b = bookings.getJSONObject(i);
            if (b.getInt("user_id") == 3 && b.getInt("appcourses_id") == 101) {
                assertEquals(1, b.getInt("status"));
            }
        }
        // Cancelling reloads the list, so wait again before reading it; 101 must now be gone.
        waitFor(() -> mine.findViewById(R.id.progress_text).getVisibility() == View.GONE);
        assertEquals("A 103 V 204 105", rows(mine));
    }
}
