/*
 * Tests redeeming coupon codes. Each test logs in or stays logged out, opens CouponActivity, types
 * a code and taps redeem, and reads the answer as the latest toast. Covered are a single-use code
 * and the cards it adds, used, unknown and empty codes, and a code whose region is chosen from a
 * spinner. Also covered is the login offer when logged out.
 */
package de.dallavo.buggyfit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import de.dallavo.buggyfit.database.DBQuerys;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CouponActivityTest extends AppTestBase {

    private CouponActivity coupon;

    private void open() {
        coupon = Robolectric.buildActivity(CouponActivity.class).setup().get();
    }

    private String redeem(String code) {
        ((EditText) coupon.findViewById(R.id.couponCode)).setText(code);
        // Clearing old toasts first means the wait below only ends on this redeem's answer, even
        // when the message repeats.
        ShadowToast.reset();
        coupon.findViewById(R.id.redeem).performClick();
        // Logged out, the answer is a dialog and no toast, so either one ends the wait; in that
        // case this returns null.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aValidCodeIsRedeemedOnceAndItsUnitsArrive() {
        loginAs("anna", "anna123");
        open();
        DBQuerys db = new DBQuerys(context);

        assertEquals("Gutschein wurde erfolgreich eingelöst!", redeem("GUT123456"));
        // The code's units reach the local database for user 3 in region 1, taking the count from
        // 7 to 12.
        waitFor(() -> db.countCards(3, 1) == 12);
        assertEquals("Dieser Gutschein wurde bereits eingelöst.", redeem("GUT123456"));
    }

    @Test
    public void aUsedUnknownOrEmptyCodeIsRefused() {
        loginAs("anna", "anna123");
        open();

        assertEquals("Dieser Gutschein wurde bereits eingelöst.", redeem("GUT999999"));
        assertEquals("Dieser Gutscheincode ist ungültig.", redeem("GUT000000"));
        assertEquals("Bitte gib einen gültige Code ein!", redeem(""));
    }

    @Test
    public void aWCodeAsksForTheRegionAndSendsIt() throws Exception {
        loginAs("anna", "anna123");
        open();
        ((EditText) coupon.findViewById(R.id.couponCode)).setText("WKARTE10");
        Spinner regions = coupon.findViewById(R.id.regionselect);
        assertEquals(View.VISIBLE, regions.getVisibility());
        assertEquals("Berlin", regions.getItemAtPosition(0));
        // Position 1 is the second region, which is sent as region_id 2.
        select(regions, 1);

        assertEquals("Gutschein wurde erfolgreich eingelöst!", redeem("WKARTE10"));
        JSONArray articles = data().getJSONArray("users_articles");
        JSONObject redeemed = articles.getJSONObject(articles.length() - 1);
        assertEquals(3, redeemed.getInt("user_id"));
        assertEquals(2, redeemed.getInt("region_id"));
    }

    @Test
    public void loggedOutItOffersTheLogin() {
        open();
        redeem("GUT123456");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's click is handed on through the main looper, so the looper is run before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(coupon).getNextStartedActivity().getComponent().getClassName());
    }
}
