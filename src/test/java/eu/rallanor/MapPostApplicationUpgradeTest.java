package eu.rallanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import eu.rallanor.dao.DBTask;
import eu.rallanor.dao.DBTaskPdf;
import eu.rallanor.dao.DaoMaster;
import eu.rallanor.dao.DaoSession;
import eu.rallanor.dao.User;
import eu.rallanor.dao.UserDao;

import java.io.File;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapPostApplicationUpgradeTest {

    static class App extends MapPostApplication {
        App(Context base) {
            attachBaseContext(base);
        }
    }

    @Test
    public void upgradeFrom40RunsTheLaterStepsAndAddsLastTaskSync() {
        Application context = RuntimeEnvironment.getApplication();
        File file = context.getDatabasePath(MapPostConstants.DATABASE_NAME);
        file.getParentFile().mkdirs();
        // A version 40 database: USER has no LAST_TASK_SYNC yet (step 41 adds it).
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        DaoMaster.createAllTables(old, false);
        UserDao.dropTable(old, false);
        old.execSQL("CREATE TABLE USER (_id INTEGER PRIMARY KEY, USERNAME TEXT)");
        DaoSession oldSession = new DaoMaster(old).newSession();
        DBTask task = new DBTask();
        task.setJsonObject("{}");
        long taskId = oldSession.getDBTaskDao().insert(task);
        DBTaskPdf pdf = new DBTaskPdf();
        pdf.setTaskId(taskId);
        pdf.setPdf("invoice");
        long pdfId = oldSession.getDBTaskPdfDao().insert(pdf);
        old.setVersion(40);
        old.close();

        App app = new App(context);
        app.initDao();

        DaoSession session = app.getDaoSession();
        // Steps 44 to 46 recreate DBTASK; DBTASK_PDF last changed at 40 and keeps its rows.
        assertNull(session.getDBTaskDao().load(taskId));
        assertEquals("invoice", session.getDBTaskPdfDao().load(pdfId).getPdf());
        User user = new User();
        user.setUserId(9);
        user.setLastTaskSync(new Date(1000L));
        long userId = session.getUserDao().insert(user);
        assertEquals(new Date(1000L), session.getUserDao().load(userId).getLastTaskSync());
        assertEquals(DaoMaster.SCHEMA_VERSION, session.getDatabase().getVersion());
    }

    @Test
    public void upgradeFrom27KeepsWorkingAndUsersGetLastTaskSync() {
        Application context = RuntimeEnvironment.getApplication();
        File file = context.getDatabasePath(MapPostConstants.DATABASE_NAME);
        file.getParentFile().mkdirs();
        // A version 27 database: step 28 recreates USER, which then already has LAST_TASK_SYNC.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        DaoMaster.createAllTables(old, false);
        UserDao.dropTable(old, false);
        old.execSQL("CREATE TABLE USER (_id INTEGER PRIMARY KEY, USERNAME TEXT)");
        old.setVersion(27);
        old.close();

        App app = new App(context);
        app.initDao();

        DaoSession session = app.getDaoSession();
        User user = new User();
        user.setUserId(9);
        user.setLastTaskSync(new Date(1000L));
        long userId = session.getUserDao().insert(user);
        assertEquals(new Date(1000L), session.getUserDao().load(userId).getLastTaskSync());
        assertEquals(DaoMaster.SCHEMA_VERSION, session.getDatabase().getVersion());
    }
}
