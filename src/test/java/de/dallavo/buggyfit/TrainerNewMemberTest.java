/*
 * Runs a trainer's add-member flow end to end. The trainer logs in, opens the last Stadtpark
 * course, starts registration from the dialog, and fills and submits the form. The test then
 * checks the toast, the stored user and course link, and that the trainer's session and member
 * list show the new member. Each started intent is handed to the next built activity.
 */
package de.dallavo.buggyfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TrainerNewMemberTest extends TrainerTestBase {

    private void tapLastStadtparkCourse() {  // 203
        List<android.view.View> stadtpark = rows(R.id.tableContent, "Stadtpark");
        // Takes the last matching row, so with several Stadtpark courses the last one is tapped.
        stadtpark.get(stadtpark.size() - 1).performClick();
    }

    @Test
    public void registersANewUserIntoTheSelectedCourseAndReturnsWithTheTrainerLoggedIn() throws Exception {
        openTrainerView("trainer", "trainer123");
        tapLastStadtparkCourse();
        trainer.findViewById(R.id.addMember).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the queued click handling before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(trainer).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(203, intent.getIntExtra("courseID", -1));

        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
        String[][] form = {{"firstname", "Lena"}, {"lastname", "Lauf"}, {"email", "lena@example.org"},
                {"mobile", "0151 3000008"}, {"username", "lena"}, {"pass1", "lena123"}, {"pass2", "lena123"}};
        for (String[] field : form) {
            // Field ids are resolved from their resource names, so the form table pairs names with
            // text.
            int id = context.getResources().getIdentifier(field[0], "id", context.getPackageName());
            ((EditText) registration.findViewById(id)).setText(field[1]);
        }
        ((CheckBox) registration.findViewById(R.id.agb)).setChecked(true);
        ((CheckBox) registration.findViewById(R.id.privacy)).setChecked(true);
        registration.findViewById(R.id.register_button).performClick();
        // Registration finishes its activity asynchronously, so results are checked only once it
        // is finishing.
        waitFor(registration::isFinishing);

        assertEquals("Lena Lauf wurde zum Kurs hinzugefügt.", ShadowToast.getTextOfLatestToast());
        JSONObject lena = dataRow("users", "username", "lena");
        assertEquals(0, dataRow("usedUnitUsers", "user_id", lena.getInt("id"), "appcourses_id", 203).getInt("duration"));
        // the trainer stays logged in and, back in the trainer view, sees the new member
        AppPreference app = AppPreference.getInstance(context);
        assertEquals("1", app.getUserId());
        assertEquals("trainer", app.getUsername());
        // Pausing and resuming the trainer view starts its reload, which the next line awaits.
        screen.pause().resume();
        waitForReload();
        // The role is checked only after that reload completes.
        assertEquals(3, app.getRole());
        tapLastStadtparkCourse();
        assertTrue(screenText(trainer.findViewById(R.id.tableContent2)).contains("(A) Lauf, Lena"));
    }
}
