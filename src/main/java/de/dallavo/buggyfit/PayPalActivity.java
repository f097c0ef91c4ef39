/*
 * Builds a payment page address from optional "type", "itemId" and "trainercode" extras, adding
 * each present one as a path segment in that order, and shows it in a JavaScript-enabled WebView.
 * When a page loads on the same scheme and host as that address and its URL contains
 * "paymentsuccess", the last path segment is returned to the caller as "paymentID" with RESULT_OK
 * and the activity closes. For example, type "flat" and itemId 5 give ".../items/paypal/flat/5".
 */
package de.dallavo.buggyfit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class PayPalActivity extends AppCompatActivity {

    WebView webview;
    /**
     * Base address; onCreate extends it, and isPortalPage later compares pages against the
     * extended value, using only its scheme and host.
     */
    String url = "https://portal.example/items/paypal";
    String type = "";
    int itemId = 0;
    String trainercode = "";



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().hasExtra("type")) {
            type = getIntent().getExtras().getString("type");
            url = url + "/" + type;
        }

        if (getIntent().hasExtra("itemId")) {
            // A missing or non-int value falls back to 0, and that 0 is still added to the path.
            itemId = getIntent().getExtras().getInt("itemId", 0);
            url = url + "/" + itemId;
        }

        if (getIntent().hasExtra("trainercode")) {
            trainercode = getIntent().getExtras().getString("trainercode");
            url = url + "/" + trainercode;
        }

        setContentView(R.layout.webview);
        webview = (WebView) findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(webViewClient);
        webview.loadUrl(url);
    }


    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            // The lowercase copy makes the match case-insensitive, so "paymentSuccess" also
            // counts.
            if(isPortalPage(url) && url.toLowerCase().contains("paymentsuccess")) {
                String[] splitUrl = url.split("/");
                // split drops trailing empty strings, so both ".../paymentsuccess/ABC123" and
                // ".../paymentsuccess/ABC123/" yield "ABC123".
                String paymentID = splitUrl[splitUrl.length-1];
                Intent data = new Intent();
                data.putExtra("paymentID", paymentID);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    };

    private boolean isPortalPage(String pageUrl) {
        if (pageUrl == null) {
            return false;
        }
        Uri page = Uri.parse(pageUrl);
        Uri portal = Uri.parse(url);
        // A page with no scheme or host fails, because equalsIgnoreCase(null) is false.
        return portal.getScheme() != null && portal.getScheme().equalsIgnoreCase(page.getScheme())
                && portal.getHost() != null && portal.getHost().equalsIgnoreCase(page.getHost());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webview != null) {
            webview.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webview != null) {
            webview.onResume();
        }
    }
}
