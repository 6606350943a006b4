/*
 * Stand-in for the SimpleDiskCache library: only the members this app calls. A size-bounded disk
 * cache of strings and streams keyed by string: each entry is a file in the cache folder named by
 * the SHA-1 of its key; when the folder grows past its maximum size, the least recently used
 * entries are deleted. Opening it with another app version empties it.
 */
package cz.fhucho.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

public class SimpleDiskCache {

	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static final String VERSION_FILE = "cache.version";
	private static final String TEMP_SUFFIX = ".tmp";

	private final File mDirectory;
	private final long mMaxSize;

	private SimpleDiskCache(File directory, long maxSize) {
		mDirectory = directory;
		mMaxSize = maxSize;
	}

	/**
	 * Opens (creating it if needed) the cache in a folder. Entries written by another app version
	 * are dropped.
	 */
	public static synchronized SimpleDiskCache open(File dir, int appVersion, long maxSize)
			throws IOException {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create cache folder " + dir);
		}
		File versionFile = new File(dir, VERSION_FILE);
		String version = String.valueOf(appVersion);
		if (!versionFile.exists() || !version.equals(new String(readFully(versionFile), UTF_8))) {
			for (File file : entryFiles(dir)) {
				file.delete();
			}
			writeFully(versionFile, version.getBytes(UTF_8));
		}
		return new SimpleDiskCache(dir, maxSize);
	}

	public synchronized boolean contains(String key) throws IOException {
		return fileFor(key).isFile();
	}

	/**
	 * The entry's content as a stream, or null if the key is not cached. The caller closes it.
	 */
	public synchronized InputStreamEntry getInputStream(String key) throws IOException {
		File file = use(key);
		if (file == null) {
			return null;
		}
		return new InputStreamEntry(new FileInputStream(file));
	}

	/**
	 * The entry's content decoded as a bitmap, or null if the key is not cached.
	 */
	public synchronized BitmapEntry getBitmap(String key) throws IOException {
		File file = use(key);
		if (file == null) {
			return null;
		}
		return new BitmapEntry(BitmapFactory.decodeFile(file.getAbsolutePath()));
	}

	/**
	 * The entry's content as UTF-8 text, or null if the key is not cached.
	 */
	public synchronized StringEntry getString(String key) throws IOException {
		File file = use(key);
		if (file == null) {
			return null;
		}
		return new StringEntry(new String(readFully(file), UTF_8));
	}

	/**
	 * Stores what is left in the stream under the key, replacing any earlier entry. The stream is
	 * read to its end but not closed; that stays with the caller.
	 */
	public synchronized void put(String key, InputStream value) throws IOException {
		File file = fileFor(key);
		File temp = new File(mDirectory, file.getName() + TEMP_SUFFIX);
		OutputStream out = new FileOutputStream(temp);
		try {
			copy(value, out);
		} catch (IOException e) {
			out.close();
			temp.delete();
			throw e;
		}
		out.close();
		commit(temp, file);
	}

	/**
	 * Stores the text (UTF-8) under the key, replacing any earlier entry.
	 */
	public synchronized void put(String key, String value) throws IOException {
		File file = fileFor(key);
		File temp = new File(mDirectory, file.getName() + TEMP_SUFFIX);
		writeFully(temp, value.getBytes(UTF_8));
		commit(temp, file);
	}

	private void commit(File temp, File file) throws IOException {
		// The entry is replaced only once fully written, so a reader never sees half of it.
		if (file.exists() && !file.delete() || !temp.renameTo(file)) {
			temp.delete();
			throw new IOException("Cannot write cache entry " + file);
		}
		trimToSize();
	}

	/**
	 * Deletes the least recently used entries until the cache fits its maximum size.
	 */
	private void trimToSize() {
		File[] files = entryFiles(mDirectory);
		long size = 0;
		for (File file : files) {
			size += file.length();
		}
		if (size <= mMaxSize) {
			return;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				long ta = a.lastModified(), tb = b.lastModified();
				return ta < tb ? -1 : (ta == tb ? 0 : 1);
			}
		});
		for (int i = 0; i < files.length && size > mMaxSize; i++) {
			long length = files[i].length();
			if (files[i].delete()) {
				size -= length;
			}
		}
	}

	/**
	 * The entry's file, marked as just used; null if the key is not cached.
	 */
	private File use(String key) {
		File file = fileFor(key);
		if (!file.isFile()) {
			return null;
		}
		file.setLastModified(System.currentTimeMillis());
		return file;
	}

	private File fileFor(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(UTF_8));
			StringBuilder name = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				name.append(String.format("%02x", b & 0xff));
			}
			return new File(mDirectory, name.toString());
		} catch (NoSuchAlgorithmException e) {
			throw new AssertionError(e);
		}
	}

	private static File[] entryFiles(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return new File[0];
		}
		int count = 0;
		for (File file : files) {
			if (file.isFile() && !VERSION_FILE.equals(file.getName())) {
				files[count++] = file;
			}
		}
		return Arrays.copyOf(files, count);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	private static byte[] readFully(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void writeFully(File file, byte[] bytes) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}

	public static class InputStreamEntry {

		private final InputStream mInputStream;

		private InputStreamEntry(InputStream inputStream) {
			mInputStream = inputStream;
		}

		public InputStream getInputStream() {
			return mInputStream;
		}
	}

	public static class BitmapEntry {

		private final Bitmap mBitmap;

		private BitmapEntry(Bitmap bitmap) {
			mBitmap = bitmap;
		}

		public Bitmap getBitmap() {
			return mBitmap;
		}
	}

	public static class StringEntry {

		private final String mString;

		private StringEntry(String string) {
			mString = string;
		}

		public String getString() {
			return mString;
		}
	}
}
