/*
 * Screen for redeeming a gift code. Each edit to the code field starts a database read of all
 * visible entries, and the array that comes back through dbCallback lets showExtra decide whether
 * a region spinner is shown. The spinner's listener keeps the chosen region's text in region.
 * redeem takes a View, so it can serve as a click handler; it sends the code, the user id and,
 * while extra is set, the shop id looked up for that region name. A user whose id is "-1" gets a
 * login prompt instead of a request.
 */
package de.dallavo.buggyfit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import de.dallavo.buggyfit.database.DBCallback;
import de.dallavo.buggyfit.database.DBQuerys;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponActivity extends AppCompatActivity {

    AppPreference app;
    EditText couponCode;
    Spinner spinner;

    LinearLayout root;
    /**
     * Set only by showExtra: true while the code has at least six characters and starts with W or
     * w. redeem reads it to decide whether to append region_id.
     */
    boolean extra = false;
    /**
     * Display text of the spinner's selected item, written by onRegionSelected. showExtra uses it
     * to restore the selection after rebuilding the list.
     */
    String region = "";

    DBQuerys db;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coupon);
        root = (LinearLayout) findViewById(R.id.coupon_layout);

        db = new DBQuerys(getApplicationContext());
        app = AppPreference.getInstance(getApplicationContext());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitle.setText("GUTSCHEIN EINLÖSEN");
        setSupportActionBar(toolbar);

        couponCode = (EditText) findViewById(R.id.couponCode);
        couponCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, not once, so the spinner's visibility follows the current
                // code. The array result reaches showExtra through dbCallback.
                db.getAllVisibleEntries(dbCallback);
            }
        });

        spinner = (Spinner) findViewById(R.id.regionselect);
        // Stays hidden until showExtra sees a qualifying code.
        spinner.setVisibility(View.GONE);
    }

    public void redeem(View v){

        String user_id = AppPreference.getInstance(getApplicationContext()).getUserId();

        // The id "-1" counts as not logged in and leads to the login dialog in the else branch.
        if(!user_id.equals("-1")){

            String code = couponCode.getText().toString();

            if(code.length() > 0){

                // Values are appended as typed. For example, code W12345 and user 7 give
                // ...gift_code=W12345&user_id=7.
                String urlVal = "https://fitapp.example/gifts/useGift?gift_code="+code+"&user_id="+user_id;

                if(extra){
                    // region holds the spinner's display name; getShopID turns that name into the
                    // id sent as region_id.
                    urlVal += "&region_id="+db.getShopID(region);
                }

                // The answer is handled when it arrives, so the screen doesn't wait for the network
                new Rest() {
                    @Override
                    protected void onPostExecute(String result) {
                        try {

                            JSONObject json = new JSONObject(result);
                            // A reply without status counts as an error. success is read only
                            // inside this branch, so a reply with status but no success throws
                            // JSONException and is only logged.
                            if(json.has("status")){

                                int success = json.getInt("success");
                                String status = "";

                                if(success == 1){
                                    // After a successful redemption, the user's article list is
                                    // requested again, keyed by the hashed user id.
                                    new Rest(CouponActivity.this,false).execute("https://fitapp.example/users-articles.json&userid="+CouponActivity.this.app.getUserIdHashed());
                                    status = "Gutschein wurde erfolgreich eingelöst!";
                                    Toast.makeText(getApplicationContext(), status, Toast.LENGTH_LONG).show();
                                }else{
                                    status = json.getString("status");
                                    Toast.makeText(getApplicationContext(), status, Toast.LENGTH_LONG).show();
                                }
                            }else{
                                Toast.makeText(getApplicationContext(), "Es ist ein Fehler aufgetreten, bitte wende dich an den Support!", Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException | NullPointerException exception) {
                            // A null result or malformed JSON ends here. It is only logged, and
                            // the user sees no message.
                            exception.printStackTrace();
                        }
                    }
                }.execute(urlVal);

            } else{
                Toast.makeText(getApplicationContext(), "Bitte gib einen gültige Code ein!", Toast.LENGTH_LONG).show();
            }

        } else{

            AlertDialog.Builder dialog;

            // The Material alert theme exists from API 21; older devices get the default dialog
            // theme.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                dialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
            }else {
                dialog = new AlertDialog.Builder(this);
            }
            dialog
                    .setMessage("Du musst dich einloggen, um einen Gutscheincode einlösen zu können.")
                    .setPositiveButton("Zum Login", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent loginActivity = new Intent(CouponActivity.this, LoginActivity.class);
                            // Login is started for a result with request code 0.
                            startActivityForResult(loginActivity, 0);
                        }
                    })
                    .setNegativeButton("Hier bleiben", null)
                    .create()
                    .show();
        }
    }

    /**
     * Only onSuccessArray and onError do anything. On error a snackbar is shown on root, and the
     * spinner keeps its previous state.
     */
    final DBCallback dbCallback = new DBCallback() {

        @Override
        public void onError(String message) {
            Snackbar.make(root,"Es ist ein Fehler aufgetreten!", Snackbar.LENGTH_LONG).show();
        }

        @Override
        public void onSuccess() { }

        @Override
        public void onSuccessArray(JSONArray jsonArray) {
            showExtra(jsonArray);
        }

        @Override
        public void onSuccessObject(JSONObject success) { }
    };

    /**
     * Shows the region picker only for codes of six or more characters whose first letter is W or
     * w. For example, "w1234" (five characters) hides it and "W12345" shows it. Each call rebuilds
     * the adapter from the region_name of every entry, and entries lacking that key are logged and
     * skipped.
     */
    public void showExtra(JSONArray regions){

        String code = couponCode.getText().toString();

        if(code.length() >= 6){

            if("W".equalsIgnoreCase(code.substring(0,1))){

                extra = true;
                ArrayList<String> regions_ar = new ArrayList<String>();

                for (int index = 0; index < regions.length(); index++){
                    try {
                        regions_ar.add(regions.getJSONObject(index).getString("region_name"));
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }

                spinner.setVisibility(View.VISIBLE);
                spinner.setOnItemSelectedListener(onRegionSelected);

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_multiline_item, regions_ar);
                adapter.setDropDownViewResource(R.layout.spinner_multiline_item);
                spinner.setAdapter(adapter);

                // Setting a new adapter resets the selection, so the previously chosen region name
                // is looked up and selected again.
                int pos = adapter.getPosition(region);
                spinner.setSelection(pos);

                return;
            }
        }

        // Any other code clears extra, so redeem stops sending region_id.
        extra = false;
        spinner.setVisibility(View.GONE);
    }

    /**
     * Styles the selected view as white, upper case and 18 sp, then stores its text. setAllCaps
     * changes only how the text is displayed, so region keeps the original spelling that
     * getPosition and getShopID match against.
     */
    private AdapterView.OnItemSelectedListener onRegionSelected = new AdapterView.OnItemSelectedListener(){

        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
            ((TextView) parent.getChildAt(0)).setAllCaps(true);
            ((TextView) parent.getChildAt(0)).setTextSize(18);
            region = ((TextView) parent.getChildAt(0)).getText().toString();
        }

        public void onNothingSelected(AdapterView<?> parent) {}
    };
}
