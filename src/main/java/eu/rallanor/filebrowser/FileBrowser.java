/*
 * Lets the user walk the device's directories and pick image files and folders, keeping the picks
 * in the static selectedFiles list, which outlives this screen once it finishes. Every navigation
 * path (back, home, SD card, DCIM, tapping a folder, or an ITEM_CLICKED broadcast) follows the
 * same steps: set mCurrentDirectory, filter and sort its listing with getNotHiddenFiles into
 * mCurrentList, show the path, then rebuild the adapter with setNewAdapter. In grid layout,
 * selection is edited by the grid's own tap and long-press listeners. In list layout, no listener
 * is set here, and the CHECKED_CHANGED broadcast refreshes the size and count label. The directory
 * state is static and is restored from the saved bundle in onCreate.
 */
package eu.rallanor.filebrowser;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import eu.rallanor.MapPostPref_;
import eu.rallanor.R;
import eu.rallanor.adapters.FileAdapter;
import eu.rallanor.adapters.ImageAdapter;
import eu.rallanor.utils.FileComparators;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.browser)
public class FileBrowser extends ListActivity
{

   private static final String TAG = "FileBrowser";

   /**
    * This is shared by all instances. backButtonClick leaves it null when pressed at the
    * filesystem root, which onSaveInstanceState checks for.
    */
   private static File mCurrentDirectory;

   /**
    * This is the filtered, sorted listing of mCurrentDirectory. Grid positions and ITEM_CLICKED
    * positions index into it, so it is always replaced together with the adapter.
    */
   private static File[] mCurrentList;

   /**
    * A folder enters this list when picked directly, or when every entry getNotHiddenFiles shows
    * in it is picked. The count and size helpers look only at regular files in it.
    */
   public static final List<File> selectedFiles = Lists.newArrayList();

   /**
    * These are lower-case extensions, dot included; getNotHiddenFiles keeps files with them,
    * besides directories.
    */
   private static final Set<String> sPictures = ImmutableSet.of(".jpg", ".gif", ".png", ".bmp",
         ".webp");

   /**
    * Only the language value of these app-wide preferences is read, in init.
    */
   @Pref
   MapPostPref_ mPrefs;
  
   
   /**
    * Its layout value, "grid" by default, makes setNewAdapter choose the list or the grid.
    */
   @Pref
   FileBrowserPrefs_ mLocalPrefs;

   @ViewById(R.id.mb_count)
   TextView mSelected;

   @ViewById(R.id.path)
   TextView mPath;

   @ViewById(R.id.gallery)
   GridView gallery;

   /**
    * One receiver serves both broadcasts. It is null while unregistered, so repeated register or
    * unregister calls do nothing extra.
    */
   private BroadcastReceiver mReceiver;

   /**
    * Picks the starting directory before any view exists: external storage on first launch,
    * otherwise the path saved by onSaveInstanceState. The listing is computed here but only shown
    * by init.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      File root;
      File[] list;
      if (savedInstanceState == null)
      {
         root = Environment.getExternalStorageDirectory();
         list = getNotHiddenFiles(root.listFiles());
      }
      else
      {
         root = new File(savedInstanceState.getString("current_directory"));
         list = getNotHiddenFiles(root.listFiles());
      }
      mCurrentDirectory = root;
      mCurrentList = list;

      // onResume registers it again, but the null check in registerReceiver keeps that from adding
      // a second registration.
      registerReceiver();

   }

   /**
    * Runs once the views are bound. It applies the saved language to the default locale and to the
    * resources before any label is built, so the strings below come out in that language. The
    * label starts at zero size, but its count already reflects any files left in selectedFiles.
    */
   @AfterViews
   void init()
   {
      String lang = mPrefs.language().get();
      Locale locale = new Locale(lang);
      Locale.setDefault(locale);
      Configuration config = new Configuration();
      config.locale = locale;
      getBaseContext().getResources().updateConfiguration(config,
            getBaseContext() .getResources().getDisplayMetrics());

      mPath.setText(mCurrentDirectory.getAbsolutePath());

      setNewAdapter(mCurrentList);

      mSelected.setText(FileAdapter.getStringFileSize(0L) + ", " + getSelectedFileCount() + " "
 + this.getResources().getString(R.string.files));
   }
   /**
    * Moves up one level. At the filesystem root getParentFile returns null, so mCurrentDirectory
    * becomes null and the shown listing stays as it was.
    */
   @Click(R.id.back_button)
   void backButtonClick() {
      File parent = mCurrentDirectory;
      try
      {
         mCurrentDirectory = parent.getParentFile();
         if (mCurrentDirectory != null)
         {
            mCurrentList = getNotHiddenFiles(mCurrentDirectory.listFiles());
            mPath.setText(mCurrentDirectory.getAbsolutePath());

            setNewAdapter(mCurrentList);
         }
      }
      catch (NullPointerException nullex)
      {

      }
   }

   /**
    * Climbs from the system directory until no parent is left, which is the filesystem root, e.g.
    * /system becomes /.
    */
   @Click(R.id.home_button)
   void homeButtonClick()
   {
      File root = Environment.getRootDirectory();
      while (root.getParentFile() != null)
      {
         root = root.getParentFile();
      }
      goTo(root);
   }

   @Click(R.id.sdcard_button)
   void sdCardButtonClick()
   {
      goTo(Environment.getExternalStorageDirectory());
   }

   /**
    * goTo ignores this if DCIM is not a directory; otherwise getNotHiddenFiles sorts its listing
    * by modification date.
    */
   @Click(R.id.pictures_button)
   void picturesButtonClick()
   {
      File pictures = new File(Environment.getExternalStorageDirectory() + "/DCIM");
      goTo(pictures);

   }

   /**
    * Finishing leaves the picks in the static selectedFiles.
    */
   @Click(R.id.view_summary)
   void viewSummaryClick()
   {
     this.finish();
   }
   
   /**
    * Empties all picks, then reloads the current directory through goTo so that grid check marks
    * are redrawn unset.
    */
   @Click(R.id.cancel_all)
   void cancelAllClick()
   {   
      selectedFiles.clear();
      mSelected.setText(FileAdapter.getStringFileSize(0L) + ", " + getSelectedFileCount() + " files");
      goTo(mCurrentDirectory);
   }
    

   /**
    * Saves the path onCreate will reopen. When mCurrentDirectory is null after going back past the
    * root, it saves the filesystem root instead, found by climbing parents.
    */
   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
      if (mCurrentDirectory != null && mCurrentDirectory.getAbsolutePath() != null)
      {
         outState.putString("current_directory", mCurrentDirectory.getAbsolutePath());
      }
      else
      {
         File root = Environment.getRootDirectory();
         while (root.getParentFile() != null)
         {
            root = root.getParentFile();
         }
         outState.putString("current_directory", root.getAbsolutePath());
      }
      super.onSaveInstanceState(outState);
   }

   /**
    * Shows either the list view or the grid, according to the layout preference. Only the grid
    * gets a column count and listeners here. Both listeners capture this list array, which is the
    * one the adapter was built from.
    */
   private void setNewAdapter(final File[] list)
   {
      if (mLocalPrefs.layout().get().equals("list"))
      {
         getListView().setVisibility(View.VISIBLE);
         gallery.setVisibility(View.GONE);
         setListAdapter(new FileAdapter(this, list));

      }
      else
      {
         getListView().setVisibility(View.GONE);
         gallery.setVisibility(View.VISIBLE);
         DisplayMetrics metrics = new DisplayMetrics();
         getWindowManager().getDefaultDisplay().getMetrics(metrics);
         // The width is converted to dp, with one column per 70 dp. For example, 1080 px at
         // density 3.0 gives 360 dp, and 360 / 70 gives 5 columns; a width under 70 dp gives 0.
         float dpWidth = metrics.widthPixels / metrics.density;
         int numColumns = (int) dpWidth / 70;
         gallery.setNumColumns(numColumns);
         gallery.setAdapter(new ImageAdapter(this, list));
         // A long press toggles a whole folder; on a file it only refreshes the label. Whether the
         // folder's check mark is visible decides between selecting and unselecting it.
         gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
         {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View v, final int position, long id)
            {

               if (list[position].isDirectory())
               {

                  ImageView selected = (ImageView) v.findViewById(R.id.selected);

                  if (selected.getVisibility() == View.INVISIBLE)
                  {
                     selected.setVisibility(View.VISIBLE);
                     if (!selectedFiles.contains(list[position]))
                     {
                        selectedFiles.add(list[position]);
                     }

                     FileAdapter.addFilesFromDirectory(list[position]);

                     File parent = list[position].getParentFile();

                     // mark ancestors as selected while all of their visible children are selected
                     while (parent != null)
                     {
                        // An empty listing leaves selectAll true. Hidden and non-image files are
                        // not listed, so a folder holding one picture and one text file counts as
                        // complete once the picture is picked.
                        boolean selectAll = true;
                        for (File f : getNotHiddenFiles(parent.listFiles()))
                        {
                           if (!selectedFiles.contains(f))
                           {
                              selectAll = false;
                              break;
                           }
                        }

                        if (selectAll)
                        {
                           if (!selectedFiles.contains(parent))
                           {
                              selectedFiles.add(parent);
                           }
                           parent = parent.getParentFile();

                        }
                        else
                        {
                           break;
                        }
                     }
                  }
                  else
                  {
                     // Unselecting clears the folder and every ancestor up to the root, since none
                     // of them can still be fully picked.
                     FileAdapter.removeFilesFromDirectory(list[position]);
                     selected.setVisibility(View.INVISIBLE);
                     selectedFiles.remove(list[position]);

                     File parent = list[position].getParentFile();

                     while (parent != null)
                     {
                        selectedFiles.remove(parent);
                        parent = parent.getParentFile();
                     }
                  }
               }

               // An empty selection is shown as zero bytes without summing sizes.
               if (selectedFiles.size() < 1)
               {
                  mSelected.setText(FileAdapter.getStringFileSize(0L) + ", "
                        + FileBrowser.getSelectedFileCount() + " " + getResources().getString(R.string.files));
               }
               else
               {
                  mSelected
                        .setText(FileAdapter.getStringFileSize(FileBrowser.getSelectedFileSize())
                              + ", " + FileBrowser.getSelectedFileCount() + " " + getResources().getString(R.string.files));
               }

               return true;
            }

         });

         // A tap enters a folder, or toggles a single file with the same ancestor bookkeeping as
         // the long-press handler.
         gallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
         {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, final int position, long id)
            {

               if (list[position].isDirectory())
               {
                  // changeList indexes mCurrentList, which is the same array this adapter was
                  // built from.
                  changeList(position);
               }
               else
               {
                  ImageView selected = (ImageView) v.findViewById(R.id.selected);

                  if (selected.getVisibility() == View.INVISIBLE)
                  {

                     selected.setVisibility(View.VISIBLE);
                     if (!selectedFiles.contains(list[position]))
                     {
                        selectedFiles.add(list[position]);
                     }

                     File parent = list[position].getParentFile();

                     while (parent != null)
                     {
                        boolean selectAll = true;
                        for (File f : getNotHiddenFiles(parent.listFiles()))
                        {
                           if (!selectedFiles.contains(f))
                           {
                              selectAll = false;
                              break;
                           }
                        }

                        if (selectAll)
                        {
                           if (!selectedFiles.contains(parent))
                           {
                              selectedFiles.add(parent);
                           }
                           parent = parent.getParentFile();

                        }
                        else
                        {
                           break;
                        }

                     }

                  }
                  else
                  {
                     selected.setVisibility(View.INVISIBLE);
                     selectedFiles.remove(list[position]);

                     File parent = list[position]
                     .getParentFile();

                     while (parent != null)
                     {
                        selectedFiles.remove(parent);
                        parent = parent.getParentFile();
                     }

                  }

                  if (selectedFiles.size() < 1)
                  {
                     mSelected.setText(FileAdapter.getStringFileSize(0L) + ", "
                           + FileBrowser.getSelectedFileCount() + " " + getResources().getString(R.string.files));
                  }
                  else
                  {
                     mSelected
                           .setText(FileAdapter.getStringFileSize(FileBrowser.getSelectedFileSize())
                                 + ", " + FileBrowser.getSelectedFileCount() + " " + getResources().getString(R.string.files));
                  }

               }

            }

         });

      }

   }

   /**
    * Keeps visible directories, and visible files whose last extension, in lower case, is in
    * sPictures. For example, photo.JPG gives ".jpg" and is kept; archive.tar.gz gives ".gz" and is
    * dropped; README has no dot and is dropped. A null input, as listFiles returns for an
    * unreadable directory, gives an empty array.
    */
   public static File[] getNotHiddenFiles(File[] files)
   {
      List<File> list = new ArrayList<File>();
      if (files != null)
      {

         String fileExtension;
         for (File file : files)
         {
            if (!file.isHidden())
            {
               fileExtension = "";
               if (file.getName().contains("."))
                  fileExtension = file.getName().substring(file.getName().lastIndexOf("."));

               if (file.isDirectory() || sPictures.contains(fileExtension.toLowerCase(Locale.getDefault())))
               {
                  list.add(file);
               }
            }

         }
      }

      if (list.size() > 0)
      {
         File[] result;
         // The sort order is chosen from the first kept entry, before sorting: any path containing
         // /DCIM, including its subfolders, is sorted by modification date, and anything else by
         // name.
         if (list.get(0).getAbsolutePath().contains("/DCIM"))
         {
            Collections.sort(list, FileComparators.LAST_MODIFIED_DATE);

            result = list.toArray(new File[0]);

         }
         else
         {
            Collections.sort(list, FileComparators.FILE_NAME);

            result = list.toArray(new File[0]);

         }
         return result;
      }
      else
      {
         return new File[0];
      }
   }

   /**
    * Re-registers the receiver that onStop removed and rebuilds the adapter, so changes made while
    * the screen was stopped show, then refreshes the label.
    */
   @Override
   protected void onResume()
   {
      super.onResume();
      registerReceiver();
      setNewAdapter(mCurrentList);
      mSelected.setText(FileAdapter.getStringFileSize(getSelectedFileSize()) + ", " + getSelectedFileCount() + " " +this.getResources().getString(R.string.files));
   }

   @Override
   protected void onStop()
   {
      super.onStop();
      unregisterReceiver();
   }

   /**
    * CHECKED_CHANGED only refreshes the label. ITEM_CLICKED enters the entry at ITEM_POSITION,
    * which defaults to 0 when the extra is missing.
    */
   private void registerReceiver()
   {
      if (mReceiver == null)
      {
         mReceiver = new BroadcastReceiver()
         {
            @Override
            public void onReceive(Context context, Intent intent)
            {
               String action = intent.getAction();
               if (action.equals("eu.rallanor.CHECKED_CHANGED"))
               {

                  if (selectedFiles == null || selectedFiles.size() < 1)
                  {
                     mSelected.setText(FileAdapter.getStringFileSize(0L) + ", "
                           + FileBrowser.getSelectedFileCount() + " " + getResources().getString(R.string.files));
                  }
                  else
                  {
                     mSelected.setText(FileAdapter.getStringFileSize(FileBrowser
                           .getSelectedFileSize()) + ", " + FileBrowser.getSelectedFileCount() + " " + getResources().getString(R.string.files));
                  }

               }
               else if (action.equals("eu.rallanor.ITEM_CLICKED"))
               {
                  Log.v(TAG, "item clicked " + intent.getIntExtra("ITEM_POSITION", 0));
                  changeList(intent.getIntExtra("ITEM_POSITION", 0));
               }
            }
         };

         registerReceiver(mReceiver, new IntentFilter("eu.rallanor.CHECKED_CHANGED"));
         registerReceiver(mReceiver, new IntentFilter("eu.rallanor.ITEM_CLICKED"));
      }

   }

   private void unregisterReceiver()
   {
      if (mReceiver != null)
      {
         unregisterReceiver(mReceiver);
         mReceiver = null;
      }
   }

   /**
    * Folders in selectedFiles are not counted. A file deleted after it was picked drops out as
    * well, because isFile is then false.
    */
   public static int getSelectedFileCount()
   {
      int count = 0;

      if (selectedFiles != null && selectedFiles.size() > 0)
      {
         for (File file : selectedFiles)
         {
            if (file.isFile() && !file.isHidden())
            {
               count++;
            }
         }
         return count;
      }
      else
      {
         return 0;
      }
   }

   /**
    * Returns the total in bytes, with the same filter as getSelectedFileCount.
    */
   public static long getSelectedFileSize()
   {
      long size = 0;

      if (selectedFiles != null && selectedFiles.size() > 0)
      {
         for (File file : selectedFiles)
         {
            if (file.isFile() && !file.isHidden())
            {
               size += file.length();

            }
         }
         return size;
      }
      else
      {
         return size;
      }
   }


   /**
    * Counts visible non-directory files under dir recursively. Subdirectories are entered even
    * when hidden, and an empty or unreadable directory counts 0.
    */
   public static int getFilesInDir(File dir)
   {
      int count = 0;
      File[] files = dir.listFiles();

      if (files != null && files.length > 0)
      {
         for (File file : files)
         {
            if (file.isDirectory())
            {
               count += getFilesInDir(file);
            }
            else if (!file.isHidden())
            {
               count++;
            }

         }

         return count;
      }
      else
      {
         return 0;
      }
   }

   /**
    * A null or non-directory target leaves the current view unchanged.
    */
   private void goTo(File dir)
   {
      if (dir != null && dir.isDirectory())
      {

         mCurrentDirectory = dir;
         mCurrentList = getNotHiddenFiles(mCurrentDirectory.listFiles());

         mPath.setText(mCurrentDirectory.getAbsolutePath());

         setNewAdapter(mCurrentList);

      }

   }

   /**
    * A position holding a file does nothing; only a directory is entered.
    */
   private void changeList(int position)
   {
      File selected = mCurrentList[position];
      if (selected.isDirectory())
      {
         mCurrentDirectory = selected;
         mCurrentList = getNotHiddenFiles(mCurrentDirectory.listFiles());

         mPath.setText(mCurrentDirectory.getAbsolutePath());

         setNewAdapter(mCurrentList);
      }
   }

}
