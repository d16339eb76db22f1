/*
 * Builds the session's one DAO, for User, from the master's shared configuration map, and
 * registers it so that the session's generic entity calls reach it.
 */
package com.galriza.specdoctor.data.db;

import android.database.sqlite.SQLiteDatabase;

import com.galriza.specdoctor.data.User;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/** The DAOs of one CommonDaoMaster session, each with its own identity scope of the given type. */
public class CommonDaoSession extends AbstractDaoSession {
	private final UserDao userDao;

	public CommonDaoSession(SQLiteDatabase db, IdentityScopeType type,
			Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
		super(db);
		// A clone, so this session's identity scope stays apart from other sessions built from the
		// same map.
		DaoConfig userDaoConfig = daoConfigMap.get(UserDao.class).clone();
		userDaoConfig.initIdentityScope(type);
		userDao = new UserDao(userDaoConfig, this);
		registerDao(User.class, userDao);
	}

	public UserDao getUserDao() {
		return userDao;
	}
}
