/*
 * Builds a PdfDataSource, filling in the application and then running init to fetch the DAOs.
 */
package eu.rallanor.task;

import android.content.Context;

import eu.rallanor.MapPostApplication_;

public final class PdfDataSource_
    extends PdfDataSource
{

    private Context context_;

    private PdfDataSource_(Context context) {
        context_ = context;
        init_();
    }

    public static PdfDataSource_ getInstance_(Context context) {
        // A new instance is created on every call, not shared.
        return new PdfDataSource_(context);
    }

    private void init_() {
        this.mApp = MapPostApplication_.getInstance();
        init();
    }

    /**
     * Re-runs init_, which fetches the application and the DAOs again for the new context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
