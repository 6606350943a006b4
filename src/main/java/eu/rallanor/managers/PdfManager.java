/*
 * Uploads a task's stored PDF content through MapPostDataLoader and then clears it; the three data
 * beans are injected, which PdfManager_ does from a Context.
 */
package eu.rallanor.managers;

import android.util.Log;

import com.google.common.base.Strings;

import eu.rallanor.task.PdfDataSource;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.task.data.Task;
import eu.rallanor.utils.MapPostDataLoader;

import java.io.IOException;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class PdfManager {

    private final static String TAG = "PdfManager";

    @Bean
    PdfDataSource mPdfDataSource;

    @Bean
    MapPostDataLoader mLoader;

    @Bean
    TaskDataSource mTaskDataSource;

    private final static String PDF_PAVADZIME = "pavadzime";

    /**
     * Null or empty content does nothing; clearPdf runs only after convertToPdf returns, so on
     * IOException the content stays stored and the error is only logged.
     */
    public void upload(Task task, String username, String password) {
        String pdf = mTaskDataSource.getPdf(task);
        if (!Strings.isNullOrEmpty(pdf)) {
            try {
                Log.v(TAG, "Uploading PDF: " + PDF_PAVADZIME);
                mLoader.convertToPdf(PDF_PAVADZIME, pdf, username, password);
                mPdfDataSource.clearPdf(task);
            } catch (IOException exc) {
                Log.e(TAG, "Error", exc);
            }
        }
    }

}
