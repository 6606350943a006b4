/*
 * Makes FileManager a process-wide singleton and moves selected calls onto other threads.
 * getInstance_ builds it once from the application context, and init_ fills the inherited
 * collaborator fields before calling init(). setInputStream and setBitmap are posted to the UI
 * thread, while load, add, remove and requestSync run the superclass body on BackgroundExecutor
 * and return to the caller at once.
 */
package eu.rallanor.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;

import eu.rallanor.MapPostApplication_;
import eu.rallanor.MapPostPref_;
import eu.rallanor.objects.MapObjectDataSource_;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.utils.FileLoader_;
import eu.rallanor.utils.MapPostDataLoader_;

import java.io.InputStream;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FileManager_ extends FileManager
{
  /**
   * Shared by every caller for the life of the process; set on the first getInstance_ call and
   * never cleared.
   */
  private static FileManager_ instance_;
  private Context context_;

  private FileManager_(Context context)
  {
    super(context);
    context_ = context;
  }

  public static FileManager_ getInstance_(Context context)
  {
    if (instance_ == null) {
      // Detaches the current view-change notifier while the bean is built, and restores it
      // afterwards, so building this singleton is not tied to whatever view is being set up at
      // that moment.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      // Uses the application context rather than the caller's, so the long-lived instance does not
      // keep an Activity alive.
      instance_ = new FileManager_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  /**
   * Every collaborator must be assigned before init() runs, because init() sees only these
   * injected fields.
   */
  private void init_() {
    mPrefs = new MapPostPref_(context_);
    mApp = MapPostApplication_.getInstance();
    mCacheManager = FileCacheManager_.getInstance_(context_);
    mLoader = FileLoader_.getInstance_(context_);
    mUserManager = UserManager_.getInstance_(context_);
    mTaskDataSource = TaskDataSource_.getInstance_(context_);
    mPdfManager = PdfManager_.getInstance_(context_);
    mDataLoader = MapPostDataLoader_.getInstance_(context_);
    mObjectDataSource = MapObjectDataSource_.getInstance_(context_);
    init();
  }

  @Override
  void setInputStream(final LoadCallback pCallback, final InputStream pInputStream)
  {
    // Posted with no delay, so the superclass body runs later on the main thread and not on the
    // caller's thread.
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        FileManager_.super.setInputStream(pCallback, pInputStream);
      }
    }
    , 0L);
  }

  @Override
  void setBitmap(final Bitmap pBitmap, final ImageView pImageView, final ProgressBar pProgressBar)
  {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        FileManager_.super.setBitmap(pBitmap, pImageView, pProgressBar);
      }
    }
    , 0L);
  }

  @Override
  public void load(final String pUrl, final ImageView pImageView, final ProgressBar pProgressBar)
  {
    // The caller gets control back before the load has run, so any result must reach it through
    // the view or the callback.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          FileManager_.super.load(pUrl, pImageView, pProgressBar);
        } catch (Throwable e) {
          // A failure in the background body is passed to the default uncaught-exception handler
          // instead of being returned to the caller, who has already moved on.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void load(final String pUrl, final LoadCallback pCallback)
  {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          FileManager_.super.load(pUrl, pCallback);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  void add(final String pPath, final String pReferrer, final Long pReferrerId)
  {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          FileManager_.super.add(pPath, pReferrer, pReferrerId);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  void remove(final String pPath, final String pReferrer, final Long pReferrerId)
  {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          FileManager_.super.remove(pPath, pReferrer, pReferrerId);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  void requestSync()
  {
    // Each call schedules its own task under the id "FILE_SYNC", which starts only after a delay
    // of 1000 ms.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("FILE_SYNC", 1000L, "") {
      public void execute() {
        try {
          FileManager_.super.requestSync();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }
}
