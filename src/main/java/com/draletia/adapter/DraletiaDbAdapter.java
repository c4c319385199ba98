/*
 * Keeps the app's local SQLite cache of statuses, messages, face responses, friends, friend
 * requests, the logged-in user, user settings and search results behind one shared adapter.
 * getInstance builds the adapter and opens it through the nested SQLiteOpenHelper, which creates
 * every table on first open and drops and recreates them all when the schema version rises; every
 * public method then runs on that single writable connection held in mDb. Several tables share one
 * schema (five response tables, four status tables, plus messages built on the status columns), so
 * most public methods are thin wrappers that pass a table name to a private helper. The login and
 * settings tables are kept to one row by deleting before each insert, and logoutUser empties every
 * table. Marking a response viewed clears its is_new flag and then recomputes the
 * has_new_responses flag of the status it belongs to.
 */
package com.draletia.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.draletia.bean.FaceMessage;
import com.draletia.bean.FaceResponse;
import com.draletia.bean.FaceStatus;
import com.draletia.bean.User;
import com.draletia.bean.UserSettings;
import com.draletia.util.DateUtil;

/** Simple Draletia database access helper class. Defines the basic CRUD operations on the app's local tables.
 */
public class DraletiaDbAdapter {
	// Used for logging
    private static final String TAG = "DraletiaDbAdapter";
	
	//******************************************
	//******** GENERAL SQL COMMANDS ************
	//******************************************
	
    public static final String KEY_ROWID = "_id";    
    /**
     * Each KEY_ constant names the same column in every table that has it, which lets one
     * projection or where clause built from these keys run on any table of a family by swapping
     * only the table name.
     */
    public static final String KEY_FIRST_NAME = "first";
    public static final String KEY_LAST_NAME = "last";
    public static final String KEY_AUDIO_URL = "audio_url";
    public static final String KEY_CAPTION = "caption";
    public static final String KEY_DATE_CREATED = "date_created";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_STATUS_ID = "status_id";
    public static final String KEY_IS_NEW = "is_new";
    public static final String KEY_HAS_NEW_RESPONSES = "has_new_responses";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_IMAGE_URL = "image_url";
    public static final String KEY_ALLOW_PUBLIC_RESPONSES = "allow_public_responses";
    public static final String KEY_QUICK_URL = "quick_url";
	public static final String KEY_REQUEST_ID = "request_id";
	public static final String KEY_TYPE = "type";
	public static final String KEY_RESPONSE_ID = "response_id";
	/**
	 * has_read and the two recipient name columns exist only in the messages table;
	 * STATUSES_COLUMN_KEYS leaves them out, so fetchAllMessages builds its own projection to read
	 * them back.
	 */
	public static final String KEY_HAS_READ = "has_read";
	public static final String KEY_RECIPIENT_FIRST_NAME = "recipient_first_name";
	public static final String KEY_RECIPIENT_LAST_NAME = "recipient_last_name";

	// Search results
	public static final String KEY_LATEST_FACE_PATH = "latestFacePath";
    
    // Login table columns
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_EMAIL = "email";
    
    // User settings table columns
    public static final String KEY_SHOW_PUBLIC_FACES = "show_public_faces";
    /**
     * Holds the name of a UserSettings.FaceType constant as text: updateUserSettings writes it
     * with toString() and readUserSettings parses it back with FaceType.valueOf.
     */
    public static final String KEY_WIDGET_FACE_TYPE = "widget_face_type";
    public static final String KEY_EMAIL_FACE_RESPONSES = "email_face_responses";
    public static final String KEY_EMAIL_FRIEND_REQUESTS = "email_friend_requests";
    
    // Share settings
    public static final String KEY_SHARE_ENABLED_TWITTER = "share_enabled_twitter";
    /**
     * The token and secret columns are declared nullable, so settings can be stored with sharing
     * switched off and no tokens, while the enabled flags are not null and must always be
     * supplied.
     */
    public static final String KEY_SHARE_TOKEN_TWITTER = "share_token_twitter";
    public static final String KEY_SHARE_SECRET_TWITTER = "share_secret_twitter";
    public static final String KEY_SHARE_ENABLED_FACEBOOK = "share_enabled_facebook";
    public static final String KEY_SHARE_TOKEN_FACEBOOK = "share_token_facebook";

	// Changing this drops and recreates all tables
    private static final int DATABASE_VERSION = 52;

	// Internal data name
    private static final String DATABASE_NAME = "data";
    
    // Table - friend requests
    private static final String DATABASE_FRIEND_REQUESTS_TABLE = "friend_requests";
    /**
     * Projection returned by fetchAllFriendRequests and fetchFriendRequest; it includes _id, the
     * row key column name that Android's CursorAdapter looks up.
     */
    private static final String[] FRIEND_REQUESTS_COLUMN_KEYS = new String[] {KEY_ROWID, KEY_REQUEST_ID, KEY_FIRST_NAME, KEY_LAST_NAME, KEY_DATE_CREATED, KEY_AUDIO_URL, KEY_CAPTION};
    /**
     * caption is the only nullable column here; request_id is declared text, so numeric ids passed
     * by insertFriendRequest are stored as their text form.
     */
    private static final String DATABASE_FRIEND_REQUESTS_CREATE =
        "create table " + DATABASE_FRIEND_REQUESTS_TABLE + " ("+KEY_ROWID+" integer primary key autoincrement, "
        + KEY_FIRST_NAME + " text not null, "
        + KEY_LAST_NAME + " text not null, "
        + KEY_CAPTION + " text null, "
        + KEY_AUDIO_URL + " text not null, "
        + KEY_DATE_CREATED + " long not null, "
        + KEY_REQUEST_ID + " text not null);";
    
    // Table - responses
    private static final String DATABASE_RESPONSES_TABLE = "responses";
    private static final String DATABASE_MESSAGE_RESPONSES_TABLE = "message_responses";
    private static final String DATABASE_MY_RESPONSES_TABLE = "my_responses";
    private static final String DATABASE_PUBLIC_RESPONSES_TABLE = "public_responses";
    private static final String DATABASE_HIS_RESPONSES_TABLE = "his_responses";
    /**
     * Column list shared by all five response tables, so createResponse, fetchFaceResponses,
     * deleteResponse and faceResponseViewed work on any of them given a table name. A column added
     * here reaches all five tables but must also be added to RESPONSES_COLUMN_KEYS to be read back
     * and to createResponse to be written; a not-null column left out of the insert makes insert
     * fail and return -1.
     */
    private static final String RESPONSES_COMMON_COLUMNS = KEY_RESPONSE_ID+" text not null, "
            + KEY_FIRST_NAME + " text not null, "
            + KEY_LAST_NAME + " text not null, "
            + KEY_DATE_CREATED + " long not null, "
            + KEY_STATUS_ID + " text not null, "
            + KEY_USER_ID + " text not null, "
            + KEY_AUDIO_URL + " text not null, "
            + KEY_CAPTION + " text null, "
            + KEY_IS_NEW + " boolean not null, "
            + KEY_GENDER + " text not null, "
            + KEY_IMAGE_URL + " text not null, "
            + KEY_QUICK_URL + " text not null";
    /**
     * Projection used by fetchFaceResponses; refreshStatusNewResponseStatus reads is_new from
     * these cursors, so that key must stay in this list.
     */
    private static final String[] RESPONSES_COLUMN_KEYS = new String[] {KEY_ROWID, KEY_RESPONSE_ID, KEY_FIRST_NAME, 
		KEY_LAST_NAME, KEY_DATE_CREATED, KEY_AUDIO_URL, KEY_CAPTION, KEY_STATUS_ID, KEY_USER_ID, KEY_IS_NEW, 
		KEY_GENDER, KEY_IMAGE_URL, KEY_QUICK_URL};
    /**
     * The five response tables below differ only in name; each is paired with a status table in
     * the faceResponseViewed wrappers.
     */
    private static final String DATABASE_RESPONSES_CREATE =
        "create table " + DATABASE_RESPONSES_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement, "
        +RESPONSES_COMMON_COLUMNS+");";
    private static final String DATABASE_MESSAGE_RESPONSES_CREATE =
        "create table " + DATABASE_MESSAGE_RESPONSES_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement, "
        +RESPONSES_COMMON_COLUMNS+");";
    private static final String DATABASE_MY_RESPONSES_CREATE =
        "create table " + DATABASE_MY_RESPONSES_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement, "
        +RESPONSES_COMMON_COLUMNS+");";
    private static final String DATABASE_PUBLIC_RESPONSES_CREATE =
        "create table " + DATABASE_PUBLIC_RESPONSES_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement, "
        +RESPONSES_COMMON_COLUMNS+");";
    private static final String DATABASE_HIS_RESPONSES_CREATE =
        "create table " + DATABASE_HIS_RESPONSES_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement, "
        +RESPONSES_COMMON_COLUMNS+");";

    // Table - logins (if a user logs in to the app, it stores it here)
    private static final String DATABASE_LOGIN_TABLE = "login";
    /**
     * Projection shared by checkIsLogin, getLoginUserPassword and getLoginUser, each of which
     * reads only the first row.
     */
    private static final String[] LOGIN_COLUMN_KEYS = new String[] {KEY_ROWID, KEY_USER_ID, KEY_PASSWORD, KEY_FIRST_NAME, KEY_LAST_NAME, KEY_EMAIL, KEY_GENDER};
    /**
     * user_id is declared integer here while the friends, statuses and responses tables declare it
     * text; checkIsLogin reads it with getLong and getLoginUser with getString.
     */
    private static final String DATABASE_LOGIN_CREATE =
        "create table IF NOT EXISTS " + DATABASE_LOGIN_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement, "
        + KEY_USER_ID + " integer not null, "
        + KEY_PASSWORD + " text not null, "
        + KEY_FIRST_NAME + " text not null, "
        + KEY_LAST_NAME + " text not null, "
        + KEY_EMAIL + " text not null, "
        + KEY_GENDER + " text not null);";  

    // Table - friends
    private static final String DATABASE_FRIENDS_TABLE = "friends";
    private static final String DATABASE_HIS_FRIENDS_TABLE = "his_friends";
    /**
     * Projection for both friends tables; fetchAllFriends sorts it by last name.
     */
    private static final String[] FRIENDS_COLUMN_KEYS = new String[] {KEY_ROWID, KEY_USER_ID, KEY_FIRST_NAME, KEY_LAST_NAME, KEY_IMAGE_URL, KEY_GENDER};
    private static final String DATABASE_FRIENDS_CREATE =
        "create table " + DATABASE_FRIENDS_TABLE + " ("+KEY_ROWID+" integer primary key autoincrement, "
        + KEY_FIRST_NAME + " text not null, "
        + KEY_LAST_NAME + " text not null, "
        + KEY_USER_ID + " text not null, "
        + KEY_IMAGE_URL + " text not null, "
        + KEY_GENDER + " text not null);";
    /**
     * Same schema as friends; it is written, read and cleared only through the His friend methods,
     * while isFriendsWith and deleteFriend look only at the friends table.
     */
    private static final String DATABASE_HIS_FRIENDS_CREATE =
        "create table " + DATABASE_HIS_FRIENDS_TABLE + " ("+KEY_ROWID+" integer primary key autoincrement, "
        + KEY_FIRST_NAME + " text not null, "
        + KEY_LAST_NAME + " text not null, "
        + KEY_USER_ID + " text not null, "
        + KEY_IMAGE_URL + " text not null, "
        + KEY_GENDER + " text not null);";
    
    // Table- statuses
    private static final String DATABASE_STATUSES_TABLE = "statuses";
    private static final String DATABASE_MESSAGES_TABLE = "messages";
    private static final String DATABASE_MY_STATUSES_TABLE = "my_statuses";
    private static final String DATABASE_HIS_STATUSES_TABLE = "his_statuses";
    private static final String DATABASE_PUBLIC_STATUSES_TABLE = "public_statuses";
    /**
     * Projection for the four status tables and also for messages when
     * fetchLatestStatusIndexWithNewResponses scans it, which works because messages carries every
     * one of these columns.
     */
    private static final String[] STATUSES_COLUMN_KEYS = new String[] {KEY_ROWID, KEY_STATUS_ID, KEY_USER_ID, KEY_FIRST_NAME, KEY_LAST_NAME, KEY_CAPTION, KEY_AUDIO_URL, KEY_DATE_CREATED, KEY_HAS_NEW_RESPONSES, KEY_GENDER, KEY_IMAGE_URL, KEY_ALLOW_PUBLIC_RESPONSES, KEY_TYPE, KEY_QUICK_URL};
    /**
     * Shared by the four status tables and the messages table; createStatus and createMessage must
     * put a value for each not-null column here or the insert returns -1.
     */
    private static final String STATUSES_COMMON_COLUMNS = KEY_FIRST_NAME + " text not null, "
            + KEY_LAST_NAME + " text not null, "
            + KEY_DATE_CREATED + " long not null, "
            + KEY_STATUS_ID + " text not null, "
            + KEY_USER_ID + " text not null, "
            + KEY_AUDIO_URL + " text not null, "
            + KEY_CAPTION + " text null, "
            + KEY_HAS_NEW_RESPONSES + " boolean not null, "
            + KEY_GENDER + " text not null, "
            + KEY_IMAGE_URL + " text not null, "
            + KEY_ALLOW_PUBLIC_RESPONSES + " boolean not null, "
            + KEY_TYPE + " text not null, "
            + KEY_QUICK_URL + " text not null";
    private static final String DATABASE_STATUSES_CREATE =
        "create table " + DATABASE_STATUSES_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement, "
        + STATUSES_COMMON_COLUMNS
        + ");";
    /**
     * messages adds has_read and the recipient names after the shared status columns;
     * createMessage stores the message id in status_id, so messageViewed and the message response
     * lookups key on status_id.
     */
    private static final String DATABASE_MESSAGES_CREATE =
        "create table " + DATABASE_MESSAGES_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement, "
        + STATUSES_COMMON_COLUMNS+", "+KEY_HAS_READ + " boolean not null, "
        + KEY_RECIPIENT_FIRST_NAME + " text not null, "
        + KEY_RECIPIENT_LAST_NAME + " text not null"
        + ");";
    private static final String DATABASE_MY_STATUSES_CREATE =
        "create table " + DATABASE_MY_STATUSES_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement,  "
        + STATUSES_COMMON_COLUMNS+");";
    private static final String DATABASE_HIS_STATUSES_CREATE =
        "create table " + DATABASE_HIS_STATUSES_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement,  "
        + STATUSES_COMMON_COLUMNS+");";
    private static final String DATABASE_PUBLIC_STATUSES_CREATE =
        "create table " + DATABASE_PUBLIC_STATUSES_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement,  "
        + STATUSES_COMMON_COLUMNS+");";
    
    // Table - search results
    private static final String DATABASE_SEARCH_RESULTS_TABLE = "search_results";
    /**
     * Search results keep their own column set; user_id is integer here and latestFacePath is a
     * required text column.
     */
    private static final String DATABASE_SEARCH_RESULTS_CREATE =
        "create table " + DATABASE_SEARCH_RESULTS_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement, "
        + KEY_USER_ID + " integer not null, "
        + KEY_FIRST_NAME + " text not null, "
        + KEY_LAST_NAME + " text not null, "
        + KEY_LATEST_FACE_PATH + " text not null);";  
    
    // Table - user settings
    private static final String DATABASE_SETTINGS_TABLE = "settings";
    /**
     * Settings table, kept to a single row by updateUserSettings deleting before it inserts.
     */
    private static final String DATABASE_SETTINGS_CREATE =
        "create table " + DATABASE_SETTINGS_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement, "
        + KEY_SHOW_PUBLIC_FACES + " boolean not null, "
        + KEY_WIDGET_FACE_TYPE + " text not null, "
        + KEY_EMAIL_FACE_RESPONSES + " boolean not null, "
        + KEY_EMAIL_FRIEND_REQUESTS + " boolean not null,"
        + KEY_SHARE_ENABLED_TWITTER + " boolean not null, "
        + KEY_SHARE_TOKEN_TWITTER + " text null, "
        + KEY_SHARE_SECRET_TWITTER + " text null, "
        + KEY_SHARE_ENABLED_FACEBOOK + " boolean not null, "
        + KEY_SHARE_TOKEN_FACEBOOK + " text null);"; 
	
	/**
	 * SQLiteOpenHelper calls onCreate when the database file has no tables yet and onUpgrade when
	 * the version stored in the file is lower than DATABASE_VERSION; both run inside the first
	 * getWritableDatabase call made by open.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Passing null as the cursor factory keeps the platform's default cursors; the name
            // maps to a database file in the app's private database directory.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creates all sixteen tables. A new table needs a create statement here, a matching
            // drop in onUpgrade and a delete in logoutUser to be cleared when the user logs out.
            db.execSQL(DATABASE_STATUSES_CREATE);
            db.execSQL(DATABASE_LOGIN_CREATE);
            db.execSQL(DATABASE_SEARCH_RESULTS_CREATE);
            db.execSQL(DATABASE_FRIEND_REQUESTS_CREATE);
            db.execSQL(DATABASE_HIS_FRIENDS_CREATE);
            db.execSQL(DATABASE_FRIENDS_CREATE);
            db.execSQL(DATABASE_RESPONSES_CREATE);
            db.execSQL(DATABASE_MY_RESPONSES_CREATE);
            db.execSQL(DATABASE_HIS_RESPONSES_CREATE);
            db.execSQL(DATABASE_PUBLIC_RESPONSES_CREATE);
            db.execSQL(DATABASE_MY_STATUSES_CREATE);
            db.execSQL(DATABASE_HIS_STATUSES_CREATE);
            db.execSQL(DATABASE_PUBLIC_STATUSES_CREATE);
            db.execSQL(DATABASE_SETTINGS_CREATE);
            db.execSQL(DATABASE_MESSAGES_CREATE);
            db.execSQL(DATABASE_MESSAGE_RESPONSES_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The upgrade ignores oldVersion and newVersion beyond this log line: every table is
            // dropped and rebuilt, so cached statuses, the login row and settings are all lost,
            // and checkIsLogin returns 0 afterwards.
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Each drop uses IF EXISTS, so the upgrade still succeeds when a table present in the
            // current schema was missing from the older file.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_STATUSES_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_LOGIN_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_SEARCH_RESULTS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_FRIEND_REQUESTS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_FRIENDS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_HIS_FRIENDS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_RESPONSES_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_MY_RESPONSES_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_HIS_RESPONSES_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_MY_STATUSES_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_HIS_STATUSES_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_PUBLIC_STATUSES_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_PUBLIC_RESPONSES_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_SETTINGS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_MESSAGES_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_MESSAGE_RESPONSES_TABLE);
            // Recreating through onCreate keeps the upgraded schema identical to the one a fresh
            // install gets.
            onCreate(db);
        }
    }
    
    // ***************************************
    // ********** DATABASE CODE **************
    // ***************************************
    
    private static DraletiaDbAdapter singleton;
    /**
     * Set only by open; close releases it through the helper.
     */
    private DatabaseHelper mDbHelper;
    /**
     * The single writable connection every query, insert, update and delete in this class runs on;
     * it stays null until open has run, which checkIsLogin guards against.
     */
    private SQLiteDatabase mDb;
    /**
     * Context from the first getInstance call; it is used only when open builds the helper.
     */
    private final Context mCtx;
    
    // Singleton implementation
    private DraletiaDbAdapter(Context ctx){
    	this.mCtx = ctx;
    }
    
    /**
     * Creates and opens the adapter on the first call only; the context passed to later calls is
     * ignored and the existing instance is returned. After destroyInstance the next call builds
     * and opens a fresh adapter.
     */
    public static DraletiaDbAdapter getInstance(Context c){
    	if (singleton == null) {
    		singleton = new DraletiaDbAdapter(c);
    		singleton.open();
    	}
    	return singleton;
    }
    
    public static void destroyInstance(){
    	// Needs a prior getInstance, since it calls close on the stored instance; closing the
    	// helper closes the database, so references to the old adapter must not be used after
    	// this.
    	singleton.close();
    	singleton = null;
    }

    private DraletiaDbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        // getWritableDatabase is where the table creation or the drop-and-recreate upgrade
        // actually happens; it throws SQLiteException when the file cannot be opened for writing.
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }
    
    private void close() {
        mDbHelper.close();
    }
    
    
    // ****************************************
    // ********** USER CODE *******************
    // **************************************** 
    
    // USER FRIENDS
    
    public long insertHisFriend(Long userId, String firstName, String lastName, String imageURL, String gender) {
    	// Writes his_friends, the same table that fetchAllHisFriends reads and deleteAllHisFriends
    	// clears.
    	return insertFriend(DATABASE_HIS_FRIENDS_TABLE, userId, firstName, lastName, imageURL, gender);
    }
    
    public long insertFriend(Long userId, String firstName, String lastName, String imageURL, String gender) {
    	return insertFriend(DATABASE_FRIENDS_TABLE, userId, firstName, lastName, imageURL, gender);
    }
    
    /**
     * The table argument must have the friends schema (friends or his_friends). user_id is a text
     * column, so a Long id such as 42 is stored as the text 42, which is why deleteFriend and
     * isFriendsWith match it with String values. Returns the new row id, or -1 when the insert
     * fails, for example when a not-null value is null.
     */
    public long insertFriend(String dbTable, Long userId, String firstName, String lastName, String imageURL, String gender) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_USER_ID, userId);
        initialValues.put(KEY_FIRST_NAME, firstName);
        initialValues.put(KEY_LAST_NAME, lastName);
        initialValues.put(KEY_IMAGE_URL, imageURL);
        initialValues.put(KEY_GENDER, gender);
        
        return mDb.insert(dbTable, null, initialValues);
    }
    
    public Cursor fetchAllHisFriends() {
        return fetchAllFriends(DATABASE_HIS_FRIENDS_TABLE);
    }
    
    public Cursor fetchAllFriends() {
        return fetchAllFriends(DATABASE_FRIENDS_TABLE);
    }

    private Cursor fetchAllFriends(String dbTable) {
        // No filter, so every row is returned, ordered by last name ascending.
        return mDb.query(dbTable, FRIENDS_COLUMN_KEYS, null, null, null, null, KEY_LAST_NAME);
    }
    
    // Delete all entries of the his_friends table
    public boolean deleteAllHisFriends() {
    	// Clears his_friends, the table insertHisFriend writes.
    	return deleteAllFriends(DATABASE_HIS_FRIENDS_TABLE);
    }
    
    // Delete all friends
    public boolean deleteAllFriends() {
    	// Both delete helpers return true only when at least one row was removed, so an already
    	// empty table gives false even though nothing failed.
    	return deleteAllFriends(DATABASE_FRIENDS_TABLE);
    }
    
    private boolean deleteAllFriends(String dbTable) {
    	return mDb.delete(dbTable, null, null) > 0;
    }
    
    // Remove friend by id
    public boolean deleteFriend(String userId) {
        // Removes every row of the friends table whose user_id equals the given text; his_friends
        // is not touched.
        return mDb.delete(DATABASE_FRIENDS_TABLE, KEY_USER_ID + " = ?", new String[] {String.valueOf(userId)}) > 0;
    }
    
    // Get number of friends you have
    public int countFriends() {
    	// Counts by loading the whole friends cursor and closing it right after reading getCount.
    	Cursor c = fetchAllFriends();
		int count = c.getCount();
		c.close();
		return count;
    }
    
    // Check if current logged in user is friends with supplied user
    public boolean isFriendsWith(User user) {
    	// With no login row, or before the database is open, checkIsLogin returns 0 and the friend
    	// lookup is skipped.
    	if (checkIsLogin() <= 0)
    		return false;
    	// The user id is turned to text because friends.user_id is a text column holding the id's
    	// text form.
    	Cursor cursor = mDb.query(DATABASE_FRIENDS_TABLE, FRIENDS_COLUMN_KEYS, KEY_USER_ID + " = ?",
    			new String[] {String.valueOf(user.getUserId())}, null, null, null);
    	boolean isFriend = false;
    	// Any matching row makes the user a friend; the row's contents are not read.
    	if (cursor != null && cursor.moveToFirst()) 
            isFriend = true;
        else
        	isFriend = false;
    	cursor.close();
    	return isFriend;
    }
    
    
    // USER FRIEND REQUESTS
    
    public long insertFriendRequest(Long requestId, String firstName, String lastName, String caption, String audioURL, Long dateCreated) {
        // request_id is a text column, so a Long such as 42 is stored as the text 42;
        // deleteFriendRequest("42") and fetchFriendRequest(42L) both bind that same text and match
        // the row.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_REQUEST_ID, requestId);
        initialValues.put(KEY_FIRST_NAME, firstName);
        initialValues.put(KEY_LAST_NAME, lastName);
        initialValues.put(KEY_CAPTION, caption);
        initialValues.put(KEY_AUDIO_URL, audioURL);
        initialValues.put(KEY_DATE_CREATED, dateCreated);

        return mDb.insert(DATABASE_FRIEND_REQUESTS_TABLE, null, initialValues);
    }
    
    public boolean deleteFriendRequest(String requestId) {
        return mDb.delete(DATABASE_FRIEND_REQUESTS_TABLE, KEY_REQUEST_ID+"=?", new String[] {String.valueOf(requestId)}) > 0;
    }
    
    public boolean deleteAllFriendRequests() {
    	return mDb.delete(DATABASE_FRIEND_REQUESTS_TABLE, null, null) > 0;
    }

    public Cursor fetchAllFriendRequests() {
    	// No order clause, so rows come back in the table's scan order.
    	return mDb.query(DATABASE_FRIEND_REQUESTS_TABLE, FRIEND_REQUESTS_COLUMN_KEYS, null, null, null, null, null);
    }
    
    public Cursor fetchFriendRequest(Long requestId) throws SQLException {
    	// Filters on request_id using the id's text form, matching how insertFriendRequest stored
    	// it.
    	Cursor cursor = mDb.query(true, DATABASE_FRIEND_REQUESTS_TABLE, FRIEND_REQUESTS_COLUMN_KEYS, KEY_REQUEST_ID+"=?",
    			new String[] {String.valueOf(requestId)}, null, null, null, null);

    	if (cursor != null) {
    		// Positions the cursor on the first match so the caller can read it directly; when
    		// nothing matches, moveToFirst returns false and the cursor is empty, so the caller
    		// must check getCount before reading and must close it.
    		cursor.moveToFirst();
    	}
    	return cursor;
    }
    
    public int countFriendRequests() {
    	Cursor c = fetchAllFriendRequests();
		int count = c.getCount();
		c.close();
		return count;
    }
    
    
    // USER FACE RESPONSES
    
    public long createPublicResponse(FaceResponse response) {
    	return createResponse(DATABASE_PUBLIC_RESPONSES_TABLE, response);
    }
    
    public long createMyResponse(FaceResponse response) {
    	return createResponse(DATABASE_MY_RESPONSES_TABLE, response);
    }
    
    public long createHisResponse(FaceResponse response) {
    	return createResponse(DATABASE_HIS_RESPONSES_TABLE, response);
    }
    
    public long createMessageResponse(FaceResponse response) {
    	return createResponse(DATABASE_MESSAGE_RESPONSES_TABLE, response);
    }
    
    public long createResponse(FaceResponse response) {
    	return createResponse(DATABASE_RESPONSES_TABLE, response);
    }
    
    /**
     * Writes one FaceResponse into any of the five response tables. The date string is converted
     * to a long through DateUtil before storing, and is_new holds the flag that
     * refreshStatusNewResponseStatus later compares with 1. Returns the new row id, or -1 when a
     * not-null column receives null.
     */
    private long createResponse(String table, FaceResponse faceResponse) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_RESPONSE_ID, faceResponse.getId());
        initialValues.put(KEY_STATUS_ID, faceResponse.getStatusId());
        initialValues.put(KEY_USER_ID, faceResponse.getUserId());
        initialValues.put(KEY_FIRST_NAME, faceResponse.getFirstName());
        initialValues.put(KEY_LAST_NAME, faceResponse.getLastName());
        initialValues.put(KEY_DATE_CREATED, DateUtil.convertStringDateToLong(faceResponse.getDateCreated()));
        initialValues.put(KEY_AUDIO_URL, faceResponse.getAudioURL());
        initialValues.put(KEY_CAPTION, faceResponse.getCaption());
        initialValues.put(KEY_IS_NEW, faceResponse.isNew());
        initialValues.put(KEY_GENDER, faceResponse.getGender());
        initialValues.put(KEY_IMAGE_URL, faceResponse.getImageURL());
        initialValues.put(KEY_QUICK_URL, faceResponse.getQuickURL());
        
        return mDb.insert(table, null, initialValues);
    }
    
    public Cursor fetchPublicFaceResponses(String statusId) {
    	return fetchFaceResponses(DATABASE_PUBLIC_RESPONSES_TABLE, statusId);
    }
    
    public Cursor fetchMyFaceResponses(String statusId) {
    	return fetchFaceResponses(DATABASE_MY_RESPONSES_TABLE, statusId);
    }
    
    public Cursor fetchHisFaceResponses(String statusId) {
    	return fetchFaceResponses(DATABASE_HIS_RESPONSES_TABLE, statusId);
    }
    
    public Cursor fetchMessageFaceResponses(String statusId) {
    	return fetchFaceResponses(DATABASE_MESSAGE_RESPONSES_TABLE, statusId);
    }
    
    public Cursor fetchFaceResponses(String statusId) {
    	return fetchFaceResponses(DATABASE_RESPONSES_TABLE, statusId);
    }
    
    private Cursor fetchFaceResponses(String table, String statusId) {
    	// Returns every response whose status_id equals the given id, with no ordering; the caller
    	// closes the cursor.
    	return mDb.query(table, RESPONSES_COLUMN_KEYS, KEY_STATUS_ID + " = ?", new String[] {String.valueOf(statusId)}, null, null, null);
    }
    
	public boolean deleteAllPublicFaceResponses() {
    	return deleteAllFaceResponses(DATABASE_PUBLIC_RESPONSES_TABLE);
    }
    
    public boolean deleteAllMyFaceResponses() {
    	return deleteAllFaceResponses(DATABASE_MY_RESPONSES_TABLE);
    }
    
    public boolean deleteAllHisFaceResponses() {
    	return deleteAllFaceResponses(DATABASE_HIS_RESPONSES_TABLE);
    }
    
    public boolean deleteAllFaceResponses() {
    	return deleteAllFaceResponses(DATABASE_RESPONSES_TABLE);
    }
    
    public boolean deleteAllMessageResponses() {
    	return deleteAllFaceResponses(DATABASE_MESSAGE_RESPONSES_TABLE);
    }
    
    private boolean deleteAllFaceResponses(String table) {
    	// Returns true only when at least one row was deleted; an empty table gives false.
    	return mDb.delete(table, null, null) > 0;
    }
    
    public boolean deleteResponse(String responseId) {
    	return deleteResponse(DATABASE_RESPONSES_TABLE, responseId);
    }
    
    public boolean deletePublicResponse(String responseId) {
    	return deleteResponse(DATABASE_PUBLIC_RESPONSES_TABLE, responseId);
    }
    
    public boolean deleteMyResponse(String responseId) {
    	return deleteResponse(DATABASE_MY_RESPONSES_TABLE, responseId);
    }
    
    private boolean deleteResponse(String dbTable, String responseId) {
        // Deletes every row in the chosen table whose response_id matches.
        return mDb.delete(dbTable, KEY_RESPONSE_ID+"=?", new String[] {String.valueOf(responseId)}) > 0;
    }
    
    public void faceResponseViewed(String statusId, String responseId) {
    	// Each viewed wrapper pairs a status table with the response table of the same family, so
    	// the recomputed flag lands in the table that lists that status.
    	faceResponseViewed(DATABASE_STATUSES_TABLE, DATABASE_RESPONSES_TABLE, statusId, responseId);
    }

    public void messageViewed(FaceMessage message) {
    	ContentValues args = new ContentValues();
    	args.put(KEY_HAS_READ, 1);  // 1 - has read
        // Matches on status_id because createMessage stores the message id there; only has_read
        // changes, and has_new_responses is left as it was.
        mDb.update(DATABASE_MESSAGES_TABLE, args, KEY_STATUS_ID + " = ?", new String[] {String.valueOf(message.getId())});
    }

    public void facePublicResponseViewed(String statusId, String responseId) {
    	faceResponseViewed(DATABASE_PUBLIC_STATUSES_TABLE, DATABASE_PUBLIC_RESPONSES_TABLE, statusId, responseId);
    }

    public void faceMessageResponseViewed(String statusId, String responseId) {
    	faceResponseViewed(DATABASE_MESSAGES_TABLE, DATABASE_MESSAGE_RESPONSES_TABLE, statusId, responseId);
    }
    
    public void faceMyResponseViewed(String statusId, String responseId) {
    	faceResponseViewed(DATABASE_MY_STATUSES_TABLE, DATABASE_MY_RESPONSES_TABLE, statusId, responseId);
    }

    public void faceHisResponseViewed(String statusId, String responseId) {
    	faceResponseViewed(DATABASE_HIS_STATUSES_TABLE, DATABASE_HIS_RESPONSES_TABLE, statusId, responseId);
    }

    /**
     * The order matters: is_new is cleared first so the recount below no longer sees the viewed
     * response as new. The update matches response_id across the whole response table, not only
     * rows of statusId, so statusId must be the status this response belongs to or the wrong
     * status flag is recomputed.
     */
    private void faceResponseViewed(String statusTable, String responseTable, String statusId, String responseId) {
    	ContentValues args = new ContentValues();
    	args.put(KEY_IS_NEW, 0);  // 0 - is no longer new
        mDb.update(responseTable, args, KEY_RESPONSE_ID + " = ?", new String[] {String.valueOf(responseId)});
        refreshStatusNewResponseStatus(statusTable, responseTable, statusId);
    }

    /**
     * Recomputes a status's has_new_responses from its responses' is_new flags. Example: responses
     * with is_new 0, 1, 0 stop the scan at the second row and set the flag to 1; responses all at
     * 0 set it to 0.
     */
    private void refreshStatusNewResponseStatus(String statusTable, String responseTable, String statusId) {
    	boolean hasNewResponse = false;
    	Cursor responsesCursor = fetchFaceResponses(responseTable, statusId);
    	// When the status has no responses at all, the loop and the update are both skipped, so
    	// the status keeps whatever has_new_responses value it already had.
    	if (responsesCursor != null && responsesCursor.moveToFirst()) {
    		do {
    			// Reads is_new by name, which works because RESPONSES_COLUMN_KEYS includes it;
    			// only the exact value 1 counts as new.
    			boolean isNew = responsesCursor.getInt(responsesCursor.getColumnIndex(KEY_IS_NEW)) == 1;
    			
    			if (isNew) {
    				hasNewResponse = true;
    				break;  // Found a face response that is not viewed yet
    			}
    		} while (responsesCursor.moveToNext());
    		
    		ContentValues hasNewResponseValue = new ContentValues();
    		hasNewResponseValue.put(KEY_HAS_NEW_RESPONSES, hasNewResponse ? 1 : 0);
    		// Updates every row of the status table that carries this status_id.
    		mDb.update(statusTable, hasNewResponseValue, KEY_STATUS_ID + " = ?", new String[] {String.valueOf(statusId)});
    	}
    	responsesCursor.close();
	}

    
    // USER FACE STATUSES
    
    public long createPublicStatus(FaceStatus status) {
    	return createStatus(DATABASE_PUBLIC_STATUSES_TABLE, status);
    }
    
    public long createMyStatus(FaceStatus status) {
    	return createStatus(DATABASE_MY_STATUSES_TABLE, status);
    }

    public long createHisStatus(FaceStatus status) {
    	return createStatus(DATABASE_HIS_STATUSES_TABLE, status);
    }
    
	public long createStatus(FaceStatus status) {
    	return createStatus(DATABASE_STATUSES_TABLE, status);
    }
    
	/**
	 * Writes one FaceStatus into one of the four status tables. The messages table cannot go
	 * through here, because its not-null has_read and recipient columns would be missing and
	 * insert would return -1; createMessage fills them.
	 */
	private long createStatus(String table, FaceStatus status) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_STATUS_ID, status.getId());
        initialValues.put(KEY_USER_ID, status.getUserId());
        initialValues.put(KEY_FIRST_NAME, status.getFirstName());
        initialValues.put(KEY_LAST_NAME, status.getLastName());
        initialValues.put(KEY_DATE_CREATED, DateUtil.convertStringDateToLong(status.getDateCreated()));
        initialValues.put(KEY_AUDIO_URL, status.getAudioURL());
        initialValues.put(KEY_CAPTION, status.getCaption());
        initialValues.put(KEY_HAS_NEW_RESPONSES, status.isHasNewResponses());
        initialValues.put(KEY_GENDER, status.getGender());
        initialValues.put(KEY_IMAGE_URL, status.getImageURL());
        initialValues.put(KEY_ALLOW_PUBLIC_RESPONSES, status.isPublicResponses());
        initialValues.put(KEY_TYPE, status.getType());
        initialValues.put(KEY_QUICK_URL, status.getQuickURL());
        
        return mDb.insert(table, null, initialValues);
    }
	
	/**
	 * Same mapping as createStatus plus has_read and the two recipient names; the message id goes
	 * into status_id, which messageViewed and the message response methods later match against.
	 */
	public long createMessage(FaceMessage message) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_STATUS_ID, message.getId());
        initialValues.put(KEY_USER_ID, message.getUserId());
        initialValues.put(KEY_FIRST_NAME, message.getFirstName());
        initialValues.put(KEY_LAST_NAME, message.getLastName());
        initialValues.put(KEY_DATE_CREATED, DateUtil.convertStringDateToLong(message.getDateCreated()));
        initialValues.put(KEY_AUDIO_URL, message.getAudioURL());
        initialValues.put(KEY_CAPTION, message.getCaption());
        initialValues.put(KEY_HAS_NEW_RESPONSES, message.isHasNewResponses());
        initialValues.put(KEY_GENDER, message.getGender());
        initialValues.put(KEY_IMAGE_URL, message.getImageURL());
        initialValues.put(KEY_ALLOW_PUBLIC_RESPONSES, message.isPublicResponses());
        initialValues.put(KEY_TYPE, message.getType());
        initialValues.put(KEY_QUICK_URL, message.getQuickURL());
        initialValues.put(KEY_HAS_READ, message.isRead());
        initialValues.put(KEY_RECIPIENT_FIRST_NAME, message.getRecipientFirstName());
        initialValues.put(KEY_RECIPIENT_LAST_NAME, message.getRecipientLastName());
        return mDb.insert(DATABASE_MESSAGES_TABLE, null, initialValues);
    }
    
    public Cursor fetchLatestStatuses(Integer limit) {
    	// Newest first by the stored long date, capped at limit rows; limit must be non-null
    	// because it is turned into the LIMIT text, and a limit of 10 returns at most the 10
    	// newest statuses.
    	return mDb.query(DATABASE_STATUSES_TABLE, STATUSES_COLUMN_KEYS, null, null, null, null, KEY_DATE_CREATED + " desc", limit.toString());
    }

    public Cursor fetchLatestPublicStatuses(Integer limit) {
    	return mDb.query(DATABASE_PUBLIC_STATUSES_TABLE, STATUSES_COLUMN_KEYS, null, null, null, null, KEY_DATE_CREATED + " desc", limit.toString());
    }
    
    public Cursor fetchAllPublicStatuses() {
    	return fetchAllStatuses(DATABASE_PUBLIC_STATUSES_TABLE);
    }
    
    public Cursor fetchAllStatuses() {
    	return fetchAllStatuses(DATABASE_STATUSES_TABLE);
    }
    
    public Cursor fetchAllMyStatuses() {
    	return fetchAllStatuses(DATABASE_MY_STATUSES_TABLE);
    }
    
    public Cursor fetchAllHisStatuses() {
    	return fetchAllStatuses(DATABASE_HIS_STATUSES_TABLE);
    }

	// Position (newest first) of the first status with new responses, or -1 if there is none
    public int fetchLatestStatusIndexWithNewResponses() {
    	return fetchLatestStatusIndexWithNewResponses(DATABASE_STATUSES_TABLE);
    }
    
    public int fetchLatestMyStatusIndexWithNewResponses() {
    	return fetchLatestStatusIndexWithNewResponses(DATABASE_MY_STATUSES_TABLE);
    }
    
    public int fetchLatestHisStatusIndexWithNewResponses() {
    	return fetchLatestStatusIndexWithNewResponses(DATABASE_HIS_STATUSES_TABLE);
    }
    
    public int fetchLatestMessageIndexWithNewResponses() {
    	return fetchLatestStatusIndexWithNewResponses(DATABASE_MESSAGES_TABLE);
    }
    
    /**
     * Walks the table in the same newest-first order fetchAllStatuses gives the screens and
     * returns the zero-based position of the first flagged row. Example: flags 0, 0, 1 make index
     * go -1 to 0, 1, 2, and 2 is returned; with no flagged row the result is -1.
     */
    private int fetchLatestStatusIndexWithNewResponses(String table) {
    	Cursor c = fetchAllStatuses(table);
    	int index = -1;
    	if (c != null) {
        	// A fresh cursor sits before the first row, so moveToNext visits every row starting
        	// with the newest.
        	while (c.moveToNext()) {
        		index++;
        		// getColumnIndexOrThrow fails loudly if the projection lost the column; messages
        		// has it too, which lets the message variant reuse this scan.
        		int columnIndex = c.getColumnIndexOrThrow(KEY_HAS_NEW_RESPONSES);
				boolean hasNewResponses = c.getInt(columnIndex) == 1; 
				if (hasNewResponses) {
					// Closed here because the early return skips the close after the loop.
					c.close();
        			return index;
				}
        	}
        	c.close();
    	}
    	
    	return -1;
    }
    
    public Cursor fetchAllMessages() {
    	// Lists the messages-only columns explicitly, since STATUSES_COLUMN_KEYS lacks them; rows
    	// come newest first.
    	return mDb.query(DATABASE_MESSAGES_TABLE, 
    			new String[]{KEY_ROWID, KEY_STATUS_ID, KEY_USER_ID, KEY_FIRST_NAME, KEY_LAST_NAME, KEY_CAPTION, KEY_AUDIO_URL, KEY_DATE_CREATED, KEY_HAS_NEW_RESPONSES, KEY_GENDER, KEY_IMAGE_URL, KEY_ALLOW_PUBLIC_RESPONSES, KEY_TYPE, KEY_QUICK_URL, KEY_HAS_READ, KEY_RECIPIENT_FIRST_NAME, KEY_RECIPIENT_LAST_NAME}, 
    			null, null, null, null, KEY_DATE_CREATED + " desc");
    }
    
    private Cursor fetchAllStatuses(String table) {
    	// Newest first; the index returned by fetchLatestStatusIndexWithNewResponses is a position
    	// in this same order.
    	return mDb.query(table, STATUSES_COLUMN_KEYS, null, null, null, null, KEY_DATE_CREATED + " desc");
    }
    
    private Cursor fetchStatusesWithNewResponses(String table) {
    	// No ordering because the only callers need just the row count of flagged statuses.
    	return mDb.query(table, STATUSES_COLUMN_KEYS, KEY_HAS_NEW_RESPONSES + " = 1", null, null, null, null);
    }
    
    /**
     * Counts statuses in the main statuses table whose has_new_responses is 1, closing the cursor
     * after reading the count.
     */
    public int countFacesWithNewResponses() {
    	Cursor c = fetchStatusesWithNewResponses(DATABASE_STATUSES_TABLE);
		int count = c.getCount();
		c.close();
		return count;
    }
    
    public int countMyFacesWithNewResponses() {
    	Cursor c = fetchStatusesWithNewResponses(DATABASE_MY_STATUSES_TABLE);
		int count = c.getCount();
		c.close();
		return count;
    }
    
    public Long fetchMyStatusUserId() {
    	return fetchStatusUserId(DATABASE_MY_STATUSES_TABLE);
    }
    
    public Long fetchHisStatusUserId() {
    	return fetchStatusUserId(DATABASE_HIS_STATUSES_TABLE);
    }

    private Long fetchStatusUserId(String table) throws SQLException {
    	// Limit 1 with no order clause, so the user id comes from the first row in scan order,
    	// which is not necessarily the newest status.
    	Cursor cursor = mDb.query(true, table, STATUSES_COLUMN_KEYS, null, null, null, null, null, "1");
		Long userId = null;
    	if (cursor != null && cursor.moveToFirst()) {
			userId = cursor.getLong(cursor.getColumnIndex(KEY_USER_ID));
    		cursor.close();
    	} else {
    		// An empty table gives 0, so 0 means no status is cached.
    		userId = 0L;
    		cursor.close();
    	}
		return userId;
    }
	
	public boolean deleteAllMessages() {
		// Messages reuse the status delete helper because a delete needs only the table name.
		return deleteAllStatuses(DATABASE_MESSAGES_TABLE);
	}
    
    public boolean deleteAllPublicStatuses() {
    	return deleteAllStatuses(DATABASE_PUBLIC_STATUSES_TABLE);
    }
    
    public boolean deleteAllMyStatuses() {
    	return deleteAllStatuses(DATABASE_MY_STATUSES_TABLE);
    }
    
    public boolean deleteAllHisStatuses() {
    	return deleteAllStatuses(DATABASE_HIS_STATUSES_TABLE);
    }
    
    public boolean deleteAllStatuses() {
    	return deleteAllStatuses(DATABASE_STATUSES_TABLE);
    }
    
    private boolean deleteAllStatuses(String table) {
    	return mDb.delete(table, null, null) > 0;
    }
    
    public boolean deleteStatus(String statusId) {
    	return deleteStatus(DATABASE_STATUSES_TABLE, statusId);
    }
    
    public boolean deletePublicStatus(String publicStatusId) {
    	return deleteStatus(DATABASE_PUBLIC_STATUSES_TABLE, publicStatusId);
    }
    
    public boolean deleteMyStatus(String myStatusId) {
    	return deleteStatus(DATABASE_MY_STATUSES_TABLE, myStatusId);
    }
    
    private boolean deleteStatus(String dbTable, String statusId) {
        // Removes every row in the chosen table whose status_id matches; responses stored for that
        // status are left in their own tables.
        return mDb.delete(dbTable, KEY_STATUS_ID+"=?", new String[] {String.valueOf(statusId)}) > 0;
    }
    
    
    // USER LOGIN
    
    public Long checkIsLogin() {
    	// mDb is null only when open has not run; returning 0 here reports that as logged out
    	// instead of failing on the query.
    	if (mDb == null) 
	    	return 0L;
    	
		// Reads the first login row; loginUser keeps at most one.
		Cursor cursor = mDb.query(true, DATABASE_LOGIN_TABLE, LOGIN_COLUMN_KEYS, null, null, null,
			    null, null, null);
		
		Long userId = null;
    	if (cursor != null && cursor.moveToFirst()) {
			// Returns the stored user id, or 0 when there is no row; isFriendsWith treats any
			// value of 0 or below as logged out.
			userId = cursor.getLong(cursor.getColumnIndex(KEY_USER_ID));
    		cursor.close();
    	} else {
    		userId = 0L;
    		cursor.close();
    	}
		return userId;
    }
    
    public String getLoginUserPassword() {
    	Cursor cursor = mDb.query(true, DATABASE_LOGIN_TABLE, LOGIN_COLUMN_KEYS, null, null, null,
			    null, null, null);
      
    	if (cursor != null && cursor.moveToFirst()) {
    		// Returns the password text exactly as loginUser or updateLoginUser stored it, or null
    		// when no one is logged in.
    		String password = cursor.getString(
    				cursor.getColumnIndex(KEY_PASSWORD));
    		cursor.close();
    		return password;
	    } else {
	    	cursor.close();
	    	return null;
	    }
    }
    
    public User getLoginUser() {
    	Cursor cursor = mDb.query(true, DATABASE_LOGIN_TABLE, LOGIN_COLUMN_KEYS, null, null, null,
			    null, null, null);
      
    	if (cursor != null && cursor.moveToFirst()) {
    		User user = new User();
    		// Builds a User from the single login row, reading the integer user id back as text.
    		user.setUserId(cursor.getString(
    				cursor.getColumnIndex(KEY_USER_ID)));
    		user.setFirstName(cursor.getString(
    				cursor.getColumnIndex(KEY_FIRST_NAME)));
    		user.setLastName(cursor.getString(
    				cursor.getColumnIndex(KEY_LAST_NAME)));
    		user.setEmail(cursor.getString(
    				cursor.getColumnIndex(KEY_EMAIL)));
    		user.setPassword(cursor.getString(
    				cursor.getColumnIndex(KEY_PASSWORD)));
    		user.setGender(cursor.getString(
    				cursor.getColumnIndex(KEY_GENDER)));
    		cursor.close();
    		return user;
	    } else {
	    	cursor.close();
	    	// Null means no login row exists.
	    	return null;
	    }
    }
    
    public void loginUser(User user, String password) {
    	// Deleting first keeps the login table to a single row, so a new login replaces the
    	// previous user rather than adding a second one.
    	mDb.delete(DATABASE_LOGIN_TABLE, null, null);
        ContentValues initialValues = new ContentValues();
        // The password comes from the separate argument, not from the User object, and is stored
        // as given; every value put here must be non-null because each login column is declared
        // not null.
        initialValues.put(KEY_USER_ID, user.getUserId());
        initialValues.put(KEY_PASSWORD, password);
        initialValues.put(KEY_FIRST_NAME, user.getFirstName());
        initialValues.put(KEY_LAST_NAME, user.getLastName());
        initialValues.put(KEY_EMAIL, user.getEmail());
        initialValues.put(KEY_GENDER, user.getGender());

        mDb.insert(DATABASE_LOGIN_TABLE, null, initialValues);
    }
    
    public void updateLoginUser(String password, String firstName, String lastName, String email) {
    	ContentValues args = new ContentValues();
    	// A null password keeps the stored one; first name, last name and email are written every
    	// time and must be non-null because those columns are not null.
    	if (password != null) {
    		args.put(KEY_PASSWORD, password);
    	} 		
		args.put(KEY_FIRST_NAME, firstName);
		args.put(KEY_LAST_NAME, lastName);
		args.put(KEY_EMAIL, email);
        
    	// No where clause, so the single login row is updated; when no one is logged in the update
    	// changes nothing.
    	mDb.update(DATABASE_LOGIN_TABLE, args, null, null);
    }
    
    
    // USER SETTIGNS
    
    public UserSettings readUserSettings() {
    	// Reads the first settings row; updateUserSettings keeps at most one.
    	Cursor cursor = mDb.query(true, DATABASE_SETTINGS_TABLE,
		        new String[] {KEY_ROWID, KEY_SHOW_PUBLIC_FACES, KEY_WIDGET_FACE_TYPE, KEY_EMAIL_FACE_RESPONSES, 
    				KEY_EMAIL_FRIEND_REQUESTS, KEY_SHARE_ENABLED_TWITTER, KEY_SHARE_TOKEN_TWITTER, KEY_SHARE_SECRET_TWITTER,
    				KEY_SHARE_ENABLED_FACEBOOK, KEY_SHARE_TOKEN_FACEBOOK}, null, null, null,
			    null, null, null);
		UserSettings settings;
      
    	if (cursor != null && cursor.moveToFirst()) {
    		settings = new UserSettings();
    		// Boolean settings are read as integers, and only the value 1 counts as true.
    		settings.setPublicFacesVisible(cursor.getInt(
    				cursor.getColumnIndex(KEY_SHOW_PUBLIC_FACES)) == 1);
    		settings.setEmailFaceResponses(cursor.getInt(
    				cursor.getColumnIndex(KEY_EMAIL_FACE_RESPONSES)) == 1);
    		settings.setEmailFriendRequests(cursor.getInt(
    				cursor.getColumnIndex(KEY_EMAIL_FRIEND_REQUESTS)) == 1);
    		// FaceType.valueOf throws IllegalArgumentException when the stored text is not one of
    		// the enum's constant names.
    		settings.setWidgetFaceType(UserSettings.FaceType.valueOf(cursor.getString(
    				cursor.getColumnIndex(KEY_WIDGET_FACE_TYPE))));
    		settings.setTwitterEnabled(cursor.getInt(
    				cursor.getColumnIndex(KEY_SHARE_ENABLED_TWITTER)) == 1);
    		settings.setTwitterToken(cursor.getString(
    				cursor.getColumnIndex(KEY_SHARE_TOKEN_TWITTER)));
    		settings.setTwitterTokenSecret(cursor.getString(
    				cursor.getColumnIndex(KEY_SHARE_SECRET_TWITTER)));
    		settings.setFacebookEnabled(cursor.getInt(
    				cursor.getColumnIndex(KEY_SHARE_ENABLED_FACEBOOK)) == 1);
    		settings.setFacebookToken(cursor.getString(
    				cursor.getColumnIndex(KEY_SHARE_TOKEN_FACEBOOK)));
    		cursor.close();
	    } else {
	    	// With no settings row this returns a new UserSettings holding its own defaults;
	    	// isUserSettingsBlank is how a caller tells the two cases apart.
	    	settings = new UserSettings();
	    	cursor.close();
	    }
    	
    	return settings;
    }
    
    public boolean isUserSettingsBlank() {
    	// The settings table counts as blank only when it has no row at all; the values in an
    	// existing row are not inspected.
    	Cursor cursor = mDb.query(true, DATABASE_SETTINGS_TABLE,
		        new String[] {KEY_ROWID, KEY_SHOW_PUBLIC_FACES, KEY_WIDGET_FACE_TYPE, KEY_EMAIL_FACE_RESPONSES, 
    				KEY_EMAIL_FRIEND_REQUESTS}, null, null, null,
			    null, null, null);
		boolean isBlank;
      
    	if (cursor != null && cursor.moveToFirst()) {
    		isBlank = false;
    		cursor.close();
	    } else {
    		isBlank = true;
	    	cursor.close();
	    }
    	return isBlank;
    }
    
    public boolean deleteUserSettings() {
    	return mDb.delete(DATABASE_SETTINGS_TABLE, null, null) > 0;
    }
    
    public void updateUserSettings(UserSettings settings) {
    	ContentValues args = new ContentValues();
    	// getWidgetFaceType must return a non-null value here, since toString is called on it and
    	// the column is not null.
    	args.put(KEY_WIDGET_FACE_TYPE, settings.getWidgetFaceType().toString());
		args.put(KEY_SHOW_PUBLIC_FACES, settings.isPublicFacesVisible());
		args.put(KEY_EMAIL_FACE_RESPONSES, settings.isEmailFaceResponses());
		args.put(KEY_EMAIL_FRIEND_REQUESTS, settings.isEmailFriendRequests());
		args.put(KEY_SHARE_ENABLED_TWITTER, settings.isTwitterEnabled());
		args.put(KEY_SHARE_TOKEN_TWITTER, settings.getTwitterToken());
		args.put(KEY_SHARE_SECRET_TWITTER, settings.getTwitterTokenSecret());
		args.put(KEY_SHARE_ENABLED_FACEBOOK, settings.isFacebookEnabled());
		args.put(KEY_SHARE_TOKEN_FACEBOOK, settings.getFacebookToken());
		
		// Delete then insert replaces the whole row, so every setting is rewritten from the given
		// object, including tokens that become null when the object holds none.
		mDb.delete(DATABASE_SETTINGS_TABLE, null, null);
		mDb.insert(DATABASE_SETTINGS_TABLE, null, args);
    }
    
    
    // LOGOUT USER
    
    public void logoutUser() {
    	// Empties all sixteen tables but keeps the schema, unlike onUpgrade which drops and
    	// recreates them; settings and search results are cleared along with the login row.
    	mDb.delete(DATABASE_LOGIN_TABLE, null, null);
    	mDb.delete(DATABASE_STATUSES_TABLE, null, null);
    	mDb.delete(DATABASE_SEARCH_RESULTS_TABLE, null, null);
    	mDb.delete(DATABASE_FRIEND_REQUESTS_TABLE, null, null);
    	mDb.delete(DATABASE_HIS_FRIENDS_TABLE, null, null);
    	mDb.delete(DATABASE_FRIENDS_TABLE, null, null);
    	mDb.delete(DATABASE_RESPONSES_TABLE, null, null);
    	mDb.delete(DATABASE_MY_RESPONSES_TABLE, null, null);
    	mDb.delete(DATABASE_PUBLIC_RESPONSES_TABLE, null, null);
    	mDb.delete(DATABASE_MY_STATUSES_TABLE, null, null);
    	mDb.delete(DATABASE_PUBLIC_STATUSES_TABLE, null, null);
    	mDb.delete(DATABASE_HIS_STATUSES_TABLE, null, null);
    	mDb.delete(DATABASE_HIS_RESPONSES_TABLE, null, null);
    	mDb.delete(DATABASE_MESSAGES_TABLE, null, null);
    	mDb.delete(DATABASE_MESSAGE_RESPONSES_TABLE, null, null);
    	mDb.delete(DATABASE_SETTINGS_TABLE, null, null);
    }
    
    
    // SEARCH RESULTS
    
    public void clearSearchResults() {
    	// insertSearchResult appends without checking for duplicates, so clearing first is what
    	// stops a repeated search from listing the same user twice.
    	mDb.delete(DATABASE_SEARCH_RESULTS_TABLE, null, null);
    }
    
	public void insertSearchResult(String userId, String firstName, String lastName, String facePath) {
    	ContentValues initialValues = new ContentValues();
        // userId arrives as text but the column is integer, so numeric text such as 42 is stored
        // as the integer 42.
        initialValues.put(KEY_USER_ID, userId);
        initialValues.put(KEY_FIRST_NAME, firstName);
        initialValues.put(KEY_LAST_NAME, lastName);
        initialValues.put(KEY_LATEST_FACE_PATH, facePath);

        mDb.insert(DATABASE_SEARCH_RESULTS_TABLE, null, initialValues);
	}
	
	public Cursor fetchSearchResults() {
		// Returns every search result row in scan order, with no sorting.
		Cursor cursor = mDb.query(true, DATABASE_SEARCH_RESULTS_TABLE, new String[] {KEY_ROWID, KEY_USER_ID,
				KEY_FIRST_NAME, KEY_LAST_NAME, KEY_LATEST_FACE_PATH}, null, null,
                null, null, null, null);
    	
    	// A non-empty result comes back already on its first row; an empty table gives null rather
    	// than an empty cursor, so callers must check for null and close the cursor they receive.
    	if (cursor != null && cursor.moveToFirst()) {
    		return cursor;
	    } else {
	    	cursor.close();
	    	return null;
	    }
    }
}
