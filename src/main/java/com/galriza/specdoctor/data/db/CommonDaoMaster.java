/*
 * Sets up the greenDAO database for the User entity. Static helpers create or drop its table, the
 * open helpers run them when SQLite creates or upgrades the file, and the master registers UserDao
 * and hands out sessions. getDefaultDaoSession opens a writable database named
 * DEFAULT_DATABASE_NAME through DevOpenHelper on its first call and caches that one session for
 * the rest of the process.
 */
package com.galriza.specdoctor.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class CommonDaoMaster extends AbstractDaoMaster {
    /**
     * Passed to both SQLiteOpenHelper and the master; raising it makes SQLite call onUpgrade on
     * existing databases, which with DevOpenHelper erases the stored users.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        UserDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        UserDao.dropTable(db, ifExists);
    }

    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false means no IF NOT EXISTS clause; onCreate only runs on a newly created database
            // file, so the table cannot exist yet.
            createAllTables(db, false);
        }
    }

    /** WARNING: Drops all table on Upgrade! */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            // Recreates the empty table after the drop, so the database matches the current
            // schema.
            onCreate(db);
        }
    }

    public CommonDaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(UserDao.class);
    }

    public CommonDaoSession newSession() {
        // Session scope makes two loads of the same row through one session return the same entity
        // object.
        return new CommonDaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public CommonDaoSession newSession(IdentityScopeType type) {
        return new CommonDaoSession(db, type, daoConfigMap);
    }
    public static final String DEFAULT_DATABASE_NAME = "ZhongYiBang-patient-db";
    private static CommonDaoSession defaultDaoSession;

    public static CommonDaoSession getDefaultDaoSession(Context context) {
        if (defaultDaoSession == null) {
            // Uses the application context because the helper's database and the session stay
            // cached in a static field after this call; the first call also opens the database on
            // the calling thread.
            OpenHelper helper = new DevOpenHelper(context.getApplicationContext(), DEFAULT_DATABASE_NAME, null);
            SQLiteDatabase db = helper.getWritableDatabase();
            CommonDaoMaster daoMaster = new CommonDaoMaster(db);
            defaultDaoSession = daoMaster.newSession();
        }
        return defaultDaoSession;
    }

}
