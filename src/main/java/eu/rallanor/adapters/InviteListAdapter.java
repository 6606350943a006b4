/*
 * Shows a list of Invite records, one row each, with email, send time, receive time, confirmation
 * state and a sent marker. It extends SimpleAdapter, but getCount and getView read from items
 * rather than from the data maps. Of from and to, only the first five ids in to are used, in that
 * order. Rows are kept per position in views. removeItem and changeItem clear that cache, and
 * every getView call rebinds all the fields.
 */
package eu.rallanor.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.common.collect.Lists;

import eu.rallanor.R;
import eu.rallanor.data.Invite;

import java.util.List;
import java.util.Map;

public class InviteListAdapter extends SimpleAdapter
{

    Context mContext;
    int mResource;
    LayoutInflater  mInflater;
    
    int[] mTo;
    String[] mFrom;
    
    /**
     * Public and used as the row source; addItem, removeItem and changeItem change it without
     * notifying the list.
     */
    public final List<Invite> items = Lists.newArrayList();
  
    /**
     * Row views keyed by position, used instead of convertView.
     */
    SparseArray<View> views = new SparseArray<View>();
    
    public InviteListAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
            String[] from, int[] to)
    {
        super(context, data, resource, from, to);       
        mContext = context;
        mResource = resource;
        mInflater = LayoutInflater.from(context);
        mFrom = from;
        mTo = to;
        
    }
    
    public void addItem(Invite item) {      
        items.add(item);
    }
    
    /**
     * The cache is cleared because rows after pos shift down one position.
     */
    public void removeItem(int pos) {       
        items.remove(pos);
        views.clear();
    }
    
    public void changeItem(int pos, Invite item) {
        items.set(pos, item);
        views.clear();
    }
    @Override
    public int getCount()
    {   
        return items.size();
    }

 
    @Override
    public Object getItem(int position)
    {   
        // Returns the cached row view, or null if that position has not been shown yet, rather
        // than an Invite.
        return views.get(position);
    }

   
	@Override
    public View getView(int position, View convertView, ViewGroup parent)
    {       
        View view = views.get(position);
        if(view==null)
        {
            view = mInflater.inflate(mResource, parent,false);
            views.put(position, view);
        }
        
        Invite device = items.get(position);
        
        // mTo must hold at least five view ids, in the order used below.
        TextView name = (TextView) view.findViewById(mTo[0]);
        name.setText(device.email);
        
        TextView sendTime = (TextView) view.findViewById(mTo[1]);   
        sendTime.setText(device.sendTime);
        
        TextView receiveTime = (TextView) view.findViewById(mTo[2]);        
        // An empty receiveTime is shown as not received.
        if(device.receiveTime.equals("")) {
        	receiveTime.setText(mContext.getResources().getString(R.string.not_received));
        } else {
        	receiveTime.setText(device.receiveTime);
        }

        TextView confirmed = (TextView) view.findViewById(mTo[3]);
        // "0" means rejected and "1" means accepted; any other value shows as not confirmed.
        if(device.confirmed.equals("0")) {
        	confirmed.setText(mContext.getResources().getString(R.string.rejected));
        } else if(device.confirmed.equals("1")) {
        	confirmed.setText(mContext.getResources().getString(R.string.accepted));
        } else {
        	confirmed.setText(mContext.getResources().getString(R.string.not_confirmed));
        }
        
        ImageView sent = (ImageView) view.findViewById(mTo[4]);
        // A sent invite gets the sync icon on blue. Otherwise only the background turns green, and
        // the image is left as it was.
        if(device.sent) {
        	sent.setImageDrawable(mContext.getResources().getDrawable(android.R.drawable.stat_notify_sync_noanim));
        	sent.setBackgroundColor(mContext.getResources().getColor(R.color.blue));
        } 
        else {
        	sent.setBackgroundColor(mContext.getResources().getColor(R.color.green));
        }
        
        return view;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

}
