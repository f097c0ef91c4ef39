/*
 * Receives outcomes from ApiHandler: JSON object or array results, or a status and message.
 */
package de.dallavo.buggyfit.network;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ApiHandlerCallback {

    void onSuccess(JSONObject response);
    void onSuccessArray(JSONArray response);
    void onError(int statusCode, String errMsg);
}
