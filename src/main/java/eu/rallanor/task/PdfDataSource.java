/*
 * Bean that takes its DAOs from the application's DAO session and removes every PDF record linked
 * to a task.
 */
package eu.rallanor.task;

import eu.rallanor.MapPostApplication;
import eu.rallanor.dao.DBTask;
import eu.rallanor.dao.DBTaskDao;
import eu.rallanor.dao.DBTaskPdfDao;
import eu.rallanor.task.data.Task;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EBean;

@EBean
public class PdfDataSource {

    @App
    MapPostApplication mApp;
    DBTaskPdfDao mDao;
    DBTaskDao mTaskDao;

    @AfterInject
    void init() {
        // mApp must be set before this runs; until then both DAOs are null.
        mTaskDao = mApp.getDaoSession().getDBTaskDao();
        mDao = mApp.getDaoSession().getDBTaskPdfDao();
    }

    public void clearPdf(Task task) {
        // A missing task record or an empty PDF list leaves the database untouched; otherwise all
        // linked rows are deleted in one transaction.
        DBTask task1 = mTaskDao.load(task.localId);
        if (task1 != null && !task1.getDBTaskPdfList().isEmpty())
            mDao.deleteInTx(task1.getDBTaskPdfList());
    }
}
