package de.dallavo.buggyfit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import de.dallavo.buggyfit.database.DBQuerys;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class TableHandlerTest extends AppTestBase {

    private String location(DBQuerys db, int course) throws Exception {
        return db.getEntrie("appcourses", course).getString("location");
    }

    @Test
    public void laterLoadsFetchChangedRowsAndAVersionUpgradeReloadsAll() throws Exception {
        DBQuerys db = new DBQuerys(context);
        syncPublicTables();
        db.executeQuery("UPDATE appcourses SET location = 'lokal' WHERE id = 101");
        JSONArray courses = data().getJSONArray("appcourses");
        courses.getJSONObject(1).put("location", "Neuer Treffpunkt").put("modified", "@1");
        backend("POST", "/__data", new JSONObject().put("appcourses", courses).toString());

        syncPublicTables();
        assertEquals("Neuer Treffpunkt", location(db, 102));
        assertEquals("lokal", location(db, 101));
        // news are replaced, not added to
        assertEquals(3, db.numberOfRows("news"));

        AppPreference.getInstance(context).setVersion(23);
        syncPublicTables();
        assertEquals("Tiergarten, Eingang Großer Stern", location(db, 101));
        assertEquals(24, AppPreference.getInstance(context).getVersion());
    }

    @Test
    public void withoutNetworkEveryRequestReportsTheConnectionError() {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        List<String> errors = new ArrayList<>();
        new TableHandler(context, null, new TextView(context), false).getAllUnauthorizedTables(new TableHandlerCallback() {
            @Override
            public void onSuccess() {
                throw new AssertionError("no table can arrive");
            }

            @Override
            public void onError(String message) {
                errors.add(message);
            }
        });

        assertEquals(7, errors.size());
        assertEquals(context.getString(R.string.error_connection), errors.get(6));
    }
}
