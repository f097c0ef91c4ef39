/*
 * Registers a new account from a form and then either logs the new user in or, when the launching
 * intent carries "courseID", signs that user into a course on behalf of the logged-in trainer.
 * Region names come from the local database through dbCallback and fill a spinner; the chosen name
 * is later turned into a numeric region marker for the addUser request. Submission runs on an
 * AsyncTask, which reports back through showMessage on the UI thread; that method then calls
 * signinCourse or login, and login starts a download of per-user feeds keyed by a SHA-256 hash of
 * the user id, with dbDownloaded running the final step. A busy state made of clickedButton, the
 * button's clickability and colour, and FLAG_NOT_TOUCHABLE is set before work starts and reset on
 * the failure paths and at the end of each flow.
 */
package de.dallavo.buggyfit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import de.dallavo.buggyfit.database.DBCallback;
import de.dallavo.buggyfit.database.DBQuerys;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class RegistrationActivity extends AppCompatActivity {

    EditText usernameView, emailView, passView, firstnameView, lastnameView, mobileView, pass2View, telView;
    CheckBox newsletter, agb, privacy;
    DBQuerys db;
    Context context;
    /**
     * Busy flag: while true, repeated taps on register and the back key are ignored.
     */
    boolean clickedButton = false;
    Button registerBtn;
    AppPreference app;
    LinearLayout root;
    /**
     * Name of the selected region, written by onRegionSelected and read by reg to look up the
     * region marker; empty until the spinner reports a selection.
     */
    private String region = "";
    /**
     * Written on the background thread in reg before showMessage is posted, then read on the UI
     * thread when a course sign-in follows.
     */
    private String newUserId = "";
    private ArrayList<String> regions = new ArrayList<String>();

    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new DBQuerys(this.getApplicationContext());
        app = AppPreference.getInstance(getApplicationContext());
        setContentView(R.layout.registration);

        root = findViewById(R.id.registration_layout);
        context = this;
        TextView title = (TextView) findViewById(R.id.toolbar_title);
        title.setText("Registrierung");

        firstnameView   = (EditText) findViewById(R.id.firstname);
        lastnameView    = (EditText) findViewById(R.id.lastname);
        emailView       = (EditText) findViewById(R.id.email);
        mobileView      = (EditText) findViewById(R.id.mobile);
        telView         = (EditText) findViewById(R.id.tel);
        usernameView    = (EditText) findViewById(R.id.username);
        passView        = (EditText) findViewById(R.id.pass1);
        pass2View       = (EditText) findViewById(R.id.pass2);
        newsletter      = (CheckBox) findViewById(R.id.newsletter);
        agb             = (CheckBox) findViewById(R.id.agb);
        privacy         = (CheckBox) findViewById(R.id.privacy);
        registerBtn     = (Button)   findViewById(R.id.register_button);

        // Loads region rows asynchronously; the spinner is only built once
        // dbCallback.onSuccessArray receives them.
        db.getAllVisibleEntries(dbCallback);
    }

    @Override
    public void onBackPressed(){
        // Back is swallowed during a request, so the activity cannot close under a running
        // registration or login.
        if(!clickedButton) {
            finish();
        }
    }

    public void register(View view) {
        // The button is locked before validation. Checks run in order (terms and privacy, required
        // fields with Telefon optional, email format, matching passwords), and each failure shows
        // a message and unlocks the button.
        if(!clickedButton) {
            clickedButton = true;
            registerBtn.setClickable(false);
            registerBtn.setBackgroundColor(getResources().getColor(R.color.grey));

            if (!agb.isChecked() || !privacy.isChecked()) {
                Toast.makeText(this, "Du musst die AGB und Datenschutzbestimmungen akzeptieren.", Toast.LENGTH_LONG).show();
                clickedButton = false;
                registerBtn.setClickable(true);
                registerBtn.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                // Clearing the touch block here also undoes one left set by an earlier login or
                // signinCourse attempt.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            } else if (firstnameView.getText().toString().isEmpty() || lastnameView.getText().toString().isEmpty()
                    || emailView.getText().toString().isEmpty() || mobileView.getText().toString().isEmpty()
                    || usernameView.getText().toString().isEmpty()
                    || passView.getText().toString().isEmpty() || pass2View.getText().toString().isEmpty()) {
                Toast.makeText(this, "Es müssen alle Felder, außer Telefon, ausgefüllt werden.", Toast.LENGTH_LONG).show();
                clickedButton = false;
                registerBtn.setClickable(true);
                registerBtn.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            } else if (!isEmailValid(emailView.getText().toString())) {
                Toast.makeText(this, "Keine gültige E-Mail Adresse.", Toast.LENGTH_LONG).show();
                clickedButton = false;
                registerBtn.setClickable(true);
                registerBtn.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            } else if (!passView.getText().toString().equals(pass2View.getText().toString())) {
                Toast.makeText(this, "Die Passwörter sind nicht identisch.", Toast.LENGTH_LONG).show();
                clickedButton = false;
                registerBtn.setClickable(true);
                registerBtn.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            } else {
                Toast.makeText(this, "registrieren...", Toast.LENGTH_LONG).show();
                // Only this branch leaves the button locked; reg's result path through showMessage
                // unlocks it again.
                reg();
            }
        }
    }

    public void reg() {
        // Field values are read here on the UI thread and captured as finals, because
        // doInBackground runs on another thread.
        final String username = usernameView.getText().toString();
        final String password = passView.getText().toString();
        final String firstname = firstnameView.getText().toString();
        final String lastname =lastnameView.getText().toString();
        final String email = emailView.getText().toString();
        final String tel = telView.getText().toString();
        final String mobile = mobileView.getText().toString();
        // The newsletter choice is sent as the string "1" or "0".
        final String news = newsletter.isChecked()?"1":"0";


        final AsyncTask<Object, Object, String> asyncTask = new AsyncTask<Object, Object, String>() {
            @Override
            protected String doInBackground(Object[] params) {
                try
                {
                    // Only the first matching row is used. An empty result makes getJSONObject(0)
                    // throw a JSONException, which falls into the generic error message below.
                    JSONArray regionMarkers = db.getRegionMarker(region);
                    int regionMarker = regionMarkers.getJSONObject(0).getInt("region_marker");

                    MultiValueMap<String, String> map= new LinkedMultiValueMap<String, String>();
                    map.add("username", username);
                    map.add("password", password);
                    map.add("firstname", firstname);
                    map.add("lastname", lastname);
                    map.add("email", email);
                    map.add("phone", tel);
                    map.add("mobile", mobile);
                    map.add("region_marker", regionMarker+"");
                    map.add("subscribe", news);

                    Rest rest = new Rest();
                    rest.post("https://api.portal.example/apiBuggy.php?action=addUser", map);

                    // A null result is reported as a server error; any "error" key in the reply is
                    // reported as a duplicate username or email.
                    if(rest.result == null) {
                        showMessage(true, "Es ist ein Serverfehler aufgetreten!");
                    } else {
                        JSONObject result = new JSONObject(rest.result);

                        if(result.has("error")) {
                            showMessage(true, "Der Benutzer mit dem Benutzername oder der Email existiert bereits");
                        } else {
                            String errorMessage = "Es ist ein Fehler bei der Registrierung aufgetreten!";
                            MultiValueMap<String, String> loginMap= new LinkedMultiValueMap<String, String>();
                            loginMap.add("username", username);
                            loginMap.add("password", password);

                            rest = new Rest();
                            // addUser's reply is not used to get the new id. The profile is
                            // fetched with the just-registered credentials, and its "id" becomes
                            // newUserId.
                            rest.post("https://portal.example/users/getProfile", loginMap);
                            String dbResult = rest.result;

                            JSONObject jsonObj = new JSONObject(dbResult);
                            if(!jsonObj.has("error")) {
                                // newUserId is assigned before showMessage posts its runnable, so
                                // the course sign-in branch sees the new id.
                                newUserId = jsonObj.getJSONObject("getprofile").getString("id");
                                showMessage(false, "Registrierung erfolgreich!");
                            } else {
                                // A "status" text from the server is shown when present; otherwise
                                // the generic registration error is shown.
                                if(jsonObj.has("status")){
                                    showMessage(true, jsonObj.getString("status"));
                                } else {
                                    showMessage(true, errorMessage);
                                }
                            }
                        }
                    }
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                    showMessage(true, "Es ist ein Fehler aufgetreten!");
                }
                // The return value is unused; all outcomes are reported through showMessage.
                return "";
            }
        };
        asyncTask.execute();
    }

    public void showMessage(boolean error, String msg) {
        // Toasts and view changes must run on the UI thread, because reg calls this from
        // doInBackground.
        RegistrationActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                // The busy state is reset on success too, before the follow-up sign-in or login
                // sets it again.
                clickedButton = false;
                registerBtn.setClickable(true);
                registerBtn.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                // A trainer's new member is signed into the course; the trainer stays logged in.
                if(!error && getIntent().hasExtra("courseID")) {
                    // -1 is only the fallback when the "courseID" extra is not an int.
                    signinCourse(newUserId, getIntent().getIntExtra("courseID", -1));
                } else if(!error) {
                    // Logs in with the values still in the form, which are the credentials just
                    // registered.
                    login(usernameView.getText().toString(), passView.getText().toString());
                }
            }
        });
    }

    public void signinCourse(String userId, int courseId) {
        // Blocks touches while the request runs; the block is cleared at the end of the method
        // whatever the outcome.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        try {
            // Same hashing as getHashedUserID: SHA-256 of the id plus a fixed suffix, written as
            // 64 lowercase hex characters.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update((userId+"[HASH_SALT]").getBytes("UTF-8"));
            byte[] hash = digest.digest();
            StringBuilder sb = new StringBuilder(2 * hash.length);
            Formatter formatter = new Formatter(sb);
            for (byte b : hash) {
                formatter.format("%02x", b);
            }
            String hashedId = sb.toString();


            // The course row comes from the local "appcourses" table; a null row ends in the
            // NullPointerException catch below.
            JSONObject course = db.getEntrie("appcourses", courseId);

            MultiValueMap<String, String> map= new LinkedMultiValueMap<String, String>();
            // A missing course field only logs here, so the request is still posted with the
            // fields added so far.
            try {
                map.add("region_id", course.getString("region_id"));
                map.add("user_id", userId);
                // The trainer's own id and credentials come from the stored preferences, not from
                // the new member's form.
                map.add("trainer_id", AppPreference.getInstance(getApplicationContext()).getUserId());
                map.add("course_id", course.getString("course_id"));
                map.add("duration", "0");
                map.add("course_date", course.getString("start_date"));
                map.add("add_card", "0");
                map.add("username", AppPreference.getInstance(getApplicationContext()).getUsername());
                map.add("password", AppPreference.getInstance(getApplicationContext()).getPassword());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Rest rest = new Rest();
            rest.post("https://portal.example/used-unit-users/addUserTrainer/", map);

            JSONObject jsonObj = new JSONObject(rest.result);
            // Only "success" equal to 1 counts as enrolled. In every other case the server's
            // "status" or "error" text is shown, or a generic message when neither is present.
            if(jsonObj.has("status")) {
                if(jsonObj.has("success")) {
                    if(jsonObj.getInt("success") == 1) {
                        Toast.makeText(this, jsonObj.getString("status"), Toast.LENGTH_LONG).show();

                        Rest r = new Rest(getApplicationContext(), false);
                        // Refreshes the unit-usage feed for the enrolled user, keyed by the hashed
                        // id built above.
                        r.execute("https://portal.example/used-unit-users.json&userid="+ hashedId);
                        // onBackPressed finishes the activity only when clickedButton is false,
                        // which holds when this runs after showMessage.
                        onBackPressed();
                    } else {
                        Toast.makeText(this,  jsonObj.getString("status"), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,  jsonObj.getString("status"), Toast.LENGTH_LONG).show();
                }
            } else if(jsonObj.has("error")) {
                Toast.makeText(this, jsonObj.getString("error"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this,"Es ist ein Fehler aufgetreten.", Toast.LENGTH_LONG).show();
            }


        } catch (NoSuchAlgorithmException | UnsupportedEncodingException | JSONException | NullPointerException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Es ist ein Fehler beim Eintragen in den Kurs aufgetreten!", Toast.LENGTH_LONG).show();
        }

        // Runs after both the success path and any caught exception, so the form is usable again
        // in all these cases.
        clickedButton = false;
        registerBtn.setClickable(true);
        registerBtn.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Sets the busy state and touch block itself; on success they stay set until dbDownloaded
     * clears them.
     */
    public void login(String username, String password) {
        clickedButton = true;
        registerBtn.setClickable(false);
        registerBtn.setBackgroundColor(getResources().getColor(R.color.grey));

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        try {
            MultiValueMap<String, String> map= new LinkedMultiValueMap<String, String>();
            map.add("username", username);
            map.add("password", password);

            Rest rest = new Rest();
            rest.post("https://portal.example/users/getProfile", map);

            // A null result causes an exception that the catch below handles with a login error
            // message.
            JSONObject jsonObj = new JSONObject(rest.result);
            if(!jsonObj.has("error")) {
                JSONObject profile = jsonObj.getJSONObject("getprofile");

                app.setLogin(true);
                app.setUserId(profile.getString("id"));
                app.setUsername(username);
                app.setPassword(password);
                // getInt throws a JSONException if "region_marker" is not numeric, and the catch
                // shows the login error.
                app.setRegionMarker(profile.getInt("region_marker"));
                app.setFirstname(profile.getString("firstname"));
                app.setLastname(profile.getString("lastname"));
                app.setMobile(profile.getString("mobile"));
                // The profile's "subscribe" value counts as subscribed only when it is exactly
                // "1".
                app.setSubscribe(profile.getString("subscribe").equals("1"));

                // The hashed id is stored for later use and is the key for all five feed URLs
                // below.
                String userIdHashed = getHashedUserID(app.getUserId());
                app.setUserIdHashed(userIdHashed);

                String[] buggyAdresses = {"https://portal.example/flatrates.json&userid=" + userIdHashed,
                        "https://portal.example/used-unit-users.json&userid=" + userIdHashed,
                        "https://portal.example/used-unit-users-events.json&userid=" + userIdHashed,
                        "https://portal.example/users-articles.json&userid=" + userIdHashed,
                        "https://portal.example/users.json&userid=" + userIdHashed};

                TextView textView = (TextView) findViewById(R.id.loginProgress);
                textView.setVisibility(View.VISIBLE);
                // The progress TextView is made visible first and passed to the download.
                Rest r = new Rest(textView, this, true);
                r.execute(buggyAdresses);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.wrong_login), Toast.LENGTH_LONG).show();
                clickedButton = false;
                registerBtn.setClickable(true);
                registerBtn.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Es ist ein Fehler beim Einloggen aufgetreten!", Toast.LENGTH_LONG).show();
            clickedButton = false;
            registerBtn.setClickable(true);
            registerBtn.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Enrolls the user when "courseID" is present. Otherwise it stores the user's role, clears the
     * busy state, hides the progress text and opens HomeActivity.
     */
    public void dbDownloaded() {
        if(getIntent().hasExtra("courseID")) {
            int courseID = getIntent().getIntExtra("courseID", -1);
            signinCourse(AppPreference.getInstance(getApplicationContext()).getUserId(), courseID);
        } else {
            // The stored user id is passed through Integer.parseInt, so it must be numeric.
            app.setRole(db.getRole(Integer.parseInt(app.getUserId())));
            clickedButton = false;
            registerBtn.setClickable(true);
            registerBtn.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            View view = findViewById(R.id.loginProgress);
            view.setVisibility(View.GONE);
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(intent);
        }
    }

    private AdapterView.OnItemSelectedListener onRegionSelected=new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                   long id) {
            // getChildAt(0) can be null before the spinner has laid out its row; the exception is
            // caught and region keeps its previous value.
            try {
                ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                ((TextView) parent.getChildAt(0)).setAllCaps(true);
                ((TextView) parent.getChildAt(0)).setTextSize(18);
                // The text is read after setAllCaps, which changes only how it is displayed, not
                // the string returned.
                region = ((TextView) parent.getChildAt(0)).getText().toString();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }};

    final DBCallback dbCallback = new DBCallback() {
        @Override
        public void onSuccess() {

        }

        @Override
        public void onSuccessArray(JSONArray regionRows) {
            // Rows with a blank "region_name" are skipped, and a malformed row is logged and
            // skipped without stopping the loop.
            for(int i=0; i< regionRows.length(); i++) {
                try {
                    // This local variable shadows the region field; the check further down reads
                    // the field again.
                    String region = regionRows.getJSONObject(i).getString("region_name");
                    if(!region.trim().equals("")) {
                        regions.add(region);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Spinner regionSpinner = (Spinner) RegistrationActivity.this.findViewById(R.id.regionselect);
            //Spinner item selection Listener
            regionSpinner.setOnItemSelectedListener(onRegionSelected);
            //create a drop down array adapter
            ArrayAdapter dataAdapter = new ArrayAdapter<String>(RegistrationActivity.this.context, R.layout.spinner_multiline_item, regions);
            //bind adapter to spinner
            dataAdapter.setDropDownViewResource(R.layout.spinner_multiline_item);
            //attaching data adapter to spinner
            regionSpinner.setAdapter(dataAdapter);

            // Restores an earlier selection when a region is already set; on first load region is
            // empty, so the spinner keeps its default first item.
            if(!region.equals("")) {
                regionSpinner.setSelection(dataAdapter.getPosition(region));
            }
        }

        @Override
        public void onSuccessObject(JSONObject jsonObject) {

        }

        @Override
        public void onError(String customerror) {
            // Errors from the region query only show a snackbar; the spinner stays empty, so no
            // region can be chosen.
            Snackbar snackbar = Snackbar.make(root, "Es ist ein Fehler aufgetreten!", Snackbar.LENGTH_LONG);
            snackbar.show();

        }
    };

    public void showAGB(View view) {
        // Both legal pages open in WebViewActivity, which receives the address in the "url" extra.
        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
        String url = "https://www.homepage.example/agb.html";
        intent.putExtra("url", url);
        startActivity(intent);
    }


    public void showPrivacy(View view) {
        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
        String url = "https://www.homepage.example/home-redirect/datenschutz.html";
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * Digests the id plus a fixed suffix with SHA-256 and writes each of the 32 bytes as two
     * lowercase hex digits. Formatter treats a negative byte as unsigned, so -16 becomes "f0" and
     * 10 becomes "0a". If hashing or encoding fails, it returns "-1".
     */
    public String getHashedUserID(String id) {
        String hashedId = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update((id+"[HASH_SALT]").getBytes("UTF-8"));
            byte[] hash = digest.digest();
            StringBuilder sb = new StringBuilder(2 * hash.length);
            Formatter formatter = new Formatter(sb);
            for (byte b : hash) {
                formatter.format("%02x", b);
            }
            hashedId = sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
            hashedId = "-1";
        }

        return hashedId;
    }
}
