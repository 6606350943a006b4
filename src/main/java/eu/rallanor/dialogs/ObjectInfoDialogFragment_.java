package eu.rallanor.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.rallanor.objects.data.MapObject;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ObjectInfoDialogFragment_
        extends ObjectInfoDialogFragment
        implements HasViews {

    public final static String MAP_OBJECT_ARG = "mapObject";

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

    public static ObjectInfoDialogFragment_.FragmentBuilder_ builder() {
        return new ObjectInfoDialogFragment_.FragmentBuilder_();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // An argument missing from the bundle leaves its field unchanged.
        if (args_ != null) {
            if (args_.containsKey(MAP_OBJECT_ARG)) {
                mapObject = ((MapObject) args_.getSerializable(MAP_OBJECT_ARG));
            }
        }
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<ObjectInfoDialogFragment_.FragmentBuilder_, ObjectInfoDialogFragment> {

        /**
         * Builds the subclass so the injection done here applies; the return type is the base
         * class.
         */
        @Override
        public ObjectInfoDialogFragment build() {
            ObjectInfoDialogFragment_ fragment_ = new ObjectInfoDialogFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public ObjectInfoDialogFragment_.FragmentBuilder_ mapObject(MapObject mapObject) {
            args.putSerializable(MAP_OBJECT_ARG, mapObject);
            return this;
        }
    }
}
