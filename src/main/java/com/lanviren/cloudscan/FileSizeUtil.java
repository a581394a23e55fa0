package com.lanviren.cloudscan;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * File and folder sizes for quick clean: readable sizes, whole-tree delete and folder sizes.
 */
public class FileSizeUtil {

	/**
	 * Bytes as B, KB, MB or GB with two decimals, e.g. 12288 gives "12.00KB".
	 */
	public static String formatFileSize(long size) {
		DecimalFormat df = new DecimalFormat("0.00");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			return df.format(size / (1024.0 * 1024)) + "MB";
		}
		return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}

	/**
	 * Deletes a file, or a folder with everything below it.
	 */
	public static void delete(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				delete(f);
			}
		}
		file.delete();
	}

	/**
	 * Sum of the file lengths below file; every folder walked, file itself included, is added to
	 * dirs.
	 */
	public static long getFileFolderSize(File file, List<String> dirs) {
		if (!file.isDirectory()) {
			return file.length();
		}
		dirs.add(file.getPath());
		long size = 0;
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				size += getFileFolderSize(f, dirs);
			}
		}
		return size;
	}

	public static long getFileFolderSize(File file) {
		return getFileFolderSize(file, new ArrayList<String>());
	}
}
