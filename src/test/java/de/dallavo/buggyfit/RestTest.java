/*
 * Checks that a Rest task given three table addresses stores the tables that arrive, reports each
 * step in its progress view, and ends with the loaded message while one address fails once. The
 * test logs in and opens MyCoursesActivity, waiting for that screen's own load to end before the
 * backend data changes. It then changes a course, adds a user article, and makes flatrates fail
 * once. Finally it runs Rest and reads the results back from the local database.
 */
package de.dallavo.buggyfit;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import de.dallavo.buggyfit.database.DBQuerys;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RestTest extends AppTestBase {

    @Test
    public void eachTableReceivedIsStoredAndShownAndAFailedUrlIsSkipped() throws Exception {
        loginAs("anna", "anna123");
        MyCoursesActivity mine = Robolectric.buildActivity(MyCoursesActivity.class).setup().get();
        waitFor(() -> mine.findViewById(R.id.progress_text).getVisibility() == View.GONE);
        JSONObject changes = new JSONObject();
        JSONArray courses = data().getJSONArray("appcourses");
        courses.getJSONObject(0).put("location", "Neuer Treffpunkt").put("modified", "@1");
        JSONArray articles = data().getJSONArray("users_articles");
        articles.put(new JSONObject("{\"id\": 6, \"user_id\": 3, \"region_id\": 1, \"units\": 5, \"modified\": \"@1\"}"));
        changes.put("appcourses", courses).put("users_articles", articles)
                .put("faults", new JSONObject("{\"flatrates.json\": {\"status\": 500, \"times\": 1}}"));
        backend("POST", "/__data", changes.toString());

        List<String> shown = new ArrayList<>();
        // The anonymous TextView records every text set on it, in order, so the test can compare
        // the whole sequence of progress messages and not only the last one.
        TextView progress = new TextView(context) {
            @Override
            public void setText(CharSequence text, BufferType type) {
                super.setText(text, type);
                shown.add(text.toString());
            }
        };
        // Drops whatever was recorded while the TextView was being constructed, so only the load's
        // messages are compared.
        shown.clear();
        String user = AppPreference.getInstance(context).getUserIdHashed();
        // The second address gets the one-time 500 set above, so it adds no step message, while
        // courses and user articles still load and the run still ends with the loaded message.
        new Rest(progress, mine, false).execute("https://fitapp.example/appcourses.json",
                "https://fitapp.example/flatrates.json&userid=" + user,
                "https://fitapp.example/users-articles.json&userid=" + user);
        waitFor(() -> shown.contains("Daten wurden geladen..."));

        assertEquals(List.of("Daten werden geladen...", "Kurse werden geladen...", "Nutzerdaten werden geladen...",
                "Daten wurden geladen..."), shown);
        DBQuerys db = new DBQuerys(context);
        assertEquals("Neuer Treffpunkt", db.getEntrie("appcourses", 101).getString("location"));
        // 12 is the cards user 3 already had in region 1 plus the 5 units of the added article row
        // 6.
        assertEquals(12, db.countCards(3, 1));
    }
}
