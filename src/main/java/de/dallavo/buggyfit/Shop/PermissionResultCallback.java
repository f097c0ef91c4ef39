/*
 * Callback contract for permission request outcomes: all granted, partially granted, denied, or
 * never ask again.
 */
package de.dallavo.buggyfit.Shop;

import java.util.ArrayList;

interface PermissionResultCallback
{
    void PermissionGranted(int request_code);
    void PartialPermissionGranted(int request_code, ArrayList<String> granted_permissions);
    void PermissionDenied(int request_code);
    void NeverAskAgain(int request_code);
}
