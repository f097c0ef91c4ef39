package de.dallavo.buggyfit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends AppTestBase {

    @Test
    public void withoutNetworkShowsConnectionErrorAndOpensHome() {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(HomeActivity.class.getName(), nextActivity(splash).getComponent().getClassName());
        assertEquals(context.getString(R.string.error_connection), ((TextView) splash.findViewById(R.id.progressText)).getText().toString());
    }
}
