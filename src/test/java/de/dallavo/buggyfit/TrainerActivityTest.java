/*
 * Tests TrainerActivity after openTrainerView: the course table under week headers, the detail box
 * a tapped course opens, actions on one member and on the whole course, and who may open the
 * screen at all. The helpers read the detail box, tap a member row and return its dialog, and type
 * a comment and press the neutral button. Others read an event row from the backend and a row's
 * background colour. After a member action the tests wait for the reload and tap the course again,
 * since the detail is rebuilt from the reloaded data.
 */
package de.dallavo.buggyfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.dallavo.buggyfit.Trainer.TrainerActivity;
import de.dallavo.buggyfit.Trainer.TrainerTablerow;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TrainerActivityTest extends TrainerTestBase {

    private String detail() {
        // screenText puts each text of the detail box on its own line, which the tests compare by
        // prefix or by content.
        return screenText(trainer.findViewById(R.id.hiddenBox));
    }

    private AlertDialog tapMember(String name) {
        row(R.id.tableContent2, name).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void comment(AlertDialog dialog, String text) {
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject event(int id) throws Exception {
        // Reads one usedUnitUsersEvents row from the backend data by its id.
        return dataRow("usedUnitUsersEvents", "id", id);
    }

    private static int background(View tableRow) {
        // Course rows carry a ColorDrawable background; any other drawable would make this cast
        // fail.
        return ((ColorDrawable) tableRow.getBackground()).getColor();
    }

    @Test
    public void listsTheTrainersCoursesByWeekAndRefreshReloads() throws Exception {
        openTrainerView("trainer", "trainer123");

        ViewGroup table = trainer.findViewById(R.id.tableContent);
        int headers = 0, courses = 0;
        for (int i = 0; i < table.getChildCount(); i++) {
            // TablerowDivider children are week headers and TrainerTablerow children are courses;
            // any other child counts as neither.
            headers += table.getChildAt(i) instanceof TablerowDivider ? 1 : 0;
            courses += table.getChildAt(i) instanceof TrainerTablerow ? 1 : 0;
        }
        assertTrue(table.getChildAt(0) instanceof TablerowDivider);
        assertTrue(headers >= 2);
        // both regions, past ones of the last 70 days included, the deleted course 106 left out
        assertEquals(9, courses);
        // Volkspark (103): 2 booked, Carla on the waiting list isn't counted
        assertEquals("Mo.\n17:00\nVolkspark Friedrichshain, Märchenbrunnen\n2\n", screenText(row(R.id.tableContent, "Volkspark")));
        View closed = row(R.id.tableContent, "[KK] Mauerpark");
        // The [KK] row has the very dark background, while Volkspark keeps the dark one.
        assertEquals(trainer.getColor(R.color.colorPrimaryVeryDark), background(closed));
        assertEquals(trainer.getColor(R.color.colorPrimaryDark), background(row(R.id.tableContent, "Volkspark")));

        JSONArray appcourses = data().getJSONArray("appcourses");
        for (int i = 0; i < appcourses.length(); i++) {
            if (appcourses.getJSONObject(i).getInt("id") == 201) {
                // Course 201 gets a new location and a new modified value, so the refresh has a
                // changed row to fetch.
                appcourses.getJSONObject(i).put("location", "Stadtpark, Eingang Süd").put("modified", "@1");
            }
        }
        backend("POST", "/__data", new JSONObject().put("appcourses", appcourses).toString());
        shadowOf(trainer).clickMenuItem(R.id.refresh);
        waitForReload();
        assertTrue(screenText(trainer.findViewById(R.id.tableContent)).contains("Stadtpark, Eingang Süd"));

        trainer.onBackPressed();
        Intent home = nextActivity(trainer);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The flag is tested with a bit mask because other flags may be set as well.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void aSundayCourseIsHeadedByItsOwnWeekWhereWeeksStartOnMonday() throws Exception {
        Locale device = Locale.getDefault();
        // The German locale starts weeks on Monday, which the expected header assumes; finally
        // restores the device locale so later tests are unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            // far enough ahead that no other course falls in its week
            LocalDate sunday = LocalDate.now().plusDays(20).with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));
            JSONArray courses = data().getJSONArray("appcourses");
            // Copies the first course under id 107 with its own location, and builds start_date
            // from the number of days between today and that Sunday.
            courses.put(new JSONObject(courses.getJSONObject(0).toString()).put("id", 107).put("location", "Sonntagskurs")
                    .put("start_date", "@" + ChronoUnit.DAYS.between(LocalDate.now(), sunday) + " 10:00"));
            backend("POST", "/__data", new JSONObject().put("appcourses", courses).toString());
            openTrainerView("trainer", "trainer123");

            ViewGroup table = trainer.findViewById(R.id.tableContent);
            int i = 0;
            // Finds the Sonntagskurs row; the child just before it is the header of its week,
            // which no other course shares.
            while (!screenText(table.getChildAt(i)).contains("Sonntagskurs")) {
                i++;
            }
            DateTimeFormatter day = DateTimeFormatter.ofPattern("dd.MM.yy");
            // For a Sunday the header runs from the Monday six days earlier to the Monday one day
            // later, so sunday minus 6 and sunday plus 1 are formatted as dd.MM.yy.
            assertEquals(day.format(sunday.minusDays(6)) + " - " + day.format(sunday.plusDays(1)) + "\n",
                    screenText(table.getChildAt(i - 1)));
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void showsOnlyTheAllowedRegionsAndSendsACustomerHome() {
        // trainer2 sees Stadtpark and Planten un Blomen courses but none in Tiergarten.
        openTrainerView("trainer2", "trainer234");
        String courses = screenText(trainer.findViewById(R.id.tableContent));
        assertTrue(courses.contains("Stadtpark") && courses.contains("Planten un Blomen"));
        assertFalse(courses.contains("Tiergarten"));

        loginAs("anna", "anna123");
        // A customer login makes TrainerActivity forward straight to Home.
        TrainerActivity customer = Robolectric.buildActivity(TrainerActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(), nextActivity(customer).getComponent().getClassName());
    }

    @Test
    public void tappingACourseShowsItsDetailWithBookedMembersBeforeTheWaitingList() {
        openTrainerView("trainer", "trainer123");
        View volkspark = row(R.id.tableContent, "Volkspark");
        volkspark.performClick();

        // The tapped row turns white and the add-member button shows; tapping another course gives
        // the first row its dark colour back.
        assertEquals(Color.WHITE, background(volkspark));
        assertEquals(View.VISIBLE, trainer.findViewById(R.id.addMember).getVisibility());
        // The expected date is three days from now, formatted like the detail with the default
        // time zone.
        String date = new java.text.SimpleDateFormat("dd.MM.yy").format(new java.util.Date(System.currentTimeMillis() + 3 * 86400000L));
        // Booked members, marked (A), come before the Warteliste heading and its (W) members; each
        // entry shows name, cards, email and phone.
        assertTrue(detail(), detail().startsWith("Ort: Volkspark Friedrichshain, Märchenbrunnen\nDatum: " + date + ", 17:00\n"
                + "Typ: Buggy-Fit\nTeilnehmer: 2\n"
                + "(A) Beispiel, Anna\nKarten: 7\nanna@example.org\n0151 2000003\n"
                + "(A) Muster, Berta\nKarten: 4\nberta@example.org\n0151 2000006\n"
                + "Warteliste\n(W) Warte, Carla\nKarten: 5\ncarla@example.org\n0151 2000007\n"));

        row(R.id.tableContent, "Mauerpark").performClick();
        assertEquals(trainer.getColor(R.color.colorPrimaryDark), background(volkspark));
        assertTrue(detail().startsWith("Ort: Mauerpark, Eingang Bernauer Straße\n"));
        // For Mauerpark the add-member button becomes INVISIBLE, which keeps its space in the
        // layout.
        assertEquals(View.INVISIBLE, trainer.findViewById(R.id.addMember).getVisibility());
    }

    @Test
    public void memberActionsMarkPresentCancelWithACommentAndWriteAnSms() throws Exception {
        openTrainerView("trainer", "trainer123");
        row(R.id.tableContent, "Volkspark").performClick();

        // the waiting list has no present action
        assertEquals(Arrays.asList("Stornieren", "SMS schreiben"), Arrays.asList(shadowOf(tapMember("Warte, Carla")).getItems()));
        AlertDialog anna = tapMember("Beispiel, Anna");
        assertEquals(Arrays.asList("Anwesend", "Stornieren", "SMS schreiben"), Arrays.asList(shadowOf(anna).getItems()));
        // Anwesend stores present 1 on event 2 in the backend.
        shadowOf(anna).clickOnItem(0);
        assertEquals("Anwesend gespeichert.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, event(2).getInt("present"));
        waitForReload();
        row(R.id.tableContent, "Volkspark").performClick();
        // After the reload the first option for Anna has switched to "Nicht anwesend".
        assertEquals("Nicht anwesend", shadowOf(tapMember("Beispiel, Anna")).getItems()[0]);

        shadowOf(tapMember("Muster, Berta")).clickOnItem(2);
        Intent sms = shadowOf(trainer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS address is "smsto: " followed by each number and a semicolon, the same form the
        // group message uses.
        assertEquals("smsto: 0151 2000006;", sms.getDataString());

        shadowOf(tapMember("Muster, Berta")).clickOnItem(1);
        // Cancelling asks for a comment first; "krank" is stored with status 1 on event 3.
        comment(ShadowAlertDialog.getLatestAlertDialog(), "krank");
        assertEquals("Der Teilnehmer wurde abgemeldet.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, event(3).getInt("status"));
        assertEquals("krank", event(3).getString("comment"));
        waitForReload();
        row(R.id.tableContent, "Volkspark").performClick();
        assertFalse(detail().contains("Berta"));
        // Berta drops out of the detail and the count falls from 2 to 1.
        assertTrue(detail().contains("Teilnehmer: 1\n"));
    }

    @Test
    public void cancellingTheCourseCancelsEveryMemberAndOpensTheSmsForAll() throws Exception {
        openTrainerView("trainer", "trainer123");
        row(R.id.tableContent, "Volkspark").performClick();

        clickButton("Alle kontaktieren");
        // Alle kontaktieren puts every member's number, waiting list included, into one smsto
        // address.
        assertEquals("smsto: 0151 2000003;0151 2000006;0151 2000007;", shadowOf(trainer).getNextStartedActivity().getDataString());

        clickButton("Kurs absagen");
        comment(ShadowAlertDialog.getLatestAlertDialog(), "Gewitter");
        assertEquals("Alle Teilnehmer wurden erfolgreich von dem Kurs abgemeldet!", ShadowToast.getTextOfLatestToast());
        // Events 2, 3 and 7 are the three members' bookings, and each gets status 1 and the
        // comment.
        for (int id : new int[]{2, 3, 7}) {
            assertEquals(1, event(id).getInt("status"));
            assertEquals("Gewitter", event(id).getString("comment"));
        }
        // After the cancellation an SMS to all three members is started once more.
        assertEquals("smsto: 0151 2000003;0151 2000006;0151 2000007;", shadowOf(trainer).getNextStartedActivity().getDataString());
    }

    @Test
    public void aMemberWhoseCancellingFailsLeavesTheOthersCancelledAndIsReported() throws Exception {
        openTrainerView("trainer", "trainer123");
        row(R.id.tableContent, "Volkspark").performClick();
        // Anna (booking 2), the course's first member, cancelled her booking after the trainer opened the course
        JSONObject cancelled = new JSONObject();
        for (String table : new String[]{"usedUnitUsers", "usedUnitUsersEvents"}) {
            cancelled.put(table, data().getJSONArray(table));
            // Index 1 of both backend tables is taken as Anna's booking, and status 1 marks it
            // cancelled, so the trainer's later cancel of it fails.
            cancelled.getJSONArray(table).getJSONObject(1).put("status", 1);
        }
        backend("POST", "/__data", cancelled.toString());

        clickButton("Kurs absagen");
        comment(ShadowAlertDialog.getLatestAlertDialog(), "Gewitter");
        // One failed member shows the unexpected-error toast, yet Berta's event 3 is still
        // cancelled with the comment.
        assertEquals("Es ist ein unerwarteter Fehler beim Stornieren aufgetreten! Bitte beim Support melden.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, event(3).getInt("status"));
        assertEquals("Gewitter", event(3).getString("comment"));
    }

    private void clickButton(String text) {
        ViewGroup box = trainer.findViewById(R.id.hiddenBox);
        for (int i = 0; i < box.getChildCount(); i++) {
            // Matches the button text followed by the newline screenText appends, as tapCategory
            // does in ShopActivityTest.
            if (screenText(box.getChildAt(i)).equals(text + "\n")) {
                box.getChildAt(i).performClick();
                return;
            }
        }
        // The message is the button text, so a failure names the button that was not found.
        throw new AssertionError(text);
    }
}
