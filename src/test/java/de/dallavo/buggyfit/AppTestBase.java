package de.dallavo.buggyfit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared steps of the app's tests: the backend stand-in's seed data and a fresh AppPreference for
 * each test, waiting for work that runs on background threads and reports on the main looper, and
 * reading what a screen shows. Run through stubs/run, which starts the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application context;

    @Before
    public void freshPreferences() throws Exception {
        // AppPreference keeps the first application it was given in a static field
        Field instance = AppPreference.class.getDeclaredField("uniqInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        backend("POST", "/__reset", "");
    }

    /** Calls one of the stand-in's test hooks and returns its answer. */
    protected static String backend(String method, String path, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("https://server.example" + path).openConnection();
        conn.setRequestMethod(method);
        if (method.equals("POST")) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString("UTF-8");
        }
    }

    /** The stand-in's current data, e.g. data().getJSONArray("bugs"). */
    protected static JSONObject data() throws Exception {
        return new JSONObject(backend("GET", "/__data", ""));
    }

    /** Logs in through LoginActivity as a user would; the user's tables are loaded after it. */
    protected LoginActivity loginAs(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        waitFor(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
        return login;
    }

    /** Chooses a spinner's item and waits until its listener has run, after the layout. */
    protected void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        waitFor(() -> spinner.getSelectedView() instanceof TextView
                && ((TextView) spinner.getSelectedView()).getText().equals(spinner.getItemAtPosition(position)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Loads the seven public tables as the splash does for a logged-out user. */
    protected void syncPublicTables() {
        boolean[] done = {false};
        new TableHandler(context, null, new TextView(context), false).getAllUnauthorizedTables(new TableHandlerCallback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onError(String message) {
                throw new AssertionError(message);
            }
        });
        waitFor(() -> done[0]);
    }

    /** The texts of all shown TextViews (buttons included) under the view, one per line. */
    protected static String screenText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() == 0 ? "" : text + "\n";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(screenText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    protected static String screenText(Activity activity) {
        return screenText(activity.getWindow().getDecorView());
    }

    /** Runs the main looper, its clock included, until the condition holds (at most 30 s). */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the activity starts another one and returns its intent. */
    protected Intent nextActivity(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}
