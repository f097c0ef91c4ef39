/*
 * Shows the blog as a list. The screen sets up its toolbar, then starts an RSS task that fetches
 * and parses the feed off the main thread. When the task finishes, each parsed item becomes a
 * BlogEntry added to the list. Feed dates are reformatted for display by parseDate.
 */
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
                LinearLayout blogList = findViewById(R.id.blogList);
                // The result argument is null because doInBackground returns null, so the items
                // are read from the task's own vectParse field, which is filled in the background.
                for(int i = 0; i < vectParse.size(); i++) {
                    RSS.HTMLRemoverBean post = vectParse.get(i);
                    BlogEntry blogEntry = new BlogEntry(BlogActivity.this);
                    blogEntry.setContent(parseDate(post.pubdate), post.title, post.description);
                    blogEntry.setOnClick(post.link);
                    blogList.addView(blogEntry);
                }
            }
        };
        rss.execute("https://sample-site.example/blog/feed/");
    }

    /**
     * Turns an RSS date such as "Tue, 5 Mar 2019 10:00:00 +0000" into day, German short month and
     * year, with the day padded to two digits. The parsed instant is formatted in the device's
     * default time zone, so the shown day can differ from the feed's. Unparseable or null input
     * gives an empty string.
     */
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
