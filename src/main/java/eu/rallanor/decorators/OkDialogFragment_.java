package eu.rallanor.decorators;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OkDialogFragment_
        extends OkDialogFragment
        implements HasViews {

    public final static String TITLE_ARG = "title";
    public final static String MESSAGE_ARG = "message";

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The dialog has no layout of its own; views are reachable only while a content view
        // exists.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static OkDialogFragment_.FragmentBuilder_ builder() {
        return new OkDialogFragment_.FragmentBuilder_();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // An argument missing from the bundle leaves its field unchanged.
        if (args_ != null) {
            if (args_.containsKey(TITLE_ARG)) {
                title = args_.getString(TITLE_ARG);
            }
            if (args_.containsKey(MESSAGE_ARG)) {
                message = args_.getString(MESSAGE_ARG);
            }
        }
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<OkDialogFragment_.FragmentBuilder_, OkDialogFragment> {

        /**
         * Builds the subclass so the injection done here applies; the return type is the base
         * class.
         */
        @Override
        public OkDialogFragment build() {
            OkDialogFragment_ fragment_ = new OkDialogFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public OkDialogFragment_.FragmentBuilder_ title(String title) {
            args.putString(TITLE_ARG, title);
            return this;
        }

        public OkDialogFragment_.FragmentBuilder_ message(String message) {
            args.putString(MESSAGE_ARG, message);
            return this;
        }
    }
}
