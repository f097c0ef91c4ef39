/*
 * Fills RegistrationActivity's form, presses register and reads the outcome from the latest toast,
 * the next started activity and the backend users table. Before each test the public tables are
 * synced, a region is chosen, the form is filled with a valid user and both consent boxes are
 * ticked, so each test changes only the fields it checks. The tests cover a sign-up that logs the
 * user in and opens Home, the form's validation messages in the order they are checked, failing
 * server calls for the profile, the login and the course sign-in, and the refusal of a taken
 * username or email.
 */
package de.dallavo.buggyfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import de.dallavo.buggyfit.database.DBQuerys;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RegistrationActivityTest extends AppTestBase {

    private RegistrationActivity registration;

    @Before
    public void openTheForm() {
        // The public tables are synced before the activity is built, so the form opens on the
        // synced data and position 0 of the region selection exists.
        syncPublicTables();
        registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        select(registration.findViewById(R.id.regionselect), 0);
        fill("Mia", "Meier", "mia@example.org", "0151 3000001", "mia", "geheim1", "geheim1");
        ((CheckBox) registration.findViewById(R.id.agb)).setChecked(true);
        ((CheckBox) registration.findViewById(R.id.privacy)).setChecked(true);
    }

    private void fill(String... values) {
        // ids and values pair by position: first name, last name, email, mobile, username,
        // password and repeated password; fewer than seven values throws
        // ArrayIndexOutOfBoundsException.
        int[] ids = {R.id.firstname, R.id.lastname, R.id.email, R.id.mobile, R.id.username, R.id.pass1, R.id.pass2};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) registration.findViewById(ids[i])).setText(values[i]);
        }
    }

    private String register() {
        // Resetting the toast log first makes the returned text come from this click only, or null
        // when the click showed no toast.
        ShadowToast.reset();
        registration.findViewById(R.id.register_button).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aNewUserIsCreatedLoggedInAndHomeOpens() throws Exception {
        // Position 1 of the region selection, which the new user's region_marker of 102 below
        // reflects.
        select(registration.findViewById(R.id.regionselect), 1);
        register();

        Intent home = nextActivity(registration);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // a customer is not offered the trainer view
        assertEquals(View.GONE, Robolectric.buildActivity(HomeActivity.class, home).setup().get().findViewById(R.id.trainer).getVisibility());
        JSONArray users = data().getJSONArray("users");
        JSONObject mia = users.getJSONObject(users.length() - 1);
        assertEquals("mia", mia.getString("username"));
        assertEquals(102, mia.getInt("region_marker"));
        AppPreference app = AppPreference.getInstance(context);
        assertTrue(app.getLogin());
        assertEquals(mia.getString("id"), app.getUserId());
        // The local users table holds exactly one row, the new user's.
        assertEquals(1, new DBQuerys(context).numberOfRows("users"));
    }

    @Test
    public void theFormChecksAnswerWithTheirMessage() {
        ((CheckBox) registration.findViewById(R.id.privacy)).setChecked(false);
        assertEquals("Du musst die AGB und Datenschutzbestimmungen akzeptieren.", register());
        ((CheckBox) registration.findViewById(R.id.privacy)).setChecked(true);

        // The last name is left empty; by the message, only the phone field may stay blank.
        fill("Mia", "", "mia@example.org", "0151 3000001", "mia", "geheim1", "geheim1");
        assertEquals("Es müssen alle Felder, außer Telefon, ausgefüllt werden.", register());

        fill("Mia", "Meier", "mia@example", "0151 3000001", "mia", "geheim1", "geheim1");
        assertEquals("Keine gültige E-Mail Adresse.", register());

        // a top-level domain may be longer than four letters
        fill("Mia", "Meier", "mia@example.online", "0151 3000001", "mia", "geheim1", "geheim2");
        // The address is valid now, so the differing repeated password is the check that fails.
        assertEquals("Die Passwörter sind nicht identisch.", register());
    }

    @Test
    public void aFailedRequestAfterTheFormIsReported() throws Exception {
        // getProfile fails twice, once for the profile fetch after registering and once for the
        // direct login below, and addUserTrainer fails once for the course sign-in.
        backend("POST", "/__data", "{\"faults\": {\"users/getProfile\": {\"status\": 500, \"times\": 2},"
                + " \"used-unit-users/addUserTrainer\": {\"status\": 500, \"times\": 1}}}");
        // the new user's profile
        register();
        // The profile error arrives asynchronously, hence the wait; afterwards the register button
        // is still clickable.
        waitFor(() -> "Es ist ein Fehler aufgetreten!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(registration.findViewById(R.id.register_button).isClickable());
        // the login after registering
        registration.login("mia", "geheim1");
        assertEquals("Es ist ein Fehler beim Einloggen aufgetreten!", ShadowToast.getTextOfLatestToast());
        // a trainer's new member signed into the course
        registration.signinCourse("3", 203);
        assertEquals("Es ist ein Fehler beim Eintragen in den Kurs aufgetreten!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTakenNameOrEmailIsRefused() throws Exception {
        int users = data().getJSONArray("users").length();
        // The first pair reuses a taken username with a new email, the second a new username with
        // a taken email; both must be refused.
        for (String[] taken : new String[][]{{"anna", "mia@example.org"}, {"mia", "anna@example.org"}}) {
            fill("Mia", "Meier", taken[1], "0151 3000001", taken[0], "geheim1", "geheim1");
            register();
            waitFor(() -> "Der Benutzer mit dem Benutzername oder der Email existiert bereits".equals(ShadowToast.getTextOfLatestToast()));
        }
        // The users table keeps its length and no activity was started, so neither attempt created
        // an account.
        assertEquals(users, data().getJSONArray("users").length());
        assertEquals(null, shadowOf(registration).getNextStartedActivity());
    }
}
