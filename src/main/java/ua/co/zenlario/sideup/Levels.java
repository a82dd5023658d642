/*
 * Keeps the level list and each level's progress in a SQLite table filled from the XML level
 * resources. On a fresh install, onCreate builds the table, and populate reads each resource in
 * LEVEL_RES_IDS through loadSet, which inserts one row per level tag. On an older database,
 * onUpgrade runs a chain of version steps, each adding a column or loading the one set that
 * version introduced. Set numbers are the resource index plus one on both paths, so an upgraded
 * database numbers its sets the same way as a new one.
 */
package ua.co.zenlario.sideup;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The platform calls onCreate or onUpgrade the first time the database is opened, depending on
 * whether it exists and which version it has stored.
 */
public class Levels extends SQLiteOpenHelper {
    /**
     * Values for the State column; loadSet only ever writes the first two.
     */
    public static final int STATE_LOCKED = 0;
    public static final int STATE_UNLOCKED = 1;
    public static final int STATE_YELLOW = 2;
    public static final int STATE_GREEN = 3;
    
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_MAP = "Map";
    public static final String COLUMN_SET = "Pack";
    public static final String COLUMN_STATE = "State";
    public static final String COLUMN_HINT = "Hint";
    public static final String TABLE_NAME = "Levels";
    private static final String DATABASE_NAME = "levels.db";
    /**
     * Raising this makes the platform call onUpgrade with the stored version, so a matching step
     * must be added there.
     */
    private static final int DATABASE_VERSION = 10;
    /**
     * Order matters: entry i is stored as set i + 1, and each onUpgrade step loads one entry by
     * its fixed index.
     */
    public static final int[] LEVEL_RES_IDS = {
        R.xml.levels,
        R.xml.levels2,
        R.xml.hamburg,
        R.xml.northpole,
        R.xml.london,
        R.xml.rotterdam,
        R.xml.paris,
        R.xml.shanghai
    };
    static {
        // Only checked when Java assertions are enabled; it ties the length of this list to
        // HomeActivity.NUM_SETS.
        assert(LEVEL_RES_IDS.length == HomeActivity.NUM_SETS);
    }
    
    /**
     * Used to open the XML level resources while filling the table.
     */
    private final Context mContext;
    
    Levels(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }
    
    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Pack defaults to 1 and Hint to 0, so rows inserted without them still satisfy NOT NULL.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_MAP + " TEXT, " +
                COLUMN_SET + " INTEGER NOT NULL DEFAULT 1, " +
                COLUMN_STATE + " INTEGER, " +
                COLUMN_HINT + " INTEGER NOT NULL DEFAULT 0" + ");");
        // A failure while loading levels is only logged, so the table stays created but may be
        // partly filled.
        try {
            populate(db);
        } catch (Exception e) {
            Log.e(getClass().getName(), "Serious problem with initializing SQLite");
            e.printStackTrace();
        }
    }

   
    /**
     * Deletes every row before reloading, so calling this on an existing database resets all
     * progress to the initial states.
     */
    public void populate(final SQLiteDatabase db) throws XmlPullParserException, IOException {
        db.delete(TABLE_NAME, null, null);
        for (int i = 0; i < LEVEL_RES_IDS.length; ++i) {
            final XmlResourceParser parser = mContext.getResources().getXml(LEVEL_RES_IDS[i]);
            loadSet(parser, db, i + 1);
        }
    }
    
    /**
     * Walks the parser's events from its current position to END_DOCUMENT. Only the first level
     * tag of the set gets STATE_UNLOCKED; after that, initialized stays true and every later tag
     * gets STATE_LOCKED. Example: three level tags give states 1, 0, 0, all with Pack = set. Map
     * takes the tag's id attribute, and Hint keeps its default 0.
     */
    private void loadSet(final XmlResourceParser parser, final SQLiteDatabase db, final int set) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        boolean initialized = false;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && parser.getName().compareTo("level") == 0) {
                final ContentValues values = new ContentValues();
                
                values.put(COLUMN_MAP, parser.getAttributeValue(null, "id"));
                values.put(COLUMN_STATE, initialized ? STATE_LOCKED : STATE_UNLOCKED);
                values.put(COLUMN_SET, set);
                initialized = true;
                Log.i(getClass().getName(), "Inserting "+parser.getAttributeValue(null, "id"));
                db.insert(TABLE_NAME, null, values);
            }
            eventType = parser.next();
        }
    }
    
    /**
     * Used by the 3 to 4 step. It probes for the Pack column and, if the probe fails, adds the
     * column and loads the second resource as set 2, the same work as the 1 to 2 step.
     */
    private void fixColumnSet(final SQLiteDatabase db) {
        boolean fix = false;
        try {
            // check this column exists by running a dummy query
            db.rawQuery("SELECT " + "COUNT(*) FROM " + TABLE_NAME + " WHERE " + COLUMN_SET + " > 0", null).close();
        } catch (SQLiteException ex) {
            Log.w(getClass().getName(), "Error " + ex);
            // Any SQLiteException from the probe triggers the repair, not only a missing column.
            fix = true;
        }
        if (fix) {
            try {
                Log.i(getClass().getName(), "Restoring schema 3...");
                db.execSQL("ALTER TABLE " + TABLE_NAME + 
                        " ADD COLUMN " + COLUMN_SET + " INTEGER NOT NULL DEFAULT 1;"
                    );
                final XmlResourceParser parser = mContext.getResources().getXml(LEVEL_RES_IDS[1]);
                loadSet(parser, db, 2);

            } catch (Exception e) {
                Log.e(getClass().getName(), "Serious problem with populating SQLite");
                e.printStackTrace();
            }
        } else {
            Log.i(getClass().getName(), "Schema seems to be ok, no-op.");
        }
    }
    
    /**
     * Each step ends by setting oldVersion to the next version, so one call passes through every
     * step from the stored version upward. Example: stored version 6 upgraded to 10 loads
     * resources 4, 5, 6 and 7 as sets 5, 6, 7 and 8. Load failures are only logged and the chain
     * continues.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion, final int newVersion) {
        Log.i(getClass().getName(), "Upgrading from " + oldVersion + " to " + newVersion);
        if (oldVersion == 1 && newVersion > 1) {
            // This ALTER sits outside the try, so an SQL error here propagates out of onUpgrade.
            db.execSQL("ALTER TABLE " + TABLE_NAME + 
                    " ADD COLUMN " + COLUMN_SET + " INTEGER NOT NULL DEFAULT 1;"
                );
            try {
                final XmlResourceParser parser = mContext.getResources().getXml(LEVEL_RES_IDS[1]);
                loadSet(parser, db, 2);

            } catch (Exception e) {
                Log.e(getClass().getName(), "Serious problem with populating SQLite");
                e.printStackTrace();
            }
            oldVersion = 2;
        }
        if (oldVersion == 2 && newVersion > 2) {
            try {
                final XmlResourceParser parser = mContext.getResources().getXml(LEVEL_RES_IDS[2]);
                loadSet(parser, db, 3);

            } catch (Exception e) {
                Log.e(getClass().getName(), "Serious problem with populating SQLite");
                e.printStackTrace();
            }
            oldVersion = 3;
        }
        if (oldVersion == 3 && newVersion > 3) {
            fixColumnSet(db);
            oldVersion = 4;
        }
        if (oldVersion == 4 && newVersion > 4) {
            try {
                final XmlResourceParser parser = mContext.getResources().getXml(LEVEL_RES_IDS[3]);
                loadSet(parser, db, 4);
            } catch (Exception e) {
                Log.e(getClass().getName(), "Serious problem with populating SQLite");
                e.printStackTrace();
            }
            oldVersion = 5;
        }
        // Adds the Hint column; existing rows get 0.
        if (oldVersion == 5 && newVersion > 5) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + 
                    " ADD COLUMN " + COLUMN_HINT + " INTEGER NOT NULL DEFAULT 0;"
                );
            oldVersion = 6;
        }
        if (oldVersion == 6 && newVersion > 6) {
            try {
                final XmlResourceParser parser = mContext.getResources().getXml(LEVEL_RES_IDS[4]);
                loadSet(parser, db, 5);
            } catch (Exception e) {
                Log.e(getClass().getName(), "Serious problem with populating SQLite");
                e.printStackTrace();
            }
            oldVersion = 7;
        }
        if (oldVersion == 7 && newVersion > 7) {
            try {
                final XmlResourceParser parser = mContext.getResources().getXml(LEVEL_RES_IDS[5]);
                loadSet(parser, db, 6);
            } catch (Exception e) {
                Log.e(getClass().getName(), "Serious problem with populating SQLite");
                e.printStackTrace();
            }
            oldVersion = 8;
        }
        if (oldVersion == 8 && newVersion > 8) {
            try {
                final XmlResourceParser parser = mContext.getResources().getXml(LEVEL_RES_IDS[6]);
                loadSet(parser, db, 7);
            } catch (Exception e) {
                Log.e(getClass().getName(), "Serious problem with populating SQLite");
                e.printStackTrace();
            }
            oldVersion = 9;
        }
        // Last step; it does not advance oldVersion because no step follows it.
        if (oldVersion == 9 && newVersion > 9) {
            try {
                final XmlResourceParser parser = mContext.getResources().getXml(LEVEL_RES_IDS[7]);
                loadSet(parser, db, 8);
            } catch (Exception e) {
                Log.e(getClass().getName(), "Serious problem with populating SQLite");
                e.printStackTrace();
            }
        }
    }
}
