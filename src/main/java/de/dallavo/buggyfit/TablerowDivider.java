/*
 * A divider row inflated from the tablerow_divider layout, whose name TextView shows the text
 * passed to the constructor.
 */
package de.dallavo.buggyfit;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TablerowDivider extends RelativeLayout {

    private TextView name;

    public TablerowDivider(Context context, String text) {
        super(context);

        inflate(context, R.layout.tablerow_divider, this);

        this.name = (TextView) findViewById(R.id.name);
        this.name.setText(text);
    }
}
