/*
 * A trainer-view row for one course member, filled by the caller through the setters; it becomes
 * tappable only after setOnClick. A tap opens a dialog with the trainer's actions: toggle presence
 * (not for the waiting list), cancel the booking with a comment, or hand the member to
 * TrainerActivity.contactAll for an SMS. A successful presence change or cancellation calls
 * trainer.getNewData to refresh. The member JSON given to the constructor is read with optInt, so
 * a missing field counts as 0.
 */
package de.dallavo.buggyfit.Trainer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.dallavo.buggyfit.CourseHandler;
import de.dallavo.buggyfit.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One member of the selected course in the trainer view. Tapping it offers the trainer's actions
 * on that member; the context must be the TrainerActivity.
 */
public class MemberTablerow extends RelativeLayout {
    private TextView name;
    private TextView cards;
    private TextView email;
    private TextView number;
    private TableRow tableRow;
    private Context cont;
    private JSONObject member;

    public MemberTablerow(Context context, JSONObject member) {
        super(context);
        this.cont = context;
        this.member = member;

        // Inflating with this as root attaches the layout, so the findViewById calls below find
        // its children.
        inflate(context, R.layout.member_tablerow, this);
        name = findViewById(R.id.name);
        cards = findViewById(R.id.cards);
        email = findViewById(R.id.email);
        number = findViewById(R.id.number);
        tableRow = findViewById(R.id.tableRow);
    }

    public void setName(String nameString) {
        this.name.setText(nameString);
    }

    public void setCards(int count) {
        // A count of 3 shows "Karten: 3".
        this.cards.setText("Karten: " + count);
    }

    public void setEmail(String emailString) {
        this.email.setText(emailString);
    }

    public void setNumber(String numberString) {
        this.number.setText(numberString);
    }

    /**
     * Members on the waiting list can't be marked present.
     */
    public void setOnClick(final boolean onWaitinglist) {
        tableRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showActions(onWaitinglist);
            }
        });
    }

    private void showActions(boolean onWaitinglist) {
        // The cast throws ClassCastException unless the row was built with a TrainerActivity
        // context.
        final TrainerActivity trainer = (TrainerActivity) cont;
        // A missing "present" field reads as 0, so the member counts as absent.
        final boolean present = member.optInt("present") == 1;
        final ArrayList<String> actions = new ArrayList<>();
        if (!onWaitinglist) {
            // The label names the opposite state: a present member is offered "Nicht anwesend".
            actions.add(present ? "Nicht anwesend" : "Anwesend");
        }
        actions.add("Stornieren");
        actions.add("SMS schreiben");
        new AlertDialog.Builder(cont, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(name.getText())
                .setItems(actions.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Chosen by label, so the default branch is whichever presence label was
                        // shown.
                        switch (actions.get(which)) {
                            case "Stornieren":
                                storno(trainer);
                                break;
                            case "SMS schreiben":
                                // usersToContact is replaced by a one-member array so contactAll
                                // targets only this member.
                                trainer.usersToContact = new JSONArray().put(member);
                                trainer.contactAll(null);
                                break;
                            default:
                                // Sends 0 for a present member and 1 otherwise, toggling the
                                // stored state; the list refreshes only on success.
                                if (new CourseHandler(cont).setUserPresent(member.optInt("uuue_id"), present ? 0 : 1)) {
                                    trainer.getNewData();
                                }
                                break;
                        }
                    }
                })
                .show();
    }

    private void storno(final TrainerActivity trainer) {
        final EditText input = new EditText(cont);
        input.setTextColor(getResources().getColor(R.color.black));
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(cont)
                .setTitle("Kommentar")
                .setView(input)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed comment goes with the cancellation and may be empty; the list
                        // refreshes only on success.
                        if (new CourseHandler(cont).stornoUserFromCourse(member.optInt("userid"), member.optInt("appcourse_id"), input.getText().toString())) {
                            trainer.getNewData();
                        }
                    }
                })
                .show();
    }
}
