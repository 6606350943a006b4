/*
 * Registers the app's default shared-preferences file with Android's backup service under a single
 * helper key, so those preferences are backed up and restored.
 */
package eu.rallanor.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class MapPostBackup extends BackupAgentHelper {
	
	  static final String MAPPOST_PREFS_BACKUP_KEY = "eu.rallanor";

	  @Override
	public void onCreate() {
	      SharedPreferencesBackupHelper myHelperPrefs = 
	                new SharedPreferencesBackupHelper(this, getPackageName() + "_preferences");
	            addHelper(MAPPOST_PREFS_BACKUP_KEY, myHelperPrefs);
	            
	    }
}
