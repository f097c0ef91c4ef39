/*
 * Builds the course-type menu: each row of the local "types" table becomes a button, and tapping
 * it opens CourseSearchActivity with that type's closedID and openID as extras, which
 * CourseSearchActivity hands to getAllCoursesWithType.
 */
package de.dallavo.buggyfit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.dallavo.buggyfit.database.DBQuerys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the course types; choosing one shows its courses in CourseSearchActivity.
 */
public class CourseFilterActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.course_filter);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's own title is blanked so only the toolbar_title view shows text.
        toolbar.setTitle("");
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText("KURSE");
        setSupportActionBar(toolbar);

        LinearLayout typeList = (LinearLayout) findViewById(R.id.typeList);
        // getAllEntries returns the rows directly, so every button exists when onCreate ends; an
        // empty table leaves the list empty.
        JSONArray types = new DBQuerys(getApplicationContext()).getAllEntries("types");
        for (int i = 0; i < types.length(); i++) {
            try {
                // A row lacking closedID, openID or title throws before its button is added and is
                // skipped; later rows still get buttons.
                JSONObject type = types.getJSONObject(i);
                // A new Intent per row, captured by its listener, keeps each button tied to its
                // own type.
                final Intent search = new Intent(this, CourseSearchActivity.class);
                search.putExtra("closedID", type.getInt("closedID"));
                search.putExtra("openID", type.getInt("openID"));
                Button button = new Button(this);
                button.setText(type.getString("title"));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(search);
                    }
                });
                typeList.addView(button);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
