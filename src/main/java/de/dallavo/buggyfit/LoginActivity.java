package de.dallavo.buggyfit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Stores the entered credentials and loads the user tables; TableHandler checks the profile
 * first. Returns RESULT_OK to the caller once the user is logged in.
 */
public class LoginActivity extends AppCompatActivity {

    AppPreference app;
    EditText usernameView, passwordView;
    LinearLayout progressLayout;
    TextView progressText;

    private TableHandlerCallback tableHandlerCallback = new TableHandlerCallback() {

        @Override
        public void onSuccess() {
            // A wrong login resets the preferences, so only a found profile leaves a user id
            if (!app.getUserId().equals("-1")) {
                app.setLogin(true);
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(LoginActivity.this, R.string.wrong_login, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onError(String message) {
            progressText.setText(message);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        app = AppPreference.getInstance(getApplicationContext());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText("LOGIN");
        setSupportActionBar(toolbar);

        usernameView = (EditText) findViewById(R.id.username);
        passwordView = (EditText) findViewById(R.id.password);
        progressLayout = (LinearLayout) findViewById(R.id.progress_layout);
        progressText = (TextView) findViewById(R.id.progress_text);
    }

    public void login(View v) {
        app.setUsername(usernameView.getText().toString());
        app.setPassword(passwordView.getText().toString());
        // the hash belongs to the previous user id, TableHandler computes it anew
        app.setUserIdHashed("-1");
        new TableHandler(this, progressLayout, progressText, true).getAllAuthorizedTables(tableHandlerCallback);
    }

    public void register(View v) {
        startActivity(new Intent(this, RegistrationActivity.class));
    }
}
