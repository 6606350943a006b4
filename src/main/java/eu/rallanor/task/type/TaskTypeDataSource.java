/*
 * Looks up one stored task type by its type id in the local database and parses the row's saved
 * JSON into a TaskType. The DAO comes from the application's DAO session in init, which must run
 * before getById is called, or mDao is still null.
 */
package eu.rallanor.task.type;

import com.fasterxml.jackson.databind.ObjectReader;

import eu.rallanor.MapPostApplication;
import eu.rallanor.dao.DBTaskType;
import eu.rallanor.dao.DBTaskTypeDao;
import eu.rallanor.json.Json;
import eu.rallanor.task.type.json.TaskType;

import java.io.IOException;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EBean;

@EBean
public class TaskTypeDataSource {

	DBTaskTypeDao mDao;

	@App
	MapPostApplication mApp;
	
	final ObjectReader mReader = Json.reader(TaskType.class);
	
	@AfterInject
	void init() {
		mDao = mApp.getDaoSession().getDBTaskTypeDao();
	}
	
	/**
	 * Returns null when no row has this type id. A row whose JSON cannot be parsed raises
	 * IOException.
	 */
	public TaskType getById(final int taskTypeId) throws IOException {
		final DBTaskType dbTaskType = mDao.queryBuilder()
				.where(DBTaskTypeDao.Properties.TypeId.eq(taskTypeId))
				.unique();
		if(dbTaskType != null) {
			return mReader.readValue(dbTaskType.getJsonObject());
		}
		return null;
	}

}
