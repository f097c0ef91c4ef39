/*
 * Synchronises local database tables with the backend. Each loader method sends one request per
 * table, and every answer goes through the shared apiHandlerCallback, which writes the rows
 * through DBQuerys and counts finished tables. tables holds the expected number of answers and
 * tableCounter the received ones; when they match, the schema version, the server's modified
 * timestamp and the user's role are saved and the caller's TableHandlerCallback is told. The
 * authorized and trainer loaders first check the stored credentials with userExist and fall back
 * to the public tables when that check fails. Requests pass the stored modified timestamp, while a
 * version bump or a login replaces it to force full downloads.
 */
package de.dallavo.buggyfit;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dallavo.buggyfit.database.DBQuerys;
import de.dallavo.buggyfit.network.ApiHandler;
import de.dallavo.buggyfit.network.ApiHandlerCallback;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class TableHandler {

    private Context context;
    private AppPreference appPreference;
    /**
     * Set by the constructor when the compiled-in version is newer than the stored one; it then
     * forces full downloads, drops each table before inserting and shows the longer progress
     * message.
     */
    boolean debug = false;
    /**
     * Written to AppPreference once a load completes; raising it makes the next TableHandler
     * rebuild every table.
     */
    int version = 24;
    LinearLayout progressLayout;
    TextView progressText;
    /**
     * True during a login; selects the longer progress text and makes getAllAuthorizedTables fetch
     * the user tables in full.
     */
    boolean login;
    private TableHandlerCallback tableHandlerCallback;

    private ApiHandler api;
    private DBQuerys dbQuerys;

    /**
     * Answers received so far; it is never reset in this class, so the check tableCounter ==
     * tables relies on one loader call per instance.
     */
    private int tableCounter = 0;
    /**
     * Expected answer count, set by the loader before its requests go out: 7 public, 12
     * authorized, 6 trainer.
     */
    private int tables = 0;
    /**
     * Shared by every request, so answers may arrive in any order; each one carries a single table
     * keyed by its name.
     */
    private ApiHandlerCallback apiHandlerCallback = new ApiHandlerCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // The only key of the response is taken as the table name; an empty object
                    // makes next() throw NoSuchElementException, which is not caught here.
                    String tableName = response.keys().next();
                    JSONArray jsonArray = new JSONArray();
                    // The table may arrive as a JSON array or as a string holding one; null or any
                    // other type leaves the empty array, so nothing is inserted.
                    if (!response.isNull(tableName)) {
                        if (response.get(tableName).getClass() == JSONArray.class) {
                            jsonArray = response.getJSONArray(tableName);
                        } else if (response.get(tableName).getClass() == String.class) {
                            jsonArray = new JSONArray(response.getString(tableName));
                        }
                    }
                    // After a version upgrade every table is rebuilt; news are always replaced
                    if (debug || tableName.equals("news")) {
                        dbQuerys.dropTable(tableName);
                    }
                    // An empty answer inserts nothing but still counts as a finished table below.
                    if (jsonArray.length() != 0) {
                        if (tableName.equals("news")) {
                            dbQuerys.insertNews(jsonArray);
                        } else {
                            dbQuerys.insertData(tableName, jsonArray);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed answer is only logged and still counted, so the load can finish
                    // with that table unchanged.
                    e.printStackTrace();
                }
                tableCounter++;
                if (progressText != null) {
                    if (debug) {
                        progressText.setText("Daten " + tableCounter + " von " + tables + " geladen...\n\nDer Vorgang kann einmalig ein paar Minuten in Anspruch nehmen.");
                    } else if (login) {
                        progressText.setText("Daten " + tableCounter + " von " + tables + " geladen...\n\nDer Vorgang kann einmalig ein paar Minuten in Anspruch nehmen.");
                    } else {
                        progressText.setText("Daten " + tableCounter + " von " + tables + " geladen...");
                    }
                }
                // Runs when the last expected answer arrives, for example the twelfth one of an
                // authorized load.
                if (tableCounter == tables) {
                    // Stored only here, so an interrupted first load after an upgrade leaves the
                    // old version and the next instance rebuilds everything again.
                    appPreference.setVersion(version);
                    if (progressLayout != null) {
                        progressLayout.setVisibility(View.INVISIBLE);
                    }
                    // Saved only after every table arrived, so a partial load asks again from the
                    // old timestamp next time; it stays null when only getAllTrainerTables ran on
                    // this instance.
                    if (newModified != null) {
                        appPreference.setModifiedDB(newModified);
                    }
                    // getUserId must hold a decimal integer here; anything else makes parseInt
                    // throw NumberFormatException.
                    int role = dbQuerys.getRole(Integer.parseInt(appPreference.getUserId()));
                    appPreference.setRole(role);
                    tableHandlerCallback.onSuccess();
                }
            }

            @Override
            public void onSuccessArray(JSONArray response) {

            }

            @Override
            public void onError(int responseCode, String errorMessage) {
                // Errors are passed on without advancing tableCounter.
                tableHandlerCallback.onError(errorMessage);
            }
        };

        public TableHandler(Context context, LinearLayout progressLayout, TextView progressText, boolean login) {
            this.context = context;
            this.api = new ApiHandler(context);
            this.appPreference = AppPreference.getInstance(context);
            this.dbQuerys = new DBQuerys(context);
            this.progressLayout = progressLayout;
            this.progressText = progressText;
            this.login = login;
            // Example: a stored version of 23 is below 24, so debug turns on and the modified
            // timestamp is reset, making every request return its whole table.
            if (version > appPreference.getVersion()) {
                debug = true;
                appPreference.setModifiedDB("2017-01-01 00:00:00");
            }
        }

        /**
         * Server timestamp fetched at the start of a load and stored by the completion block in
         * apiHandlerCallback.
         */
        String newModified;
        public void getAllUnauthorizedTables(TableHandlerCallback tableHandlerCallback) {
            if (progressLayout != null) {
                progressLayout.setVisibility(View.VISIBLE);
            }
            // Blocks until the timestamp request ends, before any table request is sent.
            newModified = getModified();
            if (debug) {
                // Repeated here so the modified value read below asks for all rows.
                appPreference.setModifiedDB("2017-01-01 00:00:00");
                if (progressText != null)
                    progressText.setText("Daten " + tableCounter + " von " + tables + " geladen...\n\nDer Vorgang kann einmalig ein paar Minuten in Anspruch nehmen.");
            } else if (progressText != null) {
                progressText.setText("Daten " + tableCounter + " von " + tables + " geladen...");
            }
            this.tableHandlerCallback = tableHandlerCallback;
            // Read after the reset above, so in debug mode it is the fixed start timestamp.
            String modified = appPreference.getModifiedDB();
            // Must equal the number of requests below, or the completion block runs early or
            // never.
            tables = 7;
            api.getAppcourses(apiHandlerCallback, modified);
            api.getImages(apiHandlerCallback, modified);
            api.getItems(apiHandlerCallback, modified);
            // Without a signed-in user, news are requested with fixed credentials and a null
            // region.
            api.getNews(apiHandlerCallback, modified, "NEWS_USERNAME_PLACEHOLDER", "NEWS_PASSWORD_PLACEHOLDER", null);
            api.getShopCategories(apiHandlerCallback, modified);
            api.getShops(apiHandlerCallback, modified);
            api.getTypes(apiHandlerCallback, modified);
        }

        public void getAllAuthorizedTables(TableHandlerCallback tableHandlerCallback) {
            if (progressLayout != null) {
                progressLayout.setVisibility(View.VISIBLE);
            }
            newModified = getModified();
            if (debug) {
                appPreference.setModifiedDB("2017-01-01 00:00:00");
                if (progressText != null)
                    progressText.setText("Daten " + tableCounter + " von " + tables + " geladen...\n\nDer Vorgang kann einmalig ein paar Minuten in Anspruch nehmen.");
            } else if (progressText != null) {
                progressText.setText("Daten " + tableCounter + " von " + tables + " geladen...");
            }
            this.tableHandlerCallback = tableHandlerCallback;
            String username = appPreference.getUsername();
            String password = appPreference.getPassword();
            // userExist also refreshes the stored profile, including the user id that is hashed
            // next.
            if (userExist(username, password)) {
                // "-1" marks a missing hash, the same value hashUserid leaves when hashing fails.
                if (appPreference.getUserIdHashed().equals("-1")) {
                    hashUserid();
                }
                String userIdHashed = appPreference.getUserIdHashed();
                String modified = appPreference.getModifiedDB();
                int regionMarker = appPreference.getRegionMarker();
                // Seven public tables plus five user tables.
                tables = 7 + 5;
                api.getAppcourses(apiHandlerCallback, modified);
                api.getImages(apiHandlerCallback, modified);
                api.getItems(apiHandlerCallback, modified);
                api.getNews(apiHandlerCallback, modified, username, password, String.valueOf(regionMarker));
                api.getShopCategories(apiHandlerCallback, modified);
                api.getShops(apiHandlerCallback, modified);
                api.getTypes(apiHandlerCallback, modified);
                // On login the user tables are loaded completely
                if (login) {
                    modified = "2017-01-01 00:00:00";
                }
                // Only these user tables get the login override; the public requests above keep
                // the stored timestamp.
                api.getFlatrates(apiHandlerCallback, userIdHashed, modified);
                api.getUsedUnitUsers(apiHandlerCallback, userIdHashed, modified);
                api.getUsedUnitUsersEvents(apiHandlerCallback, userIdHashed, modified);
                api.getUsersArticles(apiHandlerCallback, userIdHashed, modified);
                api.getUsers(apiHandlerCallback, userIdHashed, modified);
            } else {
                // A failed check clears the login and the stored preferences, then loads the
                // public tables with the same callback.
                appPreference.setLogin(false);
                appPreference.resetAll();
                getAllUnauthorizedTables(tableHandlerCallback);
            }
        }

        /**
         * Loads the course table and five user tables; unlike the other loaders it does not
         * refresh newModified.
         */
        public void getAllTrainerTables(TableHandlerCallback tableHandlerCallback) {
            if (progressLayout != null) {
                progressLayout.setVisibility(View.VISIBLE);
            }
            if (debug) {
                appPreference.setModifiedDB("2017-01-01 00:00:00");
                if (progressText != null)
                    progressText.setText("Daten " + tableCounter + " von " + tables + " geladen...\n\nDer Vorgang kann einmalig ein paar Minuten in Anspruch nehmen.");
            } else if (progressText != null) {
                progressText.setText("Daten " + tableCounter + " von " + tables + " geladen...");
            }
            this.tableHandlerCallback = tableHandlerCallback;
            String username = appPreference.getUsername();
            String password = appPreference.getPassword();
            if (userExist(username, password)) {
                if (appPreference.getUserIdHashed().equals("-1")) {
                    hashUserid();
                }
                String userIdHashed = appPreference.getUserIdHashed();
                String modified = appPreference.getModifiedDB();
                // One course table plus five user tables.
                tables = 6;
                api.getAppcourses(apiHandlerCallback, modified);
                api.getFlatrates(apiHandlerCallback, userIdHashed, modified);
                api.getUsedUnitUsers(apiHandlerCallback, userIdHashed, modified);
                api.getUsedUnitUsersEvents(apiHandlerCallback, userIdHashed, modified);
                api.getUsersArticles(apiHandlerCallback, userIdHashed, modified);
                api.getUsers(apiHandlerCallback, userIdHashed, modified);
            } else {
                appPreference.setLogin(false);
                appPreference.resetAll();
                getAllUnauthorizedTables(tableHandlerCallback);
            }
        }

        private String getModified() {
            // Fallback returned when the request or its parsing fails.
            String newModified = "2017-02-02 00:00:00";
            try {
                Rest rest = new Rest();
                // get() waits on the calling thread for the response body.
                String modifiedStr = rest.execute(new String[]{"https://modified.app-backend.example/"}).get();
                JSONObject object = new JSONObject(modifiedStr);
                newModified = object.getString("modified");
            } catch (InterruptedException | ExecutionException | JSONException | NullPointerException e) {
                e.printStackTrace();
            }
            return newModified;
        }

        public void hashUserid() {
            // Stays "-1" if hashing fails, so the loaders try hashing again on their next run.
            String hash = "-1";
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                // SHA-256 over the user id with a fixed suffix appended, taken as UTF-8 bytes.
                md.update((appPreference.getUserId() + "SALT_PLACEHOLDER").getBytes("UTF-8"));
                byte[] digest = md.digest();
                StringBuilder hexString = new StringBuilder(digest.length * 2);
                Formatter formatter = new Formatter(hexString);
                // Two lowercase hex digits per byte turn the 32-byte digest into a 64-character
                // string.
                for (byte b : digest)
                    formatter.format("%02x", b);
                hash = hexString.toString();
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            appPreference.setUserIdHashed(hash);
        }

        /**
         * Returns true whenever the response has a "getprofile" key and stores the profile fields,
         * and when the request fails or brings no answer, keeping the stored profile; a parse
         * failure returns false.
         */
        public boolean userExist(String username, String password) {
            try {
                String profileUrl = "https://api.app-backend.example/users/getProfile";
                MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
                params.add("username", username);
                params.add("password", password);
                Rest rest = new Rest();
                // result is read right after post returns.
                rest.post(profileUrl, params);
                if (rest.result == null) {
                    // a failed request or an empty answer says nothing about the credentials,
                    // so the login stays
                    return true;
                }
                JSONObject json = new JSONObject(rest.result);
                // Any answer without this key is treated as unknown credentials.
                if (json.has("getprofile")) {
                    String id, firstname, lastname, mobile;
                    boolean subscribe;
                    int regionMarker;
                    JSONArray jsonArrayCheck = new JSONArray();
                    jsonArrayCheck.put(json.getJSONObject("getprofile"));
                    if(jsonArrayCheck.length() != 0) {
                        JSONObject jsonObject = json.getJSONObject("getprofile");
                        id = jsonObject.getString("id");
                        firstname = jsonObject.getString("firstname");
                        lastname = jsonObject.getString("lastname");
                        mobile = jsonObject.getString("mobile");
                        // All fields are read before any setter runs, so a missing or mistyped
                        // field throws JSONException and leaves the stored profile untouched;
                        // getInt also accepts a numeric string.
                        regionMarker = jsonObject.getInt("region_marker");
                        // Only the exact string "1" counts as subscribed; "0" or any other value
                        // gives false.
                        subscribe = jsonObject.getString("subscribe").equals("1");
                        appPreference.setUserId(id);
                        appPreference.setFirstname(firstname);
                        appPreference.setLastname(lastname);
                        appPreference.setMobile(mobile);
                        appPreference.setRegionMarker(regionMarker);
                        appPreference.setSubscribe(subscribe);
                    } else {
                        Log.e("REST", "getprofile: Keine Daten");
                    }
                    return true;
                } else {
                    return false;
                }
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
            return false;
        }
    }
