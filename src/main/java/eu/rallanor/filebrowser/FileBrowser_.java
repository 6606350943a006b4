/*
 * Wires the FileBrowser activity. It creates both preference helpers, lets FileBrowser.onCreate
 * choose the directory, then sets the browser layout, which fires onViewChanged. onViewChanged
 * binds the three views, attaches the six button handlers and finally calls init. The order
 * matters, because init needs the directory chosen in onCreate and the views bound in
 * onViewChanged. IntentBuilder_ starts the activity from a Context, a platform Fragment or a
 * support Fragment.
 */
package eu.rallanor.filebrowser;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import eu.rallanor.MapPostPref_;
import eu.rallanor.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FileBrowser_
    extends FileBrowser
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This activity's notifier is current while init_ registers the listener, and the previous
        // notifier is put back once super.onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after super.onCreate, so the onViewChanged callback and init see
        // mCurrentDirectory and mCurrentList already set.
        setContentView(R.layout.browser);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return ((T)findViewById(id));
    }

    /**
     * Both preference helpers must exist before the views are bound, since init reads mPrefs and
     * setNewAdapter reads mLocalPrefs.
     */
    private void init_(Bundle savedInstanceState) {
        mPrefs = new MapPostPref_(this);
        mLocalPrefs = new FileBrowserPrefs_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    /**
     * Each setContentView overload notifies the listener, so views are bound again whenever the
     * content changes.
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

    /**
     * Each button missing from the layout is skipped rather than failing. init is called last, so
     * mPath, mSelected and gallery are set before it uses them.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        mSelected = ((TextView) hasViews.internalFindViewById(R.id.mb_count));
        mPath = ((TextView) hasViews.internalFindViewById(R.id.path));
        gallery = ((GridView) hasViews.internalFindViewById(R.id.gallery));
        View view_back_button = hasViews.internalFindViewById(R.id.back_button);
        View view_home_button = hasViews.internalFindViewById(R.id.home_button);
        View view_sdcard_button = hasViews.internalFindViewById(R.id.sdcard_button);
        View view_pictures_button = hasViews.internalFindViewById(R.id.pictures_button);
        View view_view_summary = hasViews.internalFindViewById(R.id.view_summary);
        View view_cancel_all = hasViews.internalFindViewById(R.id.cancel_all);
        if (view_back_button!= null) {
            view_back_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    FileBrowser_.this.backButtonClick();
                }

            }
            );
        }
        if (view_home_button!= null) {
            view_home_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    FileBrowser_.this.homeButtonClick();
                }

            }
            );
        }
        if (view_sdcard_button!= null) {
            view_sdcard_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    FileBrowser_.this.sdCardButtonClick();
                }

            }
            );
        }
        if (view_pictures_button!= null) {
            view_pictures_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    FileBrowser_.this.picturesButtonClick();
                }

            }
            );
        }
        if (view_view_summary!= null) {
            view_view_summary.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    FileBrowser_.this.viewSummaryClick();
                }

            }
            );
        }
        if (view_cancel_all!= null) {
            view_cancel_all.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    FileBrowser_.this.cancelAllClick();
                }

            }
            );
        }
        init();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, FileBrowser_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), FileBrowser_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), FileBrowser_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Starts for a result from the support fragment if one was given, otherwise from the
         * platform fragment, otherwise from the context when it is an Activity. A context that is
         * not an Activity cannot receive a result, so it falls back to a plain startActivity.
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

    }

}
