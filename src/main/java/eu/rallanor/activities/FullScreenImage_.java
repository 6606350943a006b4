/*
 * Launches and wires FullScreenImage using AndroidAnnotations helpers. onCreate injects the
 * FileManager and reads the image_hash extra before the superclass creates. Setting the
 * fullscreen_image layout then triggers onViewChanged, which binds the image and progress views,
 * makes a tap on the image call doFinish and then runs init(). Because the extras are read first,
 * init() already sees the hash; setIntent reads them again so a new Intent replaces it.
 * IntentBuilder_ lets callers set the hash and start the screen from a context or either kind of
 * fragment.
 */
package eu.rallanor.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import eu.rallanor.R;
import eu.rallanor.managers.FileManager_;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FullScreenImage_
        extends FullScreenImage
        implements HasViews, OnViewChangedListener {

    public static final String HASH_EXTRA = "image_hash";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in init_ lands on this activity's notifier only while it is swapped in. The
        // old notifier is restored before the layout is set, and setContentView then drives the
        // binding.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.fullscreen_image);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast; the caller casts the result to the widget type it expects.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mFileManager = FileManager_.getInstance_(this);
        // Extras are injected before super.onCreate and before any view binding, so init() and
        // onResume see the hash.
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView overload rebinds the views and reruns init().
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

    public static FullScreenImage_ .IntentBuilder_ intent(Context context) {
        return new FullScreenImage_ .IntentBuilder_(context);
    }

    public static FullScreenImage_ .IntentBuilder_ intent(Fragment fragment) {
        return new FullScreenImage_ .IntentBuilder_(fragment);
    }

    public static FullScreenImage_ .IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new FullScreenImage_ .IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing id leaves the field null, and the click listener below is then not attached.
        image = (ImageView) hasViews.internalFindViewById(R.id.fullScreen);
        progress = (ProgressBar) hasViews.internalFindViewById(R.id.fullScreen_progress);
        if (image != null) {
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FullScreenImage_.this.doFinish();
                }
            });
        }
        init();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // Without extras, or without the key, hash keeps its current value, which is null on a
        // first start, so init() finishes the activity.
        if (extras_ != null) {
            if (extras_.containsKey(HASH_EXTRA)) {
                hash = extras_.getString(HASH_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads the extras so a later Intent replaces the hash; the next onResume loads the new
        // image.
        injectExtras_();
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<IntentBuilder_> {

        private Fragment fragment;
        private android.support.v4.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, FullScreenImage_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), FullScreenImage_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragmentSupport) {
            super(fragmentSupport.getActivity(), FullScreenImage_.class);
            this.fragmentSupport = fragmentSupport;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Picks the starter in order: support fragment, platform fragment, then an Activity
            // context; any other context falls back to startActivity with no result.
            if (fragmentSupport != null) {
                fragmentSupport.startActivityForResult(intent, requestCode);
            } else {
                if (fragment != null) {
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

        public FullScreenImage_.IntentBuilder_ hash(String hash) {
            // Stores the hash under HASH_EXTRA and returns the builder for chaining, as in
            // FullScreenImage_.intent(ctx).hash(path).start().
            return super.extra(HASH_EXTRA, hash);
        }
    }

}
