/*
 * Saves a pending payment in AppPreference after a login, starts SplashActivity and checks that
 * the start books it in the backend data before Home opens. A course payment from savePayment
 * becomes a usedUnitUsers row plus a users_articles row carrying the payment id; a shop payment
 * from savePaymentItem becomes a users_articles row or a gifts row depending on the boolean
 * passed. A booking that succeeds clears the saved values, while one that fails shows an error and
 * keeps them for the next start.
 */
package de.dallavo.buggyfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PaymentRepairTest extends AppTestBase {

    private AppPreference app;

    /** Starts the app as after an interrupted payment and waits until Home is started. */
    private SplashActivity startApp() {
        // Home must be the next activity whether the booking worked or not, so each test run also
        // checks that the splash moves on.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(), nextActivity(splash).getComponent().getClassName());
        return splash;
    }

    /**
     * Returns the newest row of a backend table, where a booking made by the splash screen is
     * expected to appear.
     */
    private static JSONObject last(String table) throws Exception {
        JSONArray rows = data().getJSONArray(table);
        return rows.getJSONObject(rows.length() - 1);
    }

    @Test
    public void aSavedCoursePaymentIsBookedAndCleared() throws Exception {
        loginAs("anna", "anna123");
        app = AppPreference.getInstance(context);
        app.savePayment("PAY-77", "104");

        startApp();
        assertEquals("Der Kauf wurde erfolgreich nachgetragen!", ShadowToast.getTextOfLatestToast());
        assertEquals(104, last("usedUnitUsers").getInt("appcourses_id"));
        assertEquals(3, last("usedUnitUsers").getInt("user_id"));
        assertEquals("PAY-77", last("users_articles").getString("paymenttype"));
        // Empty strings mean no course payment is pending any more.
        assertEquals("", app.getPayment());
        assertEquals("", app.getPaymentCourse());
    }

    @Test
    public void aSavedShopPaymentIsSentAsAnOrderAndCleared() throws Exception {
        loginAs("anna", "anna123");
        app = AppPreference.getInstance(context);

        // a course card (category 1) goes to users-articles
        app.savePaymentItem("PAY-88", 1, true, "49.5");
        SplashActivity splash = startApp();
        JSONObject article = last("users_articles");
        assertEquals(3, article.getInt("user_id"));
        assertEquals(1, article.getInt("item_id"));
        assertEquals("PAY-88", article.getString("paymenttype"));
        assertEquals("49.5", article.getString("price"));
        // For a shop payment the result message is read from the splash screen's text, not from a
        // toast.
        assertTrue(screenText(splash).contains("Der Kauf wurde erfolgreich nachgetragen!"));
        assertEquals("", app.getPayment());
        // -1 means no shop item is pending.
        assertEquals(-1, app.getPaymentItem());

        // a gift (category 2) goes to gifts
        app.savePaymentItem("PAY-99", 3, false, "55.0");
        startApp();
        JSONObject gift = last("gifts");
        assertEquals(3, gift.getInt("bought_by"));
        assertEquals(3, gift.getInt("item_id"));
        assertEquals("PAY-99", gift.getString("paymenttype"));
        assertEquals(-1, app.getPaymentItem());
    }

    @Test
    public void aPaymentThatCannotBeBookedSaysSo() throws Exception {
        loginAs("anna", "anna123");
        app = AppPreference.getInstance(context);
        // the course has taken place meanwhile
        app.savePayment("PAY-55", "105");

        startApp();
        assertEquals("Der Kauf konnte nicht nachgetragen werden!", ShadowToast.getTextOfLatestToast());
        // users_articles still has 5 rows, so the refused booking added nothing.
        assertEquals(5, data().getJSONArray("users_articles").length());

        // the server fails: the course and the shop payment stay saved for the next start
        backend("POST", "/__data", "{\"faults\": {\"used-unit-users/addUserToCourse\": {\"status\": 500, \"times\": 1},"
                + " \"users-articles/add\": {\"status\": 500, \"times\": 1}}}");
        app.savePayment("PAY-56", "104");
        startApp();
        assertEquals("Der Kauf konnte nicht nachgetragen werden!", ShadowToast.getTextOfLatestToast());
        assertEquals("104", app.getPaymentCourse());
        // The course payment is cleared by hand so that the next start tries only the shop
        // payment.
        app.savePayment("", "");
        app.savePaymentItem("PAY-57", 1, true, "49.5");
        assertTrue(screenText(startApp()).contains("Der Kauf konnte nicht nachgetragen werden!"));
        // After the failed order the payment id is still saved.
        assertEquals("PAY-57", app.getPayment());
    }
}
