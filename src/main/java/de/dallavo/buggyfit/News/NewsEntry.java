/*
 * A list row for one news item, inflated from the news_entry layout. setContent fills the date,
 * the headline and an HTML teaser. setOnClick turns the whole row into a link to
 * NewsDetailActivity for the given id.
 */
package de.dallavo.buggyfit.News;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.dallavo.buggyfit.R;

public class NewsEntry extends RelativeLayout {

    Context cont;
    WebView textTxt;
    TextView dateTxt, headlineTxt, moreTxt;
    LinearLayout newsRow;

    public NewsEntry(Context context) {
        super(context);
        cont = context;
        inflate(context, R.layout.news_entry, this);

        dateTxt = findViewById(R.id.date);
        headlineTxt = findViewById(R.id.headline);
        textTxt = findViewById(R.id.text);
        moreTxt = findViewById(R.id.more);
        newsRow = findViewById(R.id.newsRow);

    }

    public void setContent(String date, String headline, String text)
    {
        dateTxt.setText(date);
        headlineTxt.setText(headline);
        // Scripts are off, and the style forces white text on the primary-colour background set on
        // the next line.
        textTxt.getSettings().setJavaScriptEnabled(false);
        textTxt.loadDataWithBaseURL(null, "<style>*{color:#ffffff!important}</style>" + text, "text/html; charset=utf-8", "UTF-8", null);
        textTxt.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
    }

    public void setOnClick(final int id)
    {
        // The "more" label is made visible here, which marks the rows that open a detail view.
        moreTxt.setVisibility(View.VISIBLE);
        newsRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(cont.getApplicationContext(), NewsDetailActivity.class);
                // NewsDetailActivity reads this value back with getInt under the same "id" key.
                intent.putExtra("id", id);
                cont.startActivity(intent);
            }
        });
    }
}
