/*
 * Mirrors JSON arrays into SQLite tables in one database file and reads rows back as JSON. A
 * table's columns are derived from the keys and value types of the first object in the array.
 * insertData is the entry point: an existing table whose columns match is updated row by row
 * through modifyEntries, and otherwise insertTable drops and rebuilds it. Reads go through
 * selectQuery, which turns each result row into a JSONObject by the stored type of each value. The
 * class is abstract because it leaves SQLiteOpenHelper's onCreate and onUpgrade to subclasses, and
 * table names are joined into SQL text as given.
 */
package de.dallavo.buggyfit.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DBHelper extends SQLiteOpenHelper {

    /**
     * Every subclass shares this one file; only the schema version passed to the constructor
     * varies.
     */
    private static final String DATABASE_NAME = "buggyfitDB.db";
    private static final String TAG = "DBHelper";

    public DBHelper(Context context, int version){
        super(context, DATABASE_NAME, null ,version);
    }

    /**
     * Wraps a name in double quotes and doubles any quote inside it, so a"b becomes "a""b". It is
     * applied to column names in CREATE TABLE and to ContentValues keys in insertEntry.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Lets a for-each loop walk JSONObject.keys(). The same iterator is handed back every time, so
     * the Iterable can be traversed only once.
     */
    private <T> Iterable<T> iterate(final Iterator<T> i) {
        return new Iterable<T>() {
            public Iterator<T> iterator() {
                return i;
            }
        };
    }

    /**
     * A null or empty array returns true without touching the database. A missing table, or one
     * whose columns differ from the first object's keys, is rebuilt, which discards its existing
     * rows.
     */
    public boolean insertData(String tablename, JSONArray data){
        if(data != null && data.length() > 0){
            if(checkIfTableExist(tablename) && !newColumns(tablename, data)){
                return modifyEntries(tablename, data);
            }else{
                return insertTable(tablename, data);
            }
        }else{
            return true;
        }
    }

    /** drops and recreates the table from the keys of the first Dataset and inserts all Datasets*/
    public boolean insertTable(String tablename, JSONArray data){
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        // The drop, create and inserts all run in one transaction, so they are committed together.
        db.execSQL("DROP TABLE IF EXISTS "+tablename);
        if(data.length() > 0) {
            StringBuilder s = new StringBuilder("CREATE TABLE " + tablename + " (");

            try {
                JSONObject columns = data.getJSONObject(0);
                for (String key : iterate(columns.keys())) {
                    // The column type comes from the first object only. Integer becomes INTEGER,
                    // Float or Double becomes DECIMAL(15,8), Boolean becomes INTEGER(1), and any
                    // other value, such as a string or a nested object, becomes TEXT.
                    String columnType = "TEXT";
                    Object firstValue = columns.get(key);
                    if (firstValue instanceof Integer) {
                        columnType = "INTEGER";
                    }else if(firstValue instanceof Float || firstValue instanceof Double){
                        columnType = "DECIMAL(15,8)";
                    }else if(firstValue instanceof Boolean){
                        columnType = "INTEGER(1)";
                    }
                    // Only a key named id becomes the primary key, with AUTOINCREMENT. All other
                    // keys become plain columns.
                    if (key.equals("id")) {
                        s.append(quoteIdentifier(key)).append(" ").append(columnType).append(" PRIMARY KEY AUTOINCREMENT,");
                    } else {
                        s.append(quoteIdentifier(key)).append(" ").append(columnType).append(",");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Replaces the trailing comma with the closing parenthesis. For example, CREATE TABLE
            // t ("id" INTEGER PRIMARY KEY AUTOINCREMENT,"name" TEXT, ends as ..."name" TEXT).
            s = new StringBuilder(s.substring(0, s.length() - 1) + ")");
            db.execSQL(s.toString());

            // Each object is inserted with its own keys. An object that fails to parse is logged
            // and skipped, and an insert that returns false is ignored.
            for (int i = 0; i < data.length(); i++) {
                try {
                    insertEntry(db, tablename, data.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Commits the transaction. The method returns true whether or not every row was inserted.
        db.setTransactionSuccessful();
        db.endTransaction();
        return true;
    }

    public boolean createTable(String tablename, JSONObject columns){
        SQLiteDatabase db = this.getWritableDatabase();
        return createTable(db, tablename, columns);
    }

    /** drops the table with the given table name and creates it with the given columns
     * note: does not create an incrementing PRIMARY KEY automatically**/
    public boolean createTable(SQLiteDatabase db, String tablename, JSONObject columns){
        // The table is dropped even when columns is empty, in which case no table is left and the
        // method returns false.
        db.execSQL("DROP TABLE IF EXISTS "+tablename);
        if(columns.length() > 0) {
            StringBuilder s = new StringBuilder("CREATE TABLE "+tablename+" (");
            try {
                for (String key : iterate(columns.keys())) {
                    String value = columns.getString(key);
                    s.append(key).append(" ").append(value).append(",");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            s = new StringBuilder(s.substring(0, s.length() - 1) + ")");
            db.execSQL(s.toString());
            return true;
        }else{
            return false;
        }

    }

    /** replaces the entries with the same id by the given ones*/
    public boolean modifyEntries(String tablename, JSONArray entries){
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        // Each entry deletes any row with the same id and is then inserted, so existing ids are
        // replaced and new ids are appended. All of it is committed in one transaction.
        for(int i = 0; i < entries.length(); i++){
            JSONObject data = null;
            try {
                data = entries.getJSONObject(i);
                deleteEntrie(tablename, "id = ?", new String[]{String.valueOf(data.getInt("id"))});
                insertEntry(db, tablename, data);
            } catch (JSONException e) {
                e.printStackTrace();
                // An entry without an integer id makes getInt throw before the delete, so it is
                // inserted as is, without removing anything.
                if(data != null){
                    insertEntry(db, tablename, data);
                }
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return true;
    }

    boolean insertEntry(String tablename, JSONObject entry){
        SQLiteDatabase db = this.getWritableDatabase();
        return insertEntry(db, tablename, entry);
    }

    /**Insert a single entry in the Database Synchronous*/
    boolean insertEntry(SQLiteDatabase db, String tablename, JSONObject entry)
    {
        try {
            ContentValues contentValues = new ContentValues();

            for(String key : iterate(entry.keys()))
            {
                contentValues.put(quoteIdentifier(key),entry.getString(key));
            }
            long id = db.insert(tablename, null, contentValues);
            if(id != -1){
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false ;
    }

    /**Insert all given entries in the table Synchronous*/
    boolean insertEntries(String tablename, JSONArray entries){
        try {
            for(int i = 0; i < entries.length(); i++){
                if(!insertEntry(tablename, entries.getJSONObject(i)))
                {
                    return false;
                }
            }
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    /**Update a Dataset in the given Table by the given whereClause and whereArgs
     * Updates all columns which are provided in .data and dont update the others*/
    boolean updateEntrie(String tablename, JSONObject data,String whereClause, String[] whereArgs){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            for(String key : iterate(data.keys()))
            {
                contentValues.put(key,data.getString(key));
            }
            int rowsUpdated = db.update(tablename, contentValues, whereClause, whereArgs);
            if(rowsUpdated > 0){
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Any query failure, such as a missing table, yields an empty array.
     */
    public JSONArray getAllEntries(String tablename){
        String query = "SELECT * FROM "+tablename;
        return selectQuery(query, null);
    }

    /**
     * Returns null when no row has the id, because getJSONObject(0) on an empty array throws.
     */
    public JSONObject getEntrie(String tablename, int id){
        String query = "SELECT * FROM "+tablename+" WHERE id = ?";
        JSONArray result =  selectQuery(query, new String[]{String.valueOf(id)});
        try {
            return result.getJSONObject(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int numberOfRows(String tablename)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // queryNumEntries returns a long, which is narrowed to int.
        return (int) DatabaseUtils.queryNumEntries(db, tablename);
    }

    /** checks from the first JSONObject
     * if the columns are added to the table or not
     * normally false*/
    private boolean newColumns(String tablename, JSONArray entries){
        try {
            JSONObject firstEntry = entries.getJSONObject(0);
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery( "select * from "+tablename, null );
            cursor.moveToFirst();
            int columnLength = cursor.getColumnCount();
            int i = 0;
            for(String key : iterate(firstEntry.keys())) {
                if (i > columnLength-1|| !key.equals(cursor.getColumnName(i))) {
                    cursor.close();
                    return true;
                } else {
                    i++;
                }
            }
            cursor.close();
        } catch (JSONException e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    public boolean deleteEntrie(String tablename, String whereClause, String[] whereArgs){
        SQLiteDatabase db = this.getWritableDatabase();
        return deleteEntrie(db, tablename, whereClause, whereArgs);
    }

    public boolean deleteEntrie(SQLiteDatabase db, String tablename, String whereClause, String[] whereArgs){

        int rowsDeleted = db.delete(tablename,whereClause, whereArgs);
        return rowsDeleted > 0;
    }

    public void dropTable(String tablename) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS "+tablename);
    }

    /**
     * Existence is tested by running a full select, so any SQLiteException, not only one for a
     * missing table, is reported as false.
     */
    public boolean checkIfTableExist(String table)
    {
        // Get the database in read mode
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();

        // Create a cursor object and set it to null
        Cursor cursor = null;

        // Check if the table exists
        try
        {
            // Get the cursor object
            cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + table, null);

            // Move the cursor to first position
            cursor.moveToFirst();
        }

        // If table doest exist
        catch (SQLiteException e)
        {
            // Return false
            return false;
        }

        // In the end close the cursor
        finally
        {
            // If cursor is not equal to null
            if (cursor != null)
                // Close the cursor
                cursor.close();
        }

        // return true
        return true;
    }

    /**Return a JSONArray with one JSONObject per row of the given Query
     * SELECT * FROM ...*/
    public JSONArray selectQuery(String query)
    {
        return selectQuery(query, null);
    }

    /**Return a JSONArray with one JSONObject per row of the given Query
     * SELECT * FROM ... WHERE ... = ...*/
    public JSONArray selectQuery(String query, String[] arguments)
    {
        JSONArray results = new JSONArray();
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor res =  db.rawQuery( query, arguments );
            res.moveToFirst();

            // Types are read per row rather than per column, so one column may yield a long in one
            // row and a string in another. A NULL value is read as null, and putting null into a
            // JSONObject leaves that key out.
            while(!res.isAfterLast()){
                try {
                    JSONObject entry = new JSONObject();
                    for(int i = 0; i < res.getColumnCount(); i++){
                        String colName = res.getColumnName(i);
                        int type = res.getType(i);
                        if(type == Cursor.FIELD_TYPE_INTEGER){
                            entry.put(colName, res.getLong(i));
                        }else if(type == Cursor.FIELD_TYPE_FLOAT){
                            entry.put(colName, res.getDouble(i));
                        }else{
                            entry.put(colName, res.getString(i));
                        }
                    }
                    results.put(entry);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                res.moveToNext();
            }
            res.close();

        }catch (Exception e){
            e.printStackTrace();
            return new JSONArray();
        }
        return results;
    }

    /** Executes the given SQL without a cursor
     * DANGER */
    public void executeQuery(String query){
        // The statement text runs with no bound arguments, and execSQL returns no rows.
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(query);
    }

    public int getMaxID(String tablename){
        // On an empty or missing table MaxID is absent, because MAX returns NULL or the query
        // fails, so getInt or getJSONObject(0) throws and the method returns 0.
        JSONArray data = selectQuery("SELECT MAX(id) as MaxID FROM "+tablename+";");
        try {
            return data.getJSONObject(0).getInt("MaxID");
        } catch (JSONException e) {
            return 0;
        }
    }
}
