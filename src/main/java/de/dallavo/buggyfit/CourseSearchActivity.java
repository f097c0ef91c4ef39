/*
 * Fetches the course list through Rest, then in dataLoaded fills a table from the local database,
 * one row per course of the type given in the extras or of every type. Rows are added
 * asynchronously by the shared dbCallback. Tapping a row sends a logged-out user to LoginActivity,
 * joins a course of an open type directly, and for other types offers a payment dialog; PayPal
 * goes through PayPalActivity and comes back in onActivityResult, while a bank transfer is booked
 * at once. paidCourse carries the course id across the PayPal round trip.
 */
package de.dallavo.buggyfit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.dallavo.buggyfit.database.DBCallback;
import de.dallavo.buggyfit.database.DBQuerys;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The upcoming courses of the type given by the extras "closedID" and "openID", or of all types.
 * Open types are joined with course units, closed types are booked with a payment.
 */
public class CourseSearchActivity extends AppCompatActivity {

    /**
     * Request codes for startActivityForResult; onActivityResult reacts only to PAYPAL.
     */
    private static final int LOGIN = 1;
    private static final int PAYPAL = 2;

    AppPreference app;
    DBQuerys db;
    LinearLayout tableBody;
    TextView progressText;
    /**
     * Set in choosePayment just before PayPalActivity starts and read back in onActivityResult; -1
     * until then.
     */
    int paidCourse = -1;

    /**
     * One callback serves every getAllCoursesWithType call; each result only appends rows, so with
     * no extras the rows of all types pile up in the same table. Other results and errors are
     * ignored.
     */
    final DBCallback dbCallback = new DBCallback() {

        @Override
        public void onSuccessArray(JSONArray courses) {
            for (int i = 0; i < courses.length(); i++) {
                try {
                    final JSONObject course = courses.getJSONObject(i);
                    // addCourseRow has already put the row in the table; the final course captured
                    // here is what a tap books.
                    addCourseRow(CourseSearchActivity.this, tableBody, course, db).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectCourse(course);
                        }
                    });
                } catch (JSONException | ParseException e) {
                    // A course with bad JSON or an unparsable start_date adds no row, since
                    // addCourseRow throws before addView.
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onSuccessObject(JSONObject result) { }

        @Override
        public void onSuccess() { }

        @Override
        public void onError(String error) { }
    };

    /**
     * Adds a row with date, time, location and type title of an appcourses row to the table.
     */
    static View addCourseRow(Context context, LinearLayout table, JSONObject course, DBQuerys db) throws JSONException, ParseException {
        // Inflated without attaching so every field is filled first and the row joins the table
        // only at the end.
        View row = LayoutInflater.from(context).inflate(R.layout.course_tablerow, table, false);
        // start_date must be "yyyy-MM-dd HH:mm:ss"; the German locale gives a short weekday name
        // in the date column, and a start of 18:30:00 shows as "18:30" in dateTime.
        Date start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).parse(course.getString("start_date"));
        ((TextView) row.findViewById(R.id.date)).setText(new SimpleDateFormat("EE, dd.MM.yyyy", Locale.GERMANY).format(start));
        ((TextView) row.findViewById(R.id.dateTime)).setText(new SimpleDateFormat("HH:mm", Locale.GERMANY).format(start));
        ((TextView) row.findViewById(R.id.location)).setText(course.getString("location"));
        ((TextView) row.findViewById(R.id.type)).setText(db.getTypeTitle(course.getInt("type")));
        table.addView(row);
        return row;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.course_search);
        app = AppPreference.getInstance(getApplicationContext());
        db = new DBQuerys(getApplicationContext());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText("KURSE");
        setSupportActionBar(toolbar);

        tableBody = (LinearLayout) findViewById(R.id.tableContent);
        progressText = (TextView) findViewById(R.id.progress_text);

        // The table is not built here but in dataLoaded.
        new Rest(progressText, this, false).execute("https://fitapp.example/appcourses.json");
    }

    public void dataLoaded() {
        // Clears rows of an earlier load before the queries append new ones.
        tableBody.removeAllViews();
        // The closedID extra alone decides the filter; a missing openID then reads as -1.
        if (getIntent().hasExtra("closedID")) {
            db.getAllCoursesWithType(dbCallback, getIntent().getIntExtra("closedID", -1), getIntent().getIntExtra("openID", -1));
        } else {
            // Without extras, one query runs per type row; a row lacking its IDs is skipped.
            JSONArray types = db.getAllEntries("types");
            for (int i = 0; i < types.length(); i++) {
                try {
                    db.getAllCoursesWithType(dbCallback, types.getJSONObject(i).getInt("closedID"), types.getJSONObject(i).getInt("openID"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    void selectCourse(JSONObject course) {
        try {
            int courseId = course.getInt("id");
            // Login is checked first, so type and payment lookups run only for logged-in users;
            // after logging in the user taps the course again.
            if (!app.getLogin()) {
                new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                        .setMessage("Du musst dich einloggen, um einen Kurs buchen zu können.")
                        .setPositiveButton("Zum Login", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startActivityForResult(new Intent(CourseSearchActivity.this, LoginActivity.class), LOGIN);
                            }
                        })
                        .setNegativeButton("Hier bleiben", null)
                        .create()
                        .show();
            } else if (db.isCourseOpen(course.getInt("type"))) {
                new CourseHandler(this).joinOpenCourse(courseId);
            } else {
                choosePayment(courseId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void choosePayment(final int courseId) {
        final ArrayList<String> methods = new ArrayList<>();
        methods.add("PayPal");
        // PayPal is offered first; "Überweisung" is added only when the course has an IBAN, and
        // the click handler compares labels rather than positions.
        if (db.courseHasIBAN(courseId)) {
            methods.add("Überweisung");
        }
        // The price is shown with two decimals and a comma, so 12.5 becomes "12,50 €".
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle("Kurs buchen: " + String.format(Locale.GERMANY, "%.2f", db.getPrice(courseId)) + " \u20ac")
                .setItems(methods.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (methods.get(which).equals("PayPal")) {
                            // Stored because onActivityResult takes the course from here and only
                            // the payment id from the result.
                            paidCourse = courseId;
                            Intent intent = new Intent(CourseSearchActivity.this, PayPalActivity.class);
                            intent.putExtra("type", "COURSE");
                            intent.putExtra("itemId", courseId);
                            startActivityForResult(intent, PAYPAL);
                        } else {
                            // For a bank transfer the payment string handed on is the label
                            // "Überweisung" itself.
                            joinClosedCourse(courseId, methods.get(which));
                        }
                    }
                })
                .setNegativeButton("Abbrechen", null)
                .create()
                .show();
    }

    private void joinClosedCourse(int courseId, String payment) {
        // Saved first, so that SplashActivity.checkPaymentError books it if the app stops here
        app.savePayment(payment, String.valueOf(courseId));
        if (new CourseHandler(this).joinClosedCourse(courseId, payment)) {
            // Cleared only when booking succeeds, so a failed booking leaves the pending payment
            // saved.
            app.savePayment("", "");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PAYPAL) {
            if (resultCode == RESULT_OK) {
                // PayPal's paymentID becomes the payment string of the booking.
                joinClosedCourse(paidCourse, data.getStringExtra("paymentID"));
            } else {
                Toast.makeText(this, "Die Zahlung wurde abgebrochen, der Kurs wurde nicht gebucht.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
