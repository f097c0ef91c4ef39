/*
 * Shows one news item in full. It reads the id extra, loads the entry through DBQuerys.getEntrie
 * with "news" and that id, and fills the date, headline and body text views. The body comes from
 * the content field, a JSON array whose objects each carry a "text" part.
 */
package de.dallavo.buggyfit.News;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.dallavo.buggyfit.R;
import de.dallavo.buggyfit.database.DBQuerys;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class NewsDetailActivity extends AppCompatActivity {

    TextView dateTxt, headlineTxt, textTxt;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_detail);

        dateTxt = (TextView) findViewById(R.id.date);
        headlineTxt = (TextView) findViewById(R.id.headline);
        textTxt = (TextView) findViewById(R.id.text);

        int id = getIntent().getExtras().getInt("id");
        DBQuerys dbQuerys = new DBQuerys(this);
        JSONObject jsonObject = dbQuerys.getEntrie("news", id);
        try {
            dateTxt.setText(getDate(Long.parseLong(jsonObject.getString("date"))));
            headlineTxt.setText(jsonObject.getString("headline"));
            // Parts are joined in array order with no separator, then Jsoup reduces the joined
            // HTML to plain text. For example, [{"text":"<p>A</p>"},{"text":"<p>B</p>"}] gives "A
            // B".
            JSONArray array = new JSONArray(jsonObject.getString("content"));
            String text = "";
            for(int i = 0; i < array.length(); i++)
                text += array.getJSONObject(i).getString("text");
            text = Jsoup.parse(text).text();
            textTxt.setText(text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String getDate(long time) {
        Calendar cal = Calendar.getInstance(Locale.GERMAN);
        cal.setTimeInMillis(time * 1000L);
        String date = DateFormat.format("dd.MM.yyyy", cal).toString();
        return date;
    }
}
