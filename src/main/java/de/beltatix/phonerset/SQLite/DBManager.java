/*
 * Wraps one writable SQLite connection for two tables, a device list and an audio codec list,
 * whose schema DatabaseHelper defines. A caller builds the manager with a Context, calls open() to
 * get the database, then uses the insert, update, search, fetch and delete methods, which all act
 * on the shared sqLiteDatabase field, and finally calls close(). Numeric workplace and port
 * arguments are stored as decimal strings in TEXT columns. The search methods convert their int
 * arguments the same way, so equality matching lines up.
 */
package de.beltatix.phonerset.SQLite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBManager {
    public static final String TAG = "DBManager";
    /**
     * Null until open() runs, and every query method dereferences it, so calling any of them
     * before open() or after close() fails.
     */
    private SQLiteDatabase sqLiteDatabase;
    private final Context context;

    public DBManager(Context c) {
        context = c;
    }

    /**
     * Creates a new DatabaseHelper on each call, which creates both tables on first use of the
     * database file. It returns this, so construction and opening can be chained.
     */
    public DBManager open() throws SQLException {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        sqLiteDatabase = databaseHelper.getWritableDatabase();
        return this;
    }

    public void close() throws SQLException {
        sqLiteDatabase.close();
    }

    /* *************************

         Insert Device into SQLite database

    *************************/
    public void insertDevice(String name, String ip_address, int wp, int control_port) {

        ContentValues cv = new ContentValues();
        cv.put(DatabaseHelper.NAME, name);
        cv.put(DatabaseHelper.IP_ADDR, ip_address);
        // wp and control_port are stored as text, e.g. 12 becomes "12". This matches the TEXT
        // column types and the string comparison in searchDeviceWP and searchDevicePort.
        cv.put(DatabaseHelper.LOCATION, String.valueOf(wp));
        cv.put(DatabaseHelper.CONTROL_PORT, String.valueOf(control_port));
        // The insert result, the new row id or -1 on failure, is discarded, so callers cannot tell
        // whether the row was added.
        sqLiteDatabase.insert(DatabaseHelper.DEVICE_LIST_TABLE, null, cv);
    }

    /* *************************

         update Device on SQLite database

    *************************/
    public void updateDevice(long rowId, String name, String ip_address, int wp, int control_port) {

        ContentValues cv = new ContentValues();
        cv.put(DatabaseHelper.NAME, name);
        cv.put(DatabaseHelper.IP_ADDR, ip_address);
        cv.put(DatabaseHelper.LOCATION, String.valueOf(wp));
        cv.put(DatabaseHelper.CONTROL_PORT, String.valueOf(control_port));
        // The long row id is concatenated into the where clause, giving e.g. "_id = 7". If no row
        // has that id, nothing changes and nothing is reported.
        sqLiteDatabase.update(DatabaseHelper.DEVICE_LIST_TABLE, cv, DatabaseHelper.ID + " = " + rowId, null);
    }

    /* *************************

         Fetch Devices records from SQLite database

    *************************/
    public Cursor fetchDevice() {

        // Projects every device column with no filter, grouping or ordering.
        String[] columns = new String[]{
                DatabaseHelper.ID,
                DatabaseHelper.NAME,
                DatabaseHelper.IP_ADDR,
                DatabaseHelper.LOCATION,
                DatabaseHelper.CONTROL_PORT
        };

        ArrayList<String> list_of_devices = new ArrayList<String>();
        Cursor cursor = sqLiteDatabase.query(DatabaseHelper.DEVICE_LIST_TABLE, columns, null, null, null, null, null);
        cursor.moveToFirst();
        int iname = cursor.getColumnIndex(DatabaseHelper.NAME);

        while (!cursor.isAfterLast()) {
            list_of_devices.add(cursor.getString(iname));
            cursor.moveToNext();
        }

        // The loop above walks the cursor to its end, so the returned cursor sits after the last
        // row and a caller must reposition it before reading.
        return cursor;
    }

    /**
     * Materializes every device row into a map keyed by device_id, device_name, device_ip_address,
     * device_location and device_control_port. All values are read as strings, including the
     * integer _id. An empty table yields an empty list, because after moveToFirst on no rows
     * isAfterLast is already true.
     */
    public List<Map<String, String>> arraylist_fetch_device(String name, int location) {

        String[] columns = {DatabaseHelper.ID, DatabaseHelper.NAME, DatabaseHelper.IP_ADDR, DatabaseHelper.LOCATION, DatabaseHelper.CONTROL_PORT};

        List<Map<String, String>> devices = new ArrayList<Map<String, String>>();
        Cursor cursor = sqLiteDatabase.query(DatabaseHelper.DEVICE_LIST_TABLE, columns, null, null, null, null, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            Map<String, String> device_storage = new HashMap<String, String>();
            // getColumnIndexOrThrow throws IllegalArgumentException if a column is absent from the
            // projection rather than returning -1.
            device_storage.put("device_id", cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.ID)));
            device_storage.put("device_name", cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.NAME)));
            device_storage.put("device_ip_address", cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.IP_ADDR)));
            device_storage.put("device_location", cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.LOCATION)));
            device_storage.put("device_control_port", cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.CONTROL_PORT)));

            devices.add(device_storage);
            cursor.moveToNext();
        }

        return devices;

    }

    /*************************

     Search device name on SQLite database from name

     *************************/
    public boolean searchDeviceName(String device_name) {

        String[] columns = new String[]{
                DatabaseHelper.ID,
                DatabaseHelper.NAME,
                DatabaseHelper.IP_ADDR,
                DatabaseHelper.LOCATION,
                DatabaseHelper.CONTROL_PORT,
        };
        // The name is bound as a ? argument, so it is compared literally instead of being spliced
        // into the SQL text.
        Cursor cursor = sqLiteDatabase.query(DatabaseHelper.DEVICE_LIST_TABLE, columns, DatabaseHelper.NAME + "=?", new String[]{device_name}, null, null, null);

        // True only if at least one row matches. moveToFirst returns false on an empty result, so
        // the getCount check is reached only when a row is present.
        return cursor != null && cursor.moveToFirst() && cursor.getCount() != 0;

    }

    /*************************

     Search device ip address on SQLite database from ip address

     *************************/
    public boolean searchDeviceIP(String ip_address) {

        String[] columns = new String[]{
                DatabaseHelper.ID,
                DatabaseHelper.NAME,
                DatabaseHelper.IP_ADDR,
                DatabaseHelper.LOCATION,
                DatabaseHelper.CONTROL_PORT
        };
        Cursor cursor = sqLiteDatabase.query(DatabaseHelper.DEVICE_LIST_TABLE, columns, DatabaseHelper.IP_ADDR + "=?", new String[]{ip_address}, null, null, null);

        return cursor != null && cursor.moveToFirst() && cursor.getCount() != 0;

    }

    /*************************

     Search device workplace on SQLite database from workplace

     *************************/
    public boolean searchDeviceWP(int workplace) {

        String[] columns = new String[]{
                DatabaseHelper.ID,
                DatabaseHelper.NAME,
                DatabaseHelper.IP_ADDR,
                DatabaseHelper.LOCATION,
                DatabaseHelper.CONTROL_PORT
        };
        // The workplace is compared as text, so searchDeviceWP(3) matches a row stored by
        // insertDevice with wp 3 as "3".
        Cursor cursor = sqLiteDatabase.query(DatabaseHelper.DEVICE_LIST_TABLE, columns, DatabaseHelper.LOCATION + "=?", new String[]{String.valueOf(workplace)}, null, null, null);

        return cursor != null && cursor.moveToFirst() && cursor.getCount() != 0;

    }

    /*************************

     Search device port on SQLite database from port

     *************************/
    public boolean searchDevicePort(int port) {

        String[] columns = new String[]{
                DatabaseHelper.ID,
                DatabaseHelper.NAME,
                DatabaseHelper.IP_ADDR,
                DatabaseHelper.LOCATION,
                DatabaseHelper.CONTROL_PORT
        };
        Cursor cursor = sqLiteDatabase.query(DatabaseHelper.DEVICE_LIST_TABLE, columns, DatabaseHelper.CONTROL_PORT + "=?", new String[]{String.valueOf(port)}, null, null, null);

        return cursor != null && cursor.moveToFirst() && cursor.getCount() != 0;

    }

    /*************************

     Update Device on SQLite database by id

     *************************/
    public int update(long _id, String name, String port, String ip_address, String device_location) {

        // Unlike updateDevice, all values arrive as strings and the port argument comes before the
        // IP address. The return value is the number of rows changed, which is 0 when no row has
        // this id.
        ContentValues values = new ContentValues();

        values.put(DatabaseHelper.NAME, name);
        values.put(DatabaseHelper.IP_ADDR, ip_address);
        values.put(DatabaseHelper.LOCATION, device_location);
        values.put(DatabaseHelper.CONTROL_PORT, port);

        return sqLiteDatabase.update(DatabaseHelper.DEVICE_LIST_TABLE, values, DatabaseHelper.ID + " = " + _id, null);
    }

    /* *************************

         Delete Device on SQLite database by id

    *************************/
    public void deleteDevice(long _id) {

         // Removes the row whose _id equals the given id; an unknown id deletes nothing.
         sqLiteDatabase.delete(DatabaseHelper.DEVICE_LIST_TABLE, DatabaseHelper.ID + "=" + _id, null);

    }

    /* *************************

         Audio Codecs Details on SQLite database

    *************************/
    public void insertAudioCodecs(String audio_ip_address, String device_port) {

        // An audio codec row holds only an IP address and a port. AC_IP_ADDR is NOT NULL in the
        // schema, so a null address makes the insert fail.
        ContentValues cv = new ContentValues();
        cv.put(DatabaseHelper.AC_IP_ADDR, audio_ip_address);
        cv.put(DatabaseHelper.AC_PORT, device_port);
        sqLiteDatabase.insert(DatabaseHelper.AUDIO_CODEC_TABLE, null, cv);
    }

    /* *************************

         update Audio codec details on SQLite database

    *************************/
    public void updateAudioCodecs(long rowId, String audio_ip_address, String device_port) {

        ContentValues cv = new ContentValues();
        cv.put(DatabaseHelper.AC_IP_ADDR, audio_ip_address);
        cv.put(DatabaseHelper.AC_PORT, device_port);
        // AC_ID is the same _id column name as ID, but this update targets the audio codec table.
        sqLiteDatabase.update(DatabaseHelper.AUDIO_CODEC_TABLE, cv, DatabaseHelper.AC_ID + " = " + rowId, null);
    }

    /* *************************

         Fetch Audio codecs records from SQLite database

    *************************/
    public Cursor fetchAudioCodecs() {

        String[] field = new String[]{
                DatabaseHelper.AC_ID,
                DatabaseHelper.AC_IP_ADDR,
                DatabaseHelper.AC_PORT
        };

        ArrayList<String> audioCodecs = new ArrayList<String>();
        Cursor cursor = sqLiteDatabase.query(DatabaseHelper.AUDIO_CODEC_TABLE, field, null, null, null, null, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            audioCodecs.add(cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.AC_IP_ADDR)));
            cursor.moveToNext();
        }

        // As in fetchDevice, the cursor is returned after the loop has walked past its final row.
        return cursor;
    }

}
