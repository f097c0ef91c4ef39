/*
 * Shows the user's profile from stored preferences and a table of course cards from the local
 * database, and lets the user edit and save the profile. The options menu switches between view
 * and edit mode by swapping the single layout inside accountInfo and toggling two menu items.
 * Saving blocks touch input and hands one update URL per field to Rest. postComplete takes a list
 * of errors, restores touch input, fetches the profile from the server, writes it into
 * AppPreference and redraws the read-only view. AppPreference is the shared state that fills both
 * the view and the edit layouts.
 */
package de.dallavo.buggyfit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.dallavo.buggyfit.database.DBQuerys;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class AccountActivity extends AppCompatActivity {
    /**
     * Captured in onCreateOptionsMenu. The edit, save and postComplete paths index into it, so it
     * must be set before any of them runs.
     */
    Menu menu;
    /**
     * Container whose only child is swapped between the read-only layout and the edit layout. Each
     * swap removes the old child first, so the two layouts never coexist.
     */
    LinearLayout accountInfo;
    /**
     * Holds one CourseCardsTablerow per card entry returned by the database query in onCreate.
     */
    LinearLayout tableBody;
    DBQuerys db;
    AppPreference app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Empty the toolbar's own title so that the custom title view is the only heading shown.
        toolbar.setTitle("");
        TextView mTitle = (TextView)toolbar.findViewById(R.id.toolbar_title);
        mTitle.setText("MEIN KONTO");
        setSupportActionBar(toolbar);

        accountInfo = (LinearLayout)findViewById(R.id.accountInfo);
        LayoutInflater inflater = getLayoutInflater();  //Get LayoutInflater of Activity
        View accountView =  inflater.inflate(R.layout.account_view, null); //inflate your custom layout
        // The layout is attached before the text views below are looked up, because those ids are
        // searched in the activity's current view hierarchy, which now includes this layout.
        accountInfo.addView(accountView);
        tableBody = (LinearLayout)findViewById(R.id.tableContent);
        db = new DBQuerys(this.getApplicationContext());
        app = AppPreference.getInstance(this.getApplicationContext());


        ((TextView)findViewById(R.id.firstname)).setText(app.getFirstname());
        ((TextView)findViewById(R.id.lastname)).setText(app.getLastname());
        ((TextView)findViewById(R.id.mobile)).setText(app.getMobile());
        // Mirrors the stored subscribe flag. A flag that was never stored reads as false, so the
        // box starts unchecked.
        if (app.getSubscribe()) {
            ((CheckBox)findViewById(R.id.newsletter)).setChecked(true);
        } else {
            ((CheckBox)findViewById(R.id.newsletter)).setChecked(false);
        }

        try {
            // The user id is stored as a string, with "-1" as the default, and is parsed to an int
            // here. Each returned object is expected to carry the keys Region, Units and regionID.
            JSONArray countCards = db.countCards(Integer.parseInt(AppPreference.getInstance(getApplicationContext()).getUserId()));
            // Clear any rows already in the container before adding one row per card, so the table
            // lists only the query's results.
            tableBody.removeAllViews();
            for (int i=0; i<countCards.length(); i++) {
                JSONObject countCard = countCards.getJSONObject(i);
                CourseCardsTablerow row = new CourseCardsTablerow(this, countCard.getString("Region"), countCard.getString("Units"), countCard.getInt("regionID"));
                tableBody.addView(row);
            }
        } catch (JSONException e) {
            // A JSON error stops the loop at the failing entry. Rows added before it stay in the
            // table.
            e.printStackTrace();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        // Kept so that later handlers can show and hide items by position: item 0 for edit and
        // item 1 for save.
        menu = m;
        getMenuInflater().inflate(R.menu.account_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Edit mode hides item 0 and shows item 1. postComplete reverses this once saving is
            // done.
            case R.id.edit:
                menu.getItem(0).setVisible(false);
                menu.getItem(1).setVisible(true);

                accountInfo.removeAllViews();
                LayoutInflater inflater = getLayoutInflater();
                View accountView =  inflater.inflate(R.layout.account_edit, null); //inflate your custom layout
                accountInfo.addView(accountView);
                ((EditText)findViewById(R.id.firstnameEdit)).setText(app.getFirstname());
                ((EditText)findViewById(R.id.lastnameEdit)).setText(app.getLastname());
                ((EditText)findViewById(R.id.mobileEdit)).setText(app.getMobile());
                if (app.getSubscribe()) {
                    ((CheckBox)findViewById(R.id.newsletterEdit)).setChecked(true);
                } else {
                    ((CheckBox)findViewById(R.id.newsletterEdit)).setChecked(false);
                }
                return true;
            case R.id.save:
                Toast.makeText(this, "Daten werden gespeichert!", Toast.LENGTH_LONG).show();
                ((LinearLayout)findViewById(R.id.accountInfo)).requestFocus();
                // Blocks all touch input on the window while the save runs. Only postComplete
                // clears this flag, so the screen stays untouchable until that method is called.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                String firstname = ((EditText)findViewById(R.id.firstnameEdit)).getText().toString();
                String lastname = ((EditText)findViewById(R.id.lastnameEdit)).getText().toString();
                String mobile = ((EditText)findViewById(R.id.mobileEdit)).getText().toString();
                // A checked box becomes "1" and an unchecked box becomes an empty string.
                // postComplete likewise treats only "1" from the server as subscribed.
                String newsletter = (((CheckBox)findViewById(R.id.newsletterEdit)).isChecked() ? "1" : "");
                String userPass = AppPreference.getInstance(this.getApplicationContext()).getPassword();
                String userName = AppPreference.getInstance(this.getApplicationContext()).getUsername();
                // Four URLs, one per field, in the order firstname, lastname, mobile and
                // subscribe. Each carries the stored credentials and a single
                // actionUpdate/actionValue pair.
                String [] updateUrls = {"https://api.stroller-fitness.example/apiBuggy.php?username="+userName+"&password="+userPass+"&action=updateprofile&actionUpdate=firstname&actionValue="+firstname,
                                  "https://api.stroller-fitness.example/apiBuggy.php?username="+userName+"&password="+userPass+"&action=updateprofile&actionUpdate=lastname&actionValue="+lastname,
                                  "https://api.stroller-fitness.example/apiBuggy.php?username="+userName+"&password="+userPass+"&action=updateprofile&actionUpdate=mobile&actionValue="+mobile,
                                  "https://api.stroller-fitness.example/apiBuggy.php?username="+userName+"&password="+userPass+"&action=updateprofile&actionUpdate=subscribe&actionValue="+newsletter};

                // Rest is given this activity, while the profile fetch in postComplete uses the
                // no-argument constructor.
                Rest postProfile = new Rest(this);
                postProfile.execute(updateUrls);
                return true;
            default:
                // Any other menu item is passed on to the superclass.
                return super.onOptionsItemSelected(item);
        }
    }

    public void postComplete(ArrayList<String> errors) {
                    // Swap the menu back to view mode: save is hidden again and edit is shown.
                    menu.getItem(1).setVisible(false);
                    menu.getItem(0).setVisible(true);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    accountInfo.removeAllViews();
                    LayoutInflater inflater = getLayoutInflater();
                    View accountView =  inflater.inflate(R.layout.account_view, null); //inflate your custom layout
                    // Re-inflate the read-only layout so that the text views filled at the end of
                    // this method exist again.
                    accountInfo.addView(accountView);

                    String password   = AppPreference.getInstance(this.getApplicationContext()).getPassword();
                    String username   = AppPreference.getInstance(this.getApplicationContext()).getUsername();
                    // A non-empty error list only shows a warning. The profile is still fetched
                    // below, so the screen shows whatever the server currently holds.
                    if (errors.size() > 0) {
                        Toast.makeText(this, "Es ist ein Fehler aufgetreten. Überprüfe deine Internetverbindung oder versuche es später erneut.", Toast.LENGTH_LONG).show();
                    }
                    // The credentials are sent as form parameters, unlike the save path, which
                    // puts them in the URL query.
                    MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
                    params.add("username", username);
                    params.add("password", password);

                    Rest getProfile = new Rest();
                    // getProfile.result is read right after this call, so the code relies on post
                    // having filled it by the time it returns.
                    getProfile.post("https://app.stroller-fitness.example/users/getProfile", params);

                    try {
                        JSONObject json = new JSONObject(getProfile.result);
                        // The expected response has the form {"getprofile": {"firstname": ...,
                        // "lastname": ..., "mobile": ..., "subscribe": ...}}.
                        JSONObject profile = json.getJSONObject("getprofile");
                        app.setFirstname(profile.getString("firstname"));
                        app.setLastname(profile.getString("lastname"));
                        app.setMobile(profile.getString("mobile"));
                        // Only the string "1" counts as subscribed. For example, "0" or "" both
                        // store false.
                        app.setSubscribe(profile.getString("subscribe").equals("1"));
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Es ist ein Fehler aufgetreten. Überprüfe deine Internetverbindung oder versuche es später erneut.", Toast.LENGTH_LONG).show();
                    }

                    ((TextView)findViewById(R.id.firstname)).setText(app.getFirstname());
                    ((TextView)findViewById(R.id.lastname)).setText(app.getLastname());
                    ((TextView)findViewById(R.id.mobile)).setText(app.getMobile());
                    // The view is always filled from the stored values, whether or not the fetch
                    // above succeeded.
                    if (app.getSubscribe()) {
                        ((CheckBox)findViewById(R.id.newsletter)).setChecked(true);
                    } else {
                        ((CheckBox)findViewById(R.id.newsletter)).setChecked(false);
                    }

    }
}
