/*
 * Drives SearchUserActivity the way a trainer reaches it: from course 101 in the trainer view,
 * through the add-member dialog and its "Bestehenden" button. The helpers read the first names the
 * user list shows, type into the search bar, and tap a user to get the options dialog. Another
 * helper fetches the backend's booking row for a user in course 101. The tests check the course
 * and region passed in, how searching filters and sorts, which options each user is offered, and
 * what each option writes to the backend and the local database.
 */
package de.dallavo.buggyfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import de.dallavo.buggyfit.database.DBQuerys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SearchUserActivityTest extends TrainerTestBase {

    /**
     * Set by addExistingMemberTo101; shownUsers, assertSearch and pick all read it, so that helper
     * must run first in every test.
     */
    private SearchUserActivity search;

    /** In the trainer view: course 101 (the second Tiergarten row), add member, "Bestehenden". */
    private Intent addExistingMemberTo101() {
        openTrainerView("trainer", "trainer123");
        rows(R.id.tableContent, "Tiergarten").get(1).performClick();
        trainer.findViewById(R.id.addMember).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued main-looper work so the activity start triggered by the dialog button is
        // recorded before getNextStartedActivity reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(trainer).getNextStartedActivity();
        search = Robolectric.buildActivity(SearchUserActivity.class, intent).setup().get();
        return intent;
    }

    private List<String> shownUsers() {
        ListView list = search.findViewById(R.id.userList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a map of user fields, and only firstname is read, so the tests
            // identify users by first name alone.
            names.add(((HashMap<?, ?>) list.getAdapter().getItem(i)).get("firstname").toString());
        }
        return names;
    }

    /** Types the text into the search bar and waits until the list shows just these users. */
    private void assertSearch(String text, String... expected) {
        ((EditText) search.findViewById(R.id.searchbar)).setText(text);
        // Waits instead of asserting at once because the list may update after setText returns;
        // the list comparison is order-sensitive, so the order of expected names matters.
        waitFor(() -> Arrays.asList(expected).equals(shownUsers()));
    }

    /** Taps the user with that first name in the list and returns the dialog of options. */
    private AlertDialog pick(String firstname) {
        // The position in the shown list is passed both as position and as row id to the click.
        int position = shownUsers().indexOf(firstname);
        ((ListView) search.findViewById(R.id.userList)).performItemClick(null, position, position);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<CharSequence> options(AlertDialog dialog) {
        return Arrays.asList(shadowOf(dialog).getItems());
    }

    private static JSONObject booking(int userId) throws Exception {
        // Finds the usedUnitUsers row with this user, course 101 and status 0; it comes back null
        // while no such booking exists, as the Nina case checks.
        return dataRow("usedUnitUsers", "user_id", userId, "appcourses_id", 101, "status", 0);
    }

    @Test
    public void theTrainerPicksAUserAndBooksThemDeductingAUnitThenSyncs() throws Exception {
        Intent intent = addExistingMemberTo101();
        assertEquals(101, intent.getIntExtra("courseId", -1));
        assertEquals(1, intent.getIntExtra("regionId", -1));
        // Unfiltered, the list keeps the order in which the activity receives users; sorting by
        // first name is only checked for filtered results.
        assertEquals(Arrays.asList("Anna", "Felix", "Berta", "Nina", "Tina", "Tom", "Carla"), shownUsers());

        AlertDialog dialog = pick("Berta");
        assertEquals("Wie möchtest du Berta Muster zum Kurs hinzufügen?", shadowOf(dialog).getTitle());
        assertEquals(Arrays.asList("Kurs schenken", "Kursstunde abziehen", "Abbrechen"), options(dialog));
        // Item 1, "Kursstunde abziehen", books Berta with flatrate 0 and takes one of her cards.
        shadowOf(dialog).clickOnItem(1);

        assertEquals("Berta Muster wurde zum Kurs hinzugefügt.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, booking(6).getInt("flatrate"));
        DBQuerys db = new DBQuerys(context);
        waitFor(() -> db.isInCourse(101, 6));
        // Berta is user 6, and the count is one card lower than before the booking because a unit
        // was deducted.
        assertEquals(3, db.countCards(6, 1));
    }

    @Test
    public void theSearchFiltersByEitherNameOrderAndByEmail() {
        addExistingMemberTo101();
        // The search words match the name parts in any order and regardless of case, and a partial
        // word still matches.
        assertSearch("neu nina", "Nina");
        assertSearch("Felix F", "Felix");
        assertSearch("berta@example", "Berta");
        // filtered results are sorted by first name
        assertSearch("trainer", "Tina", "Tom");
    }

    @Test
    public void offersTheFlatrateAloneAsksFirstWithoutCardsGiftsForFreeAndRefusesADoubleBooking() throws Exception {
        addExistingMemberTo101();

        AlertDialog felix = pick("Felix");
        // Felix is offered only the flatrate, and choosing it stores flatrate 1 on his booking.
        assertEquals(Arrays.asList("Flatrate nutzen", "Abbrechen"), options(felix));
        shadowOf(felix).clickOnItem(0);
        assertEquals(1, booking(4).getInt("flatrate"));

        // Nina has no cards in Berlin: the confirmation comes before the booking
        shadowOf(pick("Nina")).clickOnItem(1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Keine Kurseinheit offen", shadowOf(confirm).getTitle());
        // While the confirmation is open nothing is booked yet; the booking is written only after
        // the positive button.
        assertNull(booking(5));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posts, so the booking exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, booking(5).getInt("flatrate"));

        // a gift uses no unit
        shadowOf(pick("Carla")).clickOnItem(0);
        assertEquals("Carla Warte wurde zum Kurs hinzugefügt.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, booking(7).getInt("flatrate"));
        DBQuerys db = new DBQuerys(context);
        waitFor(() -> db.isInCourse(101, 7));
        // Carla still has 5 cards in region 1 because a gift deducts no unit.
        assertEquals(5, db.countCards(7, 1));

        // Anna is booked already: the stand-in's answer is shown and nothing is booked twice
        int bookings = data().getJSONArray("usedUnitUsers").length();
        shadowOf(pick("Anna")).clickOnItem(0);
        assertEquals("Du bist bereits für diesen Kurs angemeldet.", ShadowToast.getTextOfLatestToast());
        assertEquals(bookings, data().getJSONArray("usedUnitUsers").length());
    }
}
