/*
 * Tests the shop's purchase screen end to end against the backend. Each test reaches BuyActivity
 * through ShopActivity's category and item lists, picks a payment method and taps the buy button.
 * It then checks the result dialog, toasts, and the backend's users_articles or gifts records.
 * Covered are a transfer order and the cards it adds, and the logged-out path through the login
 * and back. Also covered are the trainer pin discount, flatrate dates and gift codes, and the
 * cancel and success answers of the payment page, fed back with receiveResult.
 */
package de.dallavo.buggyfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dallavo.buggyfit.Shop.BuyActivity;
import de.dallavo.buggyfit.Shop.ShopActivity;
import de.dallavo.buggyfit.database.DBQuerys;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BuyActivityTest extends AppTestBase {

    /** Opens the shop on the region (a shops id), taps the category and the item at the index. */
    private BuyActivity buyScreen(int shopId, String category, int item) {
        // BuyActivity is not started directly. It is built from the intent ShopActivity starts, so
        // the item's extras are exactly what the shop passes.
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class,
                new Intent(context, ShopActivity.class).putExtra("regionID", shopId)).setup().get();
        LinearLayout categories = shop.findViewById(R.id.categoryList);
        LinearLayout items = shop.findViewById(R.id.itemList);
        // Categories are filled after a background load, so the loop waits until at least one is
        // shown.
        waitFor(() -> categories.getChildCount() > 0);
        for (int i = 0; i < categories.getChildCount(); i++) {
            // A category matches when its only shown text is the name. Every match is clicked, so
            // a duplicate name would be clicked twice.
            if (screenText(categories.getChildAt(i)).equals(category + "\n")) {
                categories.getChildAt(i).performClick();
            }
        }
        // Waits until the item list holds more children than the index; for example, index 1 needs
        // two loaded items.
        waitFor(() -> items.getChildCount() > item);
        items.getChildAt(item).performClick();
        return Robolectric.buildActivity(BuyActivity.class, nextActivity(shop)).setup().get();
    }

    /** Taps the button with this text (the buy button has no id). */
    private static void tap(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the given text, ignoring case.
        // Only the first match is clicked, and no match at all throws IndexOutOfBoundsException.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private AlertDialog resultDialog() {
        // The result dialog only appears after the order request has answered, so this polls for
        // it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static JSONObject lastOrder() throws Exception {
        // The last element is the newest order. An empty array gives index -1, which throws
        // JSONException.
        JSONArray orders = data().getJSONArray("users_articles");
        return orders.getJSONObject(orders.length() - 1);
    }

    @Test
    public void aTransferOrderReachesTheStandInAndTheUnitsGrow() throws Exception {
        loginAs("anna", "anna123");
        DBQuerys db = new DBQuerys(context);
        // Before buying, user 3 holds 7 cards in region 1, the 10 bought minus the 3 booked.
        assertEquals(7, db.countCards(3, 1));
        BuyActivity buy = buyScreen(1, "Kurskarten", 0);

        buy.findViewById(R.id.transferBtn).performClick();
        tap(buy, "Kaufen");

        assertEquals("Kauf erfolgreich", shadowOf(resultDialog()).getTitle().toString());
        JSONObject order = lastOrder();
        assertEquals(3, order.getInt("user_id"));
        assertEquals(1, order.getInt("item_id"));
        assertEquals(1, order.getInt("region_id"));
        // The first course-card item carries 5 units for 55.0.
        assertEquals(5, order.getInt("units"));
        assertEquals("55.0", order.getString("price"));
        assertEquals("Überweisung", order.getString("paymenttype"));
        // The code is "0" for an order without a trainer pin and "1" in the pin test, where the
        // discount was applied.
        assertEquals("0", order.getString("code"));
        // The 5 ordered units reach the local database after the app syncs, taking the count from
        // 7 to 12.
        waitFor(() -> db.countCards(3, 1) == 12);
    }

    @Test
    public void withoutIbanNoTransferLoggedOutTheLoginAndWithoutMethodAHint() throws Exception {
        // Starting at the splash with no login loads the public tables, and nextActivity waits
        // until the splash has moved on.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        nextActivity(splash);
        int orders = data().getJSONArray("users_articles").length();
        BuyActivity buy = buyScreen(2, "Kurskarten", 0);
        // This shop offers no transfer, so its transfer button stays hidden.
        assertEquals(View.GONE, buy.findViewById(R.id.transferBtn).getVisibility());

        tap(buy, "Kaufen");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Du musst dich einloggen um eine Kurskarte kaufen zu können.",
                shadowOf(dialog).getMessage().toString());
        // The dialog's positive button starts the login screen from the buy screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent login = nextActivity(buy);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // LoginActivity returns RESULT_OK without data: that must not be taken for PayPal's answer
        LoginActivity loggedIn = loginAs("nina", "nina123");
        // Hands the login activity's own result code and intent back to the buy screen as the
        // answer to its login request.
        shadowOf(buy).receiveResult(login, shadowOf(loggedIn).getResultCode(), shadowOf(loggedIn).getResultIntent());

        tap(buy, "Kaufen");
        // No payment method is chosen, so only the hint appears. The unchanged users_articles
        // count shows that no order was posted.
        assertEquals("Bitte wähle zu erst eine Bezahlmethode aus.", ShadowToast.getTextOfLatestToast());
        assertEquals(orders, data().getJSONArray("users_articles").length());
    }

    @Test
    public void aRightTrainerPinGivesTenPercentAndAWrongOneIsMarkedRed() throws Exception {
        loginAs("anna", "anna123");
        BuyActivity buy = buyScreen(1, "Kurskarten", 0);
        EditText pin = buy.findViewById(R.id.pinEdit);

        // Hamburg's pin is wrong in Berlin
        pin.setText("5678");
        buy.findViewById(R.id.pinBtn).performClick();
        // A wrong pin is shown by setting a ColorDrawable background on the field, so the wait
        // checks that type before the color is read.
        waitFor(() -> pin.getBackground() instanceof ColorDrawable);
        assertEquals(context.getColor(R.color.red), ((ColorDrawable) pin.getBackground()).getColor());
        assertEquals(View.GONE, buy.findViewById(R.id.finalPriceLayout).getVisibility());

        pin.setText("1234");
        buy.findViewById(R.id.pinBtn).performClick();
        // A correct pin disables the pin button, which marks that the check has finished.
        waitFor(() -> !buy.findViewById(R.id.pinBtn).isEnabled());
        assertEquals("10 %", ((TextView) buy.findViewById(R.id.extraDiscount)).getText().toString());
        assertEquals(View.VISIBLE, buy.findViewById(R.id.finalPriceLayout).getVisibility());
        // 55,00 € less 10 % gives 49,50 €, shown with a decimal comma.
        assertEquals("49,50 €", ((TextView) buy.findViewById(R.id.finalPrice)).getText().toString());
        assertFalse(buy.findViewById(R.id.pinBtn).isEnabled());

        buy.findViewById(R.id.transferBtn).performClick();
        tap(buy, "Kaufen");
        assertEquals("Kauf erfolgreich", shadowOf(resultDialog()).getTitle().toString());
        // the app sends the double as it is: 49.50000000000001
        assertEquals(49.5, lastOrder().getDouble("price"), 0.001);
        assertEquals("1", lastOrder().getString("code"));
        // the pin goes with the order, so the server can check the discount
        assertEquals("1234", lastOrder().getString("trainercode"));
    }

    @Test
    public void aFlatrateShowsItsDatesAndAGiftMakesAGiftCode() throws Exception {
        loginAs("anna", "anna123");
        BuyActivity flatrate = buyScreen(1, "Flatrates", 0);
        DateTimeFormatter day = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        // The seeded flatrate runs from 30 days ago to 60 days ahead and is shown as two
        // dd.MM.yyyy dates joined by " - ".
        assertEquals(day.format(LocalDate.now().minusDays(30)) + " - " + day.format(LocalDate.now().plusDays(60)),
                ((TextView) flatrate.findViewById(R.id.flatrateTime)).getText().toString());
        assertEquals(View.GONE, flatrate.findViewById(R.id.pinView).getVisibility());

        // Counted before the gift purchase, to show below that a gift adds no users_articles row.
        int orders = data().getJSONArray("users_articles").length();
        BuyActivity gift = buyScreen(1, "Gutscheine", 0);
        assertEquals(View.GONE, gift.findViewById(R.id.flatrateTime).getVisibility());
        assertEquals(View.GONE, gift.findViewById(R.id.pinView).getVisibility());
        gift.findViewById(R.id.transferBtn).performClick();
        tap(gift, "Kaufen");

        assertEquals("Kauf erfolgreich", shadowOf(resultDialog()).getTitle().toString());
        JSONArray gifts = data().getJSONArray("gifts");
        // The newest gifts row is the code this purchase created: bought by user 3, for item 3
        // with 5 units, and not yet used.
        JSONObject code = gifts.getJSONObject(gifts.length() - 1);
        assertEquals(3, code.getInt("bought_by"));
        assertEquals(3, code.getInt("item_id"));
        assertEquals(5, code.getInt("units"));
        assertTrue(code.isNull("used_by"));
        assertEquals(orders, data().getJSONArray("users_articles").length());
    }

    @Test
    public void payPalBackedOutOrdersNothingAndAPaidOneOrdersWithThePaymentId() throws Exception {
        loginAs("anna", "anna123");
        int orders = data().getJSONArray("users_articles").length();
        // Item index 1 of the course cards, which the order below records as item 2 with 10 units
        // for 99.0.
        BuyActivity buy = buyScreen(1, "Kurskarten", 1);
        buy.findViewById(R.id.paypalBtn).performClick();

        tap(buy, "Kaufen");
        Intent request = nextActivity(buy);
        PayPalActivity payPal = Robolectric.buildActivity(PayPalActivity.class, request).setup().get();
        // The payment page URL is built from the type ARTICLE and the item id 2.
        assertEquals("https://portal.example/items/paypal/ARTICLE/2",
                shadowOf((WebView) payPal.findViewById(R.id.webview)).getLastLoadedUrl());
        // Going back finishes the payment activity, and its result code and intent are then passed
        // to the buy screen.
        payPal.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(payPal.isFinishing());
        shadowOf(buy).receiveResult(request, shadowOf(payPal).getResultCode(), shadowOf(payPal).getResultIntent());
        assertEquals("Kauf wurde abgebrochen!", ShadowToast.getTextOfLatestToast());
        assertEquals(orders, data().getJSONArray("users_articles").length());
        // No alert dialog was shown, so a cancelled payment ends with the toast alone.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        tap(buy, "Kaufen");
        request = nextActivity(buy);
        payPal = Robolectric.buildActivity(PayPalActivity.class, request).setup().get();
        WebView page = payPal.findViewById(R.id.webview);
        // only a test plays the payment provider's success page
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://portal.example/items/paypal/paymentsuccess/PAY-123");
        assertTrue(payPal.isFinishing());
        shadowOf(buy).receiveResult(request, shadowOf(payPal).getResultCode(), shadowOf(payPal).getResultIntent());

        AlertDialog dialog = resultDialog();
        assertEquals("Kauf erfolgreich", shadowOf(dialog).getTitle().toString());
        assertEquals("Du erhältst eine Bestätigung per Email.", shadowOf(dialog).getMessage().toString());
        JSONObject order = lastOrder();
        assertEquals(2, order.getInt("item_id"));
        assertEquals(10, order.getInt("units"));
        assertEquals("99.0", order.getString("price"));
        // The payment id is stored as the order's paymenttype in place of a method name.
        assertEquals("PAY-123", order.getString("paymenttype"));
    }
}
