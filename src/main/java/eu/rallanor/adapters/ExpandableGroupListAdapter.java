/*
 * Shows a fixed set of object groups, each expandable to its map objects, with one editable status
 * control per object. The constructor sorts the multimap's keys by group name into a snapshot
 * list, while children are looked up in the multimap on every call, so values added later show up
 * but new groups do not. getChildView reuses row views and moves each object's cached control into
 * whichever row displays it. Edits from those controls are collected in a map that callers read
 * through getStatuses.
 */
package eu.rallanor.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;

import de.greenrobot.event.EventBus;

import eu.rallanor.MapPostConstants;
import eu.rallanor.R;
import eu.rallanor.data.ObjectGroup;
import eu.rallanor.dialogs.ObjectInfoDialogFragment_;
import eu.rallanor.objects.data.MapObject;
import eu.rallanor.task.ObjectAttributeViewActivity_;
import eu.rallanor.utils.ObjectCache;
import eu.rallanor.utils.ServerControlBuilder;

import java.util.List;
import java.util.Map;

public class ExpandableGroupListAdapter extends BaseExpandableListAdapter {

    /**
     * Latest value entered per object in its status control; an object appears here only after its
     * control has been edited.
     */
    private final Map<MapObject, String> statuses = Maps.newHashMap();

    /**
     * One status control per object, built the first time its row is bound and kept for the
     * adapter's lifetime, so it grows with every distinct object shown.
     */
    private final Map<MapObject, View> controls = Maps.newHashMap();

    private final FragmentManager mFragmentManager;

    private final LayoutInflater mInflater;

    private final List<ObjectGroup> mGroups;

    private final Context mContext;

    /**
     * Held as given, not copied; counts and child lookups read it live.
     */
    private final Multimap<ObjectGroup, MapObject> mData;

    static class ViewHolder {

        /**
         * The status control currently inserted in this row, used to swap it out when the row is
         * reused for another object.
         */
        protected View control;

        protected ImageButton button;

        protected TextView text;

    }

    static class GroupViewHolder {

        protected TextView text;

    }

    public ExpandableGroupListAdapter(Multimap<ObjectGroup, MapObject> data, Context context, FragmentManager fragmentManager) {

        mContext = context;

        mData = data;

        mFragmentManager = fragmentManager;

        Ordering<ObjectGroup> ordering = Ordering.from(new ObjectGroup.GroupNameComparator());

        // Guava multimap key sets contain only keys that have at least one value, so every group
        // starts with a child; groups added to data later never appear here.
        mGroups = ordering.immutableSortedCopy(data.keySet());

        mInflater = LayoutInflater.from(context);

    }

    /**
     * Passed straight to LayoutParams, so these are raw pixels, not density-independent units.
     */
    private static final int CONTROL_WIDTH = 170;

    private static final int CONTROL_HEIGHT = 95;

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Iterables.get walks the group's collection up to the position and throws
        // IndexOutOfBoundsException past its end.
        return Iterables.get(mData.get(mGroups.get(groupPosition)), childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return Long.valueOf(Iterables.get(mData.get(mGroups.get(groupPosition)), childPosition).id);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mData.get(mGroups.get(groupPosition)).size();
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
        // True, so the list relies on group ids and object ids staying the same for the same entry
        // across changes.
        return true;
    }

    /**
     * Returns the live map itself, so callers see later edits and their own changes affect it.
     */
    public Map<MapObject, String> getStatuses() {
        return statuses;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        ObjectGroup objectGroup = mGroups.get(groupPosition);

        View view;

        final MapObject object = Iterables.get(mData.get(objectGroup), childPosition);

        // A row is inflated and its button listener set up only once. The current object's status
        // control, the button tag and the text are set on every call.
        if (convertView == null) {


            view = mInflater.inflate(R.layout.map_object_child, parent, false);

            ViewHolder viewHolder = new ViewHolder();

            viewHolder.text = (TextView) view.findViewById(R.id.object_name);

            viewHolder.button = (ImageButton) view.findViewById(R.id.editObject);

            // The listener is bound once per row, so it reads the object from the button tag at
            // click time instead of capturing it; the tag is reset on each bind.
            viewHolder.button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    MapObject mapObject = (MapObject) v.getTag();

                    ObjectInfoDialogFragment_.builder().mapObject(mapObject).build();

                    // The object is stored in the shared cache under this key before the attribute
                    // activity is started.
                    ObjectCache.getInstance().putObject("KEY_EDIT_OBJECT", mapObject);

                    ObjectAttributeViewActivity_.intent(mContext).taskId(1311L).objectView(true).editingObject(true).startForResult(1);

                }

            });

            view.setTag(viewHolder);

        } else {

            view = convertView;

        }

        ViewHolder holder = (ViewHolder) view.getTag();

        LinearLayout linearLayout = (LinearLayout) view;

        // Each object keeps its own control, so a value the user picked still shows when the
        // object's row is shown again.
        View control = controls.get(object);

        if (control == null) {

            control = new ServerControlBuilder(mContext).key("Status").object(object).onEdit(new ServerControlBuilder.OnObjectEdit() {

                @Override
                public void onEdit(String newValue) {
                    statuses.put(object, newValue);
                }

            }).build();

            // The last Location posted as a sticky event, or null if none has been posted.
            Location location = EventBus.getDefault().getStickyEvent(Location.class);

            // Disabled when the object is not editable, or, with the distance check on, when there
            // is no location or the object is farther than MIN_EDIT_DISTANCE; with a limit of 50
            // and a distanceTo of 80 meters it is disabled. This is decided once, so a cached
            // control stays disabled if the user later moves closer.
            if (object.isEditable != 1 || (MapPostConstants.ENABLE_MIN_EDIT_DISTANCE && (location == null || location.distanceTo(object.getLocation()) > MapPostConstants.MIN_EDIT_DISTANCE))) {
                control.setEnabled(false);
            }

            controls.put(object, control);

        }

        if (holder.control != control) {

            if (holder.control != null) {
                linearLayout.removeView(holder.control);
            }

            // A cached control can still sit in another reused row; a View may have only one
            // parent, and addView would throw IllegalStateException otherwise.
            if (control.getParent() != null) {
                ((ViewGroup) control.getParent()).removeView(control);
            }

            // Index 1 puts the control right after the row's first child.
            linearLayout.addView(control, 1, new LinearLayout.LayoutParams(CONTROL_WIDTH, CONTROL_HEIGHT));

            holder.control = control;

        }

        // The label prefers the "Address" extra field and falls back to the name, with a null name
        // shown as empty, so firstNonNull never gets two nulls.
        holder.button.setTag(object);

        ((ViewHolder) view.getTag()).text.setText(MoreObjects.firstNonNull(object.extraFields.get("Address"), Strings.nullToEmpty(object.name)));

        return view;

    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        View view = convertView;

        // Group rows are built in code, a LinearLayout holding one bold TextView, with the holder
        // stored as the tag for reuse.
        if (view == null) {

            TextView textView = createTextView();

            view = new LinearLayout(mContext);

            ((LinearLayout) view).addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            GroupViewHolder viewHolder = new GroupViewHolder();

            viewHolder.text = textView;

            view.setTag(viewHolder);

        }

        ((GroupViewHolder) view.getTag()).text.setText(mGroups.get(groupPosition).name);

        return view;

    }

    private TextView createTextView() {

        TextView textView = new TextView(mContext);

        textView.setTextSize(16.0f);

        textView.setTypeface(null, Typeface.BOLD);

        // Padding values are in pixels.
        textView.setPadding(2, 0, 2, 0);

        return textView;

    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
