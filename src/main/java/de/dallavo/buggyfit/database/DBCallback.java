/*
 * Callback hooks for plain success, an error message, or a JSON array or object result.
 */
package de.dallavo.buggyfit.database;

import org.json.JSONArray;
import org.json.JSONObject;

public interface DBCallback {
    void onSuccess();
    void onError(String error);
    void onSuccessArray(JSONArray response);
    void onSuccessObject(JSONObject response);
}
