/*
 * Reads task units from the local database and parses each row's stored JSON into a TaskUnit,
 * either one unit by id or all of them. init must run first, because it fetches the DAO from the
 * application's DAO session.
 */
package eu.rallanor.task.unit;

import com.fasterxml.jackson.databind.ObjectReader;
import com.google.common.collect.Lists;

import eu.rallanor.MapPostApplication;
import eu.rallanor.dao.DBTaskUnit;
import eu.rallanor.dao.DBTaskUnitDao;
import eu.rallanor.json.Json;
import eu.rallanor.task.unit.json.TaskUnit;

import java.io.IOException;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EBean;

@EBean
public class TaskUnitDataSource {

	DBTaskUnitDao mDao;

	@App
	MapPostApplication mApp;
	
	final ObjectReader mReader = Json.reader(TaskUnit.class);
	
	@AfterInject
	void init() {
		mDao = mApp.getDaoSession().getDBTaskUnitDao();
	}
	
	/**
	 * Returns null when no row has this unit id. Invalid stored JSON raises IOException.
	 */
	public TaskUnit getById(final int unitId) throws IOException {
		final DBTaskUnit dbUnit = mDao.queryBuilder()
				.where(DBTaskUnitDao.Properties.UnitId.eq(unitId))
				.unique();
		if(dbUnit != null) {
			return mReader.readValue(dbUnit.getJsonObject());
		}
		return null;
	}
	
	public List<TaskUnit> list() throws IOException {
		List<TaskUnit> ret = Lists.newArrayList();
		// Loads every row into memory. An empty table gives an empty list, and the first row with
		// JSON that cannot be parsed aborts the whole call with IOException.
		for(DBTaskUnit dbUnit : mDao.loadAll()) {
			ret.add(mReader.readValue(dbUnit.getJsonObject()));
		}
		return ret;
	}

}
