/*
 * List adapter over a File array that shows each entry's name, size, checkbox and icon, and keeps
 * FileBrowser.selectedFiles in step with the checkboxes. Each position's row is inflated once and
 * kept in views, found again by its view id, which is set to the position. For image files a
 * thread decodes a 72x72 thumbnail, or reads it from FileCache, into bitmaps, then signals a
 * Handler that puts it on the row. Checking or unchecking a box updates the selection for the
 * file, its visible subtree and its parent directories, then broadcasts CHECKED_CHANGED. Clicking
 * a row broadcasts ITEM_CLICKED with the row's position.
 */
package eu.rallanor.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import eu.rallanor.R;
import eu.rallanor.filebrowser.FileBrowser;
import eu.rallanor.utils.FileCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FileAdapter    extends BaseAdapter implements CompoundButton.OnCheckedChangeListener, View.OnClickListener
{

	private static final String TAG = "FileAdapter";
    
    /**
     * Broadcast actions sent through context.sendBroadcast; ITEM_POSITION is the extra holding the
     * clicked row's position.
     */
    public static final String ITEM_CLICKED = "eu.rallanor.ITEM_CLICKED";
    public static final String ITEM_POSITION = "ITEM_POSITION";
    public static final String CHECKED_CHANGED = "eu.rallanor.CHECKED_CHANGED";
    
	private  LayoutInflater inflater;
	private  File[] files;
	private  Context context;
	/**
	 * Every row built so far, at most one per position, looked up by getId. It is only cleared in
	 * the constructor, and getView ignores convertView in favour of it.
	 */
	List<View> views = Lists.newArrayList();
	/**
	 * Synchronized because thumbnail threads write it while Handlers on the UI thread read it.
	 */
	Map<Integer, Bitmap> bitmaps = Collections.synchronizedMap(Maps.<Integer, Bitmap>newHashMap());
	
	/**
	 * Set while a thumbnail is being decoded, so decodes in this adapter run one at a time.
	 */
	volatile boolean thumbnailThreadIsRunning = false;
	/**
	 * Static, so it holds only the last thread started by any instance; clearing it does not stop
	 * a thread already running.
	 */
	private static Thread thumbnailThread;
	
	/**
	 * files may be null, in which case getCount reports 0.
	 */
	public FileAdapter(Context context, File[] files) {

		inflater = LayoutInflater.from(context);
		this.files = files;
		this.context = context;
		if(thumbnailThread != null) {
			thumbnailThread = null;
		}
		bitmaps.clear();
		views.clear();
	}

	@Override
	public int getCount() {
		if (files == null)
		{			
			return 0;
		}
		return files.length;
	}

	@Override
	public Object getItem(int position) {

		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// position must be within files; no bounds check is made here.
		final File file = files[position];
		View view = null;
		for(View v :views) {
			if(v.getId()==position){
				view = v;
				break;
			}	
		}
		if(view==null)
		{
			view = inflater.inflate(R.layout.file, parent,false);
			// The row id is the position; getView, onCheckedChanged and onClick all rely on it.
			view.setId(position);
			
			if (file.isDirectory())
			{
				((TextView) view.findViewById(R.id.f_d_name)).setText(file.getName());
				
				((TextView) view.findViewById(R.id.f_d_size)).setVisibility(View.GONE);
				
				CheckBox checkBox =(CheckBox) view.findViewById(R.id.checkBox);
				// The checkbox gets the same id, so onCheckedChanged can use it as an index into
				// files.
				checkBox.setId(position);
				checkBox.setOnCheckedChangeListener(this);
				
				((ImageView) view.findViewById(R.id.thumb)).setImageDrawable(context.getResources().getDrawable(R.drawable.folder_48));;
				view.setOnClickListener(this);
				views.add(view);
				
				// The listener is already attached here, so restoring a saved selection runs
				// onCheckedChanged, which marks the row and sends a broadcast.
				if(FileBrowser.selectedFiles.contains(file)) {					
					checkBox.setChecked(true);
				}
				
			}
			else
			{
				((TextView) view.findViewById(R.id.f_d_name)).setText(file.getName());
				((TextView) view.findViewById(R.id.f_d_size)).setText(getFileSize(file));
				CheckBox checkBox =((CheckBox) view.findViewById(R.id.checkBox));
				checkBox.setId(position);
				checkBox.setOnCheckedChangeListener(this);
				
				String ext = "";
				String name = file.getName();
				// The extension is everything from the last dot, e.g. "a.tar.JPG" gives ".JPG",
				// and it is compared ignoring case.
				if(name.contains(".")) {
					ext = file.getName().substring(name.lastIndexOf("."));
				}
				if(ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".bmp") || ext.equalsIgnoreCase(".png") || ext.equalsIgnoreCase(".gif")) {
					final ImageView imgView = (ImageView) view.findViewById(R.id.thumb);
					// The file icon stays as a placeholder until the thumbnail arrives, and for
					// good if decoding gives null.
					imgView.setImageDrawable(context.getResources().getDrawable(R.drawable.file_48));
						
					// Created on the UI thread inside getView, so handleMessage runs there. It
					// ignores the message and uses the captured position and ImageView.
					final Handler handler = new Handler() {

						@Override
						public void handleMessage(Message msg) {
							if(bitmaps.get(position) != null) {
								imgView.setImageBitmap(bitmaps.get(position));
							} 					
						}

					};
						
					// Every image row starts its own thread; the threads queue on
					// thumbnailThreadIsRunning.
					thumbnailThread = new Thread() {
						@Override
						public void run() {
								// Poll every 100 ms until no other thumbnail job holds the flag,
								// then take it, so decoding is one at a time.
								while(!claimThumbnailSlot()) {
									try {
										sleep(100);
									} catch (InterruptedException e) {
										Log.e(TAG, "Error", e);
									}
								}
								
								getBitmap(file, position);
								handler.sendEmptyMessage(position);	   
								// The flag is cleared only after the message is sent, which lets
								// the next waiting thread in.
								thumbnailThreadIsRunning = false;
						}			
					};
					thumbnailThread.start();
				}		
				else {
					((ImageView) view.findViewById(R.id.thumb)).setImageDrawable(context.getResources().getDrawable(R.drawable.file_48));
				}
			
			
				view.setOnClickListener(this);
				views.add(view);
				
				if(FileBrowser.selectedFiles.contains(file)) {	
					checkBox.setChecked(true);
				}
		
			}
		}
		
		return view;
	}
  
	/**
	 * synchronized makes the test and the set one step, so two polling threads cannot both take
	 * the slot.
	 */
	private synchronized boolean claimThumbnailSlot() {
		if (thumbnailThreadIsRunning) {
			return false;
		}
		thumbnailThreadIsRunning = true;
		return true;
	}

	/**
	 * The cache key is the decimal text of the absolute path's hashCode. On a hit the cached file
	 * is decoded; otherwise a new thumbnail is made, stored in bitmaps and written to the cache.
	 */
	private void getBitmap(File file,int position) {
		FileCache  fileCache = new FileCache(context);
		
		File f = fileCache.getFile(String.valueOf(file.getAbsolutePath().hashCode())); 
		
		if(f!= null && f.isFile()) {
			bitmaps.put(position, BitmapFactory.decodeFile(f.getAbsolutePath()));
		} else {
			Bitmap bitmap = createThumbnail(file);
			bitmaps.put(position,bitmap);
			fileCache.putFile(String.valueOf(file.getAbsolutePath().hashCode()), bitmap);
		}
	} 
	public static Bitmap createThumbnail(File file){       
	      		
	    // The long length is cast to int and then divided, e.g. 240000 bytes gives 4, so the
	    // decoder reads one pixel in four per side. Files under 50000 bytes give 0, which
	    // BitmapFactory treats as 1.
	    int inSampleSize = (int) file.length()/50000;    
		 
	    BitmapFactory.Options opts = new BitmapFactory.Options();
	    opts.inSampleSize = inSampleSize;      
	      
	    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);    
	     
	    if (bitmap != null) {    
	            
	        // Scaled to 72x72 regardless of aspect ratio, then re-encoded as JPEG at quality 100
	        // and decoded again. The decoded copy is returned and the scaled one is recycled.
	        Bitmap img = Bitmap.createScaledBitmap(bitmap, 72, 72, false);
	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        img.compress(Bitmap.CompressFormat.JPEG, 100, out);
	    	Bitmap decoded = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
	        img.recycle();
	        return decoded;
	    }
	    return null;           
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The row is looked up by its id, which is its position, so rows may be added in any
		// order.
		View view = null;
		for(View v : views) {
			if(v.getId() == buttonView.getId()) {
				view = v;
				break;
			}
		}
		// Checking a directory first selects its whole visible subtree.
		if(isChecked) {
			if(files[buttonView.getId()].isDirectory()) {
				
				addFilesFromDirectory(files[buttonView.getId()]);
		        
			}
			
			// Checked rows are shown on a dark grey background.
			view.setBackgroundColor(context.getResources().getColor(android.R.color.darker_gray));
			if(!FileBrowser.selectedFiles.contains(files[buttonView.getId()])) {
					FileBrowser.selectedFiles.add(files[buttonView.getId()]);
			}
			
			// select each parent directory whose visible children are now all selected
			File parentDir = files[buttonView.getId()].getParentFile();
			// e.g. checking the last unselected visible file in /a/b adds /a/b, then tests /a, and
			// so on up to the root. It stops at the first directory that still has an unselected
			// visible child.
			while(parentDir != null) {
				File []dirListing = FileBrowser.getNotHiddenFiles(parentDir.listFiles());
				boolean tf = true;
				for(File f : dirListing) {
					if(!FileBrowser.selectedFiles.contains(f)) {
						tf = false;
						break;
					}
				}
				if(!tf) {
					break;
				}
				if(!FileBrowser.selectedFiles.contains(parentDir)) {
					FileBrowser.selectedFiles.add(parentDir);
				}
					
				parentDir = parentDir.getParentFile();
			}
					
		} else {
			// Unchecking removes the file, its subtree if it is a directory, and every ancestor up
			// to the root, since none of them is fully selected any more.
			if(files[buttonView.getId()].isDirectory()) {
				removeFilesFromDirectory(files[buttonView.getId()]);
			}
			
			view.setBackgroundColor(context.getResources().getColor(android.R.color.white));
			FileBrowser.selectedFiles.remove(files[buttonView.getId()]);
			File parentDir = files[buttonView.getId()].getParentFile();
			while(parentDir != null) {
				FileBrowser.selectedFiles.remove(parentDir);
				parentDir = parentDir.getParentFile();
			}
		}	
		// Sent after every change, including those caused by setChecked in getView.
		announceCheckedChanged();
	}
	
	/**
	 * Depth first: a directory's contents are removed before the directory itself. A null listing
	 * is skipped.
	 */
	public static void removeFilesFromDirectory(File dir) {
		File[] fileListing = FileBrowser.getNotHiddenFiles( dir.listFiles());
        if(fileListing != null) {
        	for (File file : fileListing) {  
                if(file.isDirectory()) {
                	removeFilesFromDirectory(file);
                }
        		FileBrowser.selectedFiles.remove(file);
            }
        }
	}
	/**
	 * The contains check keeps a file from being added twice. Unlike removeFilesFromDirectory, the
	 * listing is not checked for null.
	 */
	public static void addFilesFromDirectory(File dir) {
		File[] fileListing = FileBrowser.getNotHiddenFiles( dir.listFiles());
        for (File file : fileListing) {  
            if(file.isDirectory()) {
            	addFilesFromDirectory(file);
            }
            if(!FileBrowser.selectedFiles.contains(file)){
            	FileBrowser.selectedFiles.add(file);
        	}
        }
	}
	

	@Override
	public void onClick(View clickedView) {
	
		// The clicked view's id is the row position set in getView.
		announceItemClicked(clickedView.getId());
	}
	private void announceCheckedChanged() {
		Intent intent = new Intent(
                CHECKED_CHANGED);
        context.sendBroadcast(intent);
	}
	
    private void announceItemClicked(int pos) {
        Intent intent = new Intent(
                ITEM_CLICKED);
        // add data
        intent.putExtra(ITEM_POSITION, pos);
        context.sendBroadcast(intent);
    }
	
	/**
	 * Counts non-directory visible entries in the whole subtree; directories themselves are not
	 * counted.
	 */
	public int getFileCountInDirectory(File file) {
		int count = 0;
		File[] fileListing = FileBrowser.getNotHiddenFiles( file.listFiles());
		for (File f : fileListing) {
			if(f.isDirectory()) {		
				count += getFileCountInDirectory(f);
			} else {
			
				count++;
				
			}
		}
		return count;
	}
	/**
	 * Below 1024 the size is shown in bytes, and anything below 1 GiB is shown in MB. For example
	 * 1572864 gives "1.5 MB" and 2147483648 gives "2GB". The number format follows the default
	 * locale, with at most two fraction digits and no grouping.
	 */
	public static String getStringFileSize(long size){
		   String string_size="";
		   float f;
		   NumberFormat nf = NumberFormat.getInstance();
		   nf.setMaximumFractionDigits(2);
		   nf.setGroupingUsed(false);
		   if(size<1024){
		     string_size=size+" B";
		   } else if(size<1073741824) {
		     f=size/1048576f;
		     string_size=nf.format(f)+" MB";
		   } else  {
			   f=size/1073741824f;
			   string_size=nf.format(f)+"GB";
		   }
		   return string_size;
		}
	/**
	 * Hidden files and anything that is not a regular file are reported as "0 B".
	 */
	public static String getFileSize(File file) {
		if(file.isFile()) {
			if(!file.isHidden()) {
				return getStringFileSize(file.length());
			} else {
				return getStringFileSize(0);
			}
			
		} else {
			return getStringFileSize(0);
		}
	}
	/**
	 * Recurses only into non-empty directories. Empty directories and files add their
	 * File.length().
	 */
	public static long getDirectorySize(File directory) {
			long size = 0;
			File[] fileListing = FileBrowser.getNotHiddenFiles( directory.listFiles());
	        for (File file : fileListing) {  
	        	if(file.isDirectory() && file.list()!=null && file.list().length>0) {     	
	        		size+=getDirectorySize(file);
	        	} else {
	        		size+=file.length();
	        	}
	        }
	        return size;
	}
}
