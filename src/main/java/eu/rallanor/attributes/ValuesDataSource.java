/*
 * Keeps each user's attribute values in a local greenDAO table, one record per (table, row) pair
 * that stores that row as a JSON-encoded Values. Reads decode the matching records and merge them
 * into one Values with append. Writes go through save, which splits a Values into single-row
 * records and insert-or-replaces them inside one transaction. Records saved with needUpload are
 * listed by getNeedToUpload and cleared by resetNeedToUpload. Overloads without a User use the
 * logged-in user and return an empty Values when nobody is logged in. init must run before any
 * query so that mDao is set.
 */
package eu.rallanor.attributes;

import android.content.ContentValues;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import de.greenrobot.dao.query.LazyList;

import eu.rallanor.MapPostApplication;
import eu.rallanor.attributes.data.Column;
import eu.rallanor.attributes.data.Table;
import eu.rallanor.attributes.data.Values;
import eu.rallanor.dao.DBValues;
import eu.rallanor.dao.DBValuesDao;
import eu.rallanor.dao.User;
import eu.rallanor.json.Json;
import eu.rallanor.managers.UserManager;
import eu.rallanor.utils.CloseableIterator;
import eu.rallanor.utils.LazyListIterator;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.Trace;

@EBean
public class ValuesDataSource {

	@App
	MapPostApplication mApp;

	/**
	 * Set only in init, so it stays null until injection has finished.
	 */
	DBValuesDao mDao;

	@Bean
	TableManager mManager;

	@Bean
	UserManager mUserManager;

	private final static String TAG = "ValuesDataSource";

    /**
     * Decodes one stored record for the lazy iterator. If parsing fails it logs the error and
     * returns null, so getValueIterator can yield null elements.
     */
    private static final Function<DBValues, Values> DB_TO_VALUE_CONVERTER = new Function<DBValues, Values>() {

        @Override public Values apply(DBValues input) {
            Values values = null;
            try {
                values = Json.reader(Values.class).readValue(input.getJsonObject());
            } catch (IOException e) {
                Log.e(TAG, "Error", e);
            }
            return values;
        }
    };

    @AfterInject
	void init() {
		mDao = mApp.getDaoSession().getDBValuesDao();
	}

	/**
	 * Returns all records where flag needUpload = true. The key = Entity's
	 * values set and the value = DBValue id for change needUpload to false
	 */
	public Map<Values, Long> getNeedToUpload(User user) throws IOException {
		// ImmutableMap.Builder.build throws IllegalArgumentException on duplicate keys, so every
		// decoded Values must be distinct.
		ImmutableMap.Builder<Values, Long> builder = new ImmutableMap.Builder<Values, Long>();
		ObjectReader reader = Json.reader(Values.class);
		// The uncached lazy list reads rows from an open cursor on demand. It is closed once the
		// loop has finished.
		LazyList<DBValues> lazyList = mDao
				.queryBuilder()
				.where(DBValuesDao.Properties.UserId.eq(user.getUserId()),
						DBValuesDao.Properties.NeedUpload.eq(true))
				.listLazyUncached();
		for (DBValues value : lazyList) {
			builder.put((Values) reader.readValue(value.getJsonObject()),
					value.getId());
		}
		lazyList.close();
		return builder.build();
	}

	/**
	 * Set flag needUpload = false for provided set of ids of DBValues
	 */
	public void resetNeedToUpload(Set<Long> ids) {
		// Inlines the ids into one SQL update with an empty argument array. For example, ids {4,
		// 9} give the condition "… in (4,9)".
		ContentValues values = new ContentValues();
		values.put(DBValuesDao.Properties.NeedUpload.columnName, false);
		mDao.getDatabase().update(
				DBValuesDao.TABLENAME,
				values,
				DBValuesDao.Properties.Id.columnName + " in ("
						+ Joiner.on(",").join(ids) + ")", new String[] {});
	}

	/**
	 * Wraps a single row in a fresh Values, so each database record holds exactly one (table, row)
	 * pair. The table string is parsed as an integer block id and throws NumberFormatException if
	 * it is not numeric. insertOrReplace overwrites any existing record with the same key.
	 */
	private void replace(String table, String row,
			Values.ColumnGroupValueMap columnGroupValueMap, User user,
			boolean needUpload) throws JsonProcessingException {
		Values values = new Values();
		values.addRow(table, row, columnGroupValueMap);
		DBValues dbValues = new DBValues();
		dbValues.setBlockId(Integer.valueOf(table));
		dbValues.setEntityId(row);
		dbValues.setUserId(user.getUserId());
		dbValues.setNeedUpload(needUpload);
		dbValues.setJsonObject(Json.writer().writeValueAsString(values));
		mDao.insertOrReplace(dbValues);
	}

	public Values getByTable(String table) throws IOException {
		User user = mUserManager.getLoggedInUser();
		if (user != null) {
			return getByTable(user, table);
		}
		return new Values();
	}

	/**
	 * Decodes every record of this user and block with one shared reader and appends each one into
	 * a single result.
	 */
	public Values getByTable(User user, String table) throws IOException {
		Values values = new Values();
		LazyList<DBValues> lazyList = mDao
				.queryBuilder()
				.where(DBValuesDao.Properties.UserId.eq(user.getUserId()),
						DBValuesDao.Properties.BlockId.eq(table)).listLazyUncached();

		ObjectReader reader = Json.reader(Values.class);
		for (DBValues value : lazyList) {
			values.append((Values) reader.readValue(value.getJsonObject()));
		}
		lazyList.close();
		return values;
	}

	/**
	 * Creates iterator by values of given user and blockId
	 * 
	 * @param user
	 *            used as filter for values collection
	 * @param blockId
	 *            used as filter for values collection
	 * @return iterator instance
	 */
	public CloseableIterator<Values> getValueIterator(User user, String blockId) {
		// listIteratorAutoClose closes the cursor when iteration reaches the end. query still
		// closes the iterator explicitly.
		LazyList<DBValues> lazyList = mDao.queryBuilder()
				.where(DBValuesDao.Properties.UserId.eq(user.getUserId()),
						DBValuesDao.Properties.BlockId.eq(blockId))
				.listLazyUncached();
		return new LazyListIterator<DBValues, Values>(
				lazyList.listIteratorAutoClose(), DB_TO_VALUE_CONVERTER);

	}

	public Values getByRow(String blockId, String id) throws IOException {
		User user = mUserManager.getLoggedInUser();
		if (user != null) {
			return getByRow(user, blockId, id);
		}
		return new Values();
	}

	public Values getByRows(String blockId, Set<String> ids) throws IOException {
		User user = mUserManager.getLoggedInUser();
		if (user != null) {
			return getByRows(user, blockId, ids);
		}
		return new Values();
	}

	/**
	 * Restricts the records to the given entity ids with an SQL IN clause and merges the matches.
	 */
	public Values getByRows(User user, String blockId, Set<String> ids)
			throws IOException {
		Values values = new Values();
		LazyList<DBValues> lazyList = mDao
				.queryBuilder()
				.where(DBValuesDao.Properties.UserId.eq(user.getUserId()),
						DBValuesDao.Properties.BlockId.eq(blockId),
						DBValuesDao.Properties.EntityId.in(ids))
				.listLazyUncached();
		ObjectReader reader = Json.reader(Values.class);
		for (DBValues value : lazyList) {
			values.append((Values) reader.readValue(value.getJsonObject()));
		}
		lazyList.close();
		return values;
	}

	public Values getByRow(User user, String blockId, String id)
			throws IOException {
		Values values = new Values();
		// greenDAO's unique() returns null when nothing matches, and the result is then an empty
		// Values.
		DBValues value = mDao
				.queryBuilder()
				.where(DBValuesDao.Properties.UserId.eq(user.getUserId()),
						DBValuesDao.Properties.BlockId.eq(blockId),
						DBValuesDao.Properties.EntityId.eq(id)).unique();
		ObjectReader reader = Json.reader(Values.class);
		if (value != null) {
			values.append((Values) reader.readValue(value.getJsonObject()));
		}
		return values;
	}

	/**
	 * Ignores the block and matches any record of this user that has the entity id.
	 */
	public boolean containsRow(User user, String id) {
		return mDao
				.queryBuilder()
				.where(DBValuesDao.Properties.UserId.eq(user.getUserId()),
						DBValuesDao.Properties.EntityId.eq(id)).count() > 0;
	}

	public void save(Values values, User user, boolean needUpload) {
		// With no tables there is nothing to write, so no transaction is opened.
		if (values.getTables().isEmpty()) {
			return;
		}
		// One transaction covers every row, so all the rows commit together.
		mDao.getDatabase().beginTransaction();
		try {
			int count = 0;
			for (String table : values.getTables()) {
				for (String row : values.getRows(table)) {
					count++;
					// A row that fails to serialize is logged and skipped while the other rows
					// still commit. count still includes it.
					try {
						replace(table, row,
								values.getColumnGroupValueMap(table, row),
								user, needUpload);
					} catch (JsonProcessingException e) {
						Log.e(TAG, "Error", e);
					}
				}
			}
			Log.v(TAG, "Saved: " + count + " records");
			mDao.getDatabase().setTransactionSuccessful();
		} catch (Throwable t) {
			Log.e(TAG, "Error", t);
		} finally {
			mDao.getDatabase().endTransaction();
		}
	}

    @Trace
	public Values query(Table table, Multimap<String, String> keyParams) throws IOException {
		// Passes the table's numeric id as the block key.
		return query(String.valueOf(table.id), keyParams);
	}

	/**
	 * Resolves blockId first as a table id and then as a table code. It keeps a row only if, for
	 * every reference column, at least one of the row's values for that column appears among the
	 * keyParams values stored under the column's referencedTableId. For example, keyParams {"12":
	 * ["a", "b"]} keeps a row whose column referencing "12" holds ["b"] and drops one holding
	 * ["c"]. With no reference columns, every row is kept.
	 */
	@Trace
	public Values query(String blockId, Multimap<String, String> keyParams) throws IOException {
		Values values = new Values();
		User user = mUserManager.getLoggedInUser();
		if (user == null) {
			return values;
		}
		Table table = mManager.getTable(blockId);
		if (table == null) {
			table = mManager.getByCode(blockId);
		}
		// Throws NullPointerException with this message when neither lookup finds a table.
		Preconditions.checkNotNull(table, "Can't find table with id or code: " + blockId);
		// Records and rows are keyed by the table id, whichever key was given.
		blockId = String.valueOf(table.id);
		// all reference columns
		Set<Column> referenceColumns = table
				.getReferenceColumns(keyParams.keySet());
        //iterates over all values of given user and table
        CloseableIterator<Values> iterator = getValueIterator(user, blockId);
        while (iterator.hasNext()) {
            Values next = iterator.next();
            Set<String> rows = next.getRows(blockId);
            for (String row : rows) {
                Values.ColumnGroupValueMap columnGroupValueMap = next.getColumnGroupValueMap(blockId, row);
                // check if all reference column criteria is met
                boolean check = true;
                for (Column column : referenceColumns) {
                    try {
                        Collection<String> columnValues = columnGroupValueMap.getValues(column);
                        boolean innerCheck = Iterables.any(columnValues, Predicates.in(keyParams.get(column.referencedTableId)));
                        // check only ever goes from true to false, and the break stops the loop at
                        // the first column that fails.
                        check = check & innerCheck;
                        if (!check) {
                            break;
                        }
                    } catch (Throwable t) {
                        Log.e(TAG, "Error", t);
                    }
                }
                if (check) {
                    values.addRow(blockId, row, columnGroupValueMap);
                }
            }
        }
        iterator.close();
		return values;
	}

	/**
	 * Does nothing when no user is logged in.
	 */
	public void save(Values values, boolean needUpload) {
		User user = mUserManager.getLoggedInUser();
		if (user != null) {
			save(values, user, needUpload);
		}
	}

	public void cleanNewValues(User user) {
		// Deletes this user's records whose entity id matches the LIKE pattern "new_%". The user
		// id is bound as a parameter.
		mDao.getDatabase().delete(
				DBValuesDao.TABLENAME,
				DBValuesDao.Properties.EntityId.columnName + " like \"new_%\" and "
				+ DBValuesDao.Properties.UserId.columnName	+ "=?",
				new String[] { String.valueOf(user.getUserId()) });
	}
}
