/*
 * Keeps a most-recent-first list of login names in a text file on external storage, one name per
 * line. Every `add` or `delete` reads the whole file, edits the list in memory and rewrites it.
 * `load` returns an empty list when the file is missing or cannot be read. I/O errors are logged,
 * not thrown.
 */
package eu.rallanor.user;

import android.os.Environment;
import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import org.androidannotations.annotations.EBean;

@EBean
public class UserStore {
	
	private static final String TAG = "UserStore";
	private static final String FILE_NAME = "logins.bin";
	
	private File getFile() {
		File dir = new File(
				Environment.getExternalStorageDirectory()
						, "Mappost");
		
		if (!dir.isDirectory()) {
			// The result of `mkdirs` is not checked; if the folder cannot be made, loads find no
			// file and saves log errors.
			dir.mkdirs();
		}
		
		return new File(dir, FILE_NAME);
	}
	
	public List<String> load() {
		List<String> users = Lists.newArrayList();
		File file = getFile();
		
		if (file.exists() && file.isFile()) {
			try {
				// Reads with the platform default charset, the same one `save` writes with, so the
				// two must stay matched.
				users.addAll(Files.readLines(file, Charset.defaultCharset()));
			} catch (IOException e) {
				Log.e(TAG, "Error", e);
			}
		}
		
		return users;
	}
	
	private void save(Iterable<String> users) {
		File file = getFile();
		
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (Exception e) {
				Log.e(TAG, "Error creating file", e);
			}
		}
		
		BufferedWriter writer = null;
		
		try {
			// The new writer truncates the file, so the whole list is rewritten each time.
			writer = Files.newWriter(file, Charset.defaultCharset());
			
			for (String login : users) {
				writer.write(login);
				writer.newLine();
			}
		} catch (IOException e) {
			Log.e(TAG, "Error", e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					Log.e(TAG, "Error", e);
				}
			}
		}
	}
	
	public void delete(String login) {
		List<String> logins = load();
		
		// `remove` drops only the first equal entry. If the name is absent, the file is left as it
		// was.
		if (logins.remove(login)) {
			save(logins);
		}
	}
	
	public void add(String login) {
		List<String> logins = load();
		
		// An existing entry is removed before the insert at index 0, so a repeated login moves to
		// the front rather than appearing twice. For example, `[b, a]` plus `a` gives `[a, b]`.
		if (logins.contains(login)) {
			logins.remove(login);
		}
		
		logins.add(0, login);
		
		save(logins);
	}

}
