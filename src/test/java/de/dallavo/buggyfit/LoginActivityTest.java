/*
 * Logs in through loginAs and checks the outcome: the right password finishes LoginActivity with
 * RESULT_OK, fills the AppPreference session fields and the local tables that DBQuerys reads,
 * while a wrong one shows the wrong_login toast and leaves the activity open and the session
 * logged out.
 */
package de.dallavo.buggyfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import de.dallavo.buggyfit.database.DBQuerys;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void theRightPasswordStoresTheProfileAndTheUserTables() {
        LoginActivity login = loginAs("anna", "anna123");

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        AppPreference app = AppPreference.getInstance(context);
        assertTrue(app.getLogin());
        assertEquals("3", app.getUserId());
        assertEquals("Anna", app.getFirstname());
        assertEquals(5, app.getRole());
        // the seed gives Anna 10 units in Berlin, 3 of them booked
        assertEquals(7, new DBQuerys(context).countCards(3, 1));
    }

    @Test
    public void aWrongPasswordSaysSoAndStaysLoggedOut() {
        LoginActivity login = loginAs("anna", "falsch");

        assertEquals(context.getString(R.string.wrong_login), ShadowToast.getTextOfLatestToast());
        // isFinishing stays false, so a failed login does not close the screen.
        assertFalse(login.isFinishing());
        assertFalse(AppPreference.getInstance(context).getLogin());
    }
}
