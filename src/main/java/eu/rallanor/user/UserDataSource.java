/*
 * Reads users from a table in which each row stores a user as a JSON string, and parses the rows
 * back into `User` objects. `init` must run after the application is injected, since it takes the
 * DAO from the application's session. Lookups by id or username return one user or null. `list`
 * returns every user, sorted by username.
 */
package eu.rallanor.user;

import com.fasterxml.jackson.databind.ObjectReader;
import com.google.common.collect.Lists;

import eu.rallanor.MapPostApplication;
import eu.rallanor.dao.DBTaskUser;
import eu.rallanor.dao.DBTaskUserDao;
import eu.rallanor.json.Json;

import java.io.IOException;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EBean;

@EBean
public class UserDataSource {
	
	@App
	MapPostApplication mApp;
	DBTaskUserDao mDao;
	
	@AfterInject
	void init() {
		mDao = mApp.getDaoSession().getDBTaskUserDao();
	}
	
	public User getByUserId(int userId) throws IOException{
		DBTaskUser daoUser = mDao.queryBuilder()
				.where(DBTaskUserDao.Properties.UserId.eq(userId))
				.unique();
		
		// When no row matches, `unique` yields null and so does this method; a row whose JSON
		// fails to parse throws `IOException`.
		return (daoUser != null) ? (User) Json.reader(User.class).readValue(daoUser.getJsonObject()) : null;
	}
	
	public User getByUsername(String username) throws IOException{
		DBTaskUser daoUser = mDao.queryBuilder()
				.where(DBTaskUserDao.Properties.Username.eq(username))
				.unique();
		
		return (daoUser != null) ? (User) Json.reader(User.class).readValue(daoUser.getJsonObject()) : null;
	}
	
	public List<User> list() throws IOException{
		List<DBTaskUser> daoUsers = mDao.queryBuilder().orderAsc(DBTaskUserDao.Properties.Username)
				.list();
		// The list is presized to the row count and one reader is reused for every row. One
		// unparseable row throws and aborts the whole list.
		List<User> users = Lists.newArrayListWithExpectedSize(daoUsers.size());
		ObjectReader reader = Json.reader(User.class);
		
		for (DBTaskUser daoUser : daoUsers) {
			users.add((User)reader.readValue(daoUser.getJsonObject()));
		}
		
		return users;
	}
	
}
