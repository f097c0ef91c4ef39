/*
 * Tests course browsing and booking against the backend. A search screen is opened either through
 * the filter or directly with a closed and an open type id. Rows are found by the course's start
 * date, read from the local database. Taps on rows lead to the login offer, a booking, the waiting
 * list, the region's shop, a refresh for a removed course, or the payment choice for closed
 * courses. Active bookings are counted as the backend's usedUnitUsers rows with status 0.
 */
package de.dallavo.buggyfit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import de.dallavo.buggyfit.Shop.ShopActivity;
import de.dallavo.buggyfit.database.DBQuerys;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CourseSearchActivityTest extends AppTestBase {

    /** Opens the course list of the type "Buggy-Fit" and waits until its rows are shown. */
    private CourseSearchActivity searchBuggyFit() {
        // The ids 12 and 11 select the course type opened here; the closed-course test uses 22 and
        // 21 for another region.
        Intent intent = new Intent(context, CourseSearchActivity.class).putExtra("closedID", 12).putExtra("openID", 11);
        CourseSearchActivity search = Robolectric.buildActivity(CourseSearchActivity.class, intent).setup().get();
        // The progress text is hidden once the course rows are loaded and shown.
        waitFor(() -> search.findViewById(R.id.progress_text).getVisibility() == View.GONE);
        return search;
    }

    /** The row of a course in a screen's course table, found by the course's date, or null. */
    static View row(Activity screen, int courseId) throws Exception {
        // The start is stored as yyyy-MM-dd HH:mm:ss and reformatted to the row's pattern, a short
        // German weekday followed by dd.MM.yyyy.
        Date start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).parse(new DBQuerys(screen).getCourseDate(courseId));
        String date = new SimpleDateFormat("EE, dd.MM.yyyy", Locale.GERMANY).format(start);
        ViewGroup table = screen.findViewById(R.id.tableContent);
        // Rows without a date view are skipped, and the first matching row is returned, so two
        // courses on the same day resolve to the earlier row.
        for (int i = 0; i < table.getChildCount(); i++) {
            TextView shown = table.getChildAt(i).findViewById(R.id.date);
            if (shown != null && shown.getText().toString().equals(date)) {
                return table.getChildAt(i);
            }
        }
        return null;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the dialog's "Ja"; the dialog hands the tap on through the main looper. */
    static void yes(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** The stand-in's active bookings of a user, as course ids. */
    private static List<Integer> bookings(int userId) throws Exception {
        List<Integer> courses = new ArrayList<>();
        JSONArray rows = data().getJSONArray("usedUnitUsers");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            // Only rows with status 0 count as active bookings.
            if (r.getInt("user_id") == userId && r.getInt("status") == 0) {
                courses.add(r.getInt("appcourses_id"));
            }
        }
        return courses;
    }

    @Test
    public void theFilterListsTheTypesAndATypeItsUpcomingCourses() throws Exception {
        // from the start, logged out: splash, Home, Courses
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, nextActivity(splash)).setup().get();
        home.findViewById(R.id.courses).performClick();
        CourseFilterActivity filter = Robolectric.buildActivity(CourseFilterActivity.class, nextActivity(home)).setup().get();
        assertEquals("KURSE\nBuggy-Fit\nRückbildung\n", screenText(filter));

        ((ViewGroup) filter.findViewById(R.id.typeList)).getChildAt(0).performClick();
        CourseSearchActivity search = Robolectric.buildActivity(CourseSearchActivity.class, nextActivity(filter)).setup().get();
        waitFor(() -> search.findViewById(R.id.progress_text).getVisibility() == View.GONE);
        // not 105 and 204 (past), 106 (deleted), 202 (other type); ordered by start
        ViewGroup table = search.findViewById(R.id.tableContent);
        // The expected rows, in display order.
        int[] shown = {101, 103, 201, 104, 102, 203};
        assertEquals(shown.length, table.getChildCount());
        for (int i = 0; i < shown.length; i++) {
            assertEquals(row(search, shown[i]), table.getChildAt(i));
        }
        // Course 104's row ends with its time, its meeting place and its type.
        assertTrue(screenText(row(search, 104)).endsWith("09:30\nMauerpark, Eingang Bernauer Straße\nBuggy-Fit\n"));

        // booking needs a login
        row(search, 101).performClick();
        assertTrue(message(dialog()).startsWith("Du musst dich einloggen"));
        yes(dialog());
        // The login is started for a result, so it is read with getNextStartedActivityForResult.
        assertEquals(LoginActivity.class.getName(), shadowOf(search).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void anOpenCourseIsBookedWithAUnitAndShowsInMyCourses() throws Exception {
        loginAs("anna", "anna123");
        CourseSearchActivity search = searchBuggyFit();

        row(search, 102).performClick();
        assertEquals("Du wurdest erfolgreich zum Kurs angemeldet.", ShadowToast.getTextOfLatestToast());
        assertTrue(bookings(3).contains(102));
        // The booking reaches the local database after a sync, so the wait polls isInCourse.
        waitFor(() -> new DBQuerys(context).isInCourse(102, 3));

        MyCoursesActivity mine = Robolectric.buildActivity(MyCoursesActivity.class).setup().get();
        waitFor(() -> mine.findViewById(R.id.progress_text).getVisibility() == View.GONE);
        assertNotNull(row(mine, 102));
    }

    @Test
    public void aFullCourseOffersTheWaitingList() throws Exception {
        loginAs("felix", "felix123");
        CourseSearchActivity search = searchBuggyFit();

        row(search, 103).performClick();
        assertTrue(message(dialog()).startsWith("Der Kurs ist bereits voll"));
        yes(dialog());

        // The second dialog confirms the waiting list, and the newest event row for user 4 and
        // course 103 has waitinglist 1.
        assertTrue(message(dialog()).startsWith("Du stehst jetzt auf der Warteliste"));
        JSONArray events = data().getJSONArray("usedUnitUsersEvents");
        JSONObject last = events.getJSONObject(events.length() - 1);
        assertEquals(4, last.getInt("user_id"));
        assertEquals(103, last.getInt("appcourse_id"));
        assertEquals(1, last.getInt("waitinglist"));
    }

    @Test
    public void withoutUnitsTheShopOfTheCoursesRegionOpens() throws Exception {
        loginAs("nina", "nina123");
        CourseSearchActivity search = searchBuggyFit();

        row(search, 201).performClick();
        assertTrue(message(dialog()).startsWith("Du hast keine Kurseinheiten"));
        yes(dialog());

        Intent shop = nextActivity(search);
        assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
        // Course 201 belongs to region 2, so the shop opens with regionID 2, and no booking is
        // made for user 5.
        assertEquals(2, shop.getIntExtra("regionID", -1));
        assertTrue(bookings(5).isEmpty());
    }

    @Test
    public void aCourseGoneMeanwhileSaysSoAndRefreshesTheCourses() throws Exception {
        loginAs("anna", "anna123");
        CourseSearchActivity search = searchBuggyFit();
        JSONArray courses = data().getJSONArray("appcourses");
        for (int i = 0; i < courses.length(); i++) {
            if (courses.getJSONObject(i).getInt("id") == 102) {
                // The changed appcourses array is written back with a deleted_at and a modified
                // value for course 102, while the screen still lists the course.
                courses.getJSONObject(i).put("deleted_at", "@0 00:00").put("modified", "@1");
            }
        }
        backend("POST", "/__data", new JSONObject().put("appcourses", courses).toString());

        row(search, 102).performClick();
        assertEquals("Der Kurs findet nicht mehr statt. Die Kursliste wird aktualisiert.", ShadowToast.getTextOfLatestToast());
        // The refresh is done once the local row's deleted_at no longer reads as the text "null".
        waitFor(() -> !new DBQuerys(context).getEntrie("appcourses", 102).optString("deleted_at").equals("null"));
        assertFalse(bookings(3).contains(102));
    }

    @Test
    public void aClosedCourseIsBookedByTransferOnlyWhereTheRegionHasAnIban() throws Exception {
        loginAs("anna", "anna123");
        Intent intent = new Intent(context, CourseSearchActivity.class).putExtra("closedID", 22).putExtra("openID", 21);
        CourseSearchActivity hamburg = Robolectric.buildActivity(CourseSearchActivity.class, intent).setup().get();
        waitFor(() -> hamburg.findViewById(R.id.progress_text).getVisibility() == View.GONE);
        row(hamburg, 202).performClick();
        // For course 202 the payment dialog lists a single item.
        assertArrayEquals(new CharSequence[]{"PayPal"}, shadowOf(dialog()).getItems());

        CourseSearchActivity search = searchBuggyFit();
        row(search, 104).performClick();
        // The title shows the course's price in euros with a decimal comma.
        assertEquals("Kurs buchen: 96,00 €", shadowOf(dialog()).getTitle().toString());
        assertArrayEquals(new CharSequence[]{"PayPal", "Überweisung"}, shadowOf(dialog()).getItems());
        // Item 1 is the transfer, which books the course directly without a payment page.
        shadowOf(dialog()).clickOnItem(1);

        assertEquals("Du hast den Kurs gebucht und bist angemeldet.", ShadowToast.getTextOfLatestToast());
        assertTrue(bookings(3).contains(104));
        JSONArray articles = data().getJSONArray("users_articles");
        assertEquals("Überweisung", articles.getJSONObject(articles.length() - 1).getString("paymenttype"));
        // Both stored payment values are empty again after the booking.
        assertEquals("", AppPreference.getInstance(context).getPayment());
        assertEquals("", AppPreference.getInstance(context).getPaymentCourse());
    }

    @Test
    public void aPayPalBookingIsMadeOnlyWhenThePaymentPageReportsSuccess() throws Exception {
        loginAs("anna", "anna123");
        CourseSearchActivity search = searchBuggyFit();

        // the payment page stand-in never pays: backing out books nothing
        row(search, 104).performClick();
        shadowOf(dialog()).clickOnItem(0);
        Intent pay = nextActivity(search);
        // The payment intent carries the type COURSE and the course id, and the page URL repeats
        // both.
        assertEquals("COURSE", pay.getStringExtra("type"));
        assertEquals(104, pay.getIntExtra("itemId", -1));
        PayPalActivity payPal = Robolectric.buildActivity(PayPalActivity.class, pay).setup().get();
        assertEquals("https://portal.example/items/paypal/COURSE/104", shadowOf((WebView) payPal.findViewById(R.id.webview)).getLastLoadedUrl());
        payPal.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(payPal.isFinishing());
        shadowOf(search).receiveResult(pay, shadowOf(payPal).getResultCode(), shadowOf(payPal).getResultIntent());
        assertEquals("Die Zahlung wurde abgebrochen, der Kurs wurde nicht gebucht.", ShadowToast.getTextOfLatestToast());
        assertFalse(bookings(3).contains(104));

        // playing the provider: the success URL gives the payment id, which books the course
        row(search, 104).performClick();
        shadowOf(dialog()).clickOnItem(0);
        pay = nextActivity(search);
        payPal = Robolectric.buildActivity(PayPalActivity.class, pay).setup().get();
        WebView page = payPal.findViewById(R.id.webview);
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://portal.example/items/paypal/paymentsuccess/PAY-123");
        // The success page finishes the payment activity with RESULT_OK, and that result is what
        // books the course.
        assertEquals(Activity.RESULT_OK, shadowOf(payPal).getResultCode());
        shadowOf(search).receiveResult(pay, Activity.RESULT_OK, shadowOf(payPal).getResultIntent());

        assertTrue(bookings(3).contains(104));
        JSONArray articles = data().getJSONArray("users_articles");
        assertEquals("PAY-123", articles.getJSONObject(articles.length() - 1).getString("paymenttype"));
        // The stored payment value is empty again after the paid booking.
        assertEquals("", AppPreference.getInstance(context).getPayment());
    }
}
