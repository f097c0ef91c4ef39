/*
 * Downloads JSON over HTTP GET in the background and writes each response into the local database
 * by table name. It can also send a form POST that blocks the calling thread. Each URL passed to
 * execute is fetched in turn in doInBackground, and each body goes to onProgressUpdate on the UI
 * thread. There the first key of the body names the table whose rows are stored, and the progress
 * label is updated. Outside debug mode every URL gets a modified-timestamp suffix, so only changed
 * rows are requested. After all URLs are done, onPostExecute calls back whichever activity built
 * the task.
 */
package de.dallavo.buggyfit;

import android.content.Context;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import de.dallavo.buggyfit.database.DBQuerys;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * The task's inputs are URLs, each progress value is one response body, and the final result is
 * the last URL's body.
 */
public class Rest extends AsyncTask<String, String, String> {

    /**
     * Becomes true only when a GET fails with the message "401 Unauthorized"; nothing resets it,
     * and callers read it directly.
     */
    public boolean error = false;
    AppPreference app;
    Context context;
    DBQuerys db;
    TextView progressText;
    /**
     * Holds the last body stored by either doInBackground or a successful post.
     */
    public String result;
    /**
     * When true, URLs go out without the modified suffix and every received table is dropped
     * before insert, giving a full reload.
     */
    boolean debug = false;
    /**
     * Gets one German error message for each URL whose response did not report the "updated"
     * status; it is handed to AccountActivity when the task finishes.
     */
    ArrayList<String> accountError = new ArrayList<>();

    /**
     * Only the one passed to the chosen constructor is set, and onPostExecute calls back each one
     * that is not null.
     */
    CourseSearchActivity CSA;
    MyCoursesActivity MCA;
    RegistrationActivity RA;
    AccountActivity AA;

    /**
     * With no context, doInBackground sends the URLs unchanged and publishes nothing, so no
     * database writes happen; post needs none of the fields.
     */
    public Rest() {
    }

    public Rest(Context context, boolean debug) {
        init(null, context, debug);
    }

    public Rest(TextView progressText, CourseSearchActivity CSA, boolean debug) {
        this.CSA = CSA;
        init(progressText, CSA,  debug);
    }

    public Rest(TextView progressText, MyCoursesActivity MCA, boolean debug) {
        this.MCA = MCA;
        init(progressText, MCA,  debug);
    }

    public Rest(TextView progressText, RegistrationActivity RA, boolean debug) {
        this.RA = RA;
        init(progressText, RA,  debug);
    }

    /**
     * Passes the field debug, which is still false here, so account requests always carry the
     * modified suffix.
     */
    public Rest(AccountActivity AA) {
        this.AA = AA;
        init(null, AA, debug);
    }

    /**
     * context must not be null, because getApplicationContext is called on it. The database and
     * preferences get the application context, while the given context is kept for the null checks
     * in doInBackground.
     */
    private void init(TextView progressText , Context context, boolean debug) {
        db = new DBQuerys(context.getApplicationContext());
        this.app = AppPreference.getInstance(context.getApplicationContext());
        this.context = context;
        this.progressText = progressText;
        this.debug = debug;
    }

    @Override
    public String doInBackground(String... strings) {

        String modifiedSuffix = "";

        if(context != null) {
            // The concatenation never yields null, so the null test below never fires. A missing
            // stored value needs no fallback here: getModifiedDB already returns the default date.
            modifiedSuffix = "&modified=" + app.getModifiedDB();
            if(modifiedSuffix == null || modifiedSuffix.equals("null")) {
                modifiedSuffix = "2017-03-01 00:00:00";
            }
            Log.i("Modified",modifiedSuffix);
        }


        String body = "";
        // body is overwritten on each pass, so the value returned is from the last URL, or null if
        // that request failed.
        for (String url : strings) {
            try {
                RestTemplate restTemplate = new RestTemplate(true);

                // For example, "…json&userid=X" becomes "…json&userid=X&modified=" followed by the
                // stored modification value.
                if (!debug)
                    url = url + modifiedSuffix;

                // set headers
                HttpHeaders headers = new HttpHeaders();

                // Build the request
                HttpEntity<String> entity = new HttpEntity<String>(headers);

                // make a REST call with URL
                ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, entity, String.class);
                body = response.getBody();
            } catch (Exception e) {
                // Only a 401 marks the error flag; any other failure just leaves a null body.
                if (e.getMessage().equals("401 Unauthorized"))
                    error = true;
                e.printStackTrace();
                body = null;
            }

            if(context != null) {
                // The body is handed to onProgressUpdate on the UI thread, one call per URL, and a
                // null body is published too but ignored there.
                this.publishProgress(body);
            }

            if (AA != null) {
                try {
                    // With a null body the JSONObject constructor throws a NullPointerException,
                    // so a failed request is also counted as an account error.
                    JSONObject json = new JSONObject(body).getJSONObject("updateprofile");
                    if (!json.getString("status").equals("updated")) {
                        accountError.add("Fehler beim Ändern der Daten!");
                    }
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                    accountError.add("Fehler beim Ändern der Daten!");
                }
            }
        }
        // Keeps the same value that AsyncTask passes to onPostExecute.
        result = body;
        return body;
    }

    public boolean post(String url, MultiValueMap<String, String> params) {
        try {
            // Allowing everything lets the network call run on whatever thread calls post,
            // including the main thread; the relaxed policy stays in place for that thread after
            // the method returns.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            RestTemplate restTemplate = new RestTemplate(true);

            // set headers
            HttpHeaders headers = new HttpHeaders();

            // Build the request
            HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<MultiValueMap<String, String>>(params, headers);

            // make a REST call with URL
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
            result = response.getBody();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception yields false and leaves result as it was before the call.
            return false;
        }
        return true;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The label is shown before the background work starts; in debug the longer text warns
        // that a full load can take minutes.
        if(progressText != null) {
            progressText.setVisibility(View.VISIBLE);
            if(debug)
                progressText.setText("Daten werden geladen...\n\nDer Vorgang kann einmalig ein paar Minuten in Anspruch nehmen.");
            else
                progressText.setText("Daten werden geladen...");
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        if(progressText != null) {
            progressText.setVisibility(View.VISIBLE);
        }
        // Expects an object whose first key names the table and maps to a row array, e.g.
        // {"news":[…]}.
        if (values[0] != null) {
            try {
                JSONObject json = new JSONObject(values[0]);
                String table = json.keys().next();

                Log.i("REST", "Tabelle: " + table);
                JSONArray data = json.getJSONArray(table);

                int progressNum = -1;

                // News is always replaced as a whole; other tables are dropped only in debug, so
                // incremental rows are otherwise inserted on top of what is stored.
                if (debug || table.equals("news"))
                    db.dropTable(table);
                // An empty array writes nothing, so the table stays as it was, or stays empty if
                // it was just dropped.
                if (data.length() != 0) {
                    if (table.equals("news"))
                        db.insertNews(data);
                    else
                        db.insertData(table, data);
                } else
                    Log.i("REST", table + ": Keine Daten");

                if (progressText != null) {
                    // Maps each known table name to an index from 0 to 11; an unknown name keeps
                    // -1 and reaches the default below, which only logs.
                    switch (table) {
                        case "appcourses":
                            progressNum = 0;
                            break;
                        case "flatrates":
                            progressNum = 1;
                            break;
                        case "images":
                            progressNum = 2;
                            break;
                        case "items":
                            progressNum = 3;
                            break;
                        case "news":
                            progressNum = 4;
                            break;
                        case "shopcategories":
                            progressNum = 5;
                            break;
                        case "shops":
                            progressNum = 6;
                            break;
                        case "types":
                            progressNum = 7;
                            break;
                        case "usedUnitUsers":
                            progressNum = 8;
                            break;
                        case "usedUnitUsersEvents":
                            progressNum = 9;
                            break;
                        case "users_articles":
                            progressNum = 10;
                            break;
                        case "users":
                            progressNum = 11;
                            break;
                    }

                    // Groups the indexes into five messages, e.g. "images" → 2 → the course-card
                    // message.
                    switch (progressNum) {
                        case 0:
                            progressText.setText("Kurse werden geladen...");
                            break;
                        case 1:
                        case 2:
                        case 3:
                            progressText.setText("Kurskarten werden geladen...");
                            break;
                        case 4:
                            progressText.setText("Neuigkeiten werden geladen...");
                            break;
                        case 5:
                        case 6:
                        case 7:
                            progressText.setText("Shop wird geladen...");
                            break;
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            progressText.setText("Nutzerdaten werden geladen...");
                            break;
                        default:
                            Log.e("ERROR REST", "SOMETHING WENT WRONG");
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The final text is set just before the label is hidden.
        if(progressText != null) {
            progressText.setText("Daten wurden geladen...");
            progressText.setVisibility(View.GONE);
        }
        // Runs on the UI thread once every URL has been fetched and published.
        if(RA != null)
            RA.dbDownloaded();
        if(AA != null)
            AA.postComplete(accountError);
        if(CSA != null) {
            CSA.dataLoaded();
        }
        if(MCA != null)
            MCA.dataLoaded();

    }
}
