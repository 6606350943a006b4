/*
 * Subclass that fills the injected beans from a Context. getInstance_ builds a new instance on
 * each call, and rebind swaps the context and re-creates all three beans.
 */
package eu.rallanor.managers;

import android.content.Context;

import eu.rallanor.task.PdfDataSource_;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.utils.MapPostDataLoader_;

public final class PdfManager_
    extends PdfManager
{

    private Context context_;

    private PdfManager_(Context context) {
        context_ = context;
        init_();
    }

    public static PdfManager_ getInstance_(Context context) {
        return new PdfManager_(context);
    }

    private void init_() {
        mLoader = MapPostDataLoader_.getInstance_(context_);
        mTaskDataSource = TaskDataSource_.getInstance_(context_);
        mPdfDataSource = PdfDataSource_.getInstance_(context_);
    }

    /**
     * Use this after the Context changes; it replaces the earlier bean references.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
