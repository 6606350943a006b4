/*
 * Builds a GroupManager by creating a new instance on every getInstance_ call rather than sharing
 * one. The constructor fills string resources and collaborator beans, then runs init().
 * callbackSuccess and callbackStop are moved to the UI thread, and loadGroups is moved to a
 * background thread.
 */
package eu.rallanor.managers;

import android.content.Context;
import android.content.res.Resources;

import eu.rallanor.R;
import eu.rallanor.accounts.AccountManager_;
import eu.rallanor.data.ObjectGroup;
import eu.rallanor.groups.GroupListAdapter_;
import eu.rallanor.objects.MapObjectDataSource_;
import eu.rallanor.objects.data.MapObject;
import eu.rallanor.user.settings.UserSettingsManager_;

import java.util.Set;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

public final class GroupManager_ extends GroupManager
{
  private Context context_;

  private GroupManager_(Context context)
  {
    super(context);
    context_ = context;
    // Runs after super(context), so the broadcast receiver is already registered on the passed
    // context before any bean is injected.
    init_();
  }

  public static GroupManager_ getInstance_(Context context) {
    return new GroupManager_(context);
  }

  private void init_() {
    Resources resources_ = context_.getResources();
    no_groups = resources_.getString(R.string.no_groups);
    ok = resources_.getString(android.R.string.ok);
    cancel = resources_.getString(R.string.cancel);
    mSettingsManager = UserSettingsManager_.getInstance_(context_);
    mAccountManager = AccountManager_.getInstance_(context_);
    mGroupListAdapter = GroupListAdapter_.getInstance_(context_);
    mObjectDataSource = MapObjectDataSource_.getInstance_(context_);
    mUserManager = UserManager_.getInstance_(context_);
    mNetworkManager = NetworkManager_.getInstance_(context_);
    init();
  }

  /**
   * Re-injects resources and beans from the new context and re-reads the logged-in user. The base
   * class's mContext, which holds the receiver and the dialogs, still refers to the context given
   * to the constructor.
   */
  public void rebind(Context context) {
    context_ = context;
    init_();
  }

  void callbackSuccess(GroupManager.Callback pCallback, Set<MapObject> pObjects)
  {
    // Posted to the main thread because loadGroups calls this from its background task.
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        GroupManager_.super.callbackSuccess(pCallback, pObjects);
      }
    }
    , 0L);
  }

  void callbackStop(GroupManager.Callback pCallback)
  {
    UiThreadExecutor.runTask("", new Runnable() {
      public void run() {
        GroupManager_.super.callbackStop(pCallback);
      }
    }
    , 0L);
  }

  void loadGroups(final Set<ObjectGroup> pGroups, final Set<MapObject> pObjects, final GroupManager.Callback pCallback)
  {
    // Callers of loadGroups, such as the OK button, return at once, and the database reads happen
    // off the UI thread.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      public void execute() {
        try {
          GroupManager_.super.loadGroups(pGroups, pObjects, pCallback);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }
}
