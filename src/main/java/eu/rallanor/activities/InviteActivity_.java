/*
 * Subclass of InviteActivity that fills in the parent's fields and moves some of its methods to
 * other threads. onCreate sets preferences, strings, the data loader, the user manager and the
 * new_invite extra before the parent's onCreate runs. It then sets the invitations layout, and the
 * resulting view-changed notice binds the list and calls init(). Methods that update the screen
 * are posted to the main thread with UiThreadExecutor, while the loading and sending methods run
 * on BackgroundExecutor. IntentBuilder_ builds the launching intent with the optional new_invite
 * flag and starts it from a support fragment, a platform fragment or a context.
 */
package eu.rallanor.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import eu.rallanor.MapPostPref_;
import eu.rallanor.R;
import eu.rallanor.data.Invite;
import eu.rallanor.json.response.InviteJsonResponse;
import eu.rallanor.json.response.JsonResponse;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.utils.MapPostDataLoader_;

import java.util.List;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class InviteActivity_
  extends InviteActivity
  implements HasViews, OnViewChangedListener
{

  /**
   * Extras key shared by IntentBuilder_.new_invite, which writes it, and injectExtras_, which
   * reads it back.
   */
  public final static String NEW_INVITE_EXTRA = "new_invite";
  /**
   * Per-instance notifier; onViewChanged is only called through this activity's own setContentView
   * overrides.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Makes this instance's notifier the current one so that the registerOnViewChangedListener
    // call in init_ attaches this activity to it; the returned previous notifier is restored once
    // super.onCreate is done.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // init_ runs before super.onCreate so that the injected fields already hold values while the
    // parent's onCreate runs.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Goes through the override below, which fires notifyViewChanged, so onViewChanged binds the
    // list and calls init() only after the layout exists.
    setContentView(R.layout.invitations);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Unchecked cast: the caller's target type picks T, so a view of the wrong class fails with
    // ClassCastException where the result is assigned.
    return ((T) findViewById(id));
  }

  /**
   * Registers the listener first, then reads the strings and singletons, and reads the extras last
   * from getIntent().
   */
  private void init_(Bundle savedInstanceState) {
    Resources resources_ = this.getResources();
    this.mPrefs = new MapPostPref_(this);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    user_has_no_invites = resources_.getString(R.string.user_has_no_invites);
    error = resources_.getString(R.string.error);
    invitation = resources_.getString(R.string.invitation);
    reject = resources_.getString(R.string.reject);
    cancel = resources_.getString(R.string.cancel);
    invite = resources_.getString(R.string.invite);
    no_response = resources_.getString(R.string.no_response);
    this.mDataLoader = MapPostDataLoader_.getInstance_(this);
    this.mUserManager = UserManager_.getInstance_(this);
    injectExtras_();
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Every overload notifies, so each later setContentView call rebinds inviteList and runs
    // init() again.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static InviteActivity_.IntentBuilder_ intent(Context context) {
    return new InviteActivity_.IntentBuilder_(context);
  }

  public static InviteActivity_.IntentBuilder_ intent(Fragment fragment) {
    return new InviteActivity_.IntentBuilder_(fragment);
  }

  public static InviteActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
    return new InviteActivity_.IntentBuilder_(supportFragment);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // The invitations layout must hold a ListView with android.R.id.list; if the id is missing,
    // findViewById returns null and inviteList stays null.
    inviteList = ((ListView) hasViews.internalFindViewById(android.R.id.list));
    init();
  }

  /**
   * When the intent has no extras or no new_invite key, new_invite keeps its current value instead
   * of being reset to false.
   */
  private void injectExtras_() {
    Bundle extras_ = this.getIntent().getExtras();
    if (extras_!= null) {
      if (extras_.containsKey(NEW_INVITE_EXTRA)) {
        // The literal key matches NEW_INVITE_EXTRA, so changing the constant alone would stop this
        // read.
        new_invite = extras_.getBoolean("new_invite");
      }
    }
  }

  @Override
  public void setIntent(Intent newIntent) {
    // Re-reads the extras so new_invite follows the replacing intent; a replacement without the
    // key leaves the old value in place.
    super.setIntent(newIntent);
    injectExtras_();
  }

  /**
   * A builder for creating Intents for the {@link eu.rallanor.activities.InviteActivity_}.
   */
  public static class IntentBuilder_
      extends ActivityIntentBuilder<InviteActivity_.IntentBuilder_> {

    /**
     * At most one of these two is set, depending on which constructor was used; both stay null for
     * the Context constructor.
     */
    private android.support.v4.app.Fragment fragmentSupport_;
    private Fragment fragment_;

    public IntentBuilder_(Context context) {
      super(context, InviteActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      super(fragment.getActivity(), InviteActivity_.class);
      fragment_ = fragment;
    }

    public IntentBuilder_(android.support.v4.app.Fragment fragment) {
      super(fragment.getActivity(), InviteActivity_.class);
      fragmentSupport_ = fragment;
    }

    /**
     * Launch order: support fragment, then platform fragment, then an Activity context. A plain
     * non-Activity context falls back to startActivity, which drops requestCode, so no result
     * comes back.
     */
    @Override
    public PostActivityStarter startForResult(int requestCode) {
      if (fragmentSupport_!= null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (fragment_!= null) {
          fragment_.startActivityForResult(intent, requestCode, lastOptions);
        } else {
          if (context instanceof Activity) {
            ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
          } else {
            context.startActivity(intent, lastOptions);
          }
        }
      }
      return new PostActivityStarter(context);
    }

    /**
     * Stores the flag under NEW_INVITE_EXTRA; injectExtras_ turns it into the new_invite field
     * when the activity starts.
     */
    public InviteActivity_.IntentBuilder_ new_invite(boolean new_invite) {
      return super.extra(InviteActivity_.NEW_INVITE_EXTRA, new_invite);
    }

  }

  @Override
  void hideProgress() {
      // Posts the parent's hideProgress to the main thread with no delay, so the background tasks
      // below can call it.
      UiThreadExecutor.runTask("", new Runnable() {
          @Override
          public void run() {
              InviteActivity_.super.hideProgress();
          }
      }, 0L);
  }

  @Override
  void fillInviteList(final JsonResponse pResponse, final List<Invite> invites) {
      UiThreadExecutor.runTask("", new Runnable() {
          @Override
          public void run() {
              InviteActivity_.super.fillInviteList(pResponse,invites);
          }
      }, 0L);
  }

  @Override
  void addContacts(final Map<String, Object> pContacts) {
      UiThreadExecutor.runTask("", new Runnable() {
          @Override
          public void run() {
              InviteActivity_.super.addContacts(pContacts);
          }
      }, 0L);
  }

  @Override
  void inviteSent(final InviteJsonResponse pResponse, final int itemIndex) {
      UiThreadExecutor.runTask("", new Runnable() {
          @Override
          public void run() {
              InviteActivity_.super.inviteSent(pResponse,itemIndex);
          }
      }, 0L);
  }

  @Override
  void inviteConfirmed(final JsonResponse pResponse, final Invite confirmedInvite, final int itemIndex) {
      UiThreadExecutor.runTask("", new Runnable() {
          @Override
          public void run() {
              InviteActivity_.super.inviteConfirmed(pResponse,confirmedInvite,itemIndex);
          }
      }, 0L);
  }

  @Override
  void inviteRejected(final JsonResponse pResponse, final Invite rejectedInvite, final int itemIndex, final boolean taken) {
      UiThreadExecutor.runTask("", new Runnable() {
          @Override
          public void run() {
              InviteActivity_.super.inviteRejected(pResponse,rejectedInvite,itemIndex,taken);
          }
      }, 0L);
  }

  @Override
  void invite(final String[] emailsToInvite) {
      // Runs the parent's invite on BackgroundExecutor with an empty id, zero delay and an empty
      // serial, so the caller returns at once.
      BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
          @Override
          public void execute() {
              try {
                  /**
                   * The original method is called
                   */
                  InviteActivity_.super.invite(emailsToInvite);
              } catch (Throwable e) {
                  // Any Throwable from the task goes to the default uncaught-exception handler
                  // rather than being dropped inside the executor.
                  Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
              }
          }
      });
  }

  @Override
  void loadInvitesAsync() {
      // Same pattern: the parent's loader runs in the background and reports its result through
      // the main-thread wrappers above.
      BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
          @Override
          public void execute() {
              try {
                  /**
                   * The original method is called
                   */
                  InviteActivity_.super.loadInvitesAsync();
              } catch (Throwable e) {
                  Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
              }
          }
      });
  }

  @Override
  void loadContactsAsync() {
      // Contacts load off the calling thread; the addContacts override posts the result back to
      // the main thread.
      BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
          @Override
          public void execute() {
              try {
                  /**
                   * The original method is called
                   */
                  InviteActivity_.super.loadContactsAsync();
              } catch (Throwable e) {
                  Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
              }
          }
      });
  }

  @Override
  void rejectInviteAsync(final Invite invite, final int itemIndex) {
      // Passes itemIndex through so the parent can report which list row was rejected.
      BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
          @Override
          public void execute() {
              try {
                  /**
                   * The original method is called
                   */
                  InviteActivity_.super.rejectInviteAsync(invite,itemIndex);
              } catch (Throwable e) {
                  Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
              }
          }
      });
  }

  @Override
  void sendOrConfirmInviteAsync(final Invite invite, final int itemIndex) {
      // Background call whose outcome the parent is expected to pass to inviteSent or
      // inviteConfirmed, which run on the main thread.
      BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
          @Override
          public void execute() {
              try {
                  /**
                   * The original method is called
                   */
                  InviteActivity_.super.sendOrConfirmInviteAsync(invite,itemIndex);
              } catch (Throwable e) {
                  Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
              }
          }
      });
  }

}
