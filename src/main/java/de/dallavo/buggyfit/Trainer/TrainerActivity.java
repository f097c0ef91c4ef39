/*
 * Shows the logged-in trainer's courses as a table grouped by week, and for a tapped course shows
 * its details and participants, with actions to text, cancel or add members. Loading starts in
 * onResume or from the refresh item via getNewData, whose TableHandler download reports to
 * tableHandlerCallback. refreshPage then asks DBQuerys for the trainer's courses, and dbCallback
 * hands them to setCourses. Each TrainerTablerow calls back into selectCourse, which stores
 * selectedCourse, selectedCourseID and currentUsers; contactAll, stornoAll and addMember read
 * those fields, so they act on the course selected last. usersToContact is shared by stornoAll,
 * contactAll and setCourses to queue an SMS.
 */
package de.dallavo.buggyfit.Trainer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import de.dallavo.buggyfit.AppPreference;
import de.dallavo.buggyfit.CourseFilterActivity;
import de.dallavo.buggyfit.CourseHandler;
import de.dallavo.buggyfit.CourseSearchActivity;
import de.dallavo.buggyfit.HomeActivity;
import de.dallavo.buggyfit.MyCoursesActivity;
import de.dallavo.buggyfit.R;
import de.dallavo.buggyfit.RegistrationActivity;
import de.dallavo.buggyfit.Rest;
import de.dallavo.buggyfit.SearchUserActivity;
import de.dallavo.buggyfit.TableHandler;
import de.dallavo.buggyfit.TableHandlerCallback;
import de.dallavo.buggyfit.TablerowDivider;
import de.dallavo.buggyfit.database.DBCallback;
import de.dallavo.buggyfit.database.DBQuerys;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class TrainerActivity extends AppCompatActivity {

    AppPreference app;
    /**
     * Static handle to the live activity, set in onCreate and cleared in onDestroy.
     */
    public static TrainerActivity instance;

    DBQuerys db;

    /**
     * True only when the start intent carries extra "view" equal to "search"; gotoCourseFilter
     * uses it to choose which filter screen to open.
     */
    public boolean searchview = false;
    RelativeLayout root;

    LinearLayout progressLayout;
    TextView progressText;


    /**
     * Participants of the selected course as returned by db.getUserInCourse, replaced on each
     * successful selectCourse.
     */
    JSONArray currentUsers = new JSONArray();
    /**
     * Recipients queued for the next contactAll; an empty array means everyone in currentUsers,
     * and contactAll empties it again after launching the SMS app.
     */
    JSONArray usersToContact = new JSONArray();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.trainer);

        db = new DBQuerys(this.getApplicationContext());
        app= AppPreference.getInstance(this.getApplicationContext());
        root = findViewById(R.id.trainer_layout);
        final ScrollView scrollLayout = (ScrollView) findViewById(R.id.scrollLayout);
        FloatingActionButton scrollDown = (FloatingActionButton) findViewById(R.id.scrollDown);
        scrollDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting defers the scroll until the pending layout pass, so fullScroll works
                // with the final content height.
                scrollLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollLayout.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        });

        progressLayout = findViewById(R.id.progress_layout);
        progressText =  findViewById(R.id.progress_text);

        if(getIntent().hasExtra("view")){
            searchview = getIntent().getStringExtra("view").equals("search");
        }
        else{
            searchview = false;
        }
        // Create the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The empty title suppresses the default label so only the custom toolbar_title text is
        // visible.
        toolbar.setTitle("");
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText("TRAINERANSICHT");
        setSupportActionBar(toolbar);

        tableBody = findViewById(R.id.tableContent);
        tableScrollView = findViewById(R.id.tableScrollView);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so courses and participants are downloaded again,
        // for example after adding a member in another activity.
        getNewData();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static handle only if it still points here, so destroying an older instance
        // after a newer one was created leaves the newer one reachable.
        if (instance == this) instance = null;
    }


    /**
     * Back does not finish this screen; it brings HomeActivity forward with CLEAR_TOP, removing
     * activities above an existing HomeActivity, and disables the transition animation.
     */
    @Override
    public void onBackPressed() {
        Intent myIntent = new Intent(this.getApplicationContext(), HomeActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivityIfNeeded(myIntent, 0);
        this.overridePendingTransition(0, 0);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.trainer_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The refresh item repeats the full download; any other item goes to the superclass.
        if(id == R.id.refresh){
            getNewData();
        }
        else{
            return super.onOptionsItemSelected(item);
        }

        return true;
    }


    /* CALLBACK
       aufgerufen, wenn die Kurse des Trainers geladen wurden;
       die Kurse werden danach in der Tabelle dargestellt
    */
    final DBCallback dbCallback = new DBCallback() {

        // Only the array result is used; object and plain success results are ignored, and any
        // error shows one generic snackbar.
        @Override
        public void onSuccessArray(JSONArray queryResults) {
            setCourses(queryResults);
        }
        @Override
        public void onSuccessObject(JSONObject responseJObject) { }
        @Override
        public void onSuccess() { }
        @Override
        public void onError(String message) {
            Snackbar.make(root, "Es ist ein Fehler aufgetreten!", Snackbar.LENGTH_LONG).show();
        }
    };


    /*  Kurstabelle  */
    private LinearLayout tableBody;
    private NestedScrollView tableScrollView;

    /**
     * Rebuilds the course table from dbCourses, adding a date-range divider whenever the week
     * number differs from the previous row, then scrolls past courses that have already started.
     * Each course needs "type", "kk", "location", "start_date" (yyyy-MM-dd HH:mm:ss) and "users";
     * a missing field or an unparsable date jumps to the catch, and the rows added so far stay.
     */
    public void setCourses(JSONArray dbCourses) {
        // Clearing first makes repeated calls replace the table instead of appending to it.
        tableBody.removeAllViews();
        Date today = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);
        // Week numbers start at 1, so the initial 0 guarantees a divider before the first course.
        int lastWeek = 0;
        // Counts courses whose start lies before now; it is turned into a pixel offset after the
        // loop.
        int scroll = 0;
        try {
            for(int i = 0; i < dbCourses.length(); i++) {
                JSONObject course = dbCourses.getJSONObject(i);
                TrainerTablerow tablerow = new TrainerTablerow(this, db.isCourseOpen(course.getInt("type")));
                // Only the exact text "true" adds the "[KK] " prefix to the location.
                if(course.getString("kk").equals("true")){
                    tablerow.setLocation("[KK] "+course.getString("location"));
                }
                else {
                    tablerow.setLocation(course.getString("location"));
                }

                Date date_obj = sdf.parse(course.getString("start_date"));
                Calendar c = Calendar.getInstance();
                c.setTime(date_obj);

                // Only the week number is compared, so a divider appears each time it differs from
                // the row directly before.
                int week = c.get(Calendar.WEEK_OF_YEAR);
                if(lastWeek != week) {
                    Calendar weekStart = (Calendar) c.clone();
                    // Moves back to the first day of the same week for the device's locale, e.g.
                    // from a Sunday to the Monday before it when weeks start on Monday.
                    weekStart.set(Calendar.DAY_OF_WEEK, weekStart.getFirstDayOfWeek());
                    Calendar weekEnd = (Calendar) weekStart.clone();
                    // The label runs from the week's first day to the same weekday one week later.
                    weekEnd.add(Calendar.DAY_OF_YEAR, 7);
                    SimpleDateFormat sdf2 = new SimpleDateFormat("dd.MM.yy");
                    TablerowDivider tablerowWeek = new TablerowDivider(this, sdf2.format(weekStart.getTime())+" - "+sdf2.format(weekEnd.getTime()));
                    tableBody.addView(tablerowWeek);
                    lastWeek = week;
                }

                SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", Locale.GERMANY);
                // "EE" with the German locale gives the short weekday name.
                tablerow.setDay(new SimpleDateFormat("EE", Locale.GERMANY).format(date_obj));

                tablerow.setTime(sdfTime.format(date_obj));

                tablerow.setMember(course.getString("users"));

                // The whole course object is kept so a tap can hand it unchanged to selectCourse.
                tablerow.setOnClick(course);

                // today is read once before the loop, so every row is compared with the same
                // instant.
                if(today.after(date_obj)){
                    scroll++;
                }

                tableBody.addView(tablerow);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        // Each past course adds 30 dp converted to pixels, treating rows as 30 dp high and not
        // counting dividers; the dp value is truncated to int before multiplying. E.g. 4 past
        // courses at density 2.0 give 4 × 60 = 240 px.
        scroll = scroll *(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,getResources().getDisplayMetrics());
        final int finalScroll = scroll;
        // Posting waits for the new rows to be laid out; before that the content is still short
        // and scrollTo would be clamped.
        tableScrollView.post(new Runnable() {
            @Override
            public void run() {
                tableScrollView.scrollTo(0, finalScroll);
            }
        });

        // Sind noch Nutzer zum Kontaktieren vorgemerkt, wird direkt
        // die SMS-Ansicht für sie geöffnet.
        if(usersToContact.length() != 0){
            // null is passed because contactAll does not use its View argument.
            contactAll(null);
        }
    }


    /* TableRow could have set a OnClickListener
       which callback to this function */
    private JSONObject selectedCourse = null;
    /**
     * Course id used by stornoAll; it stays 0 until a course with a readable "id" is selected.
     */
    private int selectedCourseID = 0;
    /**
     * The highlighted row, kept so the next selection or a refresh can unhighlight it.
     */
    private TrainerTablerow selectedRow;

    /**
     * Called from a tapped TrainerTablerow: it moves the highlight, shows the hidden detail box,
     * fills location, member count, date and type, and loads the course's participants into
     * tableContent2. The addMember button is shown only for open course types and hidden when "id"
     * or "type" can't be read.
     */
    public void selectCourse(JSONObject course, TrainerTablerow row) {
        if(selectedRow != null){
            selectedRow.unHighlight();
        }
        selectedRow = row;
        row.highlight();
        selectedCourse = course;

        findViewById(R.id.hiddenBox).setVisibility(View.VISIBLE);

        try{
            // If "id" is missing, selectedCourseID keeps the value from the previous selection.
            selectedCourseID = course.getInt("id");

            if(db.isCourseOpen(selectedCourse.getInt("type"))){
                findViewById(R.id.addMember).setVisibility(View.VISIBLE);
            }
            else{
                findViewById(R.id.addMember).setVisibility(View.INVISIBLE);
            }
        }
        catch(JSONException e){
            e.printStackTrace();
            findViewById(R.id.addMember).setVisibility(View.INVISIBLE);
        }
        try{
            ((TextView) findViewById(R.id.descLocation)).setText("Ort: " + course.getString("location"));
            ((TextView) findViewById(R.id.memberCount)).setText("Teilnehmer: " + course.getString("users"));

            // The start date is parsed again here because the row holds only display text.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);
            Date date_obj = sdf.parse(course.getString("start_date"));
            SimpleDateFormat sdfFinal = new SimpleDateFormat("dd.MM.yy, HH:mm", Locale.GERMANY);
            ((TextView) findViewById(R.id.date)).setText("Datum: " + sdfFinal.format(date_obj));

            ((TextView) findViewById(R.id.type)).setText("Typ: " + db.getTypeTitle(course.getInt("type")));
        }
        catch(JSONException | ParseException e){
            e.printStackTrace();
            Toast.makeText(this, "Es ist ein Fehler beim Auslesen der Kursdaten aufgetreten!", Toast.LENGTH_LONG).show();
        }

        // Cleared so participants of the previous selection don't remain on screen.
        LinearLayout tableBody2 = findViewById(R.id.tableContent2);
        tableBody2.removeAllViews();

        boolean error = false;
        try{
            // The stored start is turned into ISO-8601 form by replacing the space with 'T' and
            // appending the offset +00:00. If this throws, currentUsers keeps the previous
            // course's list and error prevents drawing it.
            currentUsers = db.getUserInCourse(course.getInt("id"), course.getString("start_date").replace(" ", "T") +"+00:00");
        }
        catch(JSONException e){
            e.printStackTrace();
            Toast.makeText(this, "Es ist ein Fehler beim Auslesen der Kursdaten aufgetreten!", Toast.LENGTH_LONG).show();
            error = true;
        }

        // Fehlt die Spalte appcourse_id in den Daten, wird eine Exception geworfen,
        // welche wir hier abfangen und als Fehlerbericht senden.
        try{
            // Only the first participant is probed, and an empty list skips the check.
            if(currentUsers.length() > 0){
                currentUsers.getJSONObject(0).getInt("appcourse_id");
            }
        }
        catch(JSONException e){
            // The report carries the user id, the DB modification marker, the user name and the
            // raw course and participant JSON, each prefixed with its length; sending it doesn't
            // stop the list below from being drawn.
            MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>();
            parameters.add("user_id", app.getUserId());
            parameters.add("dbModified", app.getModifiedDB());
            parameters.add("version", "Android");
            parameters.add("debugInfos", "Nutzer: "+app.getUsername()+"; course: "+selectedCourse.length()+":"+selectedCourse.toString());
            parameters.add("contact", "Entwickler");
            parameters.add("description", currentUsers.length()+":"+currentUsers.toString());
            new Rest().post("https://reports.example/bugs/add/", parameters);
        }

        if(!error){
            JSONObject currentUser = new JSONObject();
            // errString stays "0" while everything reads fine and gains one digit per failed step:
            // 1 row, 2 waiting flag, 3 membership, 4 name, 5 cards, 6 email, 7 mobile.
            String errString = "0";
            boolean shownW = false;
            for(int i = 0; i < currentUsers.length(); i++) {
                try{
                    currentUser = currentUsers.getJSONObject(i);
                }
                catch(JSONException e){
                    e.printStackTrace();
                    errString+="1";
                }
                // After any digit is appended every later participant is skipped, while the one
                // that caused digits 2 to 7 is still added with default values. E.g. a missing
                // email on the third entry gives "06": the third row shows no email and no further
                // rows appear.
                if(errString.equals("0")) {

                    try{
                        // The "Warteliste" divider is added once, before the first entry whose
                        // waitinglist is 1; every later row sits below it whatever its own flag.
                        if(!shownW && currentUser.getInt("waitinglist") == 1){
                            tableBody2.addView(new TablerowDivider(this, "Warteliste"));
                            shownW = true;
                        }
                    }catch(JSONException e) {
                        e.printStackTrace();
                        errString += "2";
                    }

                    String name = "";
                    // The prefix becomes "(A)" only when db.isInCourse confirms the user for this
                    // appcourse_id; otherwise, including a failed lookup, it stays "(W)".
                    String waiter = "(W)";
                    try {
                        if(db.isInCourse(currentUser.getInt("appcourse_id"), currentUser.getInt("userid"))){
                            waiter = "(A)";
                        }
                    }
                    catch(JSONException e){
                        e.printStackTrace();
                        errString += "3";
                    }
                    try {
                        name = waiter+" "+currentUser.getString("lastname")+", "+currentUser.getString("firstname");
                    }
                    catch(JSONException e){
                        e.printStackTrace();
                        errString+="4";
                    }

                    // Stays 0 when "userid" or "region_id" is missing.
                    int cards = 0;
                    try {
                        cards = db.countCards(currentUser.getInt("userid"), currentUser.getInt("region_id"));
                    }catch(JSONException e) {
                        e.printStackTrace();
                        errString += "5";
                    }

                    String email = "";
                    try{
                        email = currentUser.getString("email");
                    }catch(JSONException e) {
                        e.printStackTrace();
                        errString += "6";
                    }

                    String mobile = "";
                    try{
                        mobile = currentUser.getString("mobile");
                    }catch(JSONException e) {
                        e.printStackTrace();
                        errString+="7";
                    }

                    MemberTablerow tablerow = new MemberTablerow(this, currentUser);
                    tablerow.setName(name);
                    tablerow.setCards(cards);
                    tablerow.setEmail(email);
                    tablerow.setNumber(mobile);
                    // shownW is true for the first waiting-list entry and every row after it, so
                    // click behaviour depends on the row's position relative to the divider.
                    tablerow.setOnClick(shownW);

                    tableBody2.addView(tablerow);
                }
            }
            // One toast covers all failures instead of one per participant.
            if(!errString.equals("0")){
                Toast.makeText(this, "Es ist ein Fehler beim Auslesen der Daten aufgetreten!", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Opens the SMS app addressed to usersToContact, or to all current participants when nothing
     * is queued; the View parameter is not used.
     */
    public void contactAll(View v) {
        // The fallback shares the currentUsers array itself; the later reset to a new array leaves
        // currentUsers unchanged.
        if(usersToContact.length()==0){
            // Es soll ALLE kontaktiert werden, nicht nur der nächste in der Reihe
            usersToContact = currentUsers;
        }

        String recipients = "";
        try{
            for(int i = 0; i < usersToContact.length(); i++) {
                // Each number is followed by ';', so two participants give "smsto: " and then both
                // numbers, each ending in a semicolon. An entry without "mobile" sends the whole
                // loop to the catch: no SMS app opens and the queue is kept, so setCourses tries
                // again after the next load.
                recipients += usersToContact.getJSONObject(i).getString("mobile") + ";";
            }
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto: " + recipients));
            startActivity(smsIntent);
            // Emptied only after the SMS app was started, so the next setCourses doesn't open it
            // again.
            usersToContact = new JSONArray();
        }
        catch(JSONException e){
            e.printStackTrace();
            Toast.makeText(this, "Es ist ein Fehler beim Auslesen der Telefonnummern aufgetreten!", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Asks for a comment, cancels the course in selectedCourseID through
     * CourseHandler.stornoCourse, then opens an SMS to all current participants whether or not the
     * cancellation succeeded.
     */
    public void stornoAll(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Kommentar");
        final EditText input = new EditText(this);
        input.setTextColor(getResources().getColor(R.color.black));
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        // Captured because inside the listener this refers to the listener, not the activity.
        final TrainerActivity context = this;
        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String comment = input.getText().toString();
                CourseHandler ch = new CourseHandler(context);
                if(ch.stornoCourse(selectedCourseID, comment)) {
                    Toast.makeText(context, "Alle Teilnehmer wurden erfolgreich von dem Kurs abgemeldet!", Toast.LENGTH_LONG).show();
                }
                else{
                    Toast.makeText(context, "Es ist ein unerwarteter Fehler beim Stornieren aufgetreten! Bitte beim Support melden.", Toast.LENGTH_LONG).show();
                }
                // Queues every participant so contactAll texts all of them rather than an earlier
                // queue.
                usersToContact = currentUsers;
                contactAll(null);
            }
        });
        builder.show();
    }

    /* add member */
    public void addMember(final View v) {
        // -1 marks an unreadable value. "region_id" is read before "id": if it is missing, neither
        // is read and both stay -1; if only "id" is missing, regionID also stays -1 because its
        // assignment comes last.
        int regionID = -1;
        int courseID = -1;
        try{
            int region = selectedCourse.getInt("region_id");
            courseID = selectedCourse.getInt("id");
            regionID = region;
        }
        catch(JSONException e){
            e.printStackTrace();
        }
        final int finalCourseID = courseID;
        final int finalRegionID = regionID;
        AlertDialog.Builder builder;
        // From API 21 the Material light alert theme is used, below that the default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle("Teilnehmer hinzufügen");
        builder.setMessage("Möchtest du einen bestehenden oder einen neuen Nutzer dem Kurs hinzufügen?");
        builder.setPositiveButton("Bestehenden", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent myIntent = new Intent(getApplicationContext(), SearchUserActivity.class);
                // This branch sends the keys "courseId" and "regionId"; the registration branch
                // sends "courseID" and no region.
                myIntent.putExtra("courseId", finalCourseID);
                myIntent.putExtra("regionId", finalRegionID);
                startActivity(myIntent);
            }
        });
        builder.setNegativeButton("Neuen", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent myIntent = new Intent(getApplicationContext(), RegistrationActivity.class);
                myIntent.putExtra("courseID", finalCourseID);
                startActivity(myIntent);
            }
        });
        builder.show();
    }


    /**
     * Receives the result of the table download started in getNewData: success continues with
     * refreshPage, failure leaves the progress view showing the message.
     */
    private TableHandlerCallback tableHandlerCallback = new TableHandlerCallback() {
        @Override
        public void onSuccess() {
            Log.i("getDB", "Database Downloaded!");
            refreshPage();
        }

        @Override
        public void onError(String message) {
            progressText.setText(message);
        }
    };

    /* get all courses */
    public void getNewData() {
        // A new TableHandler is created per call and bound to the progress views; its last
        // argument is passed as false.
        TableHandler th = new TableHandler(this, progressLayout, progressText, false);
        th.getAllTrainerTables(tableHandlerCallback);
    }

    /**
     * With role 5 the table is not filled and the user is sent to HomeActivity through
     * onBackPressed; otherwise the selection is cleared and the trainer's courses are queried,
     * which reaches setCourses through dbCallback.
     */
    public void refreshPage() {
        if (app.getRole() == 5){
            onBackPressed();
        }
        else{
            if(selectedRow != null){
                selectedRow.unHighlight();
            }
            findViewById(R.id.hiddenBox).setVisibility(View.GONE);
            // The stored user id is a string; a non-numeric value makes Integer.parseInt throw
            // NumberFormatException here.
            db.getTrainerCourses(dbCallback, Integer.parseInt(app.getUserId()));
        }
    }


    public void gotoCourseFilter(View v) {
        Intent changeActivity;
        // searchview selects CourseSearchActivity instead of CourseFilterActivity.
        if(searchview){
            changeActivity = new Intent(getApplicationContext(), CourseSearchActivity.class);
        }
        else{
            changeActivity = new Intent(getApplicationContext(), CourseFilterActivity.class);
        }
        // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one, and
        // the zero transition switches screens without animation.
        changeActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        this.startActivityIfNeeded(changeActivity, 0);
        this.overridePendingTransition(0, 0);
    }


    /**
     * Same navigation pattern as gotoCourseFilter, always to MyCoursesActivity.
     */
    public void gotoMyCourses(View v) {
        Intent changeActivity = new Intent(getApplicationContext(), MyCoursesActivity.class);
        changeActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        this.startActivityIfNeeded(changeActivity, 0);
        this.overridePendingTransition(0, 0);
    }
}
