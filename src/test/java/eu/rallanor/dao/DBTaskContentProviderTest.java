package eu.rallanor.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.database.Cursor;

import de.greenrobot.dao.identityscope.IdentityScopeType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DBTaskContentProviderTest {

    @Test
    public void aTaskInsertedThroughTheDaoIsReadBackThroughItsUri() {
        Application app = RuntimeEnvironment.getApplication();
        DaoSession session = new DaoMaster(new DaoMaster.DevOpenHelper(app, null, null)
                .getWritableDatabase()).newSession(IdentityScopeType.None);
        DBTaskContentProvider.daoSession = session;
        Robolectric.setupContentProvider(DBTaskContentProvider.class, DBTaskContentProvider.AUTHORITY);

        DBTask task = new DBTask();
        task.setTaskId(77);
        task.setUserId(5L);
        task.setJsonObject("{\"id\":77}");
        task.setDeleted(false);
        long id = session.getDBTaskDao().insert(task);

        Cursor cursor = app.getContentResolver().query(
                ContentUris.withAppendedId(DBTaskContentProvider.CONTENT_URI, id),
                new String[] {DBTaskDao.Properties.TaskId.columnName, DBTaskDao.Properties.JsonObject.columnName},
                DBTaskDao.Properties.Deleted.columnName + "=?", new String[] {"0"}, null);
        try {
            assertTrue(cursor.moveToFirst());
            assertEquals(77, cursor.getInt(0));
            assertEquals("{\"id\":77}", cursor.getString(1));
            assertEquals(1, cursor.getCount());
        } finally {
            cursor.close();
        }
    }
}
