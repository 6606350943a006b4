/*
 * Grid adapter over a File array that shows each entry's name and icon, and a selected overlay
 * when the file is in FileBrowser.selectedFiles. It keeps one row per position in views, found
 * again by view id. For image files it loads 72x72 thumbnails on threads that run one decode at a
 * time, then hands each result to a Handler on the UI thread. Nothing here changes the selection;
 * it only reflects it, and a cached row's overlay is refreshed on every getView.
 */
package eu.rallanor.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import eu.rallanor.R;
import eu.rallanor.filebrowser.FileBrowser;
import eu.rallanor.utils.FileCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ImageAdapter extends BaseAdapter
{
    private static final String TAG = "ImageAdapter";
	private Context mContext;
	private File[] mFiles;
	private LayoutInflater inflater;
	/**
	 * Synchronized because thumbnail threads write it while Handlers on the UI thread read it.
	 */
	private Map<Integer,Bitmap> mBitmaps = Collections.synchronizedMap(Maps.<Integer,Bitmap>newHashMap());
	
	/**
	 * Set while a decode runs, so this adapter decodes one thumbnail at a time.
	 */
	private volatile boolean thumbnailThreadIsRunning = false;
	/**
	 * Static, so it holds only the last thread started by any instance.
	 */
	private static Thread thumbnailThread;
	
	/**
	 * Rows already built, at most one per position, matched by view id; convertView is not used.
	 */
	List<View> views = Lists.newArrayList();

	public ImageAdapter(Context pContext, File[] pFiles)
	{
		this.mContext = pContext;
		this.mFiles = pFiles;
		inflater = LayoutInflater.from(mContext);
		views.clear();
		mBitmaps.clear();
	}

	@Override
	public int getCount()
	{
		if (mFiles != null)
		{
			return mFiles.length;
		} else {
			return 0;
		}		
	}

	@Override
	public Object getItem(int position)
	{		
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convert_view, ViewGroup parent)
	{
		// position must be within mFiles; no bounds check is made here.
		final File file = mFiles[position];
		
		// A cached row keeps its name and thumbnail, and only its selected overlay is brought up
		// to date.
		View view = null;
		for(View v :views) {
			if(v.getId()==position){
				view = v;
				((ImageView) v.findViewById(R.id.selected)).setVisibility(FileBrowser.selectedFiles.contains(file) ? View.VISIBLE : View.INVISIBLE);
				break;
			}	
		}
		
		if(view==null)
		{
			view = inflater.inflate(R.layout.grid_file, parent,false);
			// The row id is the position, which is how later calls find this row in views.
			view.setId(position);
			if (file.isDirectory())
			{
				((TextView) view.findViewById(R.id.f_d_name)).setText(file.getName());
				
				((ImageView) view.findViewById(R.id.thumb)).setImageDrawable(mContext.getResources().getDrawable(R.drawable.folder_48));;
				if(FileBrowser.selectedFiles.contains(file)) {
					((ImageView) view.findViewById(R.id.selected)).setVisibility(View.VISIBLE);
				} else {
					((ImageView) view.findViewById(R.id.selected)).setVisibility(View.INVISIBLE);
				}
				views.add(view);
			}
			else
			{
				((TextView) view.findViewById(R.id.f_d_name)).setText(file.getName());
				String ext = "";
				String name = file.getName();
				if(name.contains(".")) {
					ext = file.getName().substring(name.lastIndexOf("."));
				}
				// Same extension test as the list view, plus ".webp", compared ignoring case.
				if(ext.equalsIgnoreCase(".jpg") 
						|| ext.equalsIgnoreCase(".bmp")
						|| ext.equalsIgnoreCase(".png")
						|| ext.equalsIgnoreCase(".gif")
						|| ext.equalsIgnoreCase(".webp")) {
					
					final ImageView imgView = (ImageView) view.findViewById(R.id.thumb);
					// Placeholder shown until the thumbnail arrives, and kept when decoding gives
					// null.
					imgView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.file_48));
						
					// Created on the UI thread inside getView, so it sets the bitmap there. It
					// ignores the message and uses the captured position and ImageView.
					final Handler handler = new Handler() {

						@Override
						public void handleMessage(Message msg) {
							if(mBitmaps.get(position) != null) {
								imgView.setImageBitmap(mBitmaps.get(position));
							} 					
						}

					};
						
					thumbnailThread = new Thread() {
						@Override
						public void run() {
								// Polls every 100 ms until the slot is free, then takes it.
								while(!claimThumbnailSlot()) {
									try {
										sleep(100);
									} catch (InterruptedException e) {
										Log.e(TAG, "Error", e);
									}
								}
								
								getBitmap(file, position);
								
								handler.sendEmptyMessage(position);	   
								// Cleared only after the message is sent, which lets the next
								// waiting thread decode.
								thumbnailThreadIsRunning = false;
						}			
					};
					thumbnailThread.start();
					
				}		
				else {
					((ImageView) view.findViewById(R.id.thumb)).setImageDrawable(mContext.getResources().getDrawable(R.drawable.file_48));;
				}
				
				if(FileBrowser.selectedFiles.contains(file)) {
					((ImageView) view.findViewById(R.id.selected)).setVisibility(View.VISIBLE);
				} else {
					((ImageView) view.findViewById(R.id.selected)).setVisibility(View.INVISIBLE);
				}
				views.add(view);
			}
		}
		
		return view;
	}
	/**
	 * Test and set in one synchronized step, so only one thread can take the slot.
	 */
	private synchronized boolean claimThumbnailSlot() {
		if (thumbnailThreadIsRunning) {
			return false;
		}
		thumbnailThreadIsRunning = true;
		return true;
	}

	 /**
	  * Looks up the cache under the decimal text of the path's hashCode. On a miss it makes the
	  * thumbnail, stores it for the position and writes it to the cache.
	  */
	 private void getBitmap(File file,int position) {
			FileCache  fileCache = new FileCache(mContext);
			
			
			File f = fileCache.getFile(String.valueOf(file.getAbsolutePath().hashCode())); 
			
			if(f!= null && f.isFile()) {
				mBitmaps.put(position, BitmapFactory.decodeFile(f.getAbsolutePath()));
			} else {
				Bitmap bitmap = createThumbnail(file);
				mBitmaps.put(position,bitmap);
				fileCache.putFile(String.valueOf(file.getAbsolutePath().hashCode()), bitmap);
			}
			
		} 
	    public static Bitmap createThumbnail(File file){       
	      		
	        // e.g. 150000 bytes gives a sample size of 3; files under 50000 bytes give 0, which
	        // BitmapFactory treats as 1.
	        int inSampleSize = (int) file.length()/50000;    
	         
	        BitmapFactory.Options opts = new BitmapFactory.Options();
	        opts.inSampleSize = inSampleSize;      
	          
	        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);    
	         
	        if (bitmap != null) {    
	                
	            // Forced to 72x72, then round-tripped through JPEG at quality 100; the scaled copy
	            // is recycled.
	            Bitmap img = Bitmap.createScaledBitmap(bitmap, 72, 72, false);
	            ByteArrayOutputStream out = new ByteArrayOutputStream();
	            img.compress(Bitmap.CompressFormat.JPEG, 100, out);
	        	Bitmap decoded = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
	            img.recycle();
	            return decoded;
	        }
	        return null;           
	    }

}
