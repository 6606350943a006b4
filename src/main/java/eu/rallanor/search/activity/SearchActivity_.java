/*
 * Subclass of SearchActivity that does the wiring its annotations ask for. Before onCreate it
 * creates the search manager, adapter, callback and input-method service. After each
 * setContentView it looks up the query field, attaches a text watcher and runs init(). doSearch is
 * overridden to queue the parent's doSearch on BackgroundExecutor under id SEARCH with a 100 ms
 * delay, so cancelAll in cancelSearch can drop pending calls. IntentBuilder_ builds the intent
 * that starts this activity from a context or from either kind of fragment.
 */
package eu.rallanor.search.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import eu.midetec.maps.Region;
import eu.rallanor.R;
import eu.rallanor.search.SearchManager_;
import eu.rallanor.search.callback.SearchCallbackImpl_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SearchActivity_
    extends SearchActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this activity's notifier so listeners registered during init_ attach to it. The
        // previous one is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the notifier is restored; it triggers onViewChanged, so views bind and
        // init() runs only once the injected fields are set.
        setContentView(R.layout.search);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast, so the caller's expected type decides the result and a mismatch fails at
        // the call site.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with the current notifier, which is onViewChangedNotifier_ because of the swap
        // in onCreate.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mManager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
        mSearchManager = SearchManager_.getInstance_(this);
        mAdapter = SearchResultAdapter_.getInstance_(this);
        mSearchCompleteCallback = SearchCallbackImpl_.getInstance_(this);
    }

    /**
     * Each setContentView overload notifies, so view references are looked up again whenever the
     * content is replaced.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Null if the current layout has no query view; the listener below is then skipped too.
        mQueryView = ((EditText) hasViews.internalFindViewById(R.id.query));
        {
            View view = hasViews.internalFindViewById(R.id.query);
            if (view!= null) {
                ((TextView) view).addTextChangedListener(new TextWatcher() {


                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Every text change, including setText in onResume, reaches onQueryChange.
                        onQueryChange(s);
                    }





                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                });
            }
        }
        // Runs last, so init() sees mQueryView already bound.
        init();
    }

    @Override
    void doSearch(final String query, final Region region) {
        // The id "SEARCH" must match SEARCH_ID in SearchActivity, or cancelAll would not find
        // these tasks. The 100 ms delay is the window in which a new keystroke can cancel this
        // one.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("SEARCH", 100, "") {


            @Override
            public void execute() {
                try {
                    SearchActivity_.super.doSearch(query, region);
                } catch (Throwable e) {
                    // Errors from the search go to the default uncaught handler instead of ending
                    // quietly on the executor thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<SearchActivity_.IntentBuilder_>
    {

        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, SearchActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), SearchActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), SearchActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Prefers the support fragment, then the platform fragment, then an Activity context. A
         * plain Context cannot receive a result, so it starts the activity normally and
         * requestCode has no effect.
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
                        ActivityCompat.startActivityForResult(
                            ((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Returned for the caller to chain after the start, for example to set transition
            // animations.
            return new PostActivityStarter(context);
        }

    }

}
