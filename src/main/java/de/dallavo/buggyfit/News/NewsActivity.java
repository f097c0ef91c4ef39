/*
 * Lists news entries loaded through DBQuerys.getAllNews. The callback turns each JSON object into
 * a NewsEntry with a formatted date, a headline and a plain-text teaser, and makes the row
 * clickable when it has content. A query error is shown as a Snackbar on the root layout. Because
 * the callback uses context, root and newsList, these are set in onCreate before the query starts.
 */
package de.dallavo.buggyfit.News;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import de.dallavo.buggyfit.R;
import de.dallavo.buggyfit.database.DBCallback;
import de.dallavo.buggyfit.database.DBQuerys;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class NewsActivity extends AppCompatActivity {

    Context context;
    LinearLayout root, newsList;

    final DBCallback dbCallback = new DBCallback()
    {
        @Override
        public void onSuccessArray(JSONArray jsonArray) {
            // The entry is added even when reading its fields fails, so a bad object shows as a
            // blank row.
            for(int i = 0 ; i < jsonArray.length(); i++)
            {
                NewsEntry newsEntry = new NewsEntry(context);
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String date = jsonObject.getString("date");
                    String headline = jsonObject.getString("headline");
                    String text = jsonObject.getString("teaser");
                    // Jsoup keeps only the text of the HTML teaser, so "<b>Neu</b> da" becomes
                    // "Neu da".
                    text = Jsoup.parse(text).text();
                    newsEntry.setContent(getDate(Long.parseLong(date)), headline, text);
                    // A content value of exactly "[]" means there is no detail to show, so that
                    // row gets no click handler.
                    if(!jsonObject.getString("content").equals("[]"))
                        newsEntry.setOnClick(jsonObject.getInt("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                newsList.addView(newsEntry);
            }
        }

        @Override
        public void onError(String error) {
            Snackbar updateSnack;
            updateSnack = Snackbar.make(root, "Es ist ein Fehler aufgetreten!", Snackbar.LENGTH_LONG);
            updateSnack.show();
        }

        @Override
        public void onSuccess() {

        }

        @Override
        public void onSuccessObject(JSONObject jsonObject) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news);
        context = this;
        root = findViewById(R.id.news_layout);
        newsList = findViewById(R.id.newsList);

        DBQuerys dbQuerys = new DBQuerys(this);
        dbQuerys.getAllNews(dbCallback);
    }

    /**
     * time is in seconds since the epoch. For example, 86400 becomes 86400000 ms, shown as
     * 02.01.1970 in a UTC time zone. The device's time zone decides the day shown.
     */
    private String getDate(long time) {
        Calendar cal = Calendar.getInstance(Locale.GERMAN);
        cal.setTimeInMillis(time * 1000L);
        String date = DateFormat.format("dd.MM.yyyy", cal).toString();
        return date;
    }
}
