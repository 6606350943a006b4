/*
 * Subclass of AttributeViewDialog that fills in its fields before the parent's onCreate runs. It
 * copies the fragment arguments into taskId, attributes and invokeCallback, fetches the beans for
 * the host activity, restores four saved fields and then calls init. The view returned by the
 * parent's onCreateView is held so internalFindViewById can look up child views until
 * onDestroyView clears it. The static builder packs the same argument keys into a Bundle that
 * build attaches to a new instance. onSaveInstanceState writes the keys that
 * restoreSavedInstanceState_ reads back, and activity results with request code 4987 are passed to
 * onTakePhoto.
 */
package eu.rallanor.task;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.rallanor.attributes.TableManager_;
import eu.rallanor.task.data.Task;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AttributeViewDialog_
    extends AttributeViewDialog
    implements HasViews
{

    /**
     * Argument keys shared by FragmentBuilder_, which writes them, and injectFragmentArguments_,
     * which reads them, so a key change must stay the same in both.
     */
    public static final String ATTRIBUTES_ARG = "attributes";
    public static final String INVOKE_CALLBACK_ARG = "invokeCallback";
    public static final String TASK_ID_ARG = "taskId";
    /**
     * Notifier that onViewCreated fires with this fragment once the view exists.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The own notifier is swapped in only while init_ and the parent's onCreate run, and the
        // previous one is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so the arguments, beans and restored state are already set
        // when the parent's code runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookups return null before onCreateView has run and after onDestroyView, because no view
        // is held then.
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
        // Dropping the reference makes later lookups return null instead of finding views in a
        // destroyed hierarchy.
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Order matters: first arguments, then beans, then saved state, and init last, so init
        // sees every field filled in.
        injectFragmentArguments_();
        mDataSource = TaskDataSource_.getInstance_(getActivity());
        mTaskManager = TaskManager_.getInstance_(getActivity());
        mTableManager = TableManager_.getInstance_(getActivity());
        mTemplate = TaskTemplateGenerator_.getInstance_(getActivity());
        mStatusChangeDialogManager = StatusChangeDialogManager_.getInstance_(getActivity());
        restoreSavedInstanceState_(savedInstanceState);
        init();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fired after the parent has handled the new view, so listeners see a view that is fully
        // set up.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // A missing Bundle or a missing key leaves the field at its current value.
        if (args_!= null) {
            if (args_.containsKey(TASK_ID_ARG)) {
                taskId = args_.getLong(TASK_ID_ARG);
            }
            if (args_.containsKey(ATTRIBUTES_ARG)) {
                attributes = args_.getStringArray(ATTRIBUTES_ARG);
            }
            if (args_.containsKey(INVOKE_CALLBACK_ARG)) {
                invokeCallback = args_.getBoolean(INVOKE_CALLBACK_ARG);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys must match the ones read in restoreSavedInstanceState_.
        savedInstanceState.putParcelable("mTask", mTask);
        savedInstanceState.putBoolean("mListShown", mListShown);
        savedInstanceState.putString("mPhotoPath", mPhotoPath);
        savedInstanceState.putStringArrayList("mActionStack", mActionStack);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // On first creation there is no saved state, so the fields keep the values that arguments
        // and init give them.
        if (savedInstanceState == null) {
            return ;
        }
        mTask = ((Task) savedInstanceState.getParcelable("mTask"));
        mListShown = savedInstanceState.getBoolean("mListShown");
        mPhotoPath = savedInstanceState.getString("mPhotoPath");
        mActionStack = savedInstanceState.getStringArrayList("mActionStack");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only this request code is routed, to onTakePhoto; other results are handled only by
            // the parent.
            case 4987:
                onTakePhoto(resultCode);
                break;
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, AttributeViewDialog>
    {


        @Override
        public AttributeViewDialog build() {
            // The concrete subclass is built, so the argument and state handling above runs for
            // the returned dialog.
            AttributeViewDialog_ fragment_ = new AttributeViewDialog_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ taskId(long taskId) {
            args.putLong(TASK_ID_ARG, taskId);
            return this;
        }

        public FragmentBuilder_ attributes(String[] attributes) {
            args.putStringArray(ATTRIBUTES_ARG, attributes);
            return this;
        }

        public FragmentBuilder_ invokeCallback(boolean invokeCallback) {
            args.putBoolean(INVOKE_CALLBACK_ARG, invokeCallback);
            return this;
        }

    }

}
