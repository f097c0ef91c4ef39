/*
 * Read and write helpers for the app's local SQLite database, covering courses, shops and regions,
 * shop categories and items, flatrates, bookings, news and users. Most methods build an SQL
 * string, run it through the inherited selectQuery, which returns rows as a JSONArray, and either
 * hand that array to a DBCallback or read a single field from the first row. When that row or
 * field is missing, the JSONException, and in some methods a NullPointerException, is caught and a
 * fallback such as -1, "", "Fehler" or false is returned. The unit balance is computed by
 * countCards, which relies on hasArticles, checkIfTableExist and getUsedTestCourseRegion.
 */
package de.dallavo.buggyfit.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.dallavo.buggyfit.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBQuerys extends DBHelper {

	/*
	 * DBQuerys.java
	 * 
	 * This class is a subclass of DBHelper that holds the application's
	 * database queries.
	 */
	private static final String TAG = "DBHelper";
    /**
     * Set once in the constructor; it is used only by getAppcourse to look up the localized "entry
     * not found" message.
     */
    private Resources res; 		// resouces for multilanguage support
    
	public DBQuerys(Context context) {
		// The value 1 is passed to DBHelper as given. The Resources are captured afterwards so
		// that error strings follow the device language.
		super(context, 1);

		this.res = context.getResources();
	}

	/**
	 * Does nothing, so this subclass neither creates nor migrates any table. The only table it
	 * creates itself is news, in insertNews.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * Left empty, so a version change passed to DBHelper does not change the schema here.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Exactly one callback method runs: onSuccessObject with the course row, or onError with the
	 * localized message when getEntrie returns null.
	 */
	public void getAppcourse(DBCallback callback, int appcourse) {
		JSONObject result = getEntrie("appcourses", appcourse);
		if (result != null) {
			callback.onSuccessObject(result);
		} else {
			callback.onError(this.res.getString(R.string.error_db_entrienotfound));
		}
	}
	public void getAllCoursesWithType(DBCallback callback, int type1, int type2) {
		// The type values are placed straight into the SQL. The start date is appended below as a
		// quoted string.
		String query = "SELECT * FROM appcourses WHERE (type = " + type1
				+ " OR type = " + type2 + ") AND start_date >= '";
		Calendar cal = Calendar.getInstance();
		// The fixed-width "yyyy-MM-dd HH:mm:ss" pattern makes text comparison in SQLite agree with
		// time order, so start_date >= now keeps only courses that start now or later.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.GERMANY);
		Date now = cal.getTime();
		String date = sdf.format(now);
		// Only rows whose deleted_at holds the text 'null' count as not deleted. Results are
		// sorted by their text start_date, oldest first.
		query += date + "' AND deleted_at == 'null' ORDER BY start_date";
		JSONArray courses = selectQuery(query);
		callback.onSuccessArray(courses);
	}
	public void getLocationTypes(DBCallback callback) {
		// DISTINCT returns each (type, lat, lng) combination once, even when several upcoming
		// courses share a place and type.
		String query = "SELECT DISTINCT type, lat, lng FROM appcourses WHERE start_date >= '";
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.GERMANY);
		Date now = cal.getTime();
		String date = sdf.format(now);
		query += date + "'";
		JSONArray locationTypes = selectQuery(query);
		callback.onSuccessArray(locationTypes);
	}
	
	/**
	 * getEntrie may return null, as getAppcourse shows. That case and a missing "type" field both
	 * fall through to the -1 default.
	 */
	public int getType(int appcourse_id) {
		// The method returns -1 if the field or the entry itself is missing.
		int type = -1;
		JSONObject appcourse;
		appcourse = getEntrie("appcourses", appcourse_id);
		try {
			type = appcourse.getInt("type");
		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
		}
		return type;
	}
	
	/**
	 * Works the same way as getType, with -1 as the result when the course or its region_id is
	 * missing.
	 */
	public int getRegionIdFromAppcourse(int appcourse_id) {
		int region_id = -1;
		JSONObject appcourse;
		appcourse = getEntrie("appcourses", appcourse_id);
		try {
			region_id = appcourse.getInt("region_id");
		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
		}
		return region_id;
	}
	
	/**
	 * Returns -1.0 when the course or its price field is missing, so a caller can tell that apart
	 * from a price of 0.
	 */
	public double getPrice(int appcourse_id) {
		double price = -1;
		JSONObject appcourse;
		appcourse = getEntrie("appcourses", appcourse_id);
		try {
			price = appcourse.getDouble("price");
		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
		}
		return price;
	}
	
	/**
	 * Falls back to the literal text "Fehler" when the course or its title is missing.
	 */
	public String getCourseTitle(int appcourseId) {
		JSONObject result = getEntrie("appcourses", appcourseId);
		String course_title = "Fehler";
		try {
			course_title = result.getString("course_title");
		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
		}
		return course_title;
	}
	
	/**
	 * Get all appcourses for a trainer. Appcourses are only returned for the
	 * allowed_region of the user.
	 */
	public void getTrainerCourses(DBCallback callback, int user_id) {
		// The allowed_region text, for example "(4, 23, 5)", becomes {"4", "23", "5"} and is bound
		// to "?, ?, ?" in the IN list. If the user lookup fails, the single value "Fehler" is
		// bound instead.
		String[] regionIds = splitIdList(getAllowedRegion(user_id));
		// The subquery counts, per course, the confirmed bookings (status 0, not on the waiting
		// list) from the last 70 days. Through the LEFT JOIN, IFNULL gives 0 in the users column
		// for courses without any booking.
		String query = "SELECT IFNULL(users_count, 0) AS users, * FROM appcourses "
				+ "LEFT JOIN (SELECT COUNT(user_id) AS users_count, appcourse_id "
				+ "FROM usedUnitUsersEvents WHERE status = 0 AND waitinglist = 0 "
				+ "AND course_date >= date('now', '-70 day') "
				+ "GROUP BY appcourse_id) counter ON appcourses.id = counter.appcourse_id "
				+ "WHERE start_date >= date('now', '-70 day') AND region_id IN ("
				+ placeholders(regionIds.length)
				+ ") AND deleted_at == 'null' ORDER BY start_date";
		callback.onSuccessArray(selectQuery(query, regionIds));
	}

	/**
	 * Removes parentheses and whitespace, then splits on commas: "(1, 2)" becomes "1,2" and then
	 * {"1", "2"}. An empty input gives a single empty string.
	 */
	private static String[] splitIdList(String list) {
		return list.replaceAll("[()\\s]", "").split(",");
	}

	/**
	 * Builds one "?" per value, separated by ", ". For example, a count of 3 gives "?, ?, ?" and a
	 * count of 0 gives "".
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append('?');
		}
		return sb.toString();
	}
	
	/**
	 * Get the allowed_region for a user as string.
	 * 
	 * @param user_id
	 * @return String like: "4, 23, 5"
	 */
	public String getAllowedRegion(int user_id) {
		// Returns the raw allowed_region text of the user, or "Fehler" when the user or the field
		// is missing. getTrainerCourses passes this result through splitIdList.
		JSONObject user = getEntrie("users", user_id);
		String allowedRegion = "Fehler";
		try {
			allowedRegion = user.getString("allowed_region");
		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
		}
		return allowedRegion;
	}
	
	/**
	 * Defaults to 0, so a missing course reads as having no places rather than as an error value.
	 */
	public int getMaxUsers(int appcourseId) {
		JSONObject obj;
		int max_users = 0;
		try {
			obj = getEntrie("appcourses", appcourseId);
			max_users = obj.getInt("max_users");
		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
		}
		return max_users;
	}
	
	/**
	 * Checks if the course starts before the given date.
	 * 
	 * @param course_id
	 * @param dateString
	 * @return false if the course starts after the given date, otherwise true
	 */
	public boolean courseStartSoon(int course_id, String dateString) {
		try {
			// Finds the course only if it starts strictly after dateString. Both are compared as
			// text, so dateString must use the same format as start_date.
			JSONArray arr = selectQuery("SELECT id FROM appcourses "
					+ "WHERE id = ? AND start_date > ?", 
					new String[]{String.valueOf(course_id), dateString});
			// On an empty result this throws JSONException and the method returns true. So a
			// course that does not exist at all also counts as starting soon.
			JSONObject obj = arr.getJSONObject(0);
			return false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Returns a single space when the course or its start_date is missing.
	 */
	public String getCourseDate(int course_id) {
		JSONObject appcourse = getEntrie("appcourses", course_id);
		String date = " ";
		try {
			date = appcourse.getString("start_date");
		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
		}
		return date;
	}
	
	public void getItemsFromCategoryInShop(DBCallback callback, int shopcategory_id, int region_id) {
		
		
		Calendar cal = Calendar.getInstance();
		// Only the day part is formatted here. An item stays listed while flatrate_end sorts after
		// today's "yyyy-MM-dd" text, which includes items ending later today.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				Locale.GERMANY);
		Date now = cal.getTime();
		String date = sdf.format(now);
		
		// The WHERE clause joins items with their category (i.shopcategory_id = sc.id). The
		// aliases itemId, itemTitle and catTitle keep the id and title columns of the two tables
		// apart in the returned rows.
		String query = "SELECT i.id as itemId, i.title as itemTitle, sc.title as catTitle, * FROM items i, shopcategories sc"
				+ " WHERE i.deleted = 0 AND i.shopcategory_id = " + shopcategory_id
				+ " AND i.shop_id = " + region_id + " AND i.flatrate_end > '" + date
		+ "' AND i.shopcategory_id = sc.id";
		
		callback.onSuccessArray(selectQuery(query));
	}
	
	public void getItem(DBCallback callback, int item_id) {
		
		// The entry from getEntrie is handed on as it is, with no null check as in getAppcourse.
		JSONObject obj = getEntrie("items", item_id);
		callback.onSuccessObject(obj);
	}
	
	/**
	 * Checks if the user has an active flatrate in the region of the course
	 * that is valid on the course's start date.
	 * @param appcourse_id
	 * @param userId
	 * @return false if there is no active flatrate
	 */
	public boolean hasFlatrate(int appcourse_id, int userId) {
		// Without a flatrates table, the user cannot have a flatrate, so the query is skipped.
		if(checkIfTableExist("flatrates")) {
			// A match requires all of the following: an active flatrate of this user, an item that
			// is not deleted and whose validity window includes the course start date, and a
			// flatrate region equal to the course region.
			String query = "SELECT * FROM flatrates f, items i, appcourses a "
					+ "WHERE f.user_id = " + userId + " AND f.active = 'true' AND i.deleted = 0"
					+ " AND f.item_id = i.id AND i.flatrate_begin <= a.start_date AND i.flatrate_end >= a.start_date"
					+ " AND a.id = " + appcourse_id
					+ " AND a.region_id = f.region_id";
			JSONArray result = selectQuery(query);
			return result.length() > 0;
		} else {
			return false;
		}
	}
	
	/**
	 * Check if current user has already bought this flatrate.
	 * @param itemId
	 * @param user_id
	 * @return boolean
	 */
	public boolean flatrateAlreadyBought(int itemId, int user_id) {
		// The same guard as in hasFlatrate. Without a flatrates table nothing can have been
		// bought.
		if (!checkIfTableExist("flatrates")) {
			return false;
		}
		String query = "SELECT * FROM flatrates "
				+ "WHERE user_id = " + user_id + " AND item_id = " + itemId + " AND active = 'true'";
		JSONArray result = selectQuery(query);
	
		return result.length() > 0;
	}
	
	public boolean insertNews(JSONArray news) {
		
		// TABLE COLUMNS
		 ArrayList<String> list = new ArrayList<String>();
	        list.add("id");
	        list.add("pid");
	        list.add("tstamp");
	        list.add("headline");
	        list.add("alias");
	        list.add("author");
	        list.add("date");
	        list.add("time");
	        list.add("subheadline");
	        list.add("teaser");
	        list.add("addImage");
	        list.add("singleSRC");
	        list.add("alt");
	        list.add("size");
	        list.add("imagemargin");
	        list.add("imageUrl");
	        list.add("caption");
	        list.add("floating");
	        list.add("addEnclosure");
	        list.add("enclosure");
	        list.add("source");
	        list.add("jumpTo");
	        list.add("articleId");
	        list.add("url");
	        list.add("target");
	        list.add("cssClass");
	        list.add("noComments");
	        list.add("featured");
	        list.add("published");
	        list.add("start");
	        list.add("stop");
	        list.add("content");
       
        SQLiteDatabase database = this.getWritableDatabase();
        // Uses CREATE TABLE without IF NOT EXISTS, outside the try block. When the news table
        // already exists, execSQL throws SQLException out of this method before any row is
        // inserted.
        database.execSQL("CREATE TABLE news (" +
        		"id INTEGER PRIMARY KEY," +
        		"pid INTEGER," +
        		"tstamp INTEGER," +
        		"headline TEXT," +
        		"alias TEXT," +
        		"author INTEGER," +
        		"date INTEGER," +
        		"time INTEGER," +
        		"subheadline TEXT," +
        		"teaser TEXT," +
        		"addImage INTEGER," +
        		"singleSRC TEXT," +
        		"alt TEXT," +
        		"size TEXT," +
        		"imagemargin TEXT," +
        		"imageUrl TEXT," +
        		"fullsize INTEGER," +
        		"caption TEXT," +
        		"floating TEXT," +
        		"addEnclosure TEXT," +
        		"enclosure TEXT," +
        		"source TEXT," +
        		"jumpTo INTEGER," +
        		"articleId INTEGER," +
        		"url TEXT," +
        		"target TEXT," +
        		"cssClass TEXT," +
        		"noComments TEXT," +
        		"featured TEXT," +
        		"published INTEGER," +
        		"start INTEGER," +
        		"stop INTEGER," +
        		"content TEXT" +
        		");");        	
		// Each entry is handled on its own. A bad entry is logged with its index and skipped, and
		// the loop continues, so the method returns true even if no row was stored.
		for (int i = 0; i < news.length(); i++) {
			try {
				 JSONObject entry = news.getJSONObject(i);
				// Wert aus dem JSONObject holen, mit aktuellem Spaltennamen als
	            // Schlüssel
	            ContentValues values = new ContentValues();

	            for (String column : list) {
	                // getString throws when any listed key is missing. In that case the whole
	                // entry is skipped, not just the one column.
	                values.put(column, entry.getString(column));
	            }
	            // insertOrThrow raises SQLException, for example when an id is repeated and hits
	            // the primary key. That exception is caught below.
	            database.insertOrThrow("news", null, values);
	        	
			} catch (JSONException e) {
				Log.e("MainError", i + " : " + e.getMessage());
			}
			catch (SQLException e) {
				Log.e("MainError", i + " : " + e.getMessage());
			}
		}
		return true;
	}
	
	public void getAllNews(DBCallback callback) {
		// Newest first, assuming the stored date values sort in time order.
		String query = "SELECT * FROM news ORDER BY date DESC";
		callback.onSuccessArray(selectQuery(query));
	}
	
	/**
	 * Returns all categories within a specified region name.
	 * 
	 * @param callback
	 * @param region_name
	 */
	public void getCategoriesInRegion(DBCallback callback, String region_name) {
		// The cross join of three tables is narrowed by the join conditions inside the
		// parentheses. Because OR cat.merch = 'true' sits outside them, merch categories are
		// returned for every region, and DISTINCT removes the duplicates that the join produces.
		String query = "SELECT DISTINCT cat.id as catID, cat.title as catTitle, cat.url AS url, "
				+ "cat.merch AS merch "
				+ "FROM shopcategories cat, shops s, items i "
				+ "WHERE (s.region_name = ?"
					+ " AND i.deleted = 0 "
					+ "AND i.shop_id = s.id AND cat.id = i.shopcategory_id) OR cat.merch = 'true' "
				+ "ORDER BY merch, catID";
		callback.onSuccessArray(selectQuery(query, new String[]{String.valueOf(region_name)}));
	}
	
	public String getCategoryInfo(String catTitle) {
		String query = "SELECT description FROM shopcategories WHERE title = ?";
		
		// Titles are matched exactly. Only the first matching row is read, and "" is returned when
		// there is none.
		JSONArray arr = selectQuery(query, new String[]{String.valueOf(catTitle)});
		
		String description = "";
		try {
			description = arr.getJSONObject(0).getString("description");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return description;
	}
	
	public void getAllShops(DBCallback callback) {
		// Lists every shop not marked deleted, including shops that are not visible.
		String query = "SELECT * FROM shops WHERE deleted_at == 'null' ORDER BY region_name";
		callback.onSuccessArray(selectQuery(query));
	}
	
	public void getAllVisibleEntries(DBCallback callback) {
		String query = "SELECT * FROM shops WHERE visible = 'true' AND deleted_at == 'null' " +
					   "ORDER BY region_name COLLATE NOCASE";
		callback.onSuccessArray(selectQuery(query));
	}
	
	/**
	 * Reads the shop's region_id column, which getMainRegion treats as the id of the parent shop.
	 */
	public int getShopID(String region_name) {
		String query = "SELECT region_id AS id FROM shops WHERE region_name = ?";
		JSONArray array = selectQuery(query, new String[]{String.valueOf(region_name)});
		// 1 is the default when no shop has this name.
		int result = 1;
		try {
			result = array.getJSONObject(0).getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns the raw rows, with zero or more region_marker values, and leaves picking one to the
	 * caller.
	 */
	public JSONArray getRegionMarker(String region_name) {
		String query = "SELECT region_marker FROM shops WHERE region_name = ?";
		return selectQuery(query, new String[]{String.valueOf(region_name)});
	}
	
	public String getRegionname(int region_id) {
		// Matches on the shop id. getShopID returns region_id, which is a different column.
		String query = "SELECT region_name FROM shops WHERE id = " + region_id;
		String region_name = "";
		JSONArray array = selectQuery(query);
		try {
			region_name = array.getJSONObject(0).getString("region_name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return region_name;
	}


	/**
	 * Returns the main-region name for a given region.
	 * @param region_name
	 * @return String mainRegion
	 */
	public String getMainRegion(String region_name) {
		
		// Two steps in one query: the inner select finds the region_id of the named shop, and the
		// outer select returns the name of the shop whose id equals that region_id. The result is
		// "" when either step finds nothing.
		String query = "SELECT region_name FROM shops WHERE id = "
				+ "(SELECT region_id FROM shops WHERE region_name = ?)";
		String region = "";
		JSONArray array = selectQuery(query, new String[]{String.valueOf(region_name)});
		try {
			region = array.getJSONObject(0).getString("region_name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return region;
	}
	
	/**
	 * Returns the main-region ID for a given region.
	 * @param region_id
	 * @return id of the mainregion as int
	 */
	public int getMainRegionId(int region_id) {
		// Returns the parent id stored in region_id, or -1 when no shop has this id.
		String query = "SELECT region_id FROM shops WHERE id = " + region_id;
		int id = -1;
		JSONArray array = selectQuery(query);
		try {
			id = array.getJSONObject(0).getInt("region_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return id;
	}
	
	public String getFlatrateInfo(String region_name) {
		String query = "SELECT flatrate_text FROM shops WHERE region_name = ?";
		String flatrate_info = "";
		JSONArray array = selectQuery(query, new String[]{String.valueOf(region_name)});
		try {
			flatrate_info = array.getJSONObject(0).getString("flatrate_text");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return flatrate_info;
	}
	
	public boolean shopHasIBAN(int shop_id) {
		// A shop has an IBAN only if the stored value is non-blank and not the literal text
		// "false". A missing shop also yields false.
		String query = "SELECT iban FROM shops s WHERE s.id = " +
				shop_id;
		JSONArray array = selectQuery(query);
		try {
			JSONObject result = array.getJSONObject(0);
			String iban = result.getString("iban");
			return !(iban.trim().equals("") || iban.equals("false"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean courseHasIBAN(int appcourse_id) {
		// Joins the course to its shop through region_id and then applies the same IBAN rule as
		// shopHasIBAN.
		String query = "SELECT iban FROM shops s, appcourses a WHERE a.id = " +
				appcourse_id + " AND a.region_id = s.id";
		JSONArray array = selectQuery(query);
		try {
			JSONObject result = array.getJSONObject(0);
			String iban = result.getString("iban");
			return !(iban.trim().equals("") || iban.equals("false"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns true if the region is marked as active.
	 * 
	 * @param regionId
	 * @return true if the region is active
	 */
	public boolean isRegionActiv(int regionId) {
		// Only the exact text "true" counts as active. Any other value, or a missing shop, yields
		// false.
		String query = "SELECT active FROM shops WHERE id = " + regionId;
		JSONArray array = selectQuery(query);
		try {
			String result = array.getJSONObject(0).getString("active");
			return result.equals("true");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns true if the region of the given course is marked as active.
	 * 
	 * @param appcourseId
	 * @return true if the region is active
	 */
	public boolean isRegionFromCourseActiv(int appcourseId) {
		// Uses the same rule as isRegionActiv, applied to the shop found through the course's
		// region_id.
		String query = "SELECT s.active FROM shops s, appcourses a "
				+ "WHERE a.id = " + appcourseId + " AND a.region_id = s.id";
		JSONArray array = selectQuery(query);
		try {
			String result = array.getJSONObject(0).getString("active");
			return result.equals("true");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns all sub-course-types for a list of valid type-IDs.
	 * @param typeIds SQL list of IDs, e.g. "(1, 2)"
	 * @return JSONArray
	 */
	public JSONArray getCourseTypes(String typeIds) {
		// The ids appear in two IN lists, so the argument array holds them twice. For example,
		// "(1, 2)" gives "?, ?" for each list and the arguments {"1", "2", "1", "2"}.
		String[] ids = splitIdList(typeIds);
		String list = placeholders(ids.length);
		String query = "SELECT * FROM types WHERE closedID IN (" + list
				+ ") OR openID IN (" + list + ")";
		String[] args = new String[ids.length * 2];
		System.arraycopy(ids, 0, args, 0, ids.length);
		System.arraycopy(ids, 0, args, ids.length, ids.length);
		return selectQuery(query, args);
	}
	
	public JSONArray getCategorie(int filter_id) {
		String query = "SELECT * FROM types WHERE closedID = " + filter_id
				+ " OR openID = " + filter_id;
		return selectQuery(query);
	}
	
	/**
	 * True when type_id is the open variant of at least one type. A type that is only a closedID
	 * gives false.
	 */
	public boolean isCourseOpen(int type_id) {
		String query = "SELECT * FROM types WHERE openId = " + type_id;
		return selectQuery(query).length() > 0;
	}
	
	public String getTypeTitle(int type_id) {
		// Works with either the closed or the open id of a type. The title of the first matching
		// row is returned, or "" when none matches.
		String query = "SELECT title FROM types WHERE closedId = " + type_id
				+ " OR openId = " + type_id;
		try {
			return selectQuery(query).getJSONObject(0).getString("title");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Get all active and upcoming courses for a user within a region.
	 * 
	 * @param user_id
	 * @param region_id
	 * @param today
	 * @return JSONArray of courses
	 */
	public JSONArray getUserCoursesInRegion(String user_id, int region_id, String today) {
		// The user id and date are bound as parameters, while region_id is placed straight into
		// the string. Note that usedUnitUsers links to courses through appcourses_id, plural.
		String query = "SELECT u.id AS uid, * FROM usedUnitUsers u, appcourses a "
				+ "WHERE u.user_id = ? AND a.region_id = "
				+ region_id + " AND a.start_date > ?"
				+ " AND u.appcourses_id = a.id "
				+ "AND u.status = 0 ORDER BY u.course_date";
		return selectQuery(query, new String[]{String.valueOf(user_id), String.valueOf(today)});
	}
	
	public JSONArray getUserCoursesInRegionOldLastTwenty(String user_id, int region_id, String today) {
		// The mirror of getUserCoursesInRegion for past courses: start_date before today, newest
		// course_date first, capped at 20 rows.
		String query = "SELECT u.id AS uid, * FROM usedUnitUsers u, appcourses a "
				+ "WHERE u.user_id = ? AND a.region_id = "
				+ region_id + " AND a.start_date < ?"
				+ " AND u.appcourses_id = a.id "
				+ "AND u.status = 0 ORDER BY u.course_date DESC LIMIT 20";
		return selectQuery(query, new String[]{String.valueOf(user_id), String.valueOf(today)});
	}
	
	/**
	 * Returns one entrie from usedUnitUsers joined with appcourses.
	 * 
	 * @param entrieId
	 * @return JSONArray usedUnitUsers - one or zero entries
	 */
	public JSONArray getCourseWithUUU(int entrieId) {
		// Aliases keep the booking id (uid) and the course id (appcourse_id) apart, since both
		// tables have an id column.
		String query = "SELECT u.id AS uid, a.id AS appcourse_id, * FROM usedUnitUsers u, appcourses a "
				+ "WHERE u.id = " +  entrieId + " AND u.appcourses_id = a.id";
		return selectQuery(query);
	}
	
	/**
	 * Checks if a user has any active entries in usedUnitUsers.
	 * 
	 * @param userId
	 * @return false if no active entries exist
	 */
	public boolean hasUsedUnits(int userId) {
		if(checkIfTableExist("usedUnitUsers")) {
			String query = "SELECT * FROM usedUnitUsers WHERE user_id = " + userId + " AND status = 0";
			JSONArray result = selectQuery(query);
			// Besides an empty result, this also treats a null result from selectQuery as having
			// no active entries.
			return result != null && result.length() > 0;
		} else {
			return false;	
		}
	}
	
	/**
	 * Checks if a user is already in a course.
	 * 
	 * @param courseId
	 * @param userId
	 * @return true if the user is already in this course
	 */
	public boolean isInCourse(int courseId, int userId) {
		// Counts only active bookings (status 0). Cancelled rows for the same course are ignored.
		String query = "SELECT * FROM usedUnitUsers WHERE user_id = " + userId + " AND appcourses_id = " 
							+ courseId + " AND status = 0";
		JSONArray result = selectQuery(query);
		return result.length() > 0;
	}
	
	/**
	 * Get all users who are booked for a course on the given date.
	 * 
	 * @param appcourseId
	 * @param course_date
	 * @return JSONArray with one element for every usedUnitUsersEvents-entrie related to a user.
	 */
	public JSONArray getUserInCourse(int appcourseId, String course_date) {
		// Using LIKE lets the caller pass either an exact course_date or a pattern with wildcards.
		String query = "SELECT uuue.appcourse_id AS appcourse_id, uuue.id AS uuue_id, "
				+ "u.id AS userid, u.lastname AS lastname, u.firstname AS firstname, "
				+ "u.email AS email, u.mobile AS mobile, uuue.region_id AS region_id, "
				+ "uuue.waitinglist AS waitinglist, uuue.present AS present "
				+ "FROM usedUnitUsersEvents uuue, users u "
				+ "WHERE uuue.appcourse_id = " + appcourseId 
				+ " AND uuue.course_date LIKE ?"
				+ " AND uuue.user_id = u.id AND uuue.status = 0 ";
		// In ascending order, bookings with waitinglist 0 come before waiting-list entries.
		query +="ORDER BY waitinglist";
		JSONArray result = selectQuery(query, new String[]{String.valueOf(course_date)});
		return result;
	}
	
	/**
	 * Get the ids of all users who are booked for a course.
	 * 
	 * @param appcourseId
	 * @return JSONArray with one element for every usedUnitUsersEvents-entrie related to a user.
	 */
	public JSONArray getUserInCourse(int appcourseId) {
		// Returns one row per active booking. A user booked twice therefore appears twice.
		String query = "SELECT user_id FROM usedUnitUsersEvents WHERE appcourse_id = "
					+ appcourseId + " AND status = 0";
		JSONArray result = selectQuery(query);
		return result;
	}
	public JSONArray getUserCourses(String user_id, String today) {
		// Event bookings link to courses through appcourse_id, singular, unlike usedUnitUsers.
		String query = "SELECT u.id AS uid, * FROM usedUnitUsersEvents u, appcourses a "
				+ "WHERE u.user_id = ? AND a.start_date > ?"
				+ " AND u.status = 0 AND u.appcourse_id = a.id "
				+ "ORDER BY u.course_date";
		return selectQuery(query, new String[]{String.valueOf(user_id), String.valueOf(today)});
	}
	
	public JSONArray getOldLastTwenty(String user_id, String today) {
		String query = "SELECT u.id AS uid, * FROM usedUnitUsersEvents u, appcourses a "
				+ "WHERE u.user_id = ? AND a.start_date < ?"
				+ " AND u.status = 0 AND u.appcourse_id = a.id "
				+ "ORDER BY u.course_date DESC LIMIT 20";
		return selectQuery(query, new String[]{String.valueOf(user_id), String.valueOf(today)});
	}
	
	public JSONArray getCourseWithUUUE(int entrieId) {
		String query = "SELECT u.id AS uid, a.id AS appcourse_id, * FROM usedUnitUsersEvents u, appcourses a "
				+ "WHERE u.id = " +  entrieId + " AND u.appcourse_id = a.id";
		return selectQuery(query);
	}
	
	/**
	 * True only if the booking exists and its course_date sorts after dateNow. An empty result
	 * throws JSONException and gives false.
	 */
	public boolean courseCanLeaveTime(int usedUnitUsersEventsId, String dateNow) {
		String query = "SELECT id FROM usedUnitUsersEvents WHERE id = " + usedUnitUsersEventsId 
				+ " AND course_date > ?";
		JSONObject o;
		try {
			o = selectQuery(query, new String[]{String.valueOf(dateNow)}).getJSONObject(0);
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public int getUsedUnitUsersEventsId(int userId, int courseId) {
		// No status filter is applied, so the id of a cancelled booking may be returned. The
		// result is -1 when there is no row.
		String query = "SELECT id FROM usedUnitUsersEvents WHERE user_id = " + userId +
				" AND appcourse_id = " + courseId;
		try {
			return selectQuery(query).getJSONObject(0).getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1;
	}
	/**
	 * Calculates the usage of course cards for every shop.
	 * 
	 * @param userId
	 * @return JSONArray [regionID, Region, Units]
	 */
	public JSONArray countCards(int userId) {
		// Preload the "purchased units" part of the query.
		String query = "SELECT s.region_name as Region, SUM(IFNULL(ua.units, 0)) as Units, s.id as regionID "
				+ "FROM users_articles ua, shops s "
				+ "WHERE ua.user_id = " + userId + " AND ua.region_id = s.id "
				+ "GROUP BY s.region_name";
		
		// If usedUnitUsers exists, subtract the used units from the part described above.
		if (checkIfTableExist("usedUnitUsers")) {
			// This form replaces the simpler query above. It sums the purchased units per region,
			// subtracts the count of active bookings that are not flatrate bookings, and uses the
			// LEFT JOIN with IFNULL so that regions with no bookings keep their full total. For
			// example, 10 bought and 3 booked gives 7.
			query = "SELECT ua.region_id AS regionID, ua.Region AS Region, (SUM(IFNULL(ua.units, 0)) - IFNULL(uuu.courses, 0)) AS Units " +
					"FROM (SELECT users_articles.region_id, SUM(units) as units, shops.region_name AS Region " +
					"FROM users_articles, shops WHERE user_id = " + userId + " AND users_articles.region_id = shops.id " +
					"GROUP BY users_articles.region_id) AS ua LEFT JOIN " +
					"(SELECT region_id, COUNT(*) as courses FROM usedUnitUsers " +
					"WHERE user_id = " + userId + " AND status = 0 AND flatrate = 0 GROUP BY region_id) as uuu " +
					"ON ua.region_id = uuu.region_id GROUP BY ua.region_id";
		}
		// Get the array of regions and unitCount for each region.
		JSONArray array = selectQuery(query);
		// Add 1 unit to the region of the test course.
		try {
			// For a new user whose earliest booking is a test course, that region gets one unit
			// back. For example, 7 becomes 8, so the test course does not use up a bought unit.
			int calendarRegion = getUsedTestCourseRegion(userId);
			if (calendarRegion != -1) {
				for(int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					if(obj.getInt("regionID") == calendarRegion) {
						// Changes the row in the array in place, so the change is part of the
						// returned array.
						obj.put("Units", obj.getInt("Units") + 1);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array;
	}
	
	/**
	 * Calculates the available units for one region.
	 * 
	 * @param userId
	 * @param regionId
	 * @return an int which represents the remaining units for this region.
	 */
	public int countCards(int userId, int regionId) {
		int unitCount = 0;
		
		// Check whether articles exists for this user.
		boolean articlesExist = hasArticles(userId, regionId);
		
		String query = "";
		// Cards are used so SUM the [units - used-units]
		if (checkIfTableExist("usedUnitUsers") && articlesExist) {
			// Purchased units in the region minus this user's active bookings there that are not
			// flatrate bookings. This is the single-region form of the query in countCards(int).
			query =  "SELECT (SUM(IFNULL(ua.units, 0)) - IFNULL(uuu.articles, 0)) as Units FROM users_articles ua " +
					 "LEFT JOIN (" +
					 	"SELECT region_id, COUNT(*) as articles FROM usedUnitUsers " +
					 		"WHERE user_id = " + userId + " AND region_id = " + regionId + " AND status = 0 AND flatrate = 0 " +
					 		"GROUP BY region_id" +
					 ") as uuu "+
					 	"ON ua.region_id = uuu.region_id WHERE ua.user_id = " + userId + " AND ua.region_id = " + regionId;
		}
		// Articles exist but no cards are used. Start the count at zero +/-0.
		else if (articlesExist) {
			query = "SELECT SUM(IFNULL(ua.units, 0)) as Units FROM users_articles ua WHERE ua.user_id = " +
				userId + " AND ua.region_id = " + regionId;
		// Cards are used so only count the number of used-units (arg: unitCount=0)
		} else if (checkIfTableExist("usedUnitUsers")) {
			// No articles were bought, so only the bookings are counted. The count is negated
			// below, which gives a negative balance.
			query = "SELECT COUNT(*) as Units FROM usedUnitUsers " +
					"WHERE user_id = " + userId + " AND region_id = " + regionId + " AND status = 0 AND flatrate = 0 " +
					"GROUP BY region_id";
		}
		try {
			JSONObject result = selectQuery(query).getJSONObject(0);
			// If articles exist, Units is already the balance. If not, the booking count is turned
			// into a deficit: for example, 2 bookings give -2.
			unitCount = articlesExist ? result.getInt("Units") : -result.getInt("Units");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Add 1 to the coursecount, to free one later called second course.
		if (regionId == getUsedTestCourseRegion(userId)) {
			unitCount += 1;
		}
		return unitCount;
	}
	/**
	 * Returns true if the user has articles for a region.
	 */
	public boolean hasArticles(int userId, int region_id) {
		// Any row counts, whatever its units value, and a missing users_articles table means no
		// articles.
		if(checkIfTableExist("users_articles")) {
			String query = "SELECT * FROM users_articles WHERE user_id = " + userId + 
					" AND region_id = " + region_id;
			JSONArray result = selectQuery(query);
			
			return result.length() > 0;
		} else	{
			return false;
		}
	}
	
	/**
	 * Returns true if the user has course cards for a region.
	 */
	public boolean hasCourseCards(int userId, int region_id) {
		// Reuses the per-region balances, including the test-course credit. The first row for the
		// region decides the result, and a region missing from the list gives false.
		JSONArray array = countCards(userId);
		try {
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				if (obj.getInt("regionID") == region_id) {
					if (obj.getInt("Units") > 0) {
						return true;
					} else {
						return false;
					}	
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public int getUsedTestCourseRegion(int userId) {
		// Applies only to users with isnew = 1. It takes their lowest-id active booking that has
		// neither a flatrate nor a duration, and returns -1 when no such booking exists.
		String query = "SELECT u.id AS id, uuu.region_id AS region "
				+ "FROM users u, (SELECT user_id, region_id FROM usedUnitUsers WHERE user_id = " + userId
				+ " AND status = 0 AND flatrate = 0 AND duration = 0 ORDER BY id ASC LIMIT 1) uuu "
				+ "WHERE u.isnew = 1 AND u.id = uuu.user_id";
		try {
			return selectQuery(query).getJSONObject(0).getInt("region");
		} catch (JSONException e) {
			// no test course for this user
		}
		return -1;
	}
	
	public boolean isNew(int userId) {
		String query = "SELECT isNew FROM users WHERE id = " + userId;
		JSONArray result = selectQuery(query);
		try {
			// Only the value 1 means new. A missing user gives false.
			return result.getJSONObject(0).getInt("isNew") == 1;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public int getRole(int user_id) {
		int role_id = -1;
		// Returns -1 both when the users table is missing and when the user has no row.
		if(checkIfTableExist("users")) {
			String query = "SELECT role_id FROM users WHERE id = " + user_id;

			try {
				role_id = selectQuery(query).getJSONObject(0).getInt("role_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return role_id;
	}
	
	public ArrayList<HashMap<String, String>> getUsersForSearchlist() {
		// A single entry with a missing field aborts the whole loop, and the method then returns
		// an empty list instead of a partial one.
		try {
			String query = "SELECT id, firstname, lastname, email FROM users "
					+ "ORDER BY lastname";
			JSONArray query_result = selectQuery(query);
			ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
			for(int i = 0; i < query_result.length(); i++) {
				HashMap<String, String> hm = new HashMap<String, String>();
				JSONObject obj = query_result.getJSONObject(i);
				// The row id is stored under the key "userid", not "id", so that is the key
				// readers must use.
				hm.put("userid", obj.getString("id"));
				hm.put("firstname", obj.getString("firstname"));
				hm.put("lastname", obj.getString("lastname"));
				hm.put("email", obj.getString("email"));
				aList.add(hm);
			}
	
			return aList;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new ArrayList<HashMap<String, String>>();
	}
}
