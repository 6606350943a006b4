/*
 * Subclass that keeps the context the adapter was made with. Because init_ is empty, getInstance_
 * only builds a new adapter and rebind only stores a new context.
 */
package eu.rallanor.filebrowser.adapter;

import android.content.Context;

public final class FileListAdapter_
    extends FileListAdapter
{

    private Context context_;

    private FileListAdapter_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static FileListAdapter_ getInstance_(Context context) {
        // Each call creates a new adapter; no instance is shared.
        return new FileListAdapter_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private void init_() {
    }

}
