/*
 * Lists locally stored users, filtered as the search field is typed in, and signs a chosen user
 * into the course given by the "courseId" and "regionId" intent extras. Tapping a user opens a
 * dialog whose choices depend on whether the user has a flatrate for that course. Deducting a unit
 * first checks for course cards in the region and asks for confirmation when there are none.
 * Sign-in goes through CourseHandler, and on success a background Rest task refreshes three
 * user-related tables.
 */
package de.dallavo.buggyfit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import de.dallavo.buggyfit.database.DBCallback;
import de.dallavo.buggyfit.database.DBQuerys;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchUserActivity extends AppCompatActivity {

    DBQuerys db;
    AppPreference app;
    ArrayList<HashMap<String, String>> userlist;
    private UserAdapter adapter;
    private EditText searchbar;
    /**
     * Filled by dbCallback.onSuccessObject in response to the getAppcourse request made in
     * onCreate.
     */
    JSONObject course;

    final DBCallback dbCallback = new DBCallback() {
        @Override
        public void onSuccess() {

        }

        @Override
        public void onSuccessArray(JSONArray array) {

        }

        @Override
        public void onSuccessObject(JSONObject json) {
            course = json;
        }

        @Override
        public void onError(String error) {
            // Uses root, which onCreate assigns before it issues the database request.
            Snackbar.make(root, error, Snackbar.LENGTH_LONG).show();
        }
    };

    private View root;
    /**
     * Both stay -1 when the intent lacks the extra and are then passed unchanged to the database
     * queries.
     */
    private int regionID = -1;
    private int courseId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_user);
        root = findViewById(R.id.search_layout);

        if (getIntent().hasExtra("courseId")) {
            this.courseId = getIntent().getIntExtra("courseId", -1);
        }

        if (getIntent().hasExtra("regionId")) {
            this.regionID = getIntent().getIntExtra("regionId", -1);
        }

        ListView userListView = (ListView) findViewById(R.id.userList);

        app = AppPreference.getInstance(getApplicationContext());
        db = new DBQuerys(getApplicationContext());

        // Asks for the course row through the callback; the result arrives in course rather than
        // as a return value.
        db.getAppcourse(dbCallback, this.courseId);

        // Each row is a map carrying at least userid, firstname and lastname, which the click
        // handler reads.
        userlist = db.getUsersForSearchlist();

        adapter = new UserAdapter(this, userlist);
        userListView.setAdapter(adapter);

        userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                HashMap<String, String> item = (HashMap<String, String>) adapterView.getItemAtPosition(position);
                String userid = item.get("userid");
                String firstname = item.get("firstname");
                String lastname = item.get("lastname");


                // userid is stored as a string, so it is parsed here; a non-numeric value would
                // throw NumberFormatException.
                showPopUp(Integer.parseInt(userid), firstname, lastname);
            }
        });

        searchbar = (EditText) findViewById(R.id.searchbar);

        searchbar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Each change re-filters the adapter with the whole current text, not just the
                // typed characters.
                adapter.getFilter().filter(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    public void showPopUp(final int userid, final String firstname, final String lastname) {
        CharSequence[] options = {"Kurs schenken", "Kursstunde abziehen", "Abbrechen"};

        // A flatrate replaces the three default choices with just "use flatrate" and cancel.
        if (db.hasFlatrate(this.courseId, userid))
            options = new CharSequence[]{"Flatrate nutzen", "Abbrechen"};

        // A final copy is needed so the anonymous listener can read the chosen array.
        final CharSequence[] methods = options;

        AlertDialog.Builder builder;
        // Lollipop and later get the Material light alert theme; older versions use the default
        // dialog theme.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle("Wie möchtest du " + firstname + " " + lastname + " zum Kurs hinzufügen?")
                .setItems(methods, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Matches on label text so one handler serves both option arrays; the
                        // cases must stay identical to the option strings above.
                        switch (methods[which].toString()) {
                            case "Kursstunde abziehen":
                                // Cards are checked per region, not per course; without cards the
                                // user must first confirm.
                                if (db.hasCourseCards(userid, regionID))
                                    signinCourse(userid, false);
                                else
                                    hasNoCards(userid, firstname, lastname);
                                break;
                            case "Kurs schenken":
                                // Only this choice signs in as a gift.
                                signinCourse(userid, true);
                                break;
                            case "Flatrate nutzen":
                                // Flatrate use goes through the same non-gift path as deducting a
                                // unit.
                                signinCourse(userid, false);
                                break;
                            case "Abbrechen":
                                dialog.dismiss();
                                break;
                            default:
                                Log.e("ERROR CSA", "Wrong Method!");
                                Toast.makeText(getApplicationContext(), "Etwas lief schief, bitte wende dich an den Support.", Toast.LENGTH_LONG).show();
                                break;
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Confirming still deducts a unit even though the user has no cards; the message says the next
     * purchase will cover it.
     */
    public void hasNoCards(final int userid, String firstname, String lastname) {
        AlertDialog.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle("Keine Kurseinheit offen")
                .setMessage(firstname + " "
                        + lastname +
                        " hat keine Kursstunden für diese Region, möchten Sie dennoch eine Kursstunde abziehen? Somit würde beim nächsten Kauf diese Kursstunde von der gekauften Kurskarte abgezogen werden.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        signinCourse(userid, false);
                    }
                })
                .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    public void signinCourse(int userid, boolean gift) {
        CourseHandler courseHandler = new CourseHandler(this);
        // The tables are refreshed only when CourseHandler reports that the sign-in succeeded.
        if (courseHandler.addUserToCourse(userid, courseId, gift)) {


            // All three requests carry the hashed user id, so only this user's rows are requested.
            String updater1 = "https://courses.example/used-unit-users-events.json&userid=" + app.getUserIdHashed();
            String updater2 = "https://courses.example/used-unit-users.json&userid=" + app.getUserIdHashed();
            String updater3 = "https://courses.example/users-articles.json&userid=" + app.getUserIdHashed();
            // This task uses the context-only constructor with debug off. It appends the modified
            // suffix and inserts rows without dropping tables, and it has no label or activity
            // callback, so the refresh runs silently.
            new Rest(this, false).execute(updater1, updater2, updater3);
        }
    }
}
