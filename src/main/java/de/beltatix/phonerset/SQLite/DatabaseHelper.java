/*
 * Defines the SQLite schema that DBManager uses: the file name, the version, two table names,
 * their column names and the CREATE statements. SQLiteOpenHelper calls onCreate when the database
 * file is first opened and onUpgrade when DB_VERSION exceeds the stored version.
 */
package de.beltatix.phonerset.SQLite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class DatabaseHelper extends SQLiteOpenHelper {

    //Database structure-----db-name - db-version - device-list-table - audio-codec-table-----------
    static final String DB_NAME = "AVT_DATABASE.DB";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops and recreates both
     * tables, so all stored rows are lost.
     */
    static final int DB_VERSION = 1;

    // Table Name
    public static final String DEVICE_LIST_TABLE = "ADDED_DEVICES";
    public static final String AUDIO_CODEC_TABLE = "AUDIO_CODECS";

    // column ID
    public static final String ID = BaseColumns._ID;
    /**
     * Both tables use the standard _id column name, so ID and AC_ID hold the same string.
     */
    public static final String AC_ID = BaseColumns._ID;

    // Device List table column
    public static final String NAME = "DeviceName";
    public static final String IP_ADDR = "DeviceIP";
    public static final String LOCATION = "Workplace";
    /**
     * The control port value is kept in the column named DeviceType.
     */
    public static final String CONTROL_PORT = "DeviceType";

    // Audio codecs table column
    public static final String AC_IP_ADDR = "AUDIOCODEC_IP";
    public static final String AC_PORT = "DevicePort";

    // creating table queries
    private static final String CREATE_DEVICE_LIST_TABLE = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT NOT NULL, %s TEXT, %s TEXT);", DEVICE_LIST_TABLE, ID, NAME, IP_ADDR, LOCATION, CONTROL_PORT);
    private static final String CREATE_AUDIO_CODEC_TABLE = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT NOT NULL, %s TEXT);", AUDIO_CODEC_TABLE, AC_ID, AC_IP_ADDR, AC_PORT);

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_DEVICE_LIST_TABLE);
        sqLiteDatabase.execSQL(CREATE_AUDIO_CODEC_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + DEVICE_LIST_TABLE);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + AUDIO_CODEC_TABLE);
        onCreate(sqLiteDatabase);
    }
}
