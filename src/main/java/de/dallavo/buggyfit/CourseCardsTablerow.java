/*
 * Table row view showing a region name and a unit count; tapping the row opens MyCoursesActivity
 * with the region_id passed to the constructor.
 */
package de.dallavo.buggyfit;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class CourseCardsTablerow extends RelativeLayout {

	private TextView count;
	private TextView region;
	private TableRow tableRow;
	
	public CourseCardsTablerow(final Context context, String regionName, String units, final int region_id) {

		super(context);
		// Inflates the layout into this view itself, so the findViewById calls below find its
		// children.
		inflate(context, R.layout.course_cards_tablerow, this);
		       
        region = (TextView) findViewById(R.id.region);
        count = (TextView) findViewById(R.id.count);
        tableRow = (TableRow) findViewById(R.id.tableRow);
        
        region.setText(regionName);
        count.setText(units);
        
        tableRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent myCourses = new Intent(context, MyCoursesActivity.class);	            
	            // Passed as an int extra under the key region_id.
	            myCourses.putExtra("region_id", region_id);
	            context.startActivity(myCourses);				
			}
		});
    }
}
