/*
 * Subclass that does the wiring FileListItem's annotations declare. The constructor injects the
 * drawable, the window manager and the FileManager, then calls init. During that step its own
 * notifier is current, so the listener registration lands there. build then inflates the layout
 * once. The notifier calls onViewChanged, which looks up the three views and attaches the remove
 * click. The overrides of the annotated methods send the real work to the background executor or
 * to the UI thread.
 */
package eu.rallanor.filebrowser.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import eu.rallanor.R;
import eu.rallanor.managers.FileManager_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FileListItem_
    extends FileListItem
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards the inflation so it happens once: build calls onFinishInflate directly, and any later
     * call only reaches the base method.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public FileListItem_(Context context) {
        super(context);
        init_();
    }

    /**
     * Rows must be made here rather than with the bare constructor; without onFinishInflate the
     * view fields stay null and bind would fail.
     */
    public static FileListItem build(Context context) {
        FileListItem_ instance = new FileListItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Inflating with this as root adds the layout's children to this LinearLayout.
            inflate(getContext(), R.layout.object_file_list_child, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // This item's notifier is made current so registerOnViewChangedListener adds the item to
        // it; the previous notifier is restored afterwards so other views' registrations are not
        // mixed in.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        file_48 = ContextCompat.getDrawable(getContext(), R.drawable.file_48);
        mWindowManager = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE));
        mFileManager = FileManager_.getInstance_(getContext());
        // init reads mWindowManager, so it must follow the service lookup.
        init();
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the caller's expected type decides the cast.
        return ((T) findViewById(id));
    }

    public void onViewChanged(HasViews hasViews) {
        fileNameTextView = ((TextView) hasViews.internalFindViewById(R.id.file_name));
        imageThumb = ((ImageView) hasViews.internalFindViewById(R.id.image_thumb));
        removeFileButton = ((ImageButton) hasViews.internalFindViewById(R.id.remove_file_button));
        {
            // The button is looked up again for the click wiring; if the layout lacks it, no
            // listener is set.
            View view = hasViews.internalFindViewById(R.id.remove_file_button);
            if (view!= null) {
                view.setOnClickListener(new OnClickListener() {


                    public void onClick(View view) {
                        onRemoveFileClick();
                    }

                });
            }
        }
    }

    @Override
    void setRemoveFileButtonVisibility(final boolean deletable) {
        // Posts to the UI thread with no delay; the caller returns before the view changes.
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                FileListItem_.super.setRemoveFileButtonVisibility(deletable);
            }

        }, 0L);
    }

    @Override
    void setImageDrawable(final Drawable drawable) {
        // Same posting as setRemoveFileButtonVisibility, for the thumbnail drawable.
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                FileListItem_.super.setImageDrawable(drawable);
            }

        }, 0L);
    }

    @Override
    void setImageHash(final String path, final boolean deletable) {
        // Queues the load on the background executor with no delay, so bind returns at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    FileListItem_.super.setImageHash(path, deletable);
                } catch (final Throwable e) {
                    //noinspection ThrowableResultOfMethodCallIgnored
                    Thread.currentThread().getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
