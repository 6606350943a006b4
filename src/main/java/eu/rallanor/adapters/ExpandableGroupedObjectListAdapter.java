/*
 * Loads all groups and their map objects in background tasks, keeps every loaded object in
 * mObjects, and shows a filtered, regrouped view of them as an expandable list with checkable
 * rows. After injection loadGroups fetches the groups, hands them to the main thread and starts
 * loadObjects, which fetches each group's objects and has the main thread rebuild mMap and
 * mGroups. A latch counted down by each load task lets type and id filters set early wait for
 * loading before they refresh. Selection lives in mSelected, changed by row checkboxes and filled
 * from mSelectedIds as objects arrive.
 */
package eu.rallanor.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import eu.rallanor.data.ObjectGroup;
import eu.rallanor.groups.GroupDataSource;
import eu.rallanor.managers.UserManager;
import eu.rallanor.objects.MapObjectDataSource;
import eu.rallanor.objects.data.MapObject;
import eu.rallanor.view.ObjectGroupItemView;
import eu.rallanor.view.ObjectGroupItemView_;
import eu.rallanor.view.ObjectItemView;
import eu.rallanor.view.ObjectItemView_;
import eu.cyvevel.utils.DialogUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.api.BackgroundExecutor;

@EBean
public class ExpandableGroupedObjectListAdapter extends BaseExpandableListAdapter {

    @Bean
    MapObjectDataSource mDataSource;

    @Bean
    GroupDataSource mGroupDataSource;

    @Bean
    UserManager mUserManager;

    // 0 means no type filter
    private int mObjectTypeFilter = 0;

    /**
     * Selected objects; the checkbox listener and setSelectedIds add to it, and getSelected
     * exposes the set itself.
     */
    private Set<MapObject> mSelected = Sets.newHashSet();

    /**
     * Ids to select; loadObjects and setSelectedIds turn matching objects into entries of
     * mSelected.
     */
    private Set<String> mSelectedIds = Sets.newHashSet();

    /**
     * Ids to show; empty means no id filter.
     */
    private Set<String> mIdFilter = Sets.newHashSet();

    /**
     * What is shown: objects that pass the current filter, indexed by group; cleared and rebuilt
     * by filter and refresh.
     */
    private final ArrayListMultimap<ObjectGroup, MapObject> mMap = ArrayListMultimap.create();

    /**
     * Groups in display order; after refresh these are exactly mMap's keys, so groups with no
     * matching object are hidden.
     */
    private List<ObjectGroup> mGroups = Lists.newArrayList();

    /**
     * Written by the loading task and read on the main thread, so every iteration over it holds
     * its lock, as synchronizedList requires.
     */
    private List<MapObject> mObjects = Collections.synchronizedList(Lists.<MapObject>newArrayList());

    private static final String TAG = "ExpandableGroupedObjectSelect";

    /**
     * One count for each load task, each counted down in its finally block. If loadGroups fails,
     * loadObjects never runs, the count stays at 1, and waitAndRefresh gives up after 30 seconds
     * without refreshing. A latch cannot be reset, so once both tasks end, later waits return at
     * once.
     */
    private final CountDownLatch mLatch = new CountDownLatch(2);

    @RootContext
    Activity mActivity;

    /**
     * Shared by all child rows; buttons with no tag are ignored. It reads mSelected at call time,
     * so it follows a set passed to setSelected.
     */
    private final CompoundButton.OnCheckedChangeListener mListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

            MapObject mapObject = (MapObject) compoundButton.getTag();

            if (mapObject != null) {

                if (checked) {

                    mSelected.add(mapObject);

                } else {

                    mSelected.remove(mapObject);

                }

            }

        }

    };

    private final MapObjectNamePredicate mObjectPredicate = new MapObjectNamePredicate();

    private final MapObjectTypePredicate mObjectTypePredicate = new MapObjectTypePredicate();

    private final MapObjectIdPredicate mObjectIdPredicate = new MapObjectIdPredicate();

    /* UI */
    private Context mContext;

    public ExpandableGroupedObjectListAdapter(Context context) {
        mContext = context;
    }

    @AfterInject
    void init() {
        // Starts the load chain as soon as the beans are injected.
        loadGroups();
    }

    public void close() {
        // Passing true interrupts tasks already running; waitAndRefresh has no id and is not
        // cancelled here.
        BackgroundExecutor.cancelAll("loadGroupsTask", true);
        BackgroundExecutor.cancelAll("loadObjectsTask", true);
    }

    @Background(id = "loadGroupsTask")
    void loadGroups() {

        // Turns the activity's indeterminate progress on; loadObjects turns it off when it ends.
        progress(true);

        try {

            List<ObjectGroup> list = mGroupDataSource.getGroups();

            // Posted to the main thread; mGroups becomes this very list until the next refresh.
            setGroups(list);

            // loadObjects gets its own copy because refresh and filter clear mGroups, which after
            // setGroups is the same list object as list.
            loadObjects(Lists.newArrayList(list));

        } catch (IOException e) {

            // On failure no objects load and the latch count stays above zero.
            Log.e(TAG, "Error getting groups", e);

            showError(e.getMessage());

        } finally {

            mLatch.countDown();

        }

    }

    @UiThread
    void progress(boolean progress) {
        // Uses the root activity set by injection, not the constructor's context.
        mActivity.setProgressBarIndeterminateVisibility(progress);
    }

    @Background(id = "loadObjectsTask")
    void loadObjects(List<ObjectGroup> groups) {

        try {

            for (ObjectGroup group : groups) {

                // Groups are fetched in turn; one IOException stops the loop, keeping objects
                // already added to mObjects but skipping refresh.
                List<MapObject> list = mDataSource.getByGroup(group);

                for (MapObject mapObject : list) {
                    // Objects whose ids were requested before they loaded become selected here.
                    if (mSelectedIds.contains(mapObject.id)) {
                        mSelected.add(mapObject);
                    }
                }

                mObjects.addAll(list);

                // The group also keeps its own list of its objects.
                group.setObjects(list);

            }

            // The shown map is rebuilt on the UI thread, which reads it while drawing.
            refresh();

        } catch (IOException e) {

            Log.e(TAG, "Error fetching objects", e);

            showError(e.getMessage());

        } finally {

            mLatch.countDown();

            // Runs whether loading succeeded or not.
            progress(false);

        }

    }

    @UiThread
    void setGroups(List<ObjectGroup> groups) {
        mGroups = groups;
        // Runs on the main thread, so the list view learns of the change there.
        notifyDataSetChanged();
    }

    @UiThread
    void showError(String message) {

        // Shown only for an Activity context that is not finishing and a non-empty message; a null
        // or empty message shows nothing.
        if (mContext instanceof Activity && !Strings.isNullOrEmpty(message) && !((Activity) mContext).isFinishing()) {
            DialogUtils.showErrorDialog(mContext, message);
        }

    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mMap.get(mGroups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return Long.valueOf(mMap.get(mGroups.get(groupPosition)).get(childPosition).id);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {

        ObjectItemView objectItemView;

        // Rows are built once and reused; the shared listener is attached only on creation.
        if (view == null) {
            objectItemView = ObjectItemView_.build(mContext);
            objectItemView.setOnCheckedChangeListener(mListener);
        } else {
            objectItemView = (ObjectItemView) view;
        }

        MapObject mapObject = mMap.get(mGroups.get(groupPosition)).get(childPosition);

        // bind gets the checked state from mSelected, so a reused row shows the right state for
        // its new object.
        objectItemView.bind(mapObject, mSelected.contains(mapObject));

        return objectItemView;

    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {

        ObjectGroupItemView itemView;

        if (view == null) {
            itemView = ObjectGroupItemView_.build(mContext);
        } else {
            itemView = (ObjectGroupItemView) view;
        }

        // The count is of children currently shown under the filter, not of all objects of the
        // group.
        itemView.bind(mGroups.get(groupPosition), getChildrenCount(groupPosition));

        return itemView;

    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mMap.get(mGroups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return mGroups.get(groupPosition).id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void filter(String filter) {

        mMap.clear();
        mGroups.clear();

        // Lowercased with the default locale and matched as a prefix of the lowercased name, so
        // "ba" keeps "Bakery" but not "Kebab".
        mObjectPredicate.filter = filter.toLowerCase(Locale.getDefault());

        synchronized (mObjects) {
            // Only the name predicate is applied, so this replaces the type and id filters until
            // the next refresh; it runs on the caller's thread.
            mMap.putAll(Multimaps.index(Iterables.filter(mObjects, mObjectPredicate), MapObject.GROUP_EXTRACTOR));
        }

        // Group order follows mMap's key set, which for ArrayListMultimap is hash order, not name
        // or load order.
        mGroups.addAll(mMap.keySet());

        notifyDataSetChanged();

    }

    public void setObjectTypeFilter(int objectTypeFilter) {
        mObjectTypeFilter = objectTypeFilter;
        // Returns at once; the refresh happens once loading has ended.
        waitAndRefresh();
    }

    @Background
    void waitAndRefresh() {

        try {

            // Blocks a background thread for up to 30 seconds; on timeout or interrupt nothing is
            // refreshed and the new filter shows only at a later refresh.
            if (mLatch.await(30, TimeUnit.SECONDS)) {
                refresh();
            }

        } catch (InterruptedException e) {
            // Nevermind
        }

    }

    @UiThread
    void refresh() {

        mMap.clear();
        mGroups.clear();

        // The current filter fields are copied into the predicates here, so a filter set at any
        // time takes effect on the next refresh; the name filter is not applied.
        mObjectTypePredicate.type = mObjectTypeFilter;
        mObjectIdPredicate.ids = mIdFilter;

        synchronized (mObjects) {
            // Objects must pass both the type and the id filter, then are indexed by group.
            mMap.putAll(Multimaps.index(Iterables.filter(mObjects, Predicates.and(mObjectTypePredicate, mObjectIdPredicate)),
                                        MapObject.GROUP_EXTRACTOR));
        }

        mGroups.addAll(mMap.keySet());

        notifyDataSetChanged();

    }

    private static class MapObjectIdPredicate implements Predicate<MapObject> {

        Set<String> ids;

        @Override
        public boolean apply(MapObject input) {
            // An empty id set lets every object through.
            return ids.isEmpty() || ids.contains(input.id);
        }

    }

    private static class MapObjectNamePredicate implements Predicate<MapObject> {

        String filter;

        @Override
        public boolean apply(MapObject object) {
            return object.name.toLowerCase(Locale.getDefault()).startsWith(filter);
        }

    }

    private static class MapObjectTypePredicate implements Predicate<MapObject> {

        int type;

        @Override
        public boolean apply(MapObject object) {
            // Type 0 lets every object through; type 3 keeps only objects of type 3.
            return type == 0 || object.type == type;
        }

    }

    public Set<MapObject> getSelected() {
        return mSelected;
    }

    public void setSelected(Set<MapObject> selected) {
        // Replaces the set; id-based selection and the checkbox listener write into the new set
        // from now on.
        mSelected = selected;
    }

    public Set<String> getSelectedIds() {
        return mSelectedIds;
    }

    /**
     * Every object already loaded, shown or filtered out, gets selected here. Objects that arrive
     * later are selected by loadObjects using the same ids.
     */
    public void setSelectedIds(Set<String> selectedIds) {

        // Objects already selected stay selected; nothing is removed. The list is not notified, so
        // visible checkboxes change when their rows are next bound.
        mSelectedIds = selectedIds;

        synchronized (mObjects) {
            for (MapObject mapObject : mObjects) {
                if (mSelectedIds.contains(mapObject.id)) {
                    mSelected.add(mapObject);
                }
            }
        }

    }

    public void setObjectIdFilter(Set<String> ids) {
        mIdFilter = ids;
        // Same as setObjectTypeFilter: the refresh comes after loading, or not at all if loading
        // does not finish within 30 seconds.
        waitAndRefresh();
    }

}
