/*
 * Shows the title and start of the course named by the "course_message" extra, read from the local
 * database, and offers a join button that books it through CourseHandler.joinOpenCourse.
 */
package de.dallavo.buggyfit;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.dallavo.buggyfit.database.DBQuerys;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Opened from a waiting-list notification: shows the course of the extra "course_message" and
 * lets the user join it.
 */
public class CourseMessageActivity extends AppCompatActivity {

    /**
     * Kept from onCreate so join knows which course to book.
     */
    int courseId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.course_message);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText("FREIER PLATZ");
        setSupportActionBar(toolbar);

        courseId = getIntent().getIntExtra("course_message", -1);
        DBQuerys db = new DBQuerys(getApplicationContext());
        ((TextView) findViewById(R.id.headline)).setText(db.getCourseTitle(courseId));
        String date = db.getCourseDate(courseId);
        try {
            // Converts the stored "yyyy-MM-dd HH:mm:ss" form to "dd.MM.yyyy, HH:mm"; if parsing
            // fails, the stored string is shown unchanged.
            date = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.GERMANY)
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.date)).setText(date);
    }

    public void join(View v) {
        if (new CourseHandler(this).joinOpenCourse(courseId)) {
            // The button hides only after a successful join, so a failed attempt can be retried.
            v.setVisibility(View.GONE);
        }
    }
}
