package de.dallavo.buggyfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.dallavo.buggyfit.database.DBQuerys;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DBQuerysTest extends AppTestBase {

    @Test
    public void cardsAreBoughtLessUsedUnitsAndANewUsersTestCourseIsFree() throws Exception {
        JSONArray articles = data().getJSONArray("users_articles")
                .put(new JSONObject("{\"id\": 6, \"user_id\": 5, \"region_id\": 1, \"units\": 5}"));
        JSONArray bookings = data().getJSONArray("usedUnitUsers")
                // Nina's first course, zero-duration: her test course
                .put(new JSONObject("{\"id\": 7, \"user_id\": 5, \"appcourses_id\": 101, \"duration\": 0}"))
                .put(new JSONObject("{\"id\": 8, \"user_id\": 5, \"appcourses_id\": 102}"))
                .put(new JSONObject("{\"id\": 9, \"user_id\": 5, \"appcourses_id\": 103, \"status\": 1}"))
                .put(new JSONObject("{\"id\": 10, \"user_id\": 5, \"appcourses_id\": 104, \"flatrate\": 1}"))
                .put(new JSONObject("{\"id\": 11, \"user_id\": 5, \"appcourses_id\": 201}"))
                // Anna is not new, so a zero-duration course of hers costs a unit
                .put(new JSONObject("{\"id\": 12, \"user_id\": 3, \"appcourses_id\": 102, \"duration\": 0}"));
        backend("POST", "/__data", new JSONObject().put("users_articles", articles).put("usedUnitUsers", bookings).toString());
        loginAs("trainer", "trainer123");
        DBQuerys db = new DBQuerys(context);

        // 5 bought, 2 used (the cancelled and the flatrate course are free), 1 back for the test course
        assertEquals(4, db.countCards(5, 1));
        assertEquals(4, db.countCards(5).getJSONObject(0).getInt("Units"));
        assertEquals(1, db.countCards(5).length());
        // nothing bought in Hamburg
        assertEquals(-1, db.countCards(5, 2));
        assertEquals(6, db.countCards(3, 1));
    }

    @Test
    public void withoutBookingsEveryPurchaseCountsAndValuesReadBackAsStored() throws Exception {
        JSONArray articles = data().getJSONArray("users_articles")
                .put(new JSONObject("{\"id\": 6, \"user_id\": 4, \"region_id\": 1, \"units\": 5}"));
        JSONArray courses = data().getJSONArray("appcourses");
        courses.getJSONObject(3).put("price", 96.55);  // 104
        backend("POST", "/__data", new JSONObject().put("users_articles", articles).put("appcourses", courses).toString());
        // Felix has never booked a course, so he has no usedUnitUsers table
        loginAs("felix", "felix123");
        DBQuerys db = new DBQuerys(context);
        assertFalse(db.checkIfTableExist("usedUnitUsers"));

        // 0 units with his flatrate and 5 bought later
        assertEquals(5, db.countCards(4, 1));
        // the flatrate's active flag is stored as 'true'
        assertTrue(db.flatrateAlreadyBought(4, 4));
        assertEquals(96.55, db.getPrice(104), 0);
    }
}
