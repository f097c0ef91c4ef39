/*
 * A course row for the trainer table: it inflates trainer_tablerow, shows day, location, time and
 * member count, and forwards taps to TrainerActivity.selectCourse. Its colour is picked from the
 * open flag passed to the constructor, and highlight and unHighlight swap that colour between
 * background and text.
 */
package de.dallavo.buggyfit.Trainer;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.dallavo.buggyfit.R;

import org.json.JSONObject;

public class TrainerTablerow extends RelativeLayout {
    private TextView day;
    private TextView location;
    private TextView dateTime;
    private TextView member;
    private TableRow tableRow;
    private Context cont;
    /**
     * Chosen once from isOpen; both the normal and the highlighted look are derived from it.
     */
    private int color;

    public TrainerTablerow(Context context, boolean isOpen) {
        super(context);
        this.cont = context;
        if(isOpen){
            color = getResources().getColor(R.color.colorPrimaryDark);
        }
        else{
            color = getResources().getColor(R.color.colorPrimaryVeryDark);
        }


        inflate(context, R.layout.trainer_tablerow, this);
        day = findViewById(R.id.day);
        location = findViewById(R.id.location);
        dateTime = findViewById(R.id.dateTime);
        member = findViewById(R.id.member);
        tableRow = findViewById(R.id.tableRow);

        // Rows start in the unselected look: coloured background, white text.
        unHighlight();
    }

    public void setDay(String dayString) {
        this.day.setText(dayString);
    }

    public void setLocation(String locationString) {
        this.location.setText(locationString);
    }

    public void setTime(String dateTimeString) {
        this.dateTime.setText(dateTimeString);
    }

    public void setMember(String memberString) {
        this.member.setText(memberString);
    }


    /**
     * Only the inner TableRow receives the click, and the cast requires the row's context to be a
     * TrainerActivity or the tap throws ClassCastException.
     */
    public void setOnClick(final JSONObject course) {
        final TrainerTablerow row = this;
        tableRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TrainerActivity) cont).selectCourse(course, row);
            }
        });
    }


    /**
     * Inverts the normal look: white background, with the row colour used for all text.
     */
    public void highlight(){
        tableRow.setBackgroundColor(Color.WHITE);
        day.setTextColor(color);
        location.setTextColor(color);
        dateTime.setTextColor(color);
        member.setTextColor(color);
    }

    public void unHighlight(){
        tableRow.setBackgroundColor(color);
        day.setTextColor(Color.WHITE);
        location.setTextColor(Color.WHITE);
        dateTime.setTextColor(Color.WHITE);
        member.setTextColor(Color.WHITE);
    }
}
