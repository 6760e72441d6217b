/*
 * Stores alarms and one settings record in a local SQLite database, building every SQL statement
 * from the column-name constants. The constructor opens one writable connection and keeps it in
 * m_db, and the public reads and writes use it. Table creation and insertSettings instead work on
 * the database handed to them, so they can run from the SQLiteOpenHelper callbacks. Rows are
 * turned back into Alarm and settings_values objects by reading cursor columns by position. The
 * column order in the CREATE statements, the query projections and the constructor arguments must
 * therefore stay in step. Booleans are stored as integers and mapped back by intToBoolean.
 */
package com.mivador.youwake;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Each instance holds one open connection from construction until close is called.
 */
public class DBAlarmAssistant extends SQLiteOpenHelper {
    /* Constantes */
    // Table Alarm
    private final static String ALARM_ID = "_id";
    /**
     * Column names for the ALARM table; their order in create_alarm_table, with ALARM_ID first,
     * fixes the positions 0 to 17 that getListAlarms and getAlarm read by index.
     */
    private final static String TITLE = "title";
    private final static String ARTIST = "artist";
    private final static String URLTHUMB = "thumb";
    private final static String THUMBNAIL = "thumbnail";
    private final static String DATE = "date";
    private final static String HOUR = "hour";
    private final static String MINUTE = "minute";
    private final static String IS_MONDAY = "is_monday";
    private final static String IS_TUESDAY = "is_tuesday";
    private final static String IS_WEDNESDAY = "is_wednesday";
    private final static String IS_THURSDAY = "is_thursday";
    private final static String IS_FRIDAY = "is_friday";
    private final static String IS_SATURDAY = "is_saturday";
    private final static String IS_SUNDAY = "is_sunday";
    private final static String ENABLE = "enable";
    private final static String REPEAT = "repeat";
    /**
     * Declared last here but created as the sixth column, position 5, right after THUMBNAIL;
     * insertAlarm and updateAlarm never write it.
     */
    private final static String ALARM_INTENT = "alarm_intent";

    // Table Settings
    private final static String SOUND_LEVEL = "sound_level";
    /**
     * REPEAT_RING holds a boolean as 0 or 1, like the day flags of the alarm table.
     */
    private final static String REPEAT_RING = "repeat_ring";
    private final static String REPEAT_SECOND = "repeat_second";

    // Database
    private final static String DB_NAME = "Alarms.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on an older file, and only the step from
     * 3 to 4 keeps the alarm rows.
     */
    private final static int DB_VERSION = 4;

    // DEFAULT VALUES
    private final static int default_sound_level = 70;
    /**
     * Defaults written by create_settings_table; the sound level is a percentage, which
     * RingingActivity scales against the stream's maximum volume.
     */
    private final static boolean default_repeat_ring = false;
    private final static int default_repeat_second = 0;

    /* Création de la table alarm */
    private final static String CREATE_TABLE_ALARM = "CREATE TABLE IF NOT EXISTS";
    /**
     * Prefix joined with a space and the table name; IF NOT EXISTS makes a repeated CREATE leave
     * an existing table and its rows untouched, which the constructor relies on when it calls
     * onCreate itself.
     */
    private final static String TABLE_NAME_ALARM = "ALARM";
    /* Création de la table settings */
    private final static String CREATE_TABLE_SETTINGS = "CREATE TABLE IF NOT EXISTS";
    private final static String TABLE_NAME_SETTINGS = "SETTINGS";

    /* Requête diverses */
    private final static String DROP_TABLE = "DROP TABLE ALARM;";
    /**
     * SELECT * returns columns in table order, which the positional reads in getListAlarms depend
     * on; DROP_TABLE above removes only ALARM.
     */
    private final static String SELECT_ALL_ALARMS = "SELECT * FROM ALARM;";

    /* Variables */
    private SQLiteDatabase m_db;

    /**
     * Ouverture de la base de données
     * 
     * @param _context
     */
    public DBAlarmAssistant(Context _context) {
        super(_context, DB_NAME, null, DB_VERSION);
        // getWritableDatabase first lets SQLiteOpenHelper run its own onCreate or onUpgrade when
        // the file is new or DB_VERSION changed, then returns the connection kept for the object's
        // life.
        this.m_db = this.getWritableDatabase();
        // Runs table creation on every construction, so the tables exist even when no helper
        // callback fired; each run also goes through create_settings_table, which inserts a row of
        // defaults.
        this.onCreate(this.m_db);
    }

    /**
     * Reads the first row of SETTINGS as sound level, repeat flag and repeat seconds.
     */
    public settings_values getSettings() {
        Cursor c = m_db.query(TABLE_NAME_SETTINGS, new String[] { SOUND_LEVEL, REPEAT_RING, REPEAT_SECOND }, null, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
            // Positions 0 to 2 follow the projection array, not the table; repeat_ring comes back
            // as 0 or 1 and is mapped by intToBoolean.
            settings_values l_settings = new settings_values(c.getInt(0), intToBoolean(c.getInt(1)), c.getInt(2));
            c.close();
            return l_settings;
        } else {
            return null;
        }
    }

    /**
     * Permet de récupérer la liste des alarms.
     * 
     * @return Arraylist de tous les objets Alarm
     */
    public ArrayList<Alarm> getListAlarms() {
        // An empty table gives an empty list, never null, because moveToFirst returns false and
        // the loop is skipped.
        ArrayList<Alarm> l_result = new ArrayList<Alarm>();
        Cursor l_query = this.m_db.rawQuery(SELECT_ALL_ALARMS, null);
        if (l_query.moveToFirst()) {
            do {
                // Positions follow the CREATE order: 4 is the thumbnail blob, 5 the alarm_intent
                // blob, 6 (date) is skipped, 7 and 8 are hour and minute, 9 to 15 Monday to
                // Sunday, 16 enable and 17 repeat.
                Alarm l_alarm = new Alarm(l_query.getInt(0), l_query.getString(1), l_query.getString(2), l_query.getString(3), l_query.getBlob(4), l_query.getBlob(5), l_query.getInt(7), l_query.getInt(8), intToBoolean(l_query.getInt(9)), intToBoolean(l_query.getInt(10)), intToBoolean(l_query.getInt(11)),
                        intToBoolean(l_query.getInt(12)), intToBoolean(l_query.getInt(13)), intToBoolean(l_query.getInt(14)), intToBoolean(l_query.getInt(15)), intToBoolean(l_query.getInt(16)), intToBoolean(l_query.getInt(17)));
                // adds it to the result list
                l_result.add(l_alarm);
            } while (l_query.moveToNext());
        }
        // Closed after the loop, since every value has been copied into Alarm objects by then.
        if (l_query != null && !l_query.isClosed()) {
            l_query.close();
        }
        return l_result;
    }

    /**
     * Go to the database and search for the specified id.
     * 
     * @param id
     * @return Alarm
     */
    public Alarm getAlarm(long id) {
        // The projection lists the columns in table order, so the same positions as in
        // getListAlarms apply; the id is bound as a ? argument.
        Cursor c = this.m_db.query(TABLE_NAME_ALARM,
 new String[] { ALARM_ID, TITLE, ARTIST, URLTHUMB, THUMBNAIL, ALARM_INTENT, DATE, HOUR, MINUTE, IS_MONDAY,
                IS_TUESDAY, IS_WEDNESDAY, IS_THURSDAY, IS_FRIDAY, IS_SATURDAY, IS_SUNDAY, ENABLE, REPEAT }, ALARM_ID + " = ?",
                new String[] { Long.toString(id) }, null, null, null);
        if (c != null) {
            c.moveToFirst();
            Alarm l_alarm = new Alarm(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getBlob(4), c.getBlob(5), c.getInt(7), c.getInt(8), intToBoolean(c.getInt(9)), intToBoolean(c.getInt(10)), intToBoolean(c.getInt(11)),
                    intToBoolean(c.getInt(12)), intToBoolean(c.getInt(13)), intToBoolean(c.getInt(14)), intToBoolean(c.getInt(15)), intToBoolean(c.getInt(16)), intToBoolean(c.getInt(17)));
            c.close();
            return l_alarm;
        } else {
            return null;
        }
    }

    /*
     * Called when the database need to be upgrade
     * 
     * @param db
     * @param oldVersion
     * @param newVersion
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a direct 3 to 4 step keeps existing alarms and adds the SETTINGS table; a step such
        // as 2 to 4 takes the else branch.
        if (oldVersion == 3 && newVersion == 4) {
            // We add the table.
            this.onCreate(db);
            this.create_settings_table(db);
        } else {
            // Drops only ALARM, so every stored alarm is lost; SETTINGS stays, and its CREATE in
            // onCreate then leaves it as it is.
            db.execSQL(DROP_TABLE);
            this.onCreate(db);
        }
    }

    /**
     * Creates the alarm table.
     * 
     * @return void
     */
    private void create_alarm_table(SQLiteDatabase db) {
        // This column order defines the positions read by index elsewhere; with AUTOINCREMENT,
        // SQLite does not hand out the id of a deleted row again.
        db.execSQL(CREATE_TABLE_ALARM + " " + TABLE_NAME_ALARM + " ( " + ALARM_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + TITLE + " TEXT, " + ARTIST + " TEXT, " + URLTHUMB + " TEXT, " + THUMBNAIL + " BLOB, "
                + ALARM_INTENT + " BLOB, " + DATE + " TEXT, " + HOUR + " INTEGER, " + MINUTE + " INTEGER, " + IS_MONDAY + " INTEGER, " + IS_TUESDAY + " INTEGER, " + IS_WEDNESDAY + " INTEGER, " + IS_THURSDAY
                + " INTEGER, " + IS_FRIDAY + " INTEGER, " + IS_SATURDAY + " INTEGER, " + IS_SUNDAY + " INTEGER, " + ENABLE + " INTEGER, " + REPEAT + " INTEGER" + ");");
    }

    /**
     * Creates the settings table.
     * 
     * @return void
     */
    private void create_settings_table(SQLiteDatabase db) {
        // SETTINGS has no key column, so updateSettings addresses it with no where clause.
        db.execSQL(
                CREATE_TABLE_SETTINGS + " " + TABLE_NAME_SETTINGS + " ( " + SOUND_LEVEL + " INTEGER, " + REPEAT_RING + " INTEGER, " + REPEAT_SECOND + " INTEGER" + ");");
        // Uses the passed db because this can run inside a SQLiteOpenHelper callback during
        // getWritableDatabase, before m_db is assigned.
        insertSettings(default_sound_level, default_repeat_ring, default_repeat_second, db);
    }

    /**
     * Creates the alarm and settings tables if they don't exist.
     * 
     * @param db
     * @return void
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The alarm table first, then settings with its default row.
        create_alarm_table(db);
        create_settings_table(db);
    }

    /**
     * Insert an alarm into the table
     * 
     * @param l_title
     *            -
     * @param l_artist
     *            -
     * @param l_thumbURl
     *            -
     * @param l_hour
     *            Hour of the alarm
     * @param l_minute
     *            Minute of the alarm
     * @return long -1 if anything went wrong
     */
    public long insertAlarm(String l_title, String l_artist, String l_thumbURl, byte[] l_thumb, int l_hour, int l_minute, boolean l_monday, boolean l_tuesday, boolean l_wednesday, boolean l_thursday,
            boolean l_friday, boolean l_saturday, boolean l_sunday, boolean l_enable, boolean l_repeat) {
        // insert an alarm
        ContentValues l_playerValue = new ContentValues();
        // DATE is always stored as an empty string, and alarm_intent is not written. Booleans are
        // stored by ContentValues as 1 or 0 and read back through intToBoolean.
        l_playerValue.put(TITLE, l_title);
        l_playerValue.put(ARTIST, l_artist);
        l_playerValue.put(URLTHUMB, l_thumbURl);
        l_playerValue.put(THUMBNAIL, l_thumb);
        l_playerValue.put(DATE, "");
        l_playerValue.put(HOUR, l_hour);
        l_playerValue.put(MINUTE, l_minute);
        l_playerValue.put(IS_MONDAY, l_monday);
        l_playerValue.put(IS_TUESDAY, l_tuesday);
        l_playerValue.put(IS_WEDNESDAY, l_wednesday);
        l_playerValue.put(IS_THURSDAY, l_thursday);
        l_playerValue.put(IS_FRIDAY, l_friday);
        l_playerValue.put(IS_SATURDAY, l_saturday);
        l_playerValue.put(IS_SUNDAY, l_sunday);
        l_playerValue.put(ENABLE, l_enable);
        l_playerValue.put(REPEAT, l_repeat);
        // SQLiteDatabase.insert returns the new row id, or -1 on failure without throwing.
        return this.m_db.insert(TABLE_NAME_ALARM, null, l_playerValue);
    }

    /**
     * Overwrites every column of the row with the given id except alarm_intent, resetting date to
     * an empty string; returns the number of rows changed, 0 when the id does not exist.
     */
    public int updateAlarm(long l_id, String l_title, String l_artist, String l_thumbURl, byte[] l_thumb, int l_hour, int l_minute, boolean l_monday, boolean l_tuesday, boolean l_wednesday,
            boolean l_thursday, boolean l_friday, boolean l_saturday, boolean l_sunday, boolean l_enable, boolean l_repeat) {
        // update an alarm
        ContentValues l_playerValue = new ContentValues();
        l_playerValue.put(TITLE, l_title);
        l_playerValue.put(ARTIST, l_artist);
        l_playerValue.put(URLTHUMB, l_thumbURl);
        l_playerValue.put(THUMBNAIL, l_thumb);
        l_playerValue.put(DATE, "");
        l_playerValue.put(HOUR, l_hour);
        l_playerValue.put(MINUTE, l_minute);
        l_playerValue.put(IS_MONDAY, l_monday);
        l_playerValue.put(IS_TUESDAY, l_tuesday);
        l_playerValue.put(IS_WEDNESDAY, l_wednesday);
        l_playerValue.put(IS_THURSDAY, l_thursday);
        l_playerValue.put(IS_FRIDAY, l_friday);
        l_playerValue.put(IS_SATURDAY, l_saturday);
        l_playerValue.put(IS_SUNDAY, l_sunday);
        l_playerValue.put(ENABLE, l_enable);
        l_playerValue.put(REPEAT, l_repeat);
        return this.m_db.update(TABLE_NAME_ALARM, l_playerValue, ALARM_ID + " = ?", new String[] { Long.toString(l_id) });
    }

    /**
     * Insert settings into database
     * 
     * @param db
     *            Database to insert into
     * @return Returns the id of the inserted row.
     */
    public long insertSettings(int l_sound_level, boolean l_repeat_ring, int l_repeat_second, SQLiteDatabase db) {
        /* Insert the settings */
        ContentValues l_settingValues = new ContentValues();
        // Booleans go in as 1 or 0; writing through the db argument lets create_settings_table
        // call this before m_db exists.
        l_settingValues.put(SOUND_LEVEL, l_sound_level);
        l_settingValues.put(REPEAT_RING, l_repeat_ring);
        l_settingValues.put(REPEAT_SECOND, l_repeat_second);
        return db.insert(TABLE_NAME_SETTINGS, null, l_settingValues);
    }

    /**
     * Returns the count of changed rows, widened to long.
     */
    public long updateSettings(int l_sound_level, boolean l_repeat_ring, int l_repeat_second) {
        /* Update the settings */
        ContentValues l_settingValues = new ContentValues();
        l_settingValues.put(SOUND_LEVEL, l_sound_level);
        l_settingValues.put(REPEAT_RING, l_repeat_ring);
        l_settingValues.put(REPEAT_SECOND, l_repeat_second);
        // A null where clause updates every SETTINGS row, so whichever row getSettings reads first
        // carries the new values.
        return this.m_db.update(TABLE_NAME_SETTINGS, l_settingValues, null, null);
    }

    public void deleteAlarm(long l_id) {
        // The id is written into the where clause as decimal text; an id that does not exist
        // changes nothing and is not reported.
        this.m_db.delete(TABLE_NAME_ALARM, ALARM_ID + "=" + Long.toString(l_id), null);
    }

    /**
     * Close the database.
     * 
     * @return void
     */
    @Override
    public void close() {
        // Closes the connection opened in the constructor; every other method goes through m_db,
        // so none can be used after this.
        this.m_db.close();
    }

    private boolean intToBoolean(int l_int) {
        // Any nonzero value is true: 1 gives true, 0 gives false.
        return l_int != 0;
    }

}
