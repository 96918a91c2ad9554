/*
 * Copies input streams in 4096-byte chunks. readStream keeps the whole stream in memory and
 * decodes it as UTF-8, while writeSDFromInput writes it to a file and reports failure as null.
 */
package com.syvitia.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {
	private static final String TAG = "FileHelper";

	/**
	 * Reads the whole stream as UTF-8 text.
	 */
	public static String readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		// readStream closes the stream it is given, whereas writeSDFromInput leaves its input
		// stream open for the caller.
		in.close();
		return out.toString("UTF-8");
	}

	/**
	 * Writes the stream to dir/fileName, creating dir. Returns the file, or null on failure.
	 */
	public static File writeSDFromInput(String dir, String fileName, InputStream in) {
		File file = new File(dir, fileName);
		OutputStream out = null;
		try {
			// The result of mkdirs is ignored; if the directory is still missing, FileOutputStream
			// throws and the catch below returns null.
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.flush();
		} catch (IOException e) {
			Log.e(TAG, "writeSDFromInput failed: " + e.getMessage());
			// Any part of the file written before the failure stays on disk.
			file = null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e(TAG, "close failed: " + e.getMessage());
				}
			}
		}
		return file;
	}
}
