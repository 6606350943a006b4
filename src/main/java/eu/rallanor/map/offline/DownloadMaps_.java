/*
 * Connects DownloadMaps to the AndroidAnnotations runtime. It injects the data loader bean,
 * restores the retained call, runs init() once the content view is set, and carries mCall across
 * configuration changes. onCreate installs its own view-change notifier while the parent's
 * onCreate runs, then restores the previous one and sets the layout; setContentView triggers
 * onViewChanged and so init(). The nested IntentBuilder_ starts this activity from a context, a
 * platform fragment or a support fragment.
 */
package eu.rallanor.map.offline;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;

import eu.rallanor.R;
import eu.rallanor.utils.MapPostDataLoader_;

import okhttp3.Call;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DownloadMaps_
    extends DownloadMaps
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping the notifier in before init_ makes registerOnViewChangedListener attach this
        // activity to its own notifier. The previous notifier is restored afterwards so outer code
        // is unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so mCall and mLoader are set before the parent registers with
        // the EventBus and events can arrive.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called last, so init() builds the dialog only after injection and EventBus registration
        // are done.
        setContentView(R.layout.activity_download_map);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        NonConfigurationInstancesHolder holder = ((NonConfigurationInstancesHolder) super.getLastNonConfigurationInstance());
        if (holder != null) {
            mCall = holder.mCall;
        }
        mLoader = MapPostDataLoader_.getInstance_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies listeners, so init() and its dialog set-up run
        // again whenever the content view is replaced.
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

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }
    
    public static IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    public Object getLastNonConfigurationInstance() {
        // Unwraps the holder so callers see only the object the superclass retained, never the
        // internal holder.
        NonConfigurationInstancesHolder holder = ((NonConfigurationInstancesHolder) super.getLastNonConfigurationInstance());
        if (holder == null) {
            return null;
        } else {
            return holder.superNonConfigurationInstance;
        }
    }

    @Override
    public NonConfigurationInstancesHolder onRetainNonConfigurationInstance() {
        NonConfigurationInstancesHolder holder = new NonConfigurationInstancesHolder();
        // The superclass's retained object is stored alongside mCall so both survive.
        // getLastNonConfigurationInstance and init_ each read back their own part.
        holder.superNonConfigurationInstance = super.onRetainNonConfigurationInstance();
        holder.mCall = mCall;
        return holder;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        init();
    }

    private static class NonConfigurationInstancesHolder {


        public Object superNonConfigurationInstance;
        public Call mCall;

    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        private Fragment fragment;
        private android.support.v4.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, DownloadMaps_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), DownloadMaps_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), DownloadMaps_.class);
            this.fragmentSupport = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Prefers the support fragment, then the platform fragment, so results return to that
            // fragment. Failing both, an Activity context starts for result, and any other context
            // only starts the activity, so no result comes back.
            if (fragmentSupport!= null) {
                fragmentSupport.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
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

    }

}
