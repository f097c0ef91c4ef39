/*
 * Shows a support form that sends a bug report with device and app details to the server. It also
 * offers a menu action that downloads the app's tables again after a confirmation. onCreate
 * gathers the user id, the database modification stamp, a version string and device details into
 * fields once, and sendBug reads them together with the form text on each send. The reload path
 * goes through a confirmation dialog into reloadDatabase, which writes progress to the layout's
 * progress views.
 */
package de.dallavo.buggyfit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class SupportActivity extends AppCompatActivity {

    AppPreference app;
    Context context;

    EditText contact, description;
    LinearLayout progressLayout;
    TextView progressText;

    String userId, dbModified, version, debugInfos;

    /**
     * Used by reloadDatabase. Success is only logged, and an error message replaces the progress
     * text.
     */
    private TableHandlerCallback tableHandlerCallback = new TableHandlerCallback() {

        @Override
        public void onSuccess() {
            Log.i("getDB", "Database Downloaded!");
        }

        @Override
        public void onError(String error) {
            progressText.setText(error);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.support);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        title.setText("SUPPORT");
        setSupportActionBar(toolbar);

        contact = (EditText) findViewById(R.id.contact);
        description = (EditText) findViewById(R.id.description);

        progressLayout = (LinearLayout) findViewById(R.id.progress_layout);
        progressText = (TextView) findViewById(R.id.progress_text);

        app = AppPreference.getInstance(getApplicationContext());
        context = this;
        userId = app.getUserId();
        dbModified = app.getModifiedDB();
        // Version starts as the stored app version and gets the installed versionCode appended,
        // e.g. 3 and 17 give "3 17". If the package lookup fails it stays "3".
        version = app.getVersion() + "";

        try {
            PackageInfo packageInfo = null;
            packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);

            version = version + " " + packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Each detail line starts with a newline and a space. If reading any property throws, the
        // lines gathered so far are kept and a short error note is added.
        String deviceInfo = " ";
        try {
            deviceInfo = deviceInfo + "\n OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
            deviceInfo = deviceInfo + "\n OS API Level: " + android.os.Build.VERSION.SDK_INT;
            deviceInfo = deviceInfo + "\n Device: " + android.os.Build.DEVICE;
            deviceInfo = deviceInfo + "\n Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";
        } catch (Exception e) {
            deviceInfo = deviceInfo + " An Error Occur";
        }

        debugInfos = deviceInfo;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.support_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.reloadDatabase:
                // Makes the window accept touches again before showing the dialog.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                AlertDialog.Builder builder;
                // From API 21 the dialog uses the Material light alert theme; older versions use
                // the default.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(SupportActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(SupportActivity.this);
                }
                // Nothing is reloaded unless the positive button is pressed; the cancel button
                // just closes the dialog.
                builder.setMessage("Achtung, bitte laden Sie die Daten nur neu, wenn Sie vom Support die Anweisung dazu bekommen. " +
                        "Sie sollten währenddessen am besten per WLan mit dem Internet verbunden sein. Der Vorgang kann ein paar Minuten dauern.")
                        .setPositiveButton("Jetzt neu laden", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                reloadDatabase();
                            }
                        })
                        .setNegativeButton("Abbrechen", null)
                        .create()
                        .show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends only when the description is non-empty; the contact may be empty. The version is sent
     * prefixed with "Android ", e.g. "Android 3 17". Both fields are cleared right after the post
     * call, and the thank-you message does not depend on the reply.
     */
    public void sendBug(View v) {
        if (!description.getText().toString().equals("")) {
            MultiValueMap<String, String> vars = new LinkedMultiValueMap<>();
            vars.add("user_id", userId);
            vars.add("dbModified", dbModified);
            vars.add("version", "Android " + version);
            vars.add("debugInfos", debugInfos);
            vars.add("contact", contact.getText().toString());
            vars.add("description", description.getText().toString());

            new Rest().post("https://app.fitness.example/bugs/add/", vars);

            Toast.makeText(this, "Vielen Dank für das Melden des Problems.", Toast.LENGTH_LONG).show();

            description.setText("");
            contact.setText("");
        } else {
            Toast.makeText(this, "Bitte gebe eine kurze Beschreibung des Problems ein.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same table choice by login state as on startup, but progressLayout is passed so the progress
     * area on this screen is used.
     */
    public void reloadDatabase() {
        if (app.getLogin())
            new TableHandler(this, progressLayout, progressText, false).getAllAuthorizedTables(tableHandlerCallback);
        else
            new TableHandler(this, progressLayout, progressText, false).getAllUnauthorizedTables(tableHandlerCallback);
    }
}
