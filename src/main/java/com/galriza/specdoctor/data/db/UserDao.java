/*
 * Maps User objects to rows of the USER table for greenDAO. Properties gives each column's index,
 * and createTable, bindValues and the read methods all follow it: the primary key "_id" is at 0
 * and the three text columns come after it. The base class calls bindValues to fill insert and
 * update statements, readKey and readEntity to build objects from a cursor at a given column
 * offset, and updateKeyAfterInsert to copy the new row id back.
 */
package com.galriza.specdoctor.data.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.galriza.specdoctor.data.User;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** DAO for table "USER": the chat contacts' names and photos. */
public class UserDao extends AbstractDao<User, Long> {

	public static final String TABLENAME = "USER";

	/** The columns, in the order bindValues and readEntity use. */
	public static class Properties {
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property UserId = new Property(1, String.class, "userId", false, "USER_ID");
		public final static Property UserName = new Property(2, String.class, "userName", false, "USER_NAME");
		public final static Property UserPhoto = new Property(3, String.class, "userPhoto", false, "USER_PHOTO");
	}

	public UserDao(DaoConfig config) {
		super(config);
	}

	public UserDao(DaoConfig config, CommonDaoSession daoSession) {
		super(config, daoSession);
	}

	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		db.execSQL("CREATE TABLE " + constraint + "\"USER\" (" //
				+ "\"_id\" INTEGER PRIMARY KEY ," // 0: id
				+ "\"USER_ID\" TEXT," // 1: userId
				+ "\"USER_NAME\" TEXT," // 2: userName
				+ "\"USER_PHOTO\" TEXT);"); // 3: userPhoto
	}

	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER\"");
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, User entity) {
		// Cleared first so that a null value below leaves its slot unbound, which SQLite reads as
		// NULL, instead of keeping the previous entity's value.
		stmt.clearBindings();
		Long id = entity.getId();
		// With a null id the key stays unbound, so an insert lets SQLite choose the INTEGER
		// PRIMARY KEY.
		if (id != null) {
			stmt.bindLong(1, id);
		}
		bindString(stmt, 2, entity.getUserId());
		bindString(stmt, 3, entity.getUserName());
		bindString(stmt, 4, entity.getUserPhoto());
	}

	private static void bindString(SQLiteStatement stmt, int index, String value) {
		if (value != null) {
			stmt.bindString(index, value);
		}
	}

	@Override
	protected Long readKey(Cursor cursor, int offset) {
		return cursor.isNull(offset) ? null : cursor.getLong(offset);
	}

	@Override
	protected User readEntity(Cursor cursor, int offset) {
		// Columns are read at offset, offset+1, offset+2 and offset+3, so with offset 0 the id
		// comes from column 0 and the photo from column 3.
		return new User(readKey(cursor, offset), readString(cursor, offset + 1),
				readString(cursor, offset + 2), readString(cursor, offset + 3));
	}

	@Override
	protected void readEntity(Cursor cursor, User entity, int offset) {
		entity.setId(readKey(cursor, offset));
		entity.setUserId(readString(cursor, offset + 1));
		entity.setUserName(readString(cursor, offset + 2));
		entity.setUserPhoto(readString(cursor, offset + 3));
	}

	private static String readString(Cursor cursor, int index) {
		return cursor.isNull(index) ? null : cursor.getString(index);
	}

	@Override
	protected Long updateKeyAfterInsert(User entity, long rowId) {
		// The row id SQLite returns becomes the entity's id, so a later update or delete of the
		// same object finds its row.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	protected Long getKey(User entity) {
		return entity != null ? entity.getId() : null;
	}

	@Override
	protected boolean isEntityUpdateable() {
		return true;
	}
}
