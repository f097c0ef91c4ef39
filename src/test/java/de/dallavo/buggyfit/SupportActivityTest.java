/*
 * Exercises SupportActivity's bug form and its reload menu item against the backend. A fresh
 * activity is built before each test. Sent reports are read back from the backend's bugs table,
 * and the reload is judged by its progress text and the local course rows.
 */
package de.dallavo.buggyfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import de.dallavo.buggyfit.database.DBQuerys;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SupportActivityTest extends AppTestBase {

    private SupportActivity support;

    @Before
    public void open() {
        support = Robolectric.buildActivity(SupportActivity.class).setup().get();
    }

    @Test
    public void aBugReportReachesTheBackendAndClearsTheForm() throws Exception {
        ((EditText) support.findViewById(R.id.contact)).setText("mia@example.org");
        ((EditText) support.findViewById(R.id.description)).setText("Der Kurs fehlt");
        support.findViewById(R.id.sendBug).performClick();

        JSONArray bugs = data().getJSONArray("bugs");
        JSONObject bug = bugs.getJSONObject(bugs.length() - 1);
        assertEquals("mia@example.org", bug.getString("contact"));
        assertEquals("Der Kurs fehlt", bug.getString("description"));
        // Without a login the report carries the user id as the string "-1".
        assertEquals("-1", bug.getString("user_id"));
        // Only the start of the version string is fixed, so only that prefix is checked.
        assertTrue(bug.getString("version").startsWith("Android 0 79"));
        assertEquals("", ((EditText) support.findViewById(R.id.description)).getText().toString());
        assertEquals("", ((EditText) support.findViewById(R.id.contact)).getText().toString());
    }

    @Test
    public void anEmptyDescriptionAsksForOne() throws Exception {
        support.findViewById(R.id.sendBug).performClick();

        assertEquals("Bitte gebe eine kurze Beschreibung des Problems ein.", ShadowToast.getTextOfLatestToast());
        // An empty description sends nothing, so the bugs table stays empty.
        assertEquals(0, data().getJSONArray("bugs").length());
    }

    @Test
    public void theMenuReloadsAllTables() {
        shadowOf(support).clickMenuItem(R.id.reloadDatabase);
        // The reload begins only after the confirmation's positive button; idle runs the work that
        // click posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        TextView progress = support.findViewById(R.id.progress_text);
        waitFor(() -> progress.getText().toString().startsWith("Daten 7 von 7 geladen"));
        // After the reload the local appcourses table holds 10 rows.
        assertEquals(10, new DBQuerys(context).numberOfRows("appcourses"));
    }
}
