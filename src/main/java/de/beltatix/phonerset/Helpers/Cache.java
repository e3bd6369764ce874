package de.beltatix.phonerset.Helpers;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class Cache {
	public static final String TAG = "Cache";

	public static void deleteCache(Context context) {
		/* Deletes everything inside the app's cache directory; the directory itself stays */
		File[] children = context.getCacheDir().listFiles();
		if (children == null) return;
		for (File child : children) {
			if (!deleteFile(child)) Log.w(TAG, String.format("deleteCache: could not delete %s", child));
		}
	}

	private static boolean deleteFile(File file) {
		/* Deletes a file, or a directory with all it holds */
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) deleteFile(child);
		}
		return file.delete();
	}
}
