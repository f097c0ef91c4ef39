/*
 * Shows a splash screen that fades the logo in, checks the network and a server status document,
 * downloads the app's tables, and then fades out into either the home screen or a course message
 * screen. Control runs from onCreate through the fade-in listener set in startSplash to
 * checkStatus and getDB. The table download callback then calls checkPaymentError and endSplash,
 * in that order. checkPaymentError retries a purchase left in preferences: a stored course is
 * joined through CourseHandler; otherwise the stored item is loaded from the local database and
 * dbCallback posts it to the server. The preference store, the views and course_message are shared
 * across these steps.
 */
package de.dallavo.buggyfit;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import de.dallavo.buggyfit.database.DBCallback;
import de.dallavo.buggyfit.database.DBQuerys;

import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class SplashActivity extends AppCompatActivity {

    LinearLayout root;
    ImageView splashImage;
    TextView progressText;
    AnimationSet animIn, animOut;
    Context context;
    AppPreference app;
    DBQuerys db;
    CourseHandler courseHandler;
    /**
     * Course id taken from the launching intent's appcourse_id extra. The value -1 means none, and
     * endSplash then opens HomeActivity instead of CourseMessageActivity.
     */
    int course_message = -1;

    /**
     * Receives the stored item looked up in checkPaymentError. Only onSuccessObject and onError
     * act; the other two callbacks do nothing.
     */
    final DBCallback dbCallback = new DBCallback() {
        @Override
        public void onSuccess() {

        }

        @Override
        public void onSuccessObject(JSONObject result) {
            // Set by any JSON or null failure while building or sending the purchase. The success
            // branch below therefore runs only when the server's reply parsed as JSON.
            boolean error = false;

            try {
                int shopcategory_id = result.getInt("shopcategory_id");
                String url = "";

                // Category 2 is sent to the gifts endpoint; any other category, e.g. 5, goes to
                // the user-articles endpoint.
                if (shopcategory_id == 2) {
                    url = "https://app.fitness.example/gifts/add/";
                } else {
                    url = "https://app.fitness.example/users-articles/add/";
                }

                MultiValueMap<String, String> vars = new LinkedMultiValueMap<>();
                vars.add("user_id", app.getUserId());
                // The item row's shop_id is sent as region_id, and its id as item_id.
                vars.add("region_id", result.getString("shop_id"));
                vars.add("units", result.getString("units"));
                vars.add("paymenttype", app.getPayment());
                vars.add("item_id", result.getString("id"));
                vars.add("shopcategory_id", shopcategory_id + "");

                // Only non-gift purchases carry a code flag: "1" when the stored payment code flag
                // is set, otherwise "0".
                if (shopcategory_id != 2) {
                    if (app.getPaymentCode()) {
                        vars.add("code", "1");
                    } else {
                        vars.add("code", "0");
                    }
                }
                vars.add("price", app.getPaymentPrice());

                Rest rest = new Rest();
                rest.post(url, vars);

                // parsing fails if the server did not answer, or not with valid JSON
                JSONObject object = new JSONObject(rest.result);

                // Clears the stored pending item. This line is reached only after the reply
                // parsed, so a failed post keeps the item for the next start.
                app.savePaymentItem("", -1, false, "");
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
                error = true;
            }

            if (!error) {
                // Clears the pending payment, then reloads the three per-user lists without
                // waiting for them, so the screens show the recorded purchase.
                app.savePayment("", "");
                String urls[] = new String[]{"https://app.fitness.example/used-unit-users-events.json&userid=" + app.getUserIdHashed()
                        , "https://app.fitness.example/used-unit-users.json&userid=" + app.getUserIdHashed()
                        , "https://app.fitness.example/users-articles.json&userid=" + app.getUserIdHashed()};
                new Rest(context, false).execute(urls);

                Snackbar.make(root, "Der Kauf wurde erfolgreich nachgetragen!", Snackbar.LENGTH_LONG).show();
                app.savePayment("", app.getPaymentCourse());
            } else {
                Snackbar.make(root, "Der Kauf konnte nicht nachgetragen werden!", Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        public void onSuccessArray(JSONArray result) {

        }

        @Override
        public void onError(String error) {
            Snackbar.make(root, "Es ist ein Fehler aufgetreten!", Snackbar.LENGTH_LONG).show();
        }
    };

    /**
     * Called by TableHandler when the table download finishes. A pending purchase is retried only
     * after the tables are in place, and the splash then ends. On error the message stays in
     * progressText and the splash does not end.
     */
    private TableHandlerCallback tableHandlerCallback = new TableHandlerCallback() {

        @Override
        public void onSuccess() {
            Log.i("getDB", "Database Downloaded!");

            checkPaymentError();

            endSplash();
        }

        @Override
        public void onError(String error) {
            progressText.setText(error);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        context = this;

        root = (LinearLayout) findViewById(R.id.splash_layout);
        splashImage = (ImageView) findViewById(R.id.splashImage);
        progressText = (TextView) findViewById(R.id.progressText);

        // Both fades last one second; the fade-in decelerates and the fade-out accelerates.
        final Animation in = new AlphaAnimation(0.0f, 1.0f);
        in.setInterpolator(new DecelerateInterpolator());
        in.setDuration(1000);

        animIn = new AnimationSet(false);
        animIn.addAnimation(in);
        animIn.setRepeatCount(1);

        final Animation out = new AlphaAnimation(1.0f, 0.0f);
        out.setInterpolator(new AccelerateInterpolator());
        out.setDuration(1000);

        animOut = new AnimationSet(false);
        animOut.addAnimation(out);
        animOut.setRepeatCount(1);

        app = AppPreference.getInstance(getApplicationContext());
        db = new DBQuerys(getApplicationContext());
        courseHandler = new CourseHandler(this);

        // Reads an appcourse_id extra from the launch intent. The value goes through toString, so
        // a String "12" and an Integer 12 both give 12, while a non-numeric value throws
        // NumberFormatException.
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                if (key.equals("appcourse_id")) {
                    course_message = Integer.parseInt(getIntent().getExtras().get(key).toString());
                }
            }
        }

        // The splash sequence starts only on a fresh launch, not when the activity is recreated
        // from saved state.
        if (savedInstanceState == null) startSplash();
    }

    /**
     * Starts the fade-in; all startup work waits for its end.
     */
    private void startSplash() {
        animIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //startup
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();

                // Without an active or connecting network, the error text is shown and the splash
                // ends right away, skipping the status check, the download and the payment retry.
                if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                    // getDB runs only when checkStatus returns true. Otherwise checkStatus has
                    // shown buttons, and ignore is the path that still downloads the tables.
                    if (checkStatus()) {
                        getDB();
                    }
                } else {
                    progressText.setText(R.string.error_connection);
                    endSplash();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        splashImage.startAnimation(animIn);
    }

    /**
     * Fetches the server status, waiting for the request through get(), and returns true only when
     * state is "enabled" and the installed versionCode is at least the server's version. Example:
     * installed 40 against server 42 shows the update prompt with ignore and store buttons and
     * returns false. A disabled state shows the server's message with only the close button. A
     * parse or request failure shows ignore and close. Every other path returns false.
     */
    public boolean checkStatus() {
        try {
            Rest rest = new Rest();

            String url = "https://app.fitness.example/status.html";
            rest.execute(url).get();

            JSONObject status = new JSONObject(rest.result);

            if (status.getString("state").equals("enabled")) {
                try {
                    int version = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

                    if (version >= status.getInt("version")) {
                        return true;
                    } else {
                        progressText.setVisibility(View.VISIBLE);
                        progressText.setText("Bitte aktualisiere die App über den Store, da es sonst zu Fehler in der App kommen kann!");
                        findViewById(R.id.ignore).setVisibility(View.VISIBLE);
                        findViewById(R.id.toStore).setVisibility(View.VISIBLE);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();

                    progressText.setVisibility(View.VISIBLE);
                    progressText.setText("Es ist ein Fehler beim Auslesen der App Version aufgetreten!");
                    findViewById(R.id.ignore).setVisibility(View.VISIBLE);
                    findViewById(R.id.closeApp).setVisibility(View.VISIBLE);
                }
            } else {
                progressText.setVisibility(View.VISIBLE);
                progressText.setText(status.getString("message"));
                findViewById(R.id.closeApp).setVisibility(View.VISIBLE);
            }
        } catch (JSONException | InterruptedException | ExecutionException e) {
            e.printStackTrace();

            progressText.setVisibility(View.VISIBLE);
            progressText.setText("Es ist ein Fehler aufgetreten!");
            findViewById(R.id.ignore).setVisibility(View.VISIBLE);
            findViewById(R.id.closeApp).setVisibility(View.VISIBLE);
        } catch (NullPointerException e) {
            progressText.setVisibility(View.VISIBLE);
            progressText.setText("Bitte überprüfe die Internetverbindung!");
            findViewById(R.id.ignore).setVisibility(View.VISIBLE);
            findViewById(R.id.closeApp).setVisibility(View.VISIBLE);
        }
        return false;
    }

    /**
     * The View parameter lets this be bound as a click handler; it is not used.
     */
    public void finish(View v) {
        finish();
    }

    /**
     * Hides all three prompt buttons and downloads the tables even though the status check did not
     * pass.
     */
    public void ignore(View v) {
        findViewById(R.id.toStore).setVisibility(View.GONE);
        findViewById(R.id.ignore).setVisibility(View.GONE);
        findViewById(R.id.closeApp).setVisibility(View.GONE);

        getDB();
    }

    public void gotoStore(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.fitnessapp")));
    }

    /**
     * Fades out the logo, then opens the next screen and finishes this activity. The zero
     * transition removes the default animation, so the switch follows the fade directly.
     */
    public void endSplash() {
        animOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                splashImage.setVisibility(View.INVISIBLE);

                Intent intent;

                if (course_message != -1) {
                    intent = new Intent(getApplicationContext(), CourseMessageActivity.class);
                    intent.putExtra("course_message", course_message);
                } else {
                    intent = new Intent(getApplicationContext(), HomeActivity.class);
                }

                startActivity(intent);
                finish();

                overridePendingTransition(0, 0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        splashImage.startAnimation(animOut);
    }

    /**
     * Picks the authorized or unauthorized table set by the stored login state. Progress and
     * errors are written to progressText, and tableHandlerCallback continues the sequence.
     */
    public void getDB() {
        if (app.getLogin())
            new TableHandler(SplashActivity.this, null, progressText, false).getAllAuthorizedTables(tableHandlerCallback);
        else
            new TableHandler(SplashActivity.this, null, progressText, false).getAllUnauthorizedTables(tableHandlerCallback);
    }

    /**
     * Does nothing when no payment type is stored. A stored course id takes precedence: it must be
     * numeric for parseInt, and the course is joined with the stored payment type, with the result
     * reported by Toast. Without a course, the stored item is loaded from the local database and
     * handed to dbCallback.
     */
    public void checkPaymentError() {
        if (!app.getPayment().equals("")) {
            if (!app.getPaymentCourse().equals("")) {
                int course_id = Integer.parseInt(app.getPaymentCourse());
                String paymenttype = app.getPayment();

                boolean success = courseHandler.joinClosedCourse(course_id, paymenttype);

                if (success) {
                    // Same clearing and refresh of the per-user lists as the success branch of
                    // dbCallback.
                    app.savePayment("", "");
                    String urls[] = new String[]{"https://app.fitness.example/used-unit-users-events.json&userid=" + app.getUserIdHashed()
                            , "https://app.fitness.example/used-unit-users.json&userid=" + app.getUserIdHashed()
                            , "https://app.fitness.example/users-articles.json&userid=" + app.getUserIdHashed()};
                    new Rest(this, false).execute(urls);

                    Toast.makeText(this, "Der Kauf wurde erfolgreich nachgetragen!", Toast.LENGTH_LONG).show();
                    app.savePayment("", app.getPaymentCourse());
                } else {
                    Toast.makeText(this, "Der Kauf konnte nicht nachgetragen werden!", Toast.LENGTH_LONG).show();
                }
            } else {
                db.getItem(dbCallback, app.getPaymentItem());
            }
        }
    }
}
