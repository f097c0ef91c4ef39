/*
 * Inflates the about layout when the activity is created and does nothing else, so the screen's
 * content comes entirely from that layout.
 */
package de.dallavo.buggyfit;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
    }

}
