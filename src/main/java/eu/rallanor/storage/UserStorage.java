/*
 * Single shared access point to the User table through the greenDAO UserDao taken from the
 * application's DaoSession. It offers lookups by user id and by username, batch saves, deletes,
 * and the list of users flagged as logged in.
 */
package eu.rallanor.storage;

import de.greenrobot.dao.query.Query;

import eu.rallanor.MapPostApplication;
import eu.rallanor.dao.User;
import eu.rallanor.dao.UserDao;

import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class UserStorage {
	
	@App MapPostApplication mApp;
	
	UserDao mUserDao;
	
	private Query<User> mLoggedInQuery;
	
	@AfterInject
	void init() {
		mUserDao = mApp.getDaoSession().getUserDao();
		initLoggedInQuery();
	}

	void initLoggedInQuery() {
		mLoggedInQuery = mUserDao.queryBuilder()
				.where(UserDao.Properties.LoggedIn.eq(true)).build();
	}
	
	public User findByUserId(long userId) {
		List<User> list = mUserDao.queryBuilder()
			.where(UserDao.Properties.UserId.eq(userId)).list();
		
		// When several rows match, the first one in the result is returned; no match gives null.
		return list.size() > 0 ? list.get(0) : null;
	}
	
	public User findByUsername(String username) {
		List<User> list = mUserDao.queryBuilder()
			.where(UserDao.Properties.Username.eq(username)).list();
		
		return list.size() > 0 ? list.get(0) : null;
	}
	
	public void save(Iterable<User> users) {
		// Rows are inserted or replaced in one transaction, so an existing row with the same key
		// is overwritten.
		mUserDao.insertOrReplaceInTx(users);
	}
	
	public void save(User... users) {
		mUserDao.insertOrReplaceInTx(users);
	}
	
	public List<User> getLoggedInUsers() {
		// forCurrentThread returns a copy of the built query bound to the calling thread, because
		// greenDAO queries are tied to one thread.
		return mLoggedInQuery.forCurrentThread().list();
	}
	
	public void delete(User user) {
		mUserDao.delete(user);
	}
	
	public void delete(String username) {
		User user = findByUsername(username);
		// An unknown username leaves the table unchanged.
		if (user != null)
			delete(user);
	}
}
