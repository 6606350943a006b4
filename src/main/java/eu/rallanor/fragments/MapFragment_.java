/*
 * Subclass that carries MapFragment's annotations. onCreate registers this fragment with its
 * notifier and reads the objects argument. onCreateView inflates map_fragment when the base
 * returns no view. onViewCreated then triggers onViewChanged, which binds mLayout and calls init,
 * so init runs once per view creation, after the layout exists. onDestroyView drops both the view
 * and mLayout, and zoomToObjects is reposted to the UI thread.
 */
package eu.rallanor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import eu.rallanor.R;
import eu.rallanor.objects.data.MapObject;

import java.util.ArrayList;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MapFragment_
    extends MapFragment
    implements HasViews, OnViewChangedListener
{

    public static final String OBJECTS_ARG = "objects";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in init_ goes to this fragment's notifier because it is current here; the
        // previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before the view exists and after onDestroyView.
        return contentView_ == null ? null :((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // The base Fragment returns null by default, so this inflation normally supplies the
            // view; attachToRoot is false because the framework adds the view to the container
            // itself.
            contentView_ = inflater.inflate(R.layout.map_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Cleared with the view, which is why MapFragment.onDestroy checks mLayout for null before
        // emptying it.
        mLayout = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Registering here lets onViewCreated's notify reach onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static MapFragment_.FragmentBuilder_ builder() {
        return new MapFragment_.FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        // init reads mLayout, so the field is assigned before init is called.
        mLayout = ((FrameLayout) hasViews.internalFindViewById(R.id.map));
        init();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            if (args_.containsKey(OBJECTS_ARG)) {
                // The list was stored as a Serializable, so it is cast back; a stored null
                // replaces the default empty list.
                objects = ((ArrayList<MapObject> ) args_.getSerializable(OBJECTS_ARG));
            }
        }
    }

    @Override
    void zoomToObjects() {
        // Posts to the UI thread with no delay.
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                MapFragment_.super.zoomToObjects();
            }

        }, 0L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<MapFragment_.FragmentBuilder_, MapFragment>
    {


        @Override
        public MapFragment build() {
            MapFragment_ fragment_ = new MapFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public MapFragment_.FragmentBuilder_ objects(ArrayList<MapObject> objects) {
            // Stored as a Serializable; its MapObject elements must also be serializable when the
            // Bundle is written out.
            args.putSerializable(OBJECTS_ARG, objects);
            return this;
        }

    }

}
