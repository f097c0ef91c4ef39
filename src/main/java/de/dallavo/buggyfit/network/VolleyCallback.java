/*
 * Callbacks through which MyVolley reports success, error JSON or missing connectivity.
 */
package de.dallavo.buggyfit.network;

import org.json.JSONArray;
import org.json.JSONObject;

public interface VolleyCallback {
    void onSuccessArray(JSONArray jres);
    void onSuccess(JSONObject jres);
    void onError(JSONObject jres);
    void onConnectionError();
}
