/*
 * Shows one shop article passed in as JSON, lets the user pick PayPal or bank transfer, optionally
 * checks a trainer PIN for an extra discount, and records the purchase on the server. onCreate
 * fills the price fields from the intent and the local database, and switchMethod stores the
 * chosen payment method in method. buy blocks touches, then either launches PayPalActivity (its
 * result returns through onActivityResult, which calls pushData) or calls pushData directly for
 * transfer. UploadTask sends method-independent fields plus paymenttype, pinAccepted and
 * finalPrice as a multipart POST through MultipartUtility, and paid then shows the outcome and
 * unblocks touches.
 */
package de.dallavo.buggyfit.Shop;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.squareup.picasso.Picasso;

import de.dallavo.buggyfit.AppPreference;
import de.dallavo.buggyfit.LoginActivity;
import de.dallavo.buggyfit.PayPalActivity;
import de.dallavo.buggyfit.R;
import de.dallavo.buggyfit.Rest;
import de.dallavo.buggyfit.database.DBQuerys;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both callback interfaces so PermissionUtils, built with this activity, can report
 * permission outcomes back to it.
 */
public class BuyActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, PermissionResultCallback {


    PermissionUtils permissionUtils;
    /**
     * Filled in onCreate with the camera and external-storage permission names.
     */
    ArrayList<String> permissions = new ArrayList<>();
    /**
     * Read from the "shopid" extra with default 0; used for the IBAN check, the PIN check URL and
     * the uploaded region_id field.
     */
    int shopID = 0;
    /**
     * Empty until switchMethod copies a button's tag into it; buy and paid branch on "paypal" and
     * "transfer", and anything else counts as no method chosen.
     */
    String method = "";
    /**
     * Parsed from the "item" extra; stays null when that extra is absent.
     */
    JSONObject clickedItem;
    String imageUrl = "";
    double price = 0d;
    /**
     * Added to discountPercent once a trainer PIN is accepted.
     */
    int extraDiscountPercent = 10;
    LinearLayout shopList;

    Context context;
    Button paypalBtn;
    Button transferBtn;
    RelativeLayout cardDiscountLayout;
    RelativeLayout extraDiscountLayout;
    RelativeLayout finalPriceLayout;
    TextView finalPriceText;
    EditText pinEdit;
    Button pinBtn;
    /**
     * A plain TextView made visible while UploadTask runs.
     */
    TextView progressDialog;


    /**
     * discountPercent accumulates accepted discounts; finalPrice is price reduced by it and is
     * what gets uploaded and saved.
     */
    int discountPercent = 0;
    double finalPrice = 0d;
    int itemId = -1;
    int shopcategory_id;
    String itemTitle = "";
    int units = 0;
    /**
     * Set by the PIN check response; decides whether a trainercode is sent to PayPal and which
     * "code" value is uploaded.
     */
    boolean pinAccepted = false;

    DBQuerys db;
    AppPreference app;

    /**
     * kk must be true for the image file to be attached to a non-gift upload; paymenttype becomes
     * "Überweisung" for transfer or the PayPal payment ID.
     */
    boolean kk = false;
    File image = null;
    Bitmap rotatedBMP = null;
    String paymenttype = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        db = new DBQuerys(getApplicationContext());
        app = AppPreference.getInstance(getApplicationContext());
        setContentView(R.layout.buy_page);

        shopList = findViewById(R.id.shopList);
        paypalBtn = findViewById(R.id.paypalBtn);
        transferBtn = findViewById(R.id.transferBtn);
        cardDiscountLayout = findViewById(R.id.cardDiscountLayout);
        extraDiscountLayout = findViewById(R.id.extraDiscountLayout);
        finalPriceLayout = findViewById(R.id.finalPriceLayout);
        finalPriceText = findViewById(R.id.finalPrice);
        pinEdit = findViewById(R.id.pinEdit);
        pinBtn = findViewById(R.id.pinBtn);
        progressDialog = findViewById(R.id.progressDialog);

        /**
         * For Camera Stuff
         */

        permissionUtils = new PermissionUtils(this);
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);


        /**
         * Read intent arguments
         */
        try {
            // If the item JSON cannot be parsed, a toast is shown and the activity is asked to
            // close.
            if (getIntent().hasExtra("item")) {
                clickedItem = new JSONObject(getIntent().getStringExtra("item"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Es ist ein Fehler beim Auslesen des Artikels aufgetreten!", Toast.LENGTH_LONG).show();
            finish();
        }

        if (getIntent().hasExtra("shopid")) {
            shopID = getIntent().getIntExtra("shopid", 0);
        }
        if (getIntent().hasExtra("category")) {
            String category = getIntent().getStringExtra("category");
            ((TextView) findViewById(R.id.header)).setText(category);
            // The PIN row stays visible only for the "Kurskarten" category; with no category extra
            // it is left as laid out.
            if (!category.equals("Kurskarten")) {
                findViewById(R.id.pinView).setVisibility(View.GONE);
            }
        }

        /**
         * Read shopData and check if its IBAN
         */

        if (!db.shopHasIBAN(shopID)) {
            transferBtn.setVisibility(View.GONE);
        }

        /**
         * Read clickedItem data and display
         */
        try {
            // The image URL comes from the local "images" table row matching the item's image_id.
            imageUrl = db.getEntrie("images", clickedItem.getInt("image_id")).getString("src");
            itemId = clickedItem.getInt("itemId");
            itemTitle = clickedItem.getString("itemTitle");

            TextView flatrateTime = findViewById(R.id.flatrateTime);

            shopcategory_id = clickedItem.getInt("shopcategory_id");

            // Category 6 items are flatrates: their ISO timestamps with offset are reformatted to
            // day.month.year and shown as "start - end".
            if (shopcategory_id == 6) { // Flatrate

                /**
                 * parse start date and end date
                 */

                SimpleDateFormat dtParser1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.GERMANY);
                Date mStartDate = null;
                Date mEndDate = null;
                try {
                    mStartDate = dtParser1.parse(clickedItem.getString("flatrate_begin"));
                    mEndDate = dtParser1.parse(clickedItem.getString("flatrate_end"));
                    SimpleDateFormat dtParser2 = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
                    String dateRange = dtParser2.format(mStartDate) + " - " + dtParser2.format(mEndDate);
                    flatrateTime.setVisibility(View.VISIBLE);
                    flatrateTime.setText(dateRange);

                } catch (ParseException e) {
                    e.printStackTrace();
                    flatrateTime.setVisibility(View.GONE);
                }
            } else {
                flatrateTime.setVisibility(View.GONE);
            }

            // The price string may use a decimal comma, so "12,50" becomes 12.5.
            price = Double.parseDouble(clickedItem.getString("price").replace(",","."));
            units = clickedItem.getInt("units");
            // Until a PIN is accepted there is no discount, so the final price equals the list
            // price.
            finalPrice = price;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Picasso.with(this).load(imageUrl).into((ImageView) findViewById(R.id.itemImg));
        ((TextView) findViewById(R.id.itemTitle)).setText(itemTitle);
        ((TextView) findViewById(R.id.price)).setText(String.format(Locale.GERMANY, "%.2f", price) + " \u20ac");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the result to permissionUtils, which was constructed with this activity as its
        // callback target.
        permissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //reqired methods to implement
    @Override
    public void PermissionGranted(int request_code) {
        // The four permission callbacks only log the outcome.
        Log.i("PERMISSION", "GRANTED");
    }

    @Override
    public void PartialPermissionGranted(int request_code, ArrayList<String> granted_permissions) {
        Log.i("PERMISSION PARTIALLY", "GRANTED");
    }

    @Override
    public void PermissionDenied(int request_code) {
        Log.i("PERMISSION", "DENIED");
    }

    @Override
    public void NeverAskAgain(int request_code) {
        Log.i("PERMISSION", "NEVER ASK AGAIN");
    }


    /**
     * onClick control
     * ===============
     * Stuff which uses onClick from the layout
     */


    public void switchMethod(View view) {
        /*
         * deHighlight previous selected Button
         */
        switch (method) {
            // On the first selection method is still empty, so this switch takes the default
            // branch and only logs.
            case "paypal":
                unHighlightButton(paypalBtn);
                break;
            case "transfer":
                unHighlightButton(transferBtn);
                break;
            default:
                Log.e("Error", "Unexpected error switchMethod");
                break;
        }
        // The clicked button's tag must be exactly "paypal" or "transfer" for the highlight and
        // later purchase logic to recognise it.
        method = view.getTag().toString();

        /*
         * highlight actual selected button
         */
        switch (method) {
            case "paypal":
                highlightButton(paypalBtn);
                break;
            case "transfer":
                highlightButton(transferBtn);
                break;
            default:
                Log.e("Error", "Unexpected error switchMethod");
                break;
        }
    }

    public void highlightButton(Button button) {
        // The selected method is drawn filled white with primary-colour text; unHighlightButton
        // restores the white border with white text.
        button.setBackgroundColor(getResources().getColor(R.color.white));
        button.setTextColor(getResources().getColor(R.color.colorPrimary));
    }

    public void unHighlightButton(Button button) {
        button.setBackground(getResources().getDrawable(R.drawable.border_white));
        button.setTextColor(getResources().getColor(R.color.white));
    }

    public void acceptPin(View view) {
        String trainerPin = pinEdit.getText().toString();
        // The shop ID and the typed PIN are appended as path segments of the check URL.
        String url = "https://fitness-shop.example/Trainer/checkTrainerPin/" + shopID + "/" + trainerPin;
        // The answer is handled when it arrives, so the screen doesn't wait for the network
        Rest rest = new Rest() {
            @Override
            protected void onPostExecute(String result) {
                try {
                    // Only an exact body of "true" accepts the PIN; any other text marks the field
                    // red, and a null result throws and falls into the catch below.
                    if (result.equals("true")) {
                        pinAccepted = true;
                        pinEdit.setBackgroundColor(getResources().getColor(R.color.green));
                        pinEdit.setFocusable(false);
                        pinEdit.setFocusableInTouchMode(false);
                        // Locking the field and disabling the button after success keeps the extra
                        // discount from being added twice.
                        pinBtn.setEnabled(false);
                        pinBtn.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                        ((TextView) findViewById(R.id.extraDiscount)).setText(String.valueOf(extraDiscountPercent) + " %");
                        extraDiscountLayout.setVisibility(View.VISIBLE);
                        discountPercent += extraDiscountPercent;
                        // With price 50 and discountPercent 10 this gives 50 / 100 * 90 = 45.0,
                        // shown as "45,00 €".
                        finalPrice = price / 100 * (100 - discountPercent);
                        finalPriceText.setText(String.format(Locale.GERMANY, "%.2f", finalPrice) + " \u20ac");
                        finalPriceLayout.setVisibility(View.VISIBLE);
                    } else {
                        pinAccepted = false;
                        pinEdit.setBackgroundColor(getResources().getColor(R.color.red));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // On any failure the PIN is treated as rejected and the field is made editable
                    // again.
                    pinAccepted = false;
                    pinEdit.setFocusable(true);
                    pinEdit.setFocusableInTouchMode(true);
                }
            }
        };
        rest.execute(url);
    }

    public void buy(View view) {
        // Touches stay blocked until the purchase finishes, is cancelled, or no method was chosen,
        // which prevents duplicate purchases from repeated taps.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        if (AppPreference.getInstance(getApplicationContext()).getLogin()) {
            switch (method) {
                case "paypal":
                    buyPayPal();
                    break;
                case "transfer":
                    paymenttype = "Überweisung";
                    pushData();
                    break;
                // No method selected yet: tell the user and unblock the window straight away.
                default:
                    Toast.makeText(this, "Bitte wähle zu erst eine Bezahlmethode aus.", Toast.LENGTH_LONG).show();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    break;
            }
        } else {
            // Not logged in: touches are released before the dialog, which can open LoginActivity
            // with request code 1.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            builder.setMessage("Du musst dich einloggen um eine Kurskarte kaufen zu können.")
                    .setPositiveButton("Zum Login", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(BuyActivity.this, LoginActivity.class);
                            startActivityForResult(intent, 1);
                        }
                    })
                    .setNegativeButton("Hier bleiben", null)
                    .create()
                    .show();
        }
    }

    public void buyPayPal() {
        Intent intent = new Intent(BuyActivity.this, PayPalActivity.class);
        // Request code 0 is what onActivityResult checks to continue with the upload after
        // payment.
        intent.putExtra("type", "ARTICLE");
        intent.putExtra("itemId", itemId);

        // The trainer code is forwarded only when the server accepted the PIN.
        if (pinAccepted) {
            intent.putExtra("trainercode", pinEdit.getText().toString());
        }
        startActivityForResult(intent, 0);
    }


    /**
     * Upload Task
     * ===========
     * For Uploading the Data to the Server
     */

    public void pushData() {
        // Runs the upload off the main thread; the result reaches paid on the main thread through
        // onPostExecute.
        new UploadTask().execute(rotatedBMP);
    }

    /**
     * Uploads the purchase and yields the server's JSON reply, or an error object if anything
     * fails.
     */
    private class UploadTask extends AsyncTask<Bitmap, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Bitmap... data) {
            setProgress(0);
            JSONObject res = null;
            try {
                // Preset error reply, so paid always has a message; org.json accepts the
                // single-quoted strings used here.
                res = new JSONObject("{'status':'error','message':'Es ist ein Fehler beim Eintragen der Kurskarte aufgetreten!'}");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                String requestURL;
                URL url;


                // Category 2 items are gifts and go to the gifts endpoint; every other category
                // goes to the user-articles endpoint.
                if (shopcategory_id == 2) {
                    requestURL = "https://fitness-shop.example/gifts/add/";
                } else {
                    requestURL = "https://fitness-shop.example/users-articles/add/";
                }
                url = new URL(requestURL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(30000);
                conn.setConnectTimeout(30000);
                conn.setUseCaches(false);
                conn.setDoOutput(true);

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Cache-Control", "no-cache");
                String boundary = "*****";
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                String userId = AppPreference.getInstance(getApplicationContext()).getUserId();

                // MultipartUtility opens its own connection and output stream in its constructor,
                // so each field below is written to the request body in call order.
                MultipartUtility multipart = new MultipartUtility(url);

                // The picture part is attached only for non-gift items and only when kk is set.
                if (shopcategory_id != 2 && kk) {
                    multipart.addFormField("type", "image");
                    multipart.addFilePart("picture", image);
                }

                multipart.addFormField("user_id", userId);
                multipart.addFormField("region_id", shopID + "");
                multipart.addFormField("units", units + "");
                multipart.addFormField("paymenttype", paymenttype);
                multipart.addFormField("item_id", itemId + "");
                multipart.addFormField("shopcategory_id", shopcategory_id + "");
                // Gifts carry no code fields; other items send code "1" with the trainer PIN when
                // accepted, otherwise code "0".
                if (shopcategory_id != 2) {
                    if (pinAccepted) {
                        multipart.addFormField("code", "1");
                        multipart.addFormField("trainercode", pinEdit.getText().toString());
                    } else {
                        multipart.addFormField("code", "0");
                    }
                }
                // The discounted price goes out via Double's string form, e.g. 45.0 becomes
                // "45.0".
                multipart.addFormField("price", finalPrice + "");

                // A non-200 status throws, and any exception here leaves the preset error object
                // as the result.
                String response = multipart.finish();
                res = new JSONObject(response);
                conn.disconnect();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return res;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the progress text appears before
            // the request starts.
            progressDialog.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // The progress text is hidden before the result dialog is built.
            progressDialog.setVisibility(View.GONE);
            paid(result);
        }
    }

    /**
     * Upload Tool class
     */
    public static class MultipartUtility {
        /**
         * The boundary is built from the current time and separates every part of the body.
         */
        private final String boundary;
        /**
         * Multipart bodies need CRLF line endings between headers, blank lines and boundaries.
         */
        private static final String LINE_FEED = "\r\n";
        private HttpURLConnection httpConn;
        private String charset;
        private OutputStream outputStream;
        private PrintWriter writer;
        private final URL url;
        private final long start;

        /**
         * This constructor initializes a new HTTP POST request with content type
         * is set to multipart/form-data
         *
         * @param url
         * @throws IOException
         */
        public MultipartUtility(URL url) throws IOException {
            this.url = url;
            this.start = System.currentTimeMillis();
            // creates a unique boundary based on time stamp
            this.boundary = "---------------------------" + System.currentTimeMillis();
            this.charset = "UTF-8";
            // The connection is opened immediately, so every request setting must be applied
            // before the output stream is requested below.
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setConnectTimeout(CONNECT_TIMEOUT);
            httpConn.setReadTimeout(READ_TIMEOUT);
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Accept-Charset", charset);
            httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary="
                    + boundary);
            httpConn.setUseCaches(false);
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);

            // Requesting the output stream connects and sends the headers, so no request property
            // can be changed after this.
            outputStream = httpConn.getOutputStream();
            // Auto-flush only affects println, printf and format, so appended text stays buffered
            // until flush or close.
            writer = new PrintWriter(new OutputStreamWriter(outputStream, charset),
                    true);
        }

        /**
         * This method adds a simple form field
         *
         * @param name
         * @param value
         */
        public void addFormField(String name, String value) {
            // Writes "--boundary", a form-data Content-Disposition naming the field, a text/plain
            // Content-Type, a blank line, then the value and CRLF.
            writer.append("--").append(boundary).append(LINE_FEED).append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED).append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED).append(LINE_FEED).append(value).append(LINE_FEED);
        }

        /**
         * This method adds a file upload
         *
         * @param fieldname
         * @param uploadFile
         * @throws IOException
         */
        public void addFilePart(String fieldname, File uploadFile) throws IOException {
            String fileName = uploadFile.getName();
            // The file's Content-Type is guessed from its file name extension.
            writer.append("--").append(boundary).append(LINE_FEED).append("Content-Disposition: form-data; name=\"").append(fieldname).append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED).append("Content-Type: ").append(URLConnection.guessContentTypeFromName(fileName)).append(LINE_FEED).append("Content-Transfer-Encoding: binary").append(LINE_FEED).append(LINE_FEED);
            // Headers are flushed before the raw bytes because the file goes straight to
            // outputStream and would otherwise precede the still-buffered header text.
            writer.flush();

            outputStream.flush();
            try {
                FileInputStream inputStream = new FileInputStream(uploadFile);

                byte[] buffer = new byte[4096];
                int bytesRead = -1;
                // Copies the file in 4096-byte chunks until read reports end of stream with -1.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                outputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The trailing CRLF ends this part before the next boundary.
            writer.append(LINE_FEED);
        }

        /**
         * This method adds a header field
         *
         * @param name
         * @param value
         */
        public void addHeaderField(String name, String value) {
            // Writes a header line into the body at the current position, not onto the HTTP
            // request.
            writer.append(name).append(": ").append(value).append(LINE_FEED);
        }

        /**
         * Timeouts in milliseconds: 15 s to connect, 10 s to read.
         */
        private static final int CONNECT_TIMEOUT = 15000;
        private static final int READ_TIMEOUT = 10000;

        /**
         * This method completes the request and receives response from the server
         *
         * @return the response body from the server, or null if reading it failed
         * @throws IOException
         */
        public String finish() throws IOException {
            String response = null;
            // "--boundary--" closes the multipart body; closing the writer flushes it and must
            // happen before the response code is requested.
            writer.append(LINE_FEED).append("--").append(boundary).append("--").append(LINE_FEED);
            writer.close();

            // checks server's status code first
            int status = httpConn.getResponseCode();
            // Only status 200 is read; any other status, including other 2xx codes, throws.
            if (status == HttpURLConnection.HTTP_OK) {
                try {
                    InputStream responseStream = httpConn
                            .getInputStream();
                    response = "";
                    // The "\A" delimiter matches only the start of input, so one token holds the
                    // whole response body.
                    Scanner s = new Scanner(responseStream).useDelimiter("\\A");
                    while (s.hasNext()) {
                        response += s.next();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure while reading returns null; the finally block disconnects before
                    // either return.
                    return null;
                } finally {
                    httpConn.disconnect();
                }
                return response;
            } else {
                httpConn.disconnect();
                throw new IOException(
                        MessageFormat.format("{0} failed with HTTP status: {1}", url, status));
            }
        }
    }


    /**
     * Display the purchase result dialog
     * @param result
     */
    public void paid(JSONObject result) {
        /**
         * clear the stored payment item
         */
        AppPreference.getInstance(getApplicationContext()).savePaymentItem("", -1, false, "");
        // These defaults are shown when the result has no "status" field; the stored payment item
        // was cleared just above so it does not outlive this purchase.
        String msg = "Es ist ein Fehler aufgetreten";
        String title = "Kauf fehlgeschlagen";
        // The hashed user ID is appended to both listing URLs, which are handed to a Rest task
        // whatever the purchase outcome.
        String flatrateUrl = "https://fitness-shop.example/flatrates.json" + "&userid=" + app.getUserIdHashed();
        String ownedArticlesUrl = "https://fitness-shop.example/users-articles.json" + "&userid=" + app.getUserIdHashed();
        String[] urls = {flatrateUrl, ownedArticlesUrl};
        new Rest(this,false).execute(urls);

        try {
            if (result.has("status")) {
                // Only a status of exactly "success" counts as a completed purchase; its message
                // depends on the chosen method.
                if (result.getString("status").equals("success")) {
                    title = "Kauf erfolgreich";
                    switch (method) {
                        case "paypal":
                            msg = "Du erhältst eine Bestätigung per Email.";
                            break;
                        case "transfer":
                            msg = "Die Überweisungsdaten bekommst du per Email.";
                            break;
                        default:
                            msg = "Bitte wähle zu erst eine Bezahlmethode aus.";
                            break;
                    }
                } else {
                    // For any other status the server's own message replaces the generic error
                    // text if one is present.
                    if (result.has("message")) {
                        msg = result.getString("message");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Ends the touch block that buy started.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);


        AlertDialog.Builder builder;
        // From Lollipop on, the dialog uses the Material light alert theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(title)
                .setMessage(msg)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /**
         * Catch result from PayPal activity
         */
        if ((requestCode == 0) && (resultCode == RESULT_OK)) {
            paymenttype = data.getStringExtra("paymentID");
            AppPreference.getInstance(getApplicationContext()).savePaymentItem(paymenttype, itemId, pinAccepted, finalPrice + "");
            pushData();
        } else if ((resultCode == RESULT_CANCELED)) {
            Log.i("paymentExample", "The user canceled.");
            Toast.makeText(this, "Kauf wurde abgebrochen!", Toast.LENGTH_LONG).show();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }
}
