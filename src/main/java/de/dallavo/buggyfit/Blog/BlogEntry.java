/*
 * A list row for one blog post, inflated from the news_entry layout. setContent fills the date,
 * the headline and an HTML body rendered in a WebView. setOnClick makes a touch on that body open
 * the post's link in WebViewActivity, started with the Context kept from the constructor.
 */
package de.dallavo.buggyfit.Blog;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.dallavo.buggyfit.R;
import de.dallavo.buggyfit.WebViewActivity;

public class BlogEntry extends RelativeLayout {

    Context cont;
    WebView textTxt;
    TextView dateTxt, headlineTxt, moreTxt;
    LinearLayout newsRow;

    public BlogEntry(Context context) {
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
        // The body is shown as HTML with scripts off, and the prepended style forces all text
        // white over the primary-colour background set on the next line.
        textTxt.getSettings().setJavaScriptEnabled(false);
        textTxt.loadDataWithBaseURL(null, "<style>*{color:#ffffff!important}</style>" + text, "text/html; charset=utf-8", "UTF-8", null);
        textTxt.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
    }

    public void setOnClick(final String url)
    {
        // The listener sits on the WebView itself because it takes the touches. Returning false
        // lets the WebView still handle them, and any touch that ends with ACTION_UP, a drag
        // included, opens the link.
        textTxt.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_UP)
                {
                    Intent intent = new Intent(cont.getApplicationContext(), WebViewActivity.class);
                    intent.putExtra("url", url);
                    cont.startActivity(intent);
                }
                return false;
            }
        });
    }
}
