package de.dallavo.buggyfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import de.dallavo.buggyfit.Trainer.TrainerActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Steps of the trainer's jobs: the trainer view reached from Home, its course and member rows. */
@Config(shadows = TrainerTestBase.StartIfNeeded.class)
public abstract class TrainerTestBase extends AppTestBase {

    /**
     * The host doesn't carry out Activity.startActivityIfNeeded (the trainer view's way Home):
     * this starts the intent as a device does when the activity isn't on top.
     */
    @Implements(Activity.class)
    public static class StartIfNeeded extends ShadowActivity {
        @Implementation
        protected boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
            realActivity.startActivity(intent);
            return true;
        }
    }

    protected ActivityController<TrainerActivity> screen;
    protected TrainerActivity trainer;

    /** Logs in, taps the trainer button on Home and waits for the trainer view's own table load. */
    protected void openTrainerView(String username, String password) {
        loginAs(username, password);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.trainer).getVisibility());
        home.findViewById(R.id.trainer).performClick();
        screen = Robolectric.buildActivity(TrainerActivity.class, nextActivity(home)).setup();
        trainer = screen.get();
        waitForReload();
    }

    protected void waitForReload() {
        waitFor(() -> trainer.findViewById(R.id.progress_layout).getVisibility() != View.VISIBLE);
    }

    /** The tappable rows of the course table (or of the members, tableContent2) showing the text. */
    protected List<View> rows(int table, String text) {
        ViewGroup rows = trainer.findViewById(table);
        List<View> found = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (screenText(rows.getChildAt(i)).contains(text)) {
                found.add(rows.getChildAt(i).findViewById(R.id.tableRow));
            }
        }
        assertFalse(text + " not in " + screenText(rows), found.isEmpty());
        return found;
    }

    protected View row(int table, String text) {
        return rows(table, text).get(0);
    }

    /** The stand-in's first row of the table that has all the given key-value pairs, or null. */
    protected static JSONObject dataRow(String table, Object... keysAndValues) throws Exception {
        JSONArray rows = data().getJSONArray(table);
        next:
        for (int i = 0; i < rows.length(); i++) {
            for (int k = 0; k < keysAndValues.length; k += 2) {
                if (!String.valueOf(keysAndValues[k + 1]).equals(rows.getJSONObject(i).optString((String) keysAndValues[k]))) {
                    continue next;
                }
            }
            return rows.getJSONObject(i);
        }
        return null;
    }
}
