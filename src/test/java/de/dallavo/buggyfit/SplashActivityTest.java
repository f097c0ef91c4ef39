/*
 * Runs SplashActivity against the backend in four situations: a normal sync, an app older than the
 * backend's version, a disabled state, and no network. startSplashAndWait returns once the splash
 * has settled in one of three ways: it showed the close button, showed the store button, or
 * started the next activity. Each test then checks which of these happened and what the progress
 * text says.
 */
package de.dallavo.buggyfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import de.dallavo.buggyfit.database.DBQuerys;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends AppTestBase {

    private SplashActivity splash;

    private void startSplashAndWait() {
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> splash.findViewById(R.id.closeApp).getVisibility() == View.VISIBLE
                || splash.findViewById(R.id.toStore).getVisibility() == View.VISIBLE
                || shadowOf(splash).peekNextStartedActivity() != null);
    }

    private String progressText() {
        return ((TextView) splash.findViewById(R.id.progressText)).getText().toString();
    }

    @Test
    public void syncsThePublicTablesAndOpensHome() throws Exception {
        startSplashAndWait();

        assertEquals(HomeActivity.class.getName(), nextActivity(splash).getComponent().getClassName());
        // back from Home doesn't return to the splash
        assertTrue(splash.isFinishing());
        DBQuerys db = new DBQuerys(context);
        // Compares the local row count with the backend's table by table, passing the table name
        // as the message so a mismatch names it.
        for (String table : new String[]{"appcourses", "images", "items", "news", "shopcategories", "shops", "types"}) {
            assertEquals(table, data().getJSONArray(table).length(), db.numberOfRows(table));
        }
        assertEquals("Buggy-Fit Tiergarten", db.getCourseTitle(101));
        assertTrue(db.courseHasIBAN(104));
        // The progress text counts the seven public tables listed above.
        assertTrue(progressText().startsWith("Daten 7 von 7 geladen..."));
    }

    @Test
    public void anOldVersionShowsTheUpdateHintAndCanBeIgnored() throws Exception {
        // Version 80 makes the installed app count as outdated, so the splash stops with the
        // update hint instead of opening Home.
        backend("POST", "/__data", "{\"status\": {\"state\": \"enabled\", \"version\": 80, \"message\": \"\"}}");
        startSplashAndWait();

        assertTrue(progressText().startsWith("Bitte aktualisiere die App"));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ignore).getVisibility());
        splash.findViewById(R.id.ignore).performClick();
        assertEquals(HomeActivity.class.getName(), nextActivity(splash).getComponent().getClassName());
    }

    @Test
    public void aDisabledStateShowsTheMessageAndTheCloseButton() throws Exception {
        // In the disabled state the backend's message replaces the progress text exactly, and only
        // the close button leads on.
        backend("POST", "/__data", "{\"status\": {\"state\": \"disabled\", \"version\": 79, \"message\": \"Wartungsarbeiten bis 12 Uhr\"}}");
        startSplashAndWait();

        assertEquals("Wartungsarbeiten bis 12 Uhr", progressText());
        splash.findViewById(R.id.closeApp).performClick();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutNetworkShowsConnectionErrorAndOpensHome() {
        // No wait is needed: with no active network the next activity is already started when
        // setup returns, and the progress text shows the connection error.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(HomeActivity.class.getName(), nextActivity(splash).getComponent().getClassName());
        assertEquals(context.getString(R.string.error_connection), progressText());
    }
}
