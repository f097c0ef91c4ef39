/*
 * Course booking actions against a server: joining open or paid courses, trainer bookings and
 * cancellations, the waiting list and attendance. Username, password and user id are copied from
 * AppPreference once, in the constructor, so a handler created before login keeps the old values.
 * Most calls post form fields, read rest.result right after post returns, parse it as JSON, show
 * the server's text as a toast and return whether the status meant success. Some successes also
 * start Rest fetches of the affected lists. stornoCourse cancels every user the local database
 * lists for a course through stornoUserFromCourse.
 */
package de.dallavo.buggyfit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import de.dallavo.buggyfit.Shop.ShopActivity;
import de.dallavo.buggyfit.database.DBQuerys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class CourseHandler {

    AppPreference app;
    DBQuerys db;
    Context context;

    /**
     * Snapshot taken in the constructor and never reread.
     */
    String username = "";
    String password = "";
    String userid = "";

    public CourseHandler(Context context){
        this.app = AppPreference.getInstance(context.getApplicationContext());
        this.db = new DBQuerys(context.getApplicationContext());
        this.context = context;

        this.username = this.app.getUsername();
        this.password = this.app.getPassword();
        this.userid = this.app.getUserId();
    }

    /**
     * Returns true only for status 100 or 201. code stays 0 when the request or parsing fails,
     * which falls to the last branch and shows the default server error text.
     */
    public boolean joinOpenCourse(final int appcourse_id){

        String message = "Es ist ein Server Fehler aufgetreten! Bitte versuche es später nochmal oder wende dich an den Support.";
        int code = 0;

        try{

            MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();

            params.add("username", username);
            params.add("password", password);
            params.add("user_id", ""+userid);
            params.add("appcourse_id",""+appcourse_id);

            Rest rest = new Rest();
            rest.post("https://fitapp.example/used-unit-users/addUserToCourse",params);

            // The code expects post to have filled rest.result by the time it returns. A null
            // result throws NullPointerException, which is caught below.
            JSONObject json = new JSONObject(rest.result);

            // message is read before statuscode, so a reply with a message but no statuscode keeps
            // code at 0 yet shows the server's text.
            message = json.getString("message");
            code = json.getInt("statuscode");

        }catch (JSONException | NullPointerException | IllegalStateException exception){
            exception.printStackTrace();
        }

        // success
        if(code == 100 || code == 201)
        {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            // Refetches both the event list and the used-unit list, keyed by the hashed user id.
            String[] urlStrings = { "https://fitapp.example/used-unit-users-events.json&userid="+app.getUserIdHashed(), "https://fitapp.example/used-unit-users.json&userid="+app.getUserIdHashed() };
            new Rest(context,false).execute( urlStrings);
            return true;
        }
        // course is full, offer the waiting list
        else if (code == 203) {
            AlertDialog.Builder dialog;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                dialog = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
            }else {
                dialog = new AlertDialog.Builder(context);
            }
            dialog
                    .setMessage("Der Kurs ist bereits voll, möchtest du jetzt zur Warteliste hinzugefügt werden?")
                    .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The waiting-list request is a separate call made only if the user
                            // confirms; this method has already returned false by then.
                            addToWaitinglist(appcourse_id);
                        }
                    })
                    .setNegativeButton("Nein", null)
                    .create()
                    .show();
            return false;
        }
        // not enough used units, navigate to shop
        else if ( code == 301 ) {
            AlertDialog.Builder dialog;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                dialog = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
            }else {
                dialog = new AlertDialog.Builder(context);
            }
            dialog
                .setMessage("Du hast keine Kurseinheiten für diese Region. Möchtest du jetzt welche kaufen?")
                .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent shopIntent = new Intent(context, ShopActivity.class);
                    // The shop opens on this course's region, looked up in the local database and
                    // passed under the key regionID.
                    shopIntent.putExtra("regionID", db.getRegionIdFromAppcourse(appcourse_id));
                    context.startActivity(shopIntent);
                }
            })
                .setNegativeButton("Nein", null)
                .create()
                .show();
            return false;
        }
        // failed - update
        else if (code == 200) {
            Toast.makeText(context,message, Toast.LENGTH_LONG).show();
            // Refetches the full appcourses list.
            new Rest(context,false).execute( "https://fitapp.example/appcourses.json" );
            return false;
        }
        else {
            Toast.makeText(context,message,Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Same request as joinOpenCourse, plus paymenttype. There is no waiting-list or shop branch,
     * so statuses such as 203 or 301 only show the message and return false.
     */
    public boolean joinClosedCourse(final int appcourse_id, String payment) {

        String message = "Es ist ein Server Fehler aufgetreten! Bitte versuche es später nochmal.";
        int code = 0;

        try{

            MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();

            params.add("username", username);
            params.add("password", password);
            params.add("user_id", ""+userid);
            params.add("appcourse_id",""+appcourse_id);
            params.add("paymenttype",""+payment);

            Rest rest = new Rest();
            rest.post("https://fitapp.example/used-unit-users/addUserToCourse",params);

            JSONObject json = new JSONObject(rest.result);

            message = json.getString("message");
            code = json.getInt("statuscode");

        }catch (JSONException | NullPointerException | IllegalStateException exception){
            exception.printStackTrace();
        }

        // success
        if(code == 100)
        {
            Toast.makeText(context,message, Toast.LENGTH_LONG).show();
            // Status 100 also refetches users-articles; status 201 refetches only events and used
            // units.
            String[] urlStrings = { "https://fitapp.example/used-unit-users-events.json&userid="+app.getUserIdHashed(), "https://fitapp.example/used-unit-users.json&userid="+app.getUserIdHashed(), "https://fitapp.example/users-articles.json&userid="+app.getUserIdHashed() };
            new Rest(context,false).execute( urlStrings);
            return true;
        }
        else if (code == 201)
        {
            Toast.makeText(context,message, Toast.LENGTH_LONG).show();
            String[] urlStrings = { "https://fitapp.example/used-unit-users-events.json&userid="+app.getUserIdHashed(), "https://fitapp.example/used-unit-users.json&userid="+app.getUserIdHashed() };
            new Rest(context,false).execute( urlStrings);
            return true;
        }
        // failed - update
        else if (code == 200) {
            Toast.makeText(context,message, Toast.LENGTH_LONG).show();
            new Rest(context,false).execute( "https://fitapp.example/appcourses.json" );
            return false;
        }
        else {
            Toast.makeText(context,message, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    //trainer adds user
    public boolean addUserToCourse(int user_id, int appcourse_id, boolean gift){

        boolean isSuccess = false;
        try{

            MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();

            params.add("username", username);
            params.add("password", password);
            params.add("user_id", ""+user_id);
            params.add("appcourse_id",""+appcourse_id);
            params.add("trainer_id",""+this.userid);
            if(gift)
                params.add("gift","");

            Rest rest = new Rest();
            rest.post("https://fitapp.example/used-unit-users/addUserToCourse",params);

            JSONObject json = new JSONObject(rest.result);

            if(json.has("message")) {
                Toast.makeText(context,json.getString("message"), Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(context,"Ein unerwarteter Fehler ist aufgetreten!", Toast.LENGTH_LONG).show();
            }

            // Success needs statuscode 100 exactly. Unlike joinOpenCourse, a 201 returns false
            // here.
            if(json.has("statuscode") && json.getInt("statuscode") == 100) {
                isSuccess = true;
            }else{
                isSuccess = false;
            }

        }catch (JSONException | NullPointerException | IllegalStateException exception){
            exception.printStackTrace();
            // isSuccess stays false after any caught failure.
            Toast.makeText(context,"Es ist ein Server Fehler aufgetreten!", Toast.LENGTH_LONG).show();
        }

        return isSuccess;
    }

    /**
     * Sends the stored user id and token with informed set to 0, then shows the server's status
     * text in a dialog with a single Okay button.
     */
    public void addToWaitinglist(int appcourse_id){
        String user_id = app.getUserId();
        String fcm_id = app.getToken();
        try{
            MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
            params.add("user_id", user_id);
            params.add("appcourse_id", ""+appcourse_id);
            params.add("informed", "0");
            params.add("fcm_token", fcm_id);

            Rest rest = new Rest();
            rest.post("https://fitapp.example/waitinglists/addSmartphone/", params);
            JSONObject result = new JSONObject(rest.result);

            AlertDialog.Builder dialog;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                dialog = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
            }else {
                dialog = new AlertDialog.Builder(context);
            }
            // A reply without status throws JSONException, so the generic error toast appears
            // instead of the dialog.
            dialog
                    .setMessage(result.getString("status"))
                    .setNeutralButton("Okay",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                    .create()
                    .show();

        }catch (JSONException | NullPointerException exception){
            exception.printStackTrace();
            Toast.makeText(context, "Es ist ein Fehler aufgetreten!", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Interface calls with id!!
     */

    //user present
    public boolean setUserPresent(int id, int present){

        boolean isSuccess = false;

        try{
            MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
            params.add("present",""+present);

            Rest rest = new Rest();
            rest.post("https://fitapp.example/used-unit-users/setUserPresent//"+id,params);

            JSONObject json = new JSONObject(rest.result);

            if(json.has("status")){
                Toast.makeText(context, json.getString("status"), Toast.LENGTH_LONG).show();

                if(json.has("success") && json.getInt("success") == 1){
                    isSuccess = true;
                }else{
                    isSuccess = false;
                }
            }
        }catch (JSONException | NullPointerException exception){
            exception.printStackTrace();
            Toast.makeText(context,"Es ist ein Fehler aufgetreten!", Toast.LENGTH_LONG).show();
        }

        return isSuccess;
    }

    /**
     * Uses the key appcourses_id rather than appcourse_id. Returns true only when success equals
     * 1, and a server message or a fallback toast is shown either way.
     */
    public boolean leaveCourse(int appcourses_id){

        boolean isSuccess = false;

        try{
            MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();

            params.add("username", username);
            params.add("password", password);
            params.add("user_id", ""+userid);
            params.add("appcourses_id", ""+appcourses_id);

            Rest rest = new Rest();
            rest.post("https://fitapp.example/used-unit-users/setStatusByAppcoursesIdNew",params);

            JSONObject json = new JSONObject(rest.result);

            if(json.has("status")){
                Toast.makeText(context, json.getString("status"), Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(context,"Ein unerwarteter Fehler ist aufgetreten!", Toast.LENGTH_LONG).show();
            }

            if(json.has("success") && json.getInt("success") == 1){
                isSuccess = true;
            }else{
                isSuccess = false;
            }

        }catch (JSONException | NullPointerException | IllegalStateException exception){
            exception.printStackTrace();
            Toast.makeText(context,"Es ist ein Server Fehler aufgetreten!", Toast.LENGTH_LONG).show();
        }

        return isSuccess;
    }

    /**
     * Cancels another user's booking: same endpoint as leaveCourse, with trainer set to true and a
     * comment. Returns true only when the reply has status and success equals 1. Any exception
     * yields false with an error toast.
     */
    public boolean stornoUserFromCourse(int user_id, int appcourseId, String comment){

        try{
            MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();

            params.add("username", username);
            params.add("password", password);
            params.add("user_id", ""+user_id);
            params.add("appcourses_id", ""+appcourseId);
            params.add("trainer", "true");
            params.add("comment", comment);

            Rest rest = new Rest();
            rest.post("https://fitapp.example/used-unit-users/setStatusByAppcoursesIdNew",params);

            JSONObject result = new JSONObject(rest.result);

            if(result.has("status")){
                Toast.makeText(context, result.getString("status"), Toast.LENGTH_LONG).show();

                if(result.has("success")) {
                    int success = result.getInt("success");

                    if(success == 1){
                        return true;
                    }
                }
            }else{
                Toast.makeText(context,"Es ist ein Server Fehler aufgetreten!", Toast.LENGTH_LONG).show();
            }
        }catch (Exception exception){
            exception.printStackTrace();
            Toast.makeText(context,"Es ist ein Server Fehler aufgetreten!", Toast.LENGTH_LONG).show();
        }

        return false;
    }

    /**
     * Cancels each user returned by getUserInCourse. The call comes before && success, so every
     * user is still tried after a failure, and the result is true only if all succeed. For
     * example, with three users where the second fails, all three calls run and false is returned.
     * An empty list returns true. An exception, such as a missing user_id, stops the loop and
     * returns false.
     */
    public boolean stornoCourse(int appcourseId, String comment){
        try {

            JSONArray userOfCourse = db.getUserInCourse(appcourseId);

            boolean success = true;
            for (int index = 0; index < userOfCourse.length(); index++) {
                JSONObject user = userOfCourse.getJSONObject(index);

                if(stornoUserFromCourse(user.getInt("user_id"),appcourseId, comment) && success){
                    success = true;
                }else{
                    success = false;
                }
            }

            return success;
        }catch (Exception exception){
            exception.printStackTrace();
        }

        return false;
    }
}
