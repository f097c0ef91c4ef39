/*
 * Syncs the public tables, opens NewsActivity and compares the whole list text, then follows the
 * first entry into NewsDetailActivity and checks its headline and full text. Expected dates are
 * computed from today with daysAgo, so the strings follow the current date and not fixed ones.
 */
package de.dallavo.buggyfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dallavo.buggyfit.News.NewsActivity;
import de.dallavo.buggyfit.News.NewsDetailActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NewsActivityTest extends AppTestBase {

    /**
     * Moves a calendar back by the given number of days and prints it as two-digit day, two-digit
     * month and four-digit year, e.g. days = 10 gives the date ten days before today.
     */
    private static String daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -days);
        return new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(day.getTime());
    }

    @Test
    public void listsTheSyncedNewsAndOpensAnEntryWithContent() {
        syncPublicTables();
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        LinearLayout list = news.findViewById(R.id.newsList);

        // newest first; only entries with content offer more
        assertEquals(daysAgo(2) + "\nNeue Kurse in Hamburg\nWeiterlesen...\n"
                + daysAgo(10) + "\nSommerpause im August\n"
                + daysAgo(30) + "\nWillkommen in der neuen App\nWeiterlesen...\n", screenText(list));
        // The teaser is a WebView, so its text is read from the last loadDataWithBaseURL call and
        // not from the screen text above.
        WebView teaser = list.getChildAt(0).findViewById(R.id.text);
        assertTrue(shadowOf(teaser).getLastLoadDataWithBaseURL().data.endsWith("Ab sofort gibt es zwei neue Kurse im Stadtpark."));

        // Clicking the row starts the detail screen; that intent then builds NewsDetailActivity,
        // so the detail gets the same extras the list sent.
        list.getChildAt(0).findViewById(R.id.newsRow).performClick();
        Intent detail = shadowOf(news).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), detail.getComponent().getClassName());
        NewsDetailActivity entry = Robolectric.buildActivity(NewsDetailActivity.class, detail).setup().get();
        assertEquals("Neue Kurse in Hamburg", ((TextView) entry.findViewById(R.id.headline)).getText().toString());
        assertEquals("Ab sofort trainieren wir auch dienstags im Stadtpark Hamburg. Treffpunkt ist das Planetarium.",
                ((TextView) entry.findViewById(R.id.text)).getText().toString());
    }
}
