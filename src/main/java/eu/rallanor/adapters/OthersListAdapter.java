/*
 * Expandable list where each Other in cars is one group showing its caption, with exactly one
 * child row showing its last known location and a checkbox. Checkbox changes reach one shared
 * listener, which keeps the selected set that getCheckedCheckBoxes exposes. When an Other has no
 * location with a date, its child row is cleared and getLastLocation loads the location on a
 * background thread for the logged-in user. The result is stored on the Other and handed to
 * fillChild on the UI thread, which drops it if the row's tag now holds a different Other. setCars
 * must be called before the list queries the adapter, since the group methods read cars directly.
 */
package eu.rallanor.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import eu.rallanor.dao.User;
import eu.rallanor.data.Other;
import eu.rallanor.data.OtherLocation;
import eu.rallanor.managers.UserManager;
import eu.rallanor.utils.MapPostDataLoader;
import eu.rallanor.view.OtherChildListView;
import eu.rallanor.view.OtherChildListView_;
import eu.rallanor.view.OtherGroupListView;
import eu.rallanor.view.OtherGroupListView_;
import eu.cyvevel.utils.DialogUtils;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;
import org.xmlpull.v1.XmlPullParserException;

@EBean
public class OthersListAdapter
    extends BaseExpandableListAdapter
{

    private Context context;

    /**
     * Each element is one group, in list order.
     */
    private List<Other> cars;

    @Bean
    UserManager mUserManager;

    @Bean
    MapPostDataLoader dataLoader;

    /**
     * Membership depends on Other's equals and hashCode; entries stay when setCars replaces the
     * list.
     */
    private final Set<Other> mSelected = Sets.newHashSet();

    /**
     * One listener serves all child rows. It is attached only when a row is first built, and
     * recycled rows keep it.
     */
    private final OtherChildListView.OtherCheckedChangeListener mListener = new OtherChildListView.OtherCheckedChangeListener()
    {
        @Override
        public void onOtherChecked(Other pOther, boolean pValue)
        {
            if (pValue)
            {
                mSelected.add(pOther);
            }
            else
            {
                mSelected.remove(pOther);
            }
        }
    };

    public List<Other> getCars()
    {
        return cars;
    }

    public void setCars(List<Other> cars)
    {
        this.cars = cars;
    }

    public Set<Other> getCheckedCheckBoxes()
    {
        // Returns the live set rather than a copy, so callers see later checkbox changes.
        return mSelected;
    }

    public OthersListAdapter(Context context)
    {
        this.context = context;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Each group has a single child at position 0, so the id works out to groupPosition, e.g.
        // group 3 gives 3.
        return groupPosition + childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        final OtherChildListView view;
        if (convertView == null)
        {
            view = OtherChildListView_.build(context);
            view.setOnCheckedChangeListener(mListener);
        }
        else
        {
            view = (OtherChildListView) convertView;
        }
        // The child position is ignored because each group has exactly one child.
        final Other other = cars.get(groupPosition);
        // The tag records which Other the row shows right now; fillChild compares against it by
        // reference.
        view.setTag(other);
        final OtherLocation location = other.getLastKnownLocation();
        if (location == null || Strings.isNullOrEmpty(location.date))
        {
            view.clear();
            // The view may be recycled before the load finishes, so the result is only bound if
            // the row still belongs to the same other.
            getLastLocation(other, view);
        }
        else
        {
            // Selection is read from mSelected so that a recycled row shows the right checkbox
            // state for this Other.
            fillChild(view, other, location, mSelected.contains(other));
        }

        return view;
    }

    /**
     * With REUSE the generated override runs the body directly when already on the main thread and
     * posts it otherwise.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void fillChild(OtherChildListView pView, Other pOther, OtherLocation pLocation, boolean pIsSelected)
    {
        // Reference check: if the row was recycled for another Other after the load started, the
        // stale result is ignored.
        if (pView.getTag() != pOther)
        {
            return;
        }
        pView.bind(pOther, pLocation, pIsSelected);
    }

    @Background
    void getLastLocation(Other pOther, OtherChildListView pView)
    {
        try
        {
            // With no logged-in user nothing is loaded and the row stays cleared.
            final User user = mUserManager.getLoggedInUser();
            if (user != null)
            {
                final List<OtherLocation> lastLocationsList = dataLoader.getOthersLastLocation(user.getUsername(), user.getPlainPassword(), pOther.id_name);
                if (!lastLocationsList.isEmpty())
                {
                    // Only the first entry of the list is used; an empty list leaves the row
                    // cleared.
                    final OtherLocation lastLocation = lastLocationsList.get(0);
                    pOther.setLastLocation(lastLocation);
                    fillChild(pView, pOther, lastLocation, mSelected.contains(pOther));
                }
            }
        }
        catch (IOException | XmlPullParserException e)
        {
            // Network and parse failures are reported in a dialog, and the row stays cleared.
            showError(e.getMessage());
        }
    }

    @UiThread
    void showError(String pMessage)
    {
        DialogUtils.showErrorDialog(context, pMessage);
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // Every group has exactly one child, the location row.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return cars.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        return cars.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        final OtherGroupListView view;
        if (convertView == null)
        {
            view = OtherGroupListView_.build(context);
        }
        else
        {
            view = (OtherGroupListView) convertView;
        }
        view.bind(cars.get(groupPosition).caption, isExpanded);
        return view;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // Child rows can't be selected as list items; changes of selection arrive only through the
        // checkbox listener.
        return false;
    }

}
