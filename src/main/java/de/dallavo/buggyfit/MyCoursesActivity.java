/*
 * Shows the user's courses in two sections, upcoming and past, read from the local database after
 * loadData has refreshed the user's booking tables through Rest. With the region_id extra the
 * region-filtered queries are used. Upcoming rows whose event still allows leaving get a tap that
 * asks for confirmation and calls CourseHandler.leaveCourse; a successful leave reloads
 * everything, which rebuilds the table.
 */
package de.dallavo.buggyfit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.dallavo.buggyfit.database.DBQuerys;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's upcoming and last past courses, all of them or those of the region given by the
 * extra "region_id". An upcoming course can be left as long as it has not started.
 */
public class MyCoursesActivity extends AppCompatActivity {

    AppPreference app;
    DBQuerys db;
    LinearLayout tableBody;
    TextView progressText;
    /**
     * -1 selects the unfiltered queries in dataLoaded.
     */
    int regionId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_courses);
        app = AppPreference.getInstance(getApplicationContext());
        db = new DBQuerys(getApplicationContext());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText("MEINE KURSE");
        setSupportActionBar(toolbar);

        regionId = getIntent().getIntExtra("region_id", -1);
        tableBody = (LinearLayout) findViewById(R.id.tableContent);
        progressText = (TextView) findViewById(R.id.progress_text);

        loadData();
    }

    /**
     * Refreshes the user's bookings; Rest calls dataLoaded when they are stored.
     */
    public void loadData() {
        // Both booking tables are fetched in one Rest run, keyed by the hashed user id.
        String[] urls = {"https://fitapp.example/used-unit-users-events.json&userid=" + app.getUserIdHashed(),
                "https://fitapp.example/used-unit-users.json&userid=" + app.getUserIdHashed()};
        new Rest(progressText, this, false).execute(urls);
    }

    public void dataLoaded() {
        String userId = app.getUserId();
        // Formatted with the same pattern addCourseRow reads start_date with.
        String today = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).format(new Date());
        JSONArray upcoming, past;
        if (regionId == -1) {
            upcoming = db.getUserCourses(userId, today);
            past = db.getOldLastTwenty(userId, today);
        } else {
            upcoming = db.getUserCoursesInRegion(userId, regionId, today);
            past = db.getUserCoursesInRegionOldLastTwenty(userId, regionId, today);
        }
        // Everything is cleared and the dividers re-added, so a reload after leaving replaces the
        // old table instead of appending to it.
        tableBody.removeAllViews();
        tableBody.addView(new TablerowDivider(this, "Anstehende Kurse"));
        // Only upcoming rows can get a leave action; past rows are display only.
        addCourses(upcoming, true);
        tableBody.addView(new TablerowDivider(this, "Vergangene Kurse"));
        addCourses(past, false);
    }

    private void addCourses(JSONArray courses, boolean upcoming) {
        // usedUnitUsersEvents keeps course_date as "yyyy-MM-ddTHH:mm:ss+00:00"
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY).format(new Date());
        for (int i = 0; i < courses.length(); i++) {
            try {
                JSONObject course = courses.getJSONObject(i);
                final int courseId = course.getInt("id");
                // addCourseRow throws before adding, so a course with bad JSON or an unparsable
                // start_date gets no row.
                View row = CourseSearchActivity.addCourseRow(this, tableBody, course, db);
                // The user's booking event for this course is looked up so courseCanLeaveTime can
                // check it against now.
                int eventId = db.getUsedUnitUsersEventsId(Integer.parseInt(app.getUserId()), courseId);
                // Rows without a listener, including upcoming ones past their leave time, ignore
                // taps.
                if (upcoming && db.courseCanLeaveTime(eventId, now)) {
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            leave(courseId);
                        }
                    });
                }
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
            }
        }
    }

    private void leave(final int courseId) {
        // Leaving waits for a confirmation; "Nein" just closes the dialog.
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setMessage("Möchtest du dich von diesem Kurs abmelden?")
                .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (new CourseHandler(MyCoursesActivity.this).leaveCourse(courseId)) {
                            // Reloads only on success; the reload fetches again and then rebuilds
                            // the table.
                            loadData();
                        }
                    }
                })
                .setNegativeButton("Nein", null)
                .create()
                .show();
    }
}
