package eu.rallanor.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CaptureSignatureActivity_
        extends CaptureSignatureActivity
        implements HasViews {

    public static final String EXECUTOR_EXTRA = "executor";
    public static final String NEED_NAME_EXTRA = "needName";
    public static final String NEED_AMOUNT_EXTRA = "needAmount";
    public static final String NAME_EXTRA = "name";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Extras are read before super.onCreate, which builds the fields they ask for.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
    }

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

    public static CaptureSignatureActivity_.IntentBuilder_ intent(Context context) {
        return new CaptureSignatureActivity_.IntentBuilder_(context);
    }

    public static CaptureSignatureActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new CaptureSignatureActivity_.IntentBuilder_(fragment);
    }

    public static CaptureSignatureActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new CaptureSignatureActivity_.IntentBuilder_(supportFragment);
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // A missing key leaves its field at the default: false, or no name.
        if (extras_ != null) {
            if (extras_.containsKey(EXECUTOR_EXTRA)) {
                executor = extras_.getBoolean(EXECUTOR_EXTRA);
            }
            if (extras_.containsKey(NEED_NAME_EXTRA)) {
                needName = extras_.getBoolean(NEED_NAME_EXTRA);
            }
            if (extras_.containsKey(NEED_AMOUNT_EXTRA)) {
                needAmount = extras_.getBoolean(NEED_AMOUNT_EXTRA);
            }
            if (extras_.containsKey(NAME_EXTRA)) {
                name = extras_.getString(NAME_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<CaptureSignatureActivity_.IntentBuilder_> {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, CaptureSignatureActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), CaptureSignatureActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), CaptureSignatureActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * A support fragment gets the result first, then a platform fragment, then the activity.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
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

        public CaptureSignatureActivity_.IntentBuilder_ executor(boolean executor) {
            return super.extra(EXECUTOR_EXTRA, executor);
        }

        public CaptureSignatureActivity_.IntentBuilder_ needName(boolean needName) {
            return super.extra(NEED_NAME_EXTRA, needName);
        }

        public CaptureSignatureActivity_.IntentBuilder_ needAmount(boolean needAmount) {
            return super.extra(NEED_AMOUNT_EXTRA, needAmount);
        }

        public CaptureSignatureActivity_.IntentBuilder_ name(String name) {
            return super.extra(NAME_EXTRA, name);
        }
    }
}
