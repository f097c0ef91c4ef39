/*
 * Tests TableHandler's two loads, the public tables and those that need a login, using a callback
 * that records success and every error. startLoad begins a load without waiting; load waits for
 * success and requires that no error was reported. The tests change backend data or inject faults,
 * load again, and check the local database, the progress text and the stored preferences. They
 * cover changed rows, rebuilt tables, a version upgrade, login handling, retries and a missing
 * network.
 */
package de.dallavo.buggyfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import de.dallavo.buggyfit.database.DBQuerys;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class TableHandlerTest extends AppTestBase {

    /** What one load reported, and its progress text. */
    private static class Outcome implements TableHandlerCallback {
        final List<String> errors = new ArrayList<>();
        boolean success;
        TextView progress;

        @Override
        public void onSuccess() {
            success = true;
        }

        @Override
        public void onError(String message) {
            errors.add(message);
        }
    }

    private Outcome startLoad(boolean authorized) {
        Outcome outcome = new Outcome();
        outcome.progress = new TextView(context);
        TableHandler handler = new TableHandler(context, null, outcome.progress, false);
        if (authorized) {
            handler.getAllAuthorizedTables(outcome);
        } else {
            handler.getAllUnauthorizedTables(outcome);
        }
        return outcome;
    }

    private Outcome load(boolean authorized) {
        Outcome outcome = startLoad(authorized);
        waitFor(() -> outcome.success);
        // Comparing with an empty list puts any reported errors into the failure message.
        assertEquals(new ArrayList<String>(), outcome.errors);
        return outcome;
    }

    private String location(DBQuerys db, int course) throws Exception {
        return db.getEntrie("appcourses", course).getString("location");
    }

    @Test
    public void laterLoadsFetchChangedRowsAndAVersionUpgradeReloadsAll() throws Exception {
        DBQuerys db = new DBQuerys(context);
        syncPublicTables();
        // The local edit of course 101 never reaches the backend, so the next load shows whether
        // an unchanged row is left as it is.
        db.executeQuery("UPDATE appcourses SET location = 'lokal' WHERE id = 101");
        JSONArray courses = data().getJSONArray("appcourses");
        // Only course 102 gets a new modified value, so only it should be fetched again.
        courses.getJSONObject(1).put("location", "Neuer Treffpunkt").put("modified", "@1");
        backend("POST", "/__data", new JSONObject().put("appcourses", courses).toString());

        syncPublicTables();
        assertEquals("Neuer Treffpunkt", location(db, 102));
        assertEquals("lokal", location(db, 101));
        // news are replaced, not added to
        assertEquals(3, db.numberOfRows("news"));

        // A stored version of 23 makes the next load reload everything: course 101 gets its
        // backend location back, and afterwards the stored version reads 24.
        AppPreference.getInstance(context).setVersion(23);
        syncPublicTables();
        assertEquals("Tiergarten, Eingang Großer Stern", location(db, 101));
        assertEquals(24, AppPreference.getInstance(context).getVersion());
    }

    @Test
    public void aTableWhoseColumnsChangedIsRebuiltWithThem() throws Exception {
        DBQuerys db = new DBQuerys(context);
        syncPublicTables();
        // The local title edit shows whether the rows were fetched again: after the rebuild each
        // title equals the backend's again.
        db.executeQuery("UPDATE types SET title = 'lokal'");
        JSONArray types = data().getJSONArray("types");
        for (int i = 0; i < types.length(); i++) {
            // Every row gains a hint column the local table does not have yet.
            types.getJSONObject(i).put("modified", "@1").put("hint", "Hinweis " + i);
        }
        backend("POST", "/__data", new JSONObject().put("types", types).toString());

        syncPublicTables();
        assertEquals(types.length(), db.numberOfRows("types"));
        JSONObject type = db.getEntrie("types", types.getJSONObject(0).getInt("id"));
        assertEquals("Hinweis 0", type.getString("hint"));
        assertEquals(types.getJSONObject(0).getString("title"), type.getString("title"));
    }

    @Test
    public void theStoredLoginDecidesBetweenUserTablesAndThePublicOnes() throws Exception {
        AppPreference app = AppPreference.getInstance(context);
        app.setLogin(true);
        app.setUsername("trainer");
        app.setPassword("trainer123");
        Outcome outcome = load(true);
        // A trainer login loads 12 tables, five more than the seven public ones, and stores role
        // 3.
        assertTrue(outcome.progress.getText().toString().startsWith("Daten 12 von 12 geladen..."));
        assertEquals(3, app.getRole());
        // a trainer gets the users of the allowed regions
        assertTrue(new DBQuerys(context).numberOfRows("users") > 1);

        // a failed profile request doesn't log out; a handler may have no progress text
        backend("POST", "/__data", "{\"faults\": {\"users/getProfile\": {\"status\": 500, \"times\": 1}}}");
        Outcome kept = new Outcome();
        // A null progress view still lets the load reach success.
        new TableHandler(context, null, null, false).getAllAuthorizedTables(kept);
        waitFor(() -> kept.success);
        assertTrue(app.getLogin());
        assertEquals("trainer", app.getUsername());
        assertEquals(3, app.getRole());

        // With a wrong password the load falls back to the 7 public tables and resets login to
        // false, the name to empty and the role to -1.
        app.setPassword("falsch");
        outcome = load(true);
        assertTrue(outcome.progress.getText().toString().startsWith("Daten 7 von 7 geladen..."));
        assertFalse(app.getLogin());
        assertEquals("", app.getUsername());
        assertEquals(-1, app.getRole());
    }

    @Test
    public void aFailedRequestIsRetriedOnceThenReportedAndTheLoadDoesNotComplete() throws Exception {
        // appcourses fails once, while types and items fail three times each; only types sends a
        // message with its error.
        backend("POST", "/__data", "{\"faults\": {"
                + "\"appcourses.json\": {\"status\": 500, \"times\": 1},"
                + "\"types.json\": {\"status\": 503, \"times\": 3, \"msg\": \"Wartungsarbeiten\"},"
                + "\"items.json\": {\"status\": 500, \"times\": 3}}}");
        Outcome outcome = startLoad(false);
        // Two errors come from types and items, each failing twice; appcourses recovers on its
        // retry, so 5 of 7 tables arrive.
        waitFor(() -> outcome.errors.size() == 2 && outcome.progress.getText().toString().startsWith("Daten 5 von 7"));
        // Idling another second lets any late retry or callback run before success is checked to
        // still be false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(outcome.success);
        // the server's message, or the unexpected error with the method's code (3 for items)
        assertEquals(Set.of("Wartungsarbeiten", context.getString(R.string.error_unexpected) + "Fehlercode: 31500"),
                new HashSet<>(outcome.errors));
        // the courses failed once and arrived with the retry
        assertEquals(data().getJSONArray("appcourses").length(), new DBQuerys(context).numberOfRows("appcourses"));
        // the types were sent twice, not more
        assertEquals(1, data().getJSONObject("faults").getJSONObject("types.json").getInt("times"));
        // the new version is stored only after the last table arrived
        assertEquals(0, AppPreference.getInstance(context).getVersion());
    }

    @Test
    public void withoutNetworkEveryRequestReportsTheConnectionError() {
        // With no network all seven requests report an error before startLoad returns, so no wait
        // is needed; the last message is the connection error.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Outcome outcome = startLoad(false);

        assertFalse(outcome.success);
        assertEquals(7, outcome.errors.size());
        assertEquals(context.getString(R.string.error_connection), outcome.errors.get(6));
    }
}
