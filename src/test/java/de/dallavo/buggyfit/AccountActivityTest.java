/*
 * Robolectric tests of the account screen for a logged-in user. Each test starts from a login and
 * waits until the account activity's menu exists. The tests cover the shown profile and the card
 * counts per region, editing and saving through the options menu, and a reported error when the
 * backend is told to fail. They also check the intent a region row starts. Saved changes are
 * checked both on screen and in the backend's data.
 */
package de.dallavo.buggyfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountActivityTest extends AppTestBase {

    private AccountActivity account;

    @Before
    public void openTheAccountOfAnna() {
        loginAs("anna", "anna123");
        account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // The tests click menu items, and they read texts that are only filled in after loading,
        // so they wait until the activity's menu field is set.
        waitFor(() -> account.menu != null);
    }

    /**
     * Reads a TextView's text by id. An id of another view type throws ClassCastException, and an
     * id not in the current layout throws NullPointerException.
     */
    private String text(int id) {
        return ((TextView) account.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheProfileAndTheCourseCardsPerRegion() {
        assertEquals("Anna", text(R.id.firstname));
        assertEquals("Beispiel", text(R.id.lastname));
        assertEquals("0151 2000003", text(R.id.mobile));
        assertTrue(((CheckBox) account.findViewById(R.id.newsletter)).isChecked());
        // 10 bought and 3 booked in Berlin, 5 bought and 1 booked in Hamburg
        assertEquals("Berlin\n7\nHamburg\n4\n", screenText(account.findViewById(R.id.tableContent)));
    }

    @Test
    public void savingTheEditedProfileChangesTheUserOnTheBackend() throws Exception {
        // Edit mode is entered first, so the *Edit fields set below are the ones that Save reads.
        shadowOf(account).clickMenuItem(R.id.edit);
        ((EditText) account.findViewById(R.id.firstnameEdit)).setText("Annette");
        ((EditText) account.findViewById(R.id.mobileEdit)).setText("0170 555");
        ((CheckBox) account.findViewById(R.id.newsletterEdit)).setChecked(false);
        shadowOf(account).clickMenuItem(R.id.save);
        // Waits until the view-mode first name field is present again, which marks that saving has
        // ended.
        waitFor(() -> account.findViewById(R.id.firstname) != null);

        assertEquals("Annette", text(R.id.firstname));
        assertEquals("0170 555", text(R.id.mobile));
        assertFalse(((CheckBox) account.findViewById(R.id.newsletter)).isChecked());
        // Index 2 of the backend's users array is the logged-in user's record in the seed data.
        JSONObject anna = data().getJSONArray("users").getJSONObject(2);
        assertEquals("Annette", anna.getString("firstname"));
        assertEquals("Beispiel", anna.getString("lastname"));
        // The cleared newsletter box is stored as subscribe 0.
        assertEquals(0, anna.getInt("subscribe"));
    }

    @Test
    public void aFailedSaveOrProfileRequestIsReported() throws Exception {
        // Tells the backend to answer the next request to each of these two paths with status 500,
        // once each. Both the save and the profile request therefore fail.
        backend("POST", "/__data", "{\"faults\": {\"apiBuggy.php\": {\"status\": 500, \"times\": 1},"
                + " \"users/getProfile\": {\"status\": 500, \"times\": 1}}}");
        shadowOf(account).clickMenuItem(R.id.edit);
        ((EditText) account.findViewById(R.id.firstnameEdit)).setText("Annette");
        shadowOf(account).clickMenuItem(R.id.save);
        waitFor(() -> account.findViewById(R.id.firstname) != null);

        assertEquals("Es ist ein Fehler aufgetreten. Überprüfe deine Internetverbindung oder versuche es später erneut.",
                ShadowToast.getTextOfLatestToast());
        // Neither the screen nor the backend keeps the edited first name after the failed save.
        assertEquals("Anna", text(R.id.firstname));
        assertEquals("Anna", data().getJSONArray("users").getJSONObject(2).getString("firstname"));
    }

    @Test
    public void aRegionRowOpensMyCoursesForThatRegion() {
        LinearLayout rows = account.findViewById(R.id.tableContent);
        // Child 1 is the second region row, the one shown second in the first test, and its region
        // id is 2.
        rows.getChildAt(1).findViewById(R.id.tableRow).performClick();

        Intent myCourses = shadowOf(account).getNextStartedActivity();
        assertEquals(MyCoursesActivity.class.getName(), myCourses.getComponent().getClassName());
        assertEquals(2, myCourses.getIntExtra("region_id", -1));
    }
}
