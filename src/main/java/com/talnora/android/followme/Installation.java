package com.talnora.android.followme;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * A random id made on first use and kept in the app's files directory, so it stays the same for
 * the life of the installation (all shows share it).
 */
public class Installation {
	private static final String INSTALLATION = "INSTALLATION";
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static String sID = null;

	/**
	 * Synchronized so two threads cannot both find the file missing and write different ids. After
	 * the first call the id is cached in sID, so the file is read at most once per process.
	 */
	public synchronized static String id(Context context) {
		if (sID == null) {
			File installation = new File(context.getApplicationContext().getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists()) {
					writeInstallationFile(installation);
				}
				sID = readInstallationFile(installation);
			} catch (IOException e) {
				// A failed read or write is rethrown unchecked, so callers never get an id that
				// has not been stored.
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		try {
			// Reads the whole file. The only content ever written is one UUID string, so the int
			// cast cannot overflow.
			byte[] bytes = new byte[(int) f.length()];
			f.readFully(bytes);
			return new String(bytes, UTF8);
		} finally {
			f.close();
		}
	}

	private static void writeInstallationFile(File installation) throws IOException {
		installation.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(installation);
		try {
			out.write(UUID.randomUUID().toString().getBytes(UTF8));
		} finally {
			out.close();
		}
	}
}
