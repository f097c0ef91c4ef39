/*
 * Shows one blog post passed in as a JSON string in the "object" extra, filling the date, title
 * and content text views from it.
 */
package de.dallavo.buggyfit.Blog;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.dallavo.buggyfit.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BlogDetailActivity extends AppCompatActivity {

    TextView dateTxt, headlineTxt, textTxt;
    JSONObject object;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_detail);

        dateTxt = findViewById(R.id.date);
        headlineTxt = findViewById(R.id.headline);
        textTxt = findViewById(R.id.text);

        // A missing extra or a string that isn't valid JSON leaves object null, and the activity
        // then closes itself below without showing anything.
        if(getIntent().hasExtra("object"))
            try {
                object = new JSONObject(getIntent().getStringExtra("object"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        if(object == null) {
            finish();
            return;
        }

        // The keys are read in order, so a missing key stops filling at that point: earlier fields
        // stay set and later ones stay empty.
        try {
            dateTxt.setText(object.getString("date"));
            headlineTxt.setText(object.getString("title"));
            textTxt.setText(object.getString("content"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
