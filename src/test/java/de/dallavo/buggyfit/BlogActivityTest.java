/*
 * Tests the blog screens. The list is built from the feed, with dates in German format, and
 * tapping a post's text opens WebViewActivity with the post's URL. The detail screen renders a
 * post handed over as a JSON extra and finishes when no post is given.
 */
package de.dallavo.buggyfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dallavo.buggyfit.Blog.BlogActivity;
import de.dallavo.buggyfit.Blog.BlogDetailActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BlogActivityTest extends AppTestBase {

    @Test
    public void listsTheFeedsPostsAndOpensTheirPage() {
        BlogActivity blog = Robolectric.buildActivity(BlogActivity.class).setup().get();
        LinearLayout list = blog.findViewById(R.id.blogList);

        Calendar published = Calendar.getInstance();
        published.add(Calendar.DAY_OF_YEAR, -4);
        // In the seed the first post is published four days before today, and the expected date is
        // formatted with the same German pattern the list shows.
        String date = new SimpleDateFormat("dd. MMM yyyy", Locale.GERMANY).format(published.getTime());
        waitFor(() -> list.getChildCount() > 0);
        assertEquals(2, list.getChildCount());
        assertTrue(screenText(list).startsWith(date + "\nFit nach der Geburt\n"));

        WebView text = list.getChildAt(0).findViewById(R.id.text);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP event at (1, 1) on the post's WebView is enough to start the page
        // activity.
        text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent page = shadowOf(blog).getNextStartedActivity();
        assertEquals("https://sample-site.example/blog/fit-nach-der-geburt/", page.getStringExtra("url"));
        // Built from the intent the blog actually started, so this checks that WebViewActivity
        // loads exactly the url extra.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        assertEquals("https://sample-site.example/blog/fit-nach-der-geburt/",
                shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void theDetailShowsAPostPassedAsJsonAndClosesWithoutOne() {
        Intent post = new Intent(context, BlogDetailActivity.class)
                .putExtra("object", "{\"date\": \"01. Dez. 2026\", \"title\": \"Fit nach der Geburt\", \"content\": \"Langsam beginnen.\"}");
        BlogDetailActivity detail = Robolectric.buildActivity(BlogDetailActivity.class, post).setup().get();
        assertEquals("01. Dez. 2026\nFit nach der Geburt\nLangsam beginnen.\n", screenText(detail));
        assertEquals("Fit nach der Geburt", ((TextView) detail.findViewById(R.id.headline)).getText().toString());

        // Only create() runs, because the check is that the activity already marks itself
        // finishing when the "object" extra is absent.
        assertTrue(Robolectric.buildActivity(BlogDetailActivity.class).create().get().isFinishing());
    }
}
