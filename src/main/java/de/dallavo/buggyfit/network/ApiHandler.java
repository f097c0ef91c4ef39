/*
 * Fetches app data sets from fixed web addresses and hands each JSON object result, or a status
 * code with a message, to an ApiHandlerCallback. Every public method follows the same path: it
 * builds its own anonymous VolleyCallback, fills a JSONObject of request parameters that always
 * carries app=true, and passes both with a URL to getObject on the one MyVolley instance created
 * in the constructor. That callback forwards successes untouched and ignores array results. It
 * reports connection errors at once, and on the first error that carries a status it asks the
 * shared MyVolley to call its last request again before reporting anything. Error messages join a
 * resource string with a code whose leading digits show which method failed.
 */
package de.dallavo.buggyfit.network;

import android.content.Context;

import de.dallavo.buggyfit.AppPreference;
import de.dallavo.buggyfit.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ApiHandler
 * Funktionen zum Abruf der App-Daten
 */
public class ApiHandler {
    /**
     * Used only inside the callbacks, to look up the localized error strings from resources.
     */
    private Context context;
    /**
     * One MyVolley shared by every request method and by every retry; the callbacks call
     * callLastRequestAgain on this same instance.
     */
    private MyVolley volley;
    private AppPreference app; //Einstellungen

    // Konstruktor
    public ApiHandler(Context context) {
        this.context = context;
        // Built from the same context as the handler, so each get method can use it right after
        // construction.
        volley = new MyVolley(context);
        app = AppPreference.getInstance(context);
    }

    // Aktuelle Kurse abfragen
    public void getAppcourses(final ApiHandlerCallback apiHandlerCallback, String modified) {
        // A new callback object per call, so each getAppcourses call gets its own retry flag and
        // its own single retry.
        VolleyCallback volleyCallback = new VolleyCallback() {
            // Wird gesetzt, sobald diese Anfrage nach einem Fehler einmal wiederholt wurde
            private boolean requestSentTwice = false;
            @Override
            public void onSuccess(JSONObject response) {
                // Passes the response object on as received; parsing and storage are left to the
                // caller's callback.
                apiHandlerCallback.onSuccess(response);
            }
            @Override
            public void onError(JSONObject errResp) {
                // Three outcomes: a status plus a first failure triggers a retry, a status plus a
                // repeated failure reports the server message, and no status reports code 120 with
                // status 0.
                if (errResp.has("status")) {
                    // Starts at 0 so the catch below can still report something if getInt fails,
                    // for example when status is not a number; the code then reads "Fehlercode:
                    // 110".
                    int status = 0;
                    try {
                        status = errResp.getInt("status");
                        // The caller hears nothing about the first failure. Trace: first error
                        // {status: 500} sets the flag and retries; if a second error {status: 500,
                        // body: {msg: "x"}} reaches this callback, onError(500, "x") is sent.
                        if(requestSentTwice){
                            // Needs a body object holding a msg string; if either is missing,
                            // getJSONObject or getString throws and the catch reports instead,
                            // with status already read.
                            apiHandlerCallback.onError(status, errResp.getJSONObject("body").getString("msg"));
                        }else{
                            // Set before the retry is triggered, so an error delivered for the
                            // retry finds the flag already true and is reported instead of retried
                            // again.
                            requestSentTwice = true;
                            // Repeats this request: MyVolley holds the failed one for the retry.
                            volley.callLastRequestAgain();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The status is appended straight after the digits "11", so status 404
                        // gives "Fehlercode: 11404", and a failed getInt gives "Fehlercode: 110".
                        apiHandlerCallback.onError(status, context.getResources().getString(R.string.error_unexpected) + "Fehlercode: 11"+ status);
                    }
                }else{
                    // Error responses without a status key are never retried; they are reported at
                    // once with status 0 and code 120.
                    apiHandlerCallback.onError(0, context.getResources().getString(R.string.error_unexpected) + "Fehlercode: 120");
                }
            }
            @Override
            public void onSuccessArray(JSONArray result) {}
            @Override
            public void onConnectionError() {
                // Connection errors are reported at once with status 0 and do not touch
                // requestSentTwice or trigger a retry.
                apiHandlerCallback.onError(0, context.getResources().getString(R.string.error_connection));
            }
        };
        JSONObject params = new JSONObject();
        try {
            // Sent as the string "true", not a JSON boolean.
            params.put("app", "true");
            // With Android's org.json, putting a null value removes the key, so a null modified
            // leaves the parameter out instead of sending it empty.
            params.put("modified", modified);
        } catch (JSONException e) {
            // The failure is only printed; the request below is still sent with whatever
            // parameters were added before the exception.
            e.printStackTrace();
        }
        // This method returns nothing; the result reaches the caller only through volleyCallback,
        // and the URL stays fixed for every call.
        volley.getObject(volleyCallback, "https://data.example/appcourses.json", null, null, params);
    }

    // Aktuelle Bilder abfragen
    public void getImages(final ApiHandlerCallback apiHandlerCallback, String modified) {
        // Same retry-once flow as getAppcourses, with its own flag per call and error codes
        // starting with 2.
        VolleyCallback volleyCallback = new VolleyCallback() {
            private boolean requestSentTwice = false;
            @Override
            public void onSuccess(JSONObject response) {
                apiHandlerCallback.onSuccess(response);
            }
            @Override
            public void onError(JSONObject errResp) {
                if (errResp.has("status")) {
                    int status = 0;
                    try {
                        status = errResp.getInt("status");
                        if(requestSentTwice){
                            // Only reached on a repeated failure; a missing body or msg falls
                            // through to the catch with the status kept.
                            apiHandlerCallback.onError(status, errResp.getJSONObject("body").getString("msg"));
                        }else{
                            requestSentTwice = true;
                            volley.callLastRequestAgain();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Status 500 with an unreadable body gives "Fehlercode: 21500"; a
                        // non-numeric status gives "Fehlercode: 210".
                        apiHandlerCallback.onError(status, context.getResources().getString(R.string.error_unexpected) + "Fehlercode: 21"+ status);
                    }
                }else{
                    // An error without a status key gives code 220 and is not retried.
                    apiHandlerCallback.onError(0, context.getResources().getString(R.string.error_unexpected) + "Fehlercode: 220");
                }
            }
            @Override
            public void onSuccessArray(JSONArray result) {}
            @Override
            public void onConnectionError() {
                apiHandlerCallback.onError(0, context.getResources().getString(R.string.error_connection));
            }
        };
        JSONObject params = new JSONObject();
        try {
            params.put("app", "true");
            // A null modified drops the key, as in getAppcourses.
            params.put("modified", modified);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Fixed images URL; the outcome arrives only through the callback above.
        volley.getObject(volleyCallback, "https://data.example/images.json", null, null, params);
    }

    // Aktuelle Items abfragen
    public void getItems(final ApiHandlerCallback apiHandlerCallback, String modified) {
        // Same retry-once flow, with error codes starting with 3.
        VolleyCallback volleyCallback = new VolleyCallback() {
            private boolean requestSentTwice = false;
            @Override
            public void onSuccess(JSONObject response) {
                apiHandlerCallback.onSuccess(response);
            }
            @Override
            public void onError(JSONObject errResp) {
                if (errResp.has("status")) {
                    int status = 0;
                    try {
                        status = errResp.getInt("status");
                        if(requestSentTwice){
                            apiHandlerCallback.onError(status, errResp.getJSONObject("body").getString("msg"));
                        }else{
                            requestSentTwice = true;
                            // The first status error for items triggers this one retry on the
                            // shared MyVolley; the caller sees nothing until the retry's outcome.
                            volley.callLastRequestAgain();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // For example, status 404 with no msg gives "Fehlercode: 31404".
                        apiHandlerCallback.onError(status, context.getResources().getString(R.string.error_unexpected) + "Fehlercode: 31"+ status);
                    }
                }else{
                    // A missing status gives code 320, status 0, and no retry.
                    apiHandlerCallback.onError(0, context.getResources().getString(R.string.error_unexpected) + "Fehlercode: 320");
                }
            }
            @Override
            public void onSuccessArray(JSONArray result) {}
            @Override
            public void onConnectionError() {
                apiHandlerCallback.onError(0, context.getResources().getString(R.string.error_connection));
            }
        };
        JSONObject params = new JSONObject();
        try {
            params.put("app", "true");
            params.put("modified", modified);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sends only app and modified, to the fixed items URL.
        volley.getObject(volleyCallback, "https://data.example/items.json", null, null, params);
    }

    // Aktuelle News abfragen
    public void getNews(final ApiHandlerCallback apiHandlerCallback, String modified, String username, String password, String region) {
        // Same retry-once flow, with error codes starting with 4; unlike the data-file methods it
        // sends credentials and an action.
        VolleyCallback volleyCallback = new VolleyCallback() {
            private boolean requestSentTwice = false;
            @Override
            public void onSuccess(JSONObject response) {
                apiHandlerCallback.onSuccess(response);
            }
            @Override
            public void onError(JSONObject errResp) {
                if (errResp.has("status")) {
                    int status = 0;
                    try {
                        status = errResp.getInt("status");
                        if(requestSentTwice){
                            apiHandlerCallback.onError(status, errResp.getJSONObject("body").getString("msg"));
                        }else{
                            requestSentTwice = true;
                            volley.callLastRequestAgain();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // For example, status 401 with no body gives "Fehlercode: 41401".
                        apiHandlerCallback.onError(status, context.getResources().getString(R.string.error_unexpected) + "Fehlercode: 41"+ status);
                    }
                }else{
                    // A missing status gives code 420 and no retry.
                    apiHandlerCallback.onError(0, context.getResources().getString(R.string.error_unexpected) + "Fehlercode: 420");
                }
            }
            @Override
            public void onSuccessArray(JSONArray result) {}
            @Override
            public void onConnectionError() {
                apiHandlerCallback.onError(0, context.getResources().getString(R.string.error_connection));
            }
        };
        JSONObject params = new JSONObject();
        try {
            params.put("app", "true");
            params.put("modified", modified);
            // Username and password go into the same parameter object as the other values; a null
            // for either removes that key.
            params.put("username", username);
            params.put("password", password);
            // A fixed action value that only getNews sends.
            params.put("action", "news");
            // Region is optional; without it the request carries no region key at all.
            if(region!=null) {
                params.put("region", region);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Goes to a different host from the other fetches, and the URL already ends in a question
        // mark.
        volley.getObject(volleyCallback, "https://api.example/api.php?", null, null, params);
    }

    // Aktuelle Shopkategorien abfragen
    public void getShopCategories(final ApiHandlerCallback apiHandlerCallback, String modified) {
        // Same retry-once flow, with error codes starting with 5.
        VolleyCallback volleyCallback = new VolleyCallback() {
            private boolean requestSentTwice = false;
            @Override
            public void onSuccess(JSONObject response) {
                apiHandlerCallback.onSuccess(response);
            }
            @Override
            public void onError(JSONObject errResp) {
                if (errResp.has("status")) {
                    int status = 0;
                    try {
                        status = errResp.getInt("status");
                        if(requestSentTwice){
                            apiHandlerCallback.onError(status, errResp.getJSONObject("body").getString("msg"));
                        }else{
                            requestSentTwice = true;
                            volley.callLastRequestAgain();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // For example, status 500 with no msg gives "Fehlercode: 51500".
                        apiHandlerCallback.onError(status, context.getResources().getString(R.string.error_unexpected) + "Fehlercode: 51"+ status);
                    }
                }else{
                    // A missing status gives code 520 and no retry.
                    apiHandlerCallback.onError(0, context.getResources().getString(R.string.error_unexpected) + "Fehlercode: 520");
                }
            }
            @Override
            public void onSuccessArray(JSONArray result) {}
            @Override
            public void onConnectionError() {
                apiHandlerCallback.onError(0, context.getResources().getString(R.string.error_connection));
            }
        };
        JSONObject params = new JSONObject();
        try {
            params.put("app", "true");
            params.put("modified", modified);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sends only app and modified, to the fixed shop categories URL.
        volley.getObject(volleyCallback, "https://data.example/shopcategories.json", null, null, params);
    }

    // Aktuelle Shops abfragen
    public void getShops(final ApiHandlerCallback apiHandlerCallback, String modified) {
        // Same retry-once flow, with error codes starting with 6.
        VolleyCallback volleyCallback = new VolleyCallback() {
            private boolean requestSentTwice = false;
            @Override
            public void onSuccess(JSONObject response) {
                apiHandlerCallback.onSuccess(response);
            }
            @Override
            public void onError(JSONObject errResp) {
                if (errResp.has("status")) {
                    int status = 0;
                    try {
                        status = errResp.getInt("status");
                        if(requestSentTwice){
                            apiHandlerCallback.onError(status, errResp.getJSONObject("body").getString("msg"));
                        }else{
                            requestSentTwice = true;
                            // The single retry for a shops request; a second status error is
                            // reported instead.
                            volley.callLastRequestAgain();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // For example, status 404 with no msg gives "Fehlercode: 61404".
                        apiHandlerCallback.onError(status, context.getResources().getString(R.string.error_unexpected) + "Fehlercode: 61"+ status);
                    }
                }else{
                    // A missing status gives code 620 and no retry.
                    apiHandlerCallback.onError(0, context.getResources().getString(R.string.error_unexpected) + "Fehlercode: 620");
                }
            }
            @Override
            public void onSuccessArray(JSONArray result) {}
            @Override
            public void onConnectionError() {
                apiHandlerCallback.onError(0, context.getResources().getString(R.string.error_connection));
            }
        };
        JSONObject params = new JSONObject();
        try {
            params.put("app", "true");
            params.put("modified", modified);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sends only app and modified, to the fixed shops URL.
        volley.getObject(volleyCallback, "https://data.example/shops.json", null, null, params);
    }

    // Aktuelle Types abfragen
    public void getTypes(final ApiHandlerCallback apiHandlerCallback, String modified) {
        // Same retry-once flow, with error codes starting with 7.
        VolleyCallback volleyCallback = new VolleyCallback() {
            private boolean requestSentTwice = false;
            @Override
            public void onSuccess(JSONObject response) {
                apiHandlerCallback.onSuccess(response);
            }
            @Override
            public void onError(JSONObject errResp) {
                if (errResp.has("status")) {
                    int status = 0;
                    try {
                        status = errResp.getInt("status");
                        if(requestSentTwice){
                            apiHandlerCallback.onError(status, errResp.getJSONObject("body").getString("msg"));
                        }else{
                            requestSentTwice = true;
                            volley.callLastRequestAgain();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // For example, status 500 with no msg gives "Fehlercode: 71500".
                        apiHandlerCallback.onError(status, context.getResources().getString(R.string.error_unexpected) + "Fehlercode: 71"+ status);
                    }
                }else{
                    // A missing status gives code 720 and no retry.
                    apiHandlerCallback.onError(0, context.getResources().getString(R.string.error_unexpected) + "Fehlercode: 720");
                }
            }
            @Override
            public void onSuccessArray(JSONArray result) {}
            @Override
            public void onConnectionError() {
                apiHandlerCallback.onError(0, context.getResources().getString(R.string.error_connection));
            }
        };
        JSONObject params = new JSONObject();
        try {
            params.put("app", "true");
            params.put("modified", modified);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sends only app and modified, to the fixed types URL.
        volley.getObject(volleyCallback, "https://data.example/types.json", null, null, params);
    }

    // Aktuelle Flatrates abfragen
    public void getFlatrates(final ApiHandlerCallback apiHandlerCallback, String userId, String modified) {
        // Same retry-once flow, with error codes starting with 8; the parameters also carry a user
        // id.
        VolleyCallback volleyCallback = new VolleyCallback() {
            private boolean requestSentTwice = false;
            @Override
            public void onSuccess(JSONObject response) {
                apiHandlerCallback.onSuccess(response);
            }
            @Override
            public void onError(JSONObject errResp) {
                if (errResp.has("status")) {
                    int status = 0;
                    try {
                        status = errResp.getInt("status");
                        if(requestSentTwice){
                            apiHandlerCallback.onError(status, errResp.getJSONObject("body").getString("msg"));
                        }else{
                            requestSentTwice = true;
                            volley.callLastRequestAgain();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // For example, status 403 with no msg gives "Fehlercode: 81403".
                        apiHandlerCallback.onError(status, context.getResources().getString(R.string.error_unexpected) + "Fehlercode: 81"+ status);
                    }
                }else{
                    // A missing status gives code 820 and no retry.
                    apiHandlerCallback.onError(0, context.getResources().getString(R.string.error_unexpected) + "Fehlercode: 820");
                }
            }
            @Override
            public void onSuccessArray(JSONArray result) {}
            @Override
            public void onConnectionError() {
                apiHandlerCallback.onError(0, context.getResources().getString(R.string.error_connection));
            }
        };
        JSONObject params = new JSONObject();
        try {
            params.put("app", "true");
            // The user id is sent as given; a null userId removes the key, so the request would
            // carry only app and modified.
            params.put("userid", userId);
            params.put("modified", modified);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Fixed flatrates URL; the user id travels in the parameters, not in the URL.
        volley.getObject(volleyCallback, "https://data.example/flatrates.json", null, null, params);
    }

    // Aktuelle Nutzereinheiten abfragen
    public void getUsedUnitUsers(final ApiHandlerCallback apiHandlerCallback, String userId, String modified) {
        // Same retry-once flow, with error codes starting with 9, and the same userid and modified
        // parameters as getFlatrates.
        VolleyCallback volleyCallback = new VolleyCallback() {
            private boolean requestSentTwice = false;
            @Override
            public void onSuccess(JSONObject response) {
                apiHandlerCallback.onSuccess(response);
            }
            @Override
            public void onError(JSONObject errResp) {
                if (errResp.has("status")) {
                    int status = 0;
                    try {
                        status = errResp.getInt("status");
                        if(requestSentTwice){
                            apiHandlerCallback.onError(status, errResp.getJSONObject("body").getString("msg"));
                        }else{
                            requestSentTwice = true;
                            volley.callLastRequestAgain();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // For example, status 500 with no msg gives "Fehlercode: 91500".
                        apiHandlerCallback.onError(status, context.getResources().getString(R.string.error_unexpected) + "Fehlercode: 91"+ status);
                    }
                }else{
                    // A missing status gives code 920 and no retry.
                    apiHandlerCallback.onError(0, context.getResources().getString(R.string.error_unexpected) + "Fehlercode: 920");
                }
            }
            @Override
            public void onSuccessArray(JSONArray result) {}
            @Override
            public void onConnectionError() {
                apiHandlerCallback.onError(0, context.getResources().getString(R.string.error_connection));
            }
        };
        JSONObject params = new JSONObject();
        try {
            params.put("app", "true");
            // A null userId drops the key, as in getFlatrates.
            params.put("userid", userId);
            params.put("modified", modified);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Fixed URL for used unit users; the result arrives only through the callback.
        volley.getObject(volleyCallback, "https://data.example/used-unit-users.json", null, null, params);
    }

    // Aktuelle Nutzereinheiten-Events abfragen
    public void getUsedUnitUsersEvents(final ApiHandlerCallback apiHandlerCallback, String userId, String modified) {
        // Same retry-once flow, with the two-digit prefix 10 in its error codes.
        VolleyCallback volleyCallback = new VolleyCallback() {
            private boolean requestSentTwice = false;
            @Override
            public void onSuccess(JSONObject response) {
                apiHandlerCallback.onSuccess(response);
            }
            @Override
            public void onError(JSONObject errResp) {
                if (errResp.has("status")) {
                    int status = 0;
                    try {
                        status = errResp.getInt("status");
                        if(requestSentTwice){
                            apiHandlerCallback.onError(status, errResp.getJSONObject("body").getString("msg"));
                        }else{
                            requestSentTwice = true;
                            volley.callLastRequestAgain();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The prefix here is "101", so status 404 gives "Fehlercode: 101404",
                        // which is distinct from getAppcourses' "11404".
                        apiHandlerCallback.onError(status, context.getResources().getString(R.string.error_unexpected) + "Fehlercode: 101"+ status);
                    }
                }else{
                    // A missing status gives code 1020 and no retry.
                    apiHandlerCallback.onError(0, context.getResources().getString(R.string.error_unexpected) + "Fehlercode: 1020");
                }
            }
            @Override
            public void onSuccessArray(JSONArray result) {}
            @Override
            public void onConnectionError() {
                apiHandlerCallback.onError(0, context.getResources().getString(R.string.error_connection));
            }
        };
        JSONObject params = new JSONObject();
        try {
            params.put("app", "true");
            // Only this method adds a version parameter; it is a fixed string, not taken from the
            // app.
            params.put("version", "23");
            params.put("userid", userId);
            params.put("modified", modified);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Fixed URL for used unit user events, sent with app, version, userid and modified.
        volley.getObject(volleyCallback, "https://data.example/used-unit-users-events.json", null, null, params);
    }

    // Aktuelle Nutzerartikel abfragen
    public void getUsersArticles(final ApiHandlerCallback apiHandlerCallback, String userId, String modified) {
        // Same retry-once flow, with error codes starting with 11 followed by the branch digit.
        VolleyCallback volleyCallback = new VolleyCallback() {
            private boolean requestSentTwice = false;
            @Override
            public void onSuccess(JSONObject response) {
                apiHandlerCallback.onSuccess(response);
            }
            @Override
            public void onError(JSONObject errResp) {
                if (errResp.has("status")) {
                    int status = 0;
                    try {
                        status = errResp.getInt("status");
                        if(requestSentTwice){
                            apiHandlerCallback.onError(status, errResp.getJSONObject("body").getString("msg"));
                        }else{
                            requestSentTwice = true;
                            volley.callLastRequestAgain();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // For example, status 500 with no msg gives "Fehlercode: 111500".
                        apiHandlerCallback.onError(status, context.getResources().getString(R.string.error_unexpected) + "Fehlercode: 111"+ status);
                    }
                }else{
                    // A missing status gives code 1120 and no retry.
                    apiHandlerCallback.onError(0, context.getResources().getString(R.string.error_unexpected) + "Fehlercode: 1120");
                }
            }
            @Override
            public void onSuccessArray(JSONArray result) {}
            @Override
            public void onConnectionError() {
                apiHandlerCallback.onError(0, context.getResources().getString(R.string.error_connection));
            }
        };
        JSONObject params = new JSONObject();
        try {
            params.put("app", "true");
            // A null userId drops the key; modified behaves the same way.
            params.put("userid", userId);
            params.put("modified", modified);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Fixed URL for user articles; the result arrives only through the callback.
        volley.getObject(volleyCallback, "https://data.example/users-articles.json", null, null, params);
    }

    // Aktuelle Benutzer abfragen
    public void getUsers(final ApiHandlerCallback apiHandlerCallback, String userId, String modified) {
        // Same retry-once flow, with error codes starting with 12.
        VolleyCallback volleyCallback = new VolleyCallback() {
            private boolean requestSentTwice = false;
            @Override
            public void onSuccess(JSONObject response) {
                apiHandlerCallback.onSuccess(response);
            }
            @Override
            public void onError(JSONObject errResp) {
                if (errResp.has("status")) {
                    int status = 0;
                    try {
                        status = errResp.getInt("status");
                        if(requestSentTwice){
                            apiHandlerCallback.onError(status, errResp.getJSONObject("body").getString("msg"));
                        }else{
                            requestSentTwice = true;
                            volley.callLastRequestAgain();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // For example, status 404 with no msg gives "Fehlercode: 121404".
                        apiHandlerCallback.onError(status, context.getResources().getString(R.string.error_unexpected) + "Fehlercode: 121"+ status);
                    }
                }else{
                    // A missing status gives code 1220 and no retry.
                    apiHandlerCallback.onError(0, context.getResources().getString(R.string.error_unexpected) + "Fehlercode: 1220");
                }
            }
            @Override
            public void onSuccessArray(JSONArray result) {}
            @Override
            public void onConnectionError() {
                apiHandlerCallback.onError(0, context.getResources().getString(R.string.error_connection));
            }
        };
        JSONObject params = new JSONObject();
        try {
            params.put("app", "true");
            params.put("userid", userId);
            params.put("modified", modified);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Fixed users URL, sent with app, userid and modified.
        volley.getObject(volleyCallback, "https://data.example/users.json", null, null, params);
    }

    // Aktuelle Datenmodifizierung abfragen
    public void getModified(final ApiHandlerCallback apiHandlerCallback) {
        // Same retry-once flow, with error codes starting with 13; this method takes no modified
        // value.
        VolleyCallback volleyCallback = new VolleyCallback() {
            private boolean requestSentTwice = false;
            @Override
            public void onSuccess(JSONObject response) {
                apiHandlerCallback.onSuccess(response);
            }
            @Override
            public void onError(JSONObject errResp) {
                if (errResp.has("status")) {
                    int status = 0;
                    try {
                        status = errResp.getInt("status");
                        if(requestSentTwice){
                            apiHandlerCallback.onError(status, errResp.getJSONObject("body").getString("msg"));
                        }else{
                            requestSentTwice = true;
                            volley.callLastRequestAgain();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // For example, status 500 with no msg gives "Fehlercode: 131500".
                        apiHandlerCallback.onError(status, context.getResources().getString(R.string.error_unexpected) + "Fehlercode: 131"+ status);
                    }
                }else{
                    // A missing status gives code 1320 and no retry.
                    apiHandlerCallback.onError(0, context.getResources().getString(R.string.error_unexpected) + "Fehlercode: 1320");
                }
            }
            @Override
            public void onSuccessArray(JSONArray result) {}
            @Override
            public void onConnectionError() {
                apiHandlerCallback.onError(0, context.getResources().getString(R.string.error_connection));
            }
        };
        JSONObject params = new JSONObject();
        try {
            // The only parameter here; no modified or user value is sent.
            params.put("app", "true");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This host URL has no path, unlike the file URLs of the other methods.
        volley.getObject(volleyCallback, "https://modified.example", null, null, params);
    }
}
