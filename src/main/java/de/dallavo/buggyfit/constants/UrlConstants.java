/*
 * Holds the fixed server addresses the app calls: JSON data feeds, action endpoints and a base
 * address from which a few entries are built. Every value is a compile-time constant, so it is
 * inlined wherever it is used.
 */
package de.dallavo.buggyfit.constants;

public class UrlConstants {

    public static final String MODIFIED_URL = "https://modified.server.example";

    /**
     * Each data feed is written out as a complete address rather than built from SERVER_URL, so
     * changing the base address does not move these.
     */
    public static final String APPCOURSES_JSON = "https://server.example/appcourses.json";
    public static final String FLATRATES_JSON = "https://server.example/flatrates.json";
    public static final String ITEMS_JSON = "https://server.example/items.json";
    public static final String IMAGES_JSON = "https://server.example/images.json";
    public static final String SHOPCATEGORIES_JSON = "https://server.example/shopcategories.json";
    public static final String SHOPS_JSON = "https://server.example/shops.json";
    public static final String TYPES_JSON = "https://server.example/types.json";
    public static final String USERS_JSON = "https://server.example/users.json";
    public static final String USERS_ARTICLES_JSON = "https://server.example/users-articles.json";
    public static final String USED_UNIT_USERS_JSON = "https://server.example/used-unit-users.json";
    public static final String USED_UNIT_USERS_EVENTS_JSON = "https://server.example/used-unit-users-events.json";
    public static final String JSON_EXTRA = "";


    /**
     * Action endpoints, each written out in full. Some end in a slash and some do not, so anything
     * a caller appends must account for the form each one takes.
     */
    public static final String CHECK_STATUS = "https://server.example/status.html";
    public static final String LOGIN = "https://server.example/users/getProfile";
    public  static final String JOIN_COURSE = "https://server.example/used-unit-users/addUserToCourse";
    public  static final String LEAVE_COURSE = "https://server.example/used-unit-users/setStatusByAppcoursesIdNew";
    public static final String BUGS_ADD = "https://server.example/bugs/add/";
    public static final String SET_USER_PRESENT = "https://server.example/used-unit-users/setUserPresent/";
    public static final String ADD_USER_TRAINER = "https://server.example/used-unit-users/addUserTrainer/";
    public static final String CHECK_TRAINER_PIN = "https://server.example/Trainer/checkTrainerPin/";
    public static final String WAITINGLISTS_ADD_SMARTPHONE = "https://server.example/waitinglists/addSmartphone/";
    public static final String USED_UNIT_USERS_ADD = "https://server.example/used-unit-users/add/";
    public static final String USERS_ADD = "https://server.example/users/addNew/";
    public static final String USERS_ARTICLES_ADD = "https://server.example/users-articles/add/";

    /**
     * GEOCODE_PHP and both gift endpoints below are formed by plain concatenation, so they follow
     * this value: the gift-adding address is this base followed by gifts/add/.
     */
    public static final String SERVER_URL = "https://server.example/";
    public static final String GEOCODE_PHP = SERVER_URL+"geocode.php";

    public static final String GIFTS_ADD = SERVER_URL+"gifts/add/";
    public static final String GIFTS_USE = SERVER_URL+"gifts/useGift";

    /**
     * Ends in the query-string separator, so whatever a caller appends is read as query
     * parameters.
     */
    public static final String API_URL = "https://api.server.example/api.php?";

}
