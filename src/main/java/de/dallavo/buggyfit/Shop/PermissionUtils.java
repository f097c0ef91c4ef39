/*
 * Turns a permission-request result into exactly one callback on the activity: all granted, some
 * granted, none granted with a never-ask-again denial, or plainly denied.
 */
package de.dallavo.buggyfit.Shop;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

/**
 * Passes the outcome of a permission request on to the activity, which must implement
 * PermissionResultCallback.
 */
public class PermissionUtils {

    private Activity activity;
    private PermissionResultCallback callback;

    public PermissionUtils(Activity activity) {
        this.activity = activity;
        // The cast fails with ClassCastException if the activity does not implement
        // PermissionResultCallback.
        this.callback = (PermissionResultCallback) activity;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ArrayList<String> granted = new ArrayList<>();
        boolean neverAskAgain = false;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                neverAskAgain = true;
            }
        }
        // Three requested and two granted gives PartialPermissionGranted with those two; an empty
        // permissions array counts as all granted, since zero equals zero.
        if (granted.size() == permissions.length) {
            callback.PermissionGranted(requestCode);
        } else if (!granted.isEmpty()) {
            callback.PartialPermissionGranted(requestCode, granted);
        } else if (neverAskAgain) {
            callback.NeverAskAgain(requestCode);
        } else {
            callback.PermissionDenied(requestCode);
        }
    }
}
