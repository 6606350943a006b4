/*
 * Subclass that carries ImageViewFragment's injection. onCreate reads the url argument and obtains
 * a FileManager before the base onCreate runs. The content view is remembered from onCreateView
 * until onDestroyView and is used for view lookups. The nested builder puts the url into the
 * argument Bundle that build attaches to a new fragment.
 */
package eu.rallanor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.rallanor.managers.FileManager_;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ImageViewFragment_
    extends ImageViewFragment
    implements HasViews
{

    /**
     * Bundle key shared by the builder and injectFragmentArguments_.
     */
    public static final String URL_ARG = "url";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is current only while injection runs; the previous one is
        // restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookups return null before the view exists and after it is destroyed.
        return contentView_ == null ? null :((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference makes later lookups return null instead of reaching into a
        // destroyed view.
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        injectFragmentArguments_();
        mFileManager = FileManager_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ImageViewFragment_.FragmentBuilder_ builder() {
        return new ImageViewFragment_.FragmentBuilder_();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // With no arguments or no key, url keeps its current value, which is null for a new
        // fragment.
        if (args_!= null) {
            if (args_.containsKey(URL_ARG)) {
                url = args_.getString(URL_ARG);
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ImageViewFragment_.FragmentBuilder_, ImageViewFragment>
    {


        @Override
        public ImageViewFragment build() {
            ImageViewFragment_ fragment_ = new ImageViewFragment_();
            // Passing url in the arguments, not a field, lets the framework restore it when it
            // re-creates the fragment.
            fragment_.setArguments(args);
            return fragment_;
        }

        public ImageViewFragment_.FragmentBuilder_ url(String url) {
            args.putString(URL_ARG, url);
            return this;
        }

    }

}
