/*
 * Keeps app state in one SharedPreferences file behind a process-wide singleton: login state,
 * credentials, profile fields, region settings, sync metadata and pending payment details.
 * getInstance must run first, because it fills the static preferences and editor that every getter
 * and setter uses, and later calls ignore their context. Every setter writes through the one
 * shared editor and commits before returning. Getters supply a default for each missing key, and
 * resetAll clears the whole file.
 */
package de.dallavo.buggyfit;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreference {

    /**
     * Only the context passed to the first getInstance call is stored here, and it stays
     * referenced for the rest of the process.
     */
    private static Context _context;

    public static final String DATABASE_NAME = "buggyfitDB.db";

    private static SharedPreferences mPreferences;
    /**
     * One editor is created once and reused by every setter. Commits from different setters all go
     * through this same object.
     */
    private static SharedPreferences.Editor editor;

    // Shared preferences file name
    private static final String PREF_NAME = "BuggyFit";

    // Shared preferences access mode
    private static final int PRIVATE_MODE = 0;

    private static AppPreference uniqInstance;

    private AppPreference() {

    }

    /**
     * Synchronized so that concurrent first calls cannot each create their own preferences, editor
     * and instance.
     */
    public static synchronized AppPreference getInstance(Context c) {
        // Only the first call initializes. Any later call returns the existing instance and
        // ignores its context argument.
        if (uniqInstance == null) {
            _context = c;
            mPreferences = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            editor = mPreferences.edit();
            uniqInstance = new AppPreference();
        }
        return uniqInstance;
    }

    /**
     * The fixed default timestamp is returned both when the key is missing and when the stored
     * text is the literal string "null".
     */
    public String getModifiedDB() {
        String modified = mPreferences.getString("modified", "2017-01-01 00:00:00");
        if (modified.equals("null")) {
            return "2017-01-01 00:00:00";
        } else {
            return modified;
        }
    }

    public void setModifiedDB(String modified) {
        editor.putString("modified", modified);
        editor.commit();
    }

    public int getVersion() {
        // Returns 0 when no version has been stored yet.
        return mPreferences.getInt("version", 0);
    }

    public void setVersion(int db_version) {
        editor.putInt("version", db_version);
        editor.commit();
    }

    /**
     * Returns false until setLogin(true) has been committed, and false again after resetAll.
     */
    public boolean getLogin() { return mPreferences.getBoolean("is_login", false); }

    public void setLogin(boolean login) {
        editor.putBoolean("is_login", login);
        editor.commit();
    }

    public int getRole() {
        // Returns -1 when no role has been stored.
        return mPreferences.getInt("role", -1);
    }

    public void setRole(int role) {
        editor.putInt("role", role);
        editor.commit();
    }

    public String getUserId() {
        // Stored as a string. AccountActivity parses it to an int, so the default "-1" becomes -1
        // there.
        return mPreferences.getString("user_id", "-1");
    }

    public void setUserId(String id) {
        editor.putString("user_id", id);
        editor.commit();
    }

    public String getUserIdHashed() {
        return mPreferences.getString("user_id_hashed", "-1");
    }

    public void setUserIdHashed(String id) {
        editor.putString("user_id_hashed", id);
        editor.commit();
    }

    public String getUsername() {
        return mPreferences.getString("username", "");
    }

    public void setUsername(String name) {
        editor.putString("username", name);
        editor.commit();
    }

    public String getPassword() {
        return mPreferences.getString("password", "");
    }

    public void setPassword(String pw) {
        editor.putString("password", pw);
        editor.commit();
    }

    public String getFirstname() {
        return mPreferences.getString("firstname", "");
    }

    public void setFirstname(String firstname) {
        editor.putString("firstname", firstname);
        editor.commit();
    }

    public String getLastname() {
        return mPreferences.getString("lastname", "");
    }

    public void setLastname(String lastname) {
        editor.putString("lastname", lastname);
        editor.commit();
    }

    public String getMobile() {
        return mPreferences.getString("mobile", "");
    }

    public void setMobile(String mobile) {
        editor.putString("mobile", mobile);
        editor.commit();
    }

    public boolean getSubscribe() {
        // Returns false when the key is missing, which is the state after resetAll.
        return mPreferences.getBoolean("subscribe", false);
    }

    public void setSubscribe(boolean newsletter) {
        editor.putBoolean("subscribe", newsletter);
        editor.commit();
    }

    public String getRegion() {
        return mPreferences.getString("region", "");
    }

    public void setRegion(String region) {
        editor.putString("region", region);
        editor.commit();
    }

    public String getShopRegion() {
        return mPreferences.getString("shopregion", "");
    }

    public void setShopRegion(String region) {
        editor.putString("shopregion", region);
        editor.commit();
    }

    public String getPlz() {
        return mPreferences.getString("plz", "");
    }

    public void setPlz(String plz) {
        editor.putString("plz", plz);
        editor.commit();
    }

    public String getToken() {
        return mPreferences.getString("token", "");
    }

    public void setToken(String token) {
        editor.putString("token", token);
        editor.commit();
    }

    public int getRegionMarker() {
        // Returns 0 when no marker has been stored.
        return mPreferences.getInt("regionmarker", 0);
    }

    public void setRegionMarker(int markerId) {
        editor.putInt("regionmarker", markerId);
        editor.commit();
    }

    /**
     * Shares the "payid" key with savePaymentItem, so whichever is called last sets it. Keys that
     * only the other method writes keep their earlier values.
     */
    public void savePayment(String paymentId, String course) {
        editor.putString("payid", paymentId);
        editor.putString("course_id", course);
        editor.commit();
    }

    public void savePaymentItem(String paymentId, int item_id, boolean pin, String price) {
        editor.putString("payid", paymentId);
        editor.putInt("item_id", item_id);
        editor.putBoolean("pin", pin);
        editor.putString("price", price);
        editor.commit();
    }

    /**
     * Returns an empty string when no payment has been saved.
     */
    public String getPayment() {
        return mPreferences.getString("payid", "");
    }

    public String getPaymentCourse() {
        return mPreferences.getString("course_id", "");
    }

    public int getPaymentItem() {
        // Returns -1 when no payment item has been saved.
        return mPreferences.getInt("item_id", -1);
    }

    public boolean getPaymentCode() {
        // Reads the "pin" flag written by savePaymentItem, and returns false if it was never
        // written.
        return mPreferences.getBoolean("pin", false);
    }

    public String getPaymentPrice() {
        return mPreferences.getString("price", "");
    }

    /**
     * Removes every key, including login state and credentials, so afterwards each getter returns
     * its default. The shared editor stays usable for later setters.
     */
    public void resetAll() {
        editor.clear();
        editor.commit();
    }
}
