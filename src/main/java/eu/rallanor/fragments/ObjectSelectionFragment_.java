package eu.rallanor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import eu.rallanor.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ObjectSelectionFragment_
    extends ObjectSelectionFragment
    implements HasViews, OnViewChangedListener
{

    public final static String MODAL_ARG = "modal" ;
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The per-instance notifier is swapped in so views found during init register against this
        // fragment only, and the previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Views are only reachable between onCreateView and onDestroyView; outside that window
        // lookups return null.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A layout from the superclass takes precedence; object_select is inflated only when it
        // returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.object_select, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Dropping view references after the superclass tears down the view keeps a retained
        // fragment from holding a dead hierarchy.
        super.onDestroyView();
        contentView_ = null;
        mListView = null;
        mButtonBar = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Registration must happen while this fragment's notifier is current, so init_ runs inside
        // the swap in onCreate.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bound fields and click handlers are wired only after the superclass has seen the view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mListView = ((ExpandableListView) hasViews.internalFindViewById(R.id.listView1));
        mButtonBar = ((RelativeLayout) hasViews.internalFindViewById(R.id.buttonBar));
        View view_ok = hasViews.internalFindViewById(R.id.ok);
        View view_cancel = hasViews.internalFindViewById(R.id.cancel);
        // Missing ok or cancel buttons are tolerated; no listener is attached.
        if (view_ok!= null) {
            view_ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ObjectSelectionFragment_.this.onOkClick();
                }

            }
            );
        }
        if (view_cancel!= null) {
            view_cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ObjectSelectionFragment_.this.onCancelClick();
                }

            }
            );
        }
        // init runs last, after mListView and mButtonBar are assigned.
        init();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            // Without the key, modal keeps its field default.
            if (args_.containsKey(MODAL_ARG)) {
                modal = args_.getBoolean(MODAL_ARG);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, ObjectSelectionFragment>
    {


        @Override
        public ObjectSelectionFragment build() {
            // The builder always returns the subclass so the injection above runs.
            ObjectSelectionFragment_ fragment_ = new ObjectSelectionFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ modal(boolean modal) {
            args.putBoolean(MODAL_ARG, modal);
            return this;
        }

    }

}
