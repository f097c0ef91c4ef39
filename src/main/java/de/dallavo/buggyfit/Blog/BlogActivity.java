package de.dallavo.buggyfit.Blog;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.dallavo.buggyfit.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BlogActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blog);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText("BLOG");
        setSupportActionBar(toolbar);

        // The entries are shown when the feed has arrived, so the screen doesn't wait for it
        RSS rss = new RSS() {
            @Override
            protected void onPostExecute(RSS result) {
                LinearLayout newsList = findViewById(R.id.blogList);
                for(int i = 0; i < vectParse.size(); i++) {
                    RSS.HTMLRemoverBean news = vectParse.get(i);
                    BlogEntry newsEntry = new BlogEntry(BlogActivity.this);
                    newsEntry.setContent(parseDate(news.pubdate), news.title, news.description);
                    newsEntry.setOnClick(news.link);
                    newsList.addView(newsEntry);
                }
            }
        };
        rss.execute("https://sample-site.example/blog/feed/");
    }

    public String parseDate(String str) {
        try {
            Date d = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).parse(str);
            return new SimpleDateFormat("dd. MMM yyyy", Locale.GERMANY).format(d);
        }catch(ParseException | NullPointerException e) {
            e.printStackTrace();
            return "";
        }
    }
}
