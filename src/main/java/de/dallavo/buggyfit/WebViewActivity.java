/*
 * Loads the page named by the intent's "url" extra into the layout's WebView. The plain
 * WebViewClient is set before loading, so pages followed from there open in this WebView rather
 * than in another app.
 */
package de.dallavo.buggyfit;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the page given by the extra "url".
 */
public class WebViewActivity extends AppCompatActivity {

    WebView webview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        webview = (WebView) findViewById(R.id.webview);
        webview.setWebViewClient(new WebViewClient());
        webview.loadUrl(getIntent().getStringExtra("url"));
    }
}
