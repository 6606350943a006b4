/*
 * Supplies chat rows for UserMessage items, choosing an incoming or an outgoing view by comparing
 * each message's sender with the other device ID. All rows share one LRU cache of file-info lists
 * during binding. save and restore copy the messages and the cache into a Bundle and back, so the
 * list can survive the activity being recreated.
 */
package eu.rallanor.messaging.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.common.collect.Lists;

import eu.rallanor.json.response.FileInfoJsonResponse;
import eu.rallanor.messaging.data.UserMessage;
import eu.rallanor.messaging.views.user.IncomingUserMessageView;
import eu.rallanor.messaging.views.user.IncomingUserMessageView_;
import eu.rallanor.messaging.views.user.OutgoingUserMessageView;
import eu.rallanor.messaging.views.user.OutgoingUserMessageView_;
import eu.rallanor.messaging.views.user.UserMessageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.EBean;

@EBean
public class UserMessageAdapter extends ArrayAdapter<UserMessage>
{
    /**
     * Bundle keys are prefixed with the class name; each cached entry is stored under its own key,
     * made of CACHE_VALUE_KEY plus the cache key.
     */
    private final static String MESSAGES_KEY = UserMessageAdapter.class.getName() + "_MESSAGES";
    private final static String CACHE_KEYS_KEY = UserMessageAdapter.class.getName() + "_CACHE_KEYS";
    private final static String CACHE_VALUE_KEY = UserMessageAdapter.class.getName() + "_CACHE_VALUE_";
    
    
    /**
     * Stays 0 until setOtherDeviceID is called, so before that only messages whose sender is 0
     * show as incoming.
     */
    private int mOtherDeviceID;

    /**
     * Holds at most 100 entries, counted one per key because no sizeOf is given; the least
     * recently used entry is evicted first.
     */
    private final LruCache<String, List<FileInfoJsonResponse>> mImageHashCache = new LruCache<>(100);

    public UserMessageAdapter(final Context pContext)
    {
        super(pContext, 0);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {

        final UserMessage message = getItem(position);

        // A recycled view can face the wrong way. For example, an OutgoingUserMessageView handed
        // back for a message from the other device is dropped and an IncomingUserMessageView is
        // built instead, while a view of the matching kind is reused.
        if (view == null)
        {
            if (message.senderDeviceID == mOtherDeviceID)
            {
                view = IncomingUserMessageView_.build(getContext());
            }
            else
            {
                view = OutgoingUserMessageView_.build(getContext());
            }
        }
        else if (message.senderDeviceID == mOtherDeviceID && view instanceof  OutgoingUserMessageView)
        {
            view = IncomingUserMessageView_.build(getContext());
        }
        else if (message.senderDeviceID != mOtherDeviceID && view instanceof IncomingUserMessageView)
        {
            view = OutgoingUserMessageView_.build(getContext());
        }

        ((UserMessageView) view).bind(message, mImageHashCache);

        return view;
    }

    public int getOtherDeviceID()
    {
        return mOtherDeviceID;
    }

    public void setOtherDeviceID(final int pOtherDeviceID)
    {
        // Rows are refreshed only when the ID actually changes, since the direction of every row
        // depends on it.
        if (mOtherDeviceID != pOtherDeviceID)
        {
            mOtherDeviceID = pOtherDeviceID;
            
            notifyDataSetChanged();            
        }
    }

    public void save(Bundle outState)
    {
        ArrayList<UserMessage> messages = Lists.newArrayList();
        
        // Items are copied by index, which keeps the adapter's order in the saved list.
        int count = getCount();

        for (int index = 0; index < count; index++)
        {
            messages.add(getItem(index));
        }
        
        outState.putParcelableArrayList(MESSAGES_KEY, messages);
        
        // Works on a snapshot copy, so reading the entries neither reorders nor changes the live
        // cache.
        Map<String, List<FileInfoJsonResponse>> cache = mImageHashCache.snapshot();
        
        ArrayList<String> cacheKeys = Lists.newArrayList(cache.keySet());
        
        outState.putStringArrayList(CACHE_KEYS_KEY, cacheKeys);
        
        for (Map.Entry<String, List<FileInfoJsonResponse>> entry : cache.entrySet())
        {
            outState.putParcelableArrayList(CACHE_VALUE_KEY + entry.getKey(), Lists.newArrayList(entry.getValue()));
        }
        
    }
    
    public void restore(Bundle inState)
    {
        if (inState != null)
        {
            // Change notifications are paused while adding, so the list refreshes once at the end
            // instead of once per message.
            setNotifyOnChange(false);
            
            List<UserMessage> messages = inState.getParcelableArrayList(MESSAGES_KEY);
            
            for (UserMessage message : messages)
            {
                add(message);
            }
            
            setNotifyOnChange(true);
            
            notifyDataSetChanged();
            
            // Keys come back in snapshot order, from least to most recently used, so re-putting
            // them reproduces the saved recency order; restored messages are appended to whatever
            // the adapter already holds.
            List<String> cacheKeys = inState.getStringArrayList(CACHE_KEYS_KEY);
            
            for (String key : cacheKeys)
            {
                ArrayList<FileInfoJsonResponse> files = inState.getParcelableArrayList(CACHE_VALUE_KEY + key);
                
                mImageHashCache.put(key, files);
            }
        }
    }
}
