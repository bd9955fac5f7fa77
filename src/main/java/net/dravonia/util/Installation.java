/*
 * Gives each installation a fixed id. The first call to getId writes a random UUID into a file in
 * the app's files dir, and every later call reads that file back. getId is synchronized, so two
 * threads cannot both find the file missing and write different ids.
 */
package net.dravonia.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * An id made once per installation: a random UUID kept in the app's files dir.
 */
public class Installation {
	private static final String INSTALLATION = "INSTALLATION";

	private Installation() { // static-only
		}

	public static synchronized String getId(Context context) {
		File installation = new File(context.getFilesDir(), INSTALLATION);
		try {
			// Writing only when the file is absent keeps the first id. The file then holds the
			// UUID's 36-character ASCII text.
			if (!installation.exists()) writeFile(installation);
			return readFile(installation);
			}
		catch (IOException e) {
			throw new RuntimeException(e);
			}
		}

	private static String readFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		try {
			byte[] bytes = new byte[(int) f.length()];
			f.readFully(bytes);
			return new String(bytes, "US-ASCII");
			}
		finally {
			f.close();
			}
		}

	private static void writeFile(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		try {
			out.write(UUID.randomUUID().toString().getBytes("US-ASCII"));
			}
		finally {
			out.close();
			}
		}
	}
