package app.chatcache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.net.ServerConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for SQLite-backed chat caches, one table per instance.
 */
abstract class ChatCacheDatabase extends SQLiteOpenHelper {
    protected Context context;
    protected String tableName;
    protected String userId;
    public static String tableChats = "tblChats";
    public static String tableUsers = "tblUsers";
    public static String tableOverview = "tblOvervlew";
    public static String tableSent = "tblSent";

    protected int batchSize = 20;
    protected JSONObject columnIndexes = null;

    /**
     * prepare and create the database
     *
     * @param context context of application
     */
    public ChatCacheDatabase(Context context, String table) {
        // The table name is also the database file name, so each table lives in its own file at
        // schema version 5. Raising the version runs onUpgrade.
        super(context, table, null, 5);
        this.tableName = table;
        this.context = context;
        ServerConnection con = new ServerConnection(this.context);
        // userId is still null here, and it is passed as the second argument.
        this.userId = con.getString("user_id", this.userId);
    }

    /**
     * Returns true only if the row existed before the delete.
     */
    public boolean deleteById(long id) {
        if (existsById(id)) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(tableName, "id = ? ", new String[]{String.valueOf(id)});
            db.close();
            return true;
        }

        return false;
    }

    protected abstract ChatRecord fromJson(JSONObject jo);
    protected abstract ContentValues toContentValues(ChatRecord record);

    public boolean deleteRecord(ChatRecord record) {
        // Records with a null rowId are left alone.
        if (record.rowId != null) {
            return this.deleteById(record.rowId);
        }

        return false;
    }

    /**
     * Create database tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String tableSql = createTableSql();
        // A table name other than the four known names creates no table.
        if (tableSql == null) {
            return;
        }

        db.execSQL(tableSql);
    }

    private String createTableSql() {
        // The chats and sent tables share one schema.
        if (tableName.equals(tableChats) || tableName.equals(tableSent)) {
            return "CREATE TABLE " + tableName + " ( "
                    + "id" + " INTEGER PRIMARY KEY  , "
                    + "tmpId" + " INTEGER , "
                    + "msgFrom" + " INTEGER , "
                    + "msgTo" + " INTEGER , "
                    + "message" + " TEXT , "
                    + "msgType" + " VARCHAR(10) , "
                    + "encrypt" + " VARCHAR(2) , "
                    + "b64" + " VARCHAR(2) , "
                    + "timeSent" + " DATETIME , "
                    + "timeRec" + " DATETIME , "
                    + "archiv" + " INTEGER , "
                    + "file" + " VARCHAR(200)  ); ";
        }

        if (tableName.equals(tableOverview)) {
            return "CREATE TABLE " + tableOverview + " ( "
                    + "id" + " INTEGER PRIMARY KEY AUTOINCREMENT , "
                    + "encrypt" + " VARCHAR(2) , "
                    + "message" + " TEXT , "
                    + "timeSent" + " DATETIME  ); ";
        }

        if (tableName.equals(tableUsers)) {
            return "CREATE TABLE " + tableUsers + " ( "
                    + "id" + " INTEGER PRIMARY KEY AUTOINCREMENT , "
                    + "nick" + " VARCHAR(30) , "
                    + "nickOwn" + " VARCHAR(30) , " // own nickname
                    + "nickGroup" + " VARCHAR(30) , " // group nickname
                    + "gender" + " VARCHAR(1) , "
                    + "imgSrc" + " VARCHAR(10) , "
                    + "lastAct" + " DATETIME , "
                    + "distance" + " REAL , "
                    + "dob" + " DATETIME , "
                    + "famsta" + " VARCHAR(10) , " // family status
                    + "plz" + " VARCHAR(5) , "
                    + "city" + " VARCHAR(50)  ); ";
        }

        return null;
    }

    /**
     * handle database upgrade by rebuilding.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every schema change drops all cached rows of this table and recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);
    }

    /**
     * Map columnIndexes to accelerate column access
     *
     * @param cur cursor to read the column indexes from
     * @throws JSONException
     */
    protected void buildColumnMap(Cursor cur) throws JSONException {
        // The map is built from the first cursor seen and reused for later cursors, so all cursors
        // need the same column layout. A column the cursor lacks, such as friend, which no table
        // here defines, maps to -1.
        this.columnIndexes = new JSONObject();
        if (tableName.equals(tableUsers)) {
            columnIndexes.put("id", cur.getColumnIndex("id"));
            columnIndexes.put("nick", cur.getColumnIndex("nick"));
            columnIndexes.put("nickOwn", cur.getColumnIndex("nickOwn"));
            columnIndexes.put("nickGroup", cur.getColumnIndex("nickGroup"));
            columnIndexes.put("gender", cur.getColumnIndex("gender"));
            columnIndexes.put("imgSrc", cur.getColumnIndex("imgSrc"));
            columnIndexes.put("lastAct", cur.getColumnIndex("lastAct"));
            columnIndexes.put("distance", cur.getColumnIndex("distance"));
            columnIndexes.put("dob", cur.getColumnIndex("dob"));
            columnIndexes.put("famsta", cur.getColumnIndex("famsta"));
            columnIndexes.put("plz", cur.getColumnIndex("plz"));
            columnIndexes.put("city", cur.getColumnIndex("city"));
        } else {
            columnIndexes.put("id", cur.getColumnIndex("id"));
            columnIndexes.put("msgType", cur.getColumnIndex("msgType"));
            columnIndexes.put("msgFrom", cur.getColumnIndex("msgFrom"));
            columnIndexes.put("msgTo", cur.getColumnIndex("msgTo"));
            columnIndexes.put("message", cur.getColumnIndex("message"));
            columnIndexes.put("encrypt", cur.getColumnIndex("encrypt"));
            columnIndexes.put("b64", cur.getColumnIndex("b64"));
            columnIndexes.put("timeSent", cur.getColumnIndex("timeSent"));
            columnIndexes.put("timeRec", cur.getColumnIndex("timeRec"));
            columnIndexes.put("tmpId", cur.getColumnIndex("tmpId"));
            columnIndexes.put("file", cur.getColumnIndex("file"));
            columnIndexes.put("friend", cur.getColumnIndex("friend"));
            columnIndexes.put("archiv", cur.getColumnIndex("archiv"));

        }
    }

    /**
     * delete all records in current table.
     */
    public void clearAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(tableName, null, null);
        db.close();
    }

    /**
     * check if the current table has entries.
     *
     * @return boolean table has entries in cache
     */
    public boolean hasRows() {
        return this.countRows() > 0;
    }

    /**
     * Count rows in current table.
     *
     * @return int number of rows in cache
     */
    protected int countRows() {
        int cnt = 0;
        // Loads every row only to count them.
        String selectQuery = "SELECT  * FROM " + tableName;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null && !cursor.isClosed()) {
            cnt = cursor.getCount();
            cursor.close();
        }
        return cnt;
    }

    /**
     * Check for entry with id in cache.
     *
     * @param id id of the row to look for
     * @return boolean a row with this id is in the cache
     */
    protected boolean existsById(long id) {
        Cursor cur = this.queryById(id);
        boolean exists = (cur != null && !cur.isClosed() && cur.getCount() > 0);
        if (cur != null) cur.close();
        return exists;
    }

    /**
     * Create a ChatRecord from JSON and save it.
     */
    public ChatRecord saveFromJson(JSONObject object) {
        ChatRecord record = this.fromJson(object);
        this.saveRecord(record);
        return record;
    }

    /**
     * Save a ChatRecord.
     */
    public boolean saveRecord(ChatRecord record) {
        // Updates only when rowId is set and the row exists. Otherwise it inserts, even if the
        // record carries a rowId.
        return record.rowId != null && this.existsById(record.rowId)
                ? this.updateRecord(record)
                : this.insertRecord(record);
    }

    /**
     * Insert a ChatRecord if its id is absent.
     */
    public void saveIfAbsent(ChatRecord record) {
        // rowId must not be null: unboxing a null Long throws NullPointerException.
        if (!this.existsById(record.rowId)) {
            this.insertRecord(record);
        }
    }

    /**
     * Update a ChatRecord by the id in its values.
     */
    public boolean updateRecord(ChatRecord record) {
        // A null id makes updateValues take the row id from the "id" value and skip the existence
        // check.
        return this.updateValues(this.toContentValues(record), null);
    }

    /**
     * Update a row by explicit id.
     */
    public boolean updateRecordById(ChatRecord record, long id) {
        return this.updateValues(this.toContentValues(record), "" + id);
    }

    /**
     * Update a row by id.
     */
    protected boolean updateValues(ContentValues values, String rowId) {
        // rowId must parse as a long, or NumberFormatException is thrown. A missing row is logged
        // and returns false.
        if (rowId != null && !this.existsById(Long.parseLong(rowId))) {
            Log.e("ChatCacheDB", "Entry does not exists for ID " + rowId);
            return false;
        }

        String id = rowId == null ? values.getAsString("id") : rowId;

        SQLiteDatabase db = this.getWritableDatabase();
        // Returns true even if no row matched the id. A row already stored under a new id is
        // replaced by the updated one.
        db.updateWithOnConflict(tableName, values, "id = ? ", new String[]{id}, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();

        return true;
    }

    /**
     * Insert a ChatRecord.
     */
    public boolean insertRecord(ChatRecord record) {
        return this.insertValues(this.toContentValues(record));
    }

    protected boolean insertValues(ContentValues values) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Inserting Row; insert() returns the newly-created row's id.
        long ins = db.insert(tableName, null, values);
        db.close(); // Closing database connection

        // SQLiteDatabase.insert returns -1 on failure.
        if (ins == -1) {
            Log.e("ChatCacheDB", "Insert DB failed!!");
            return false;
        }

        return true;
    }

    protected Cursor queryById(long id) {
        // id is a long, so only digits and a minus sign can enter the query text.
        String query = "select * from " + tableName + " where id=" + id;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cur = db.rawQuery(query, null);
        // The cursor comes back positioned on its first row and still open.
        if (cur != null)
            cur.moveToFirst();

        return cur;
    }

    /**
     * Look up the column index for a column name.
     *
     * @param cursor cursor to read the column indexes from
     * @return int column index, or -1 if it is unknown
     */
    protected int getMappedIndex(Cursor cursor, String name) {

        int index = -1;
        try {
            if (this.columnIndexes == null)
                this.buildColumnMap(cursor);

            // Names absent from the map yield -1, and so do columns the cursor lacked.
            if (!this.columnIndexes.isNull(name)) {
                index = this.columnIndexes.getInt(name);
            }
        } catch (JSONException e) {
            // JSON errors are logged and give -1 instead of propagating.
            Log.e("ChatCacheDB", "Index error: " + e.getMessage());
        }

        return index;
    }
}
