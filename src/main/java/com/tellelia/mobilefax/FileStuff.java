/*
 * Holds static helpers for file handling: a readable size string, a byte-for-byte copy and an
 * existence check. They share no state.
 */
package com.tellelia.mobilefax;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

class FileStuff {
	public static String StrSize(int totbytes) {

		Log.v("Size", totbytes + "");

		// 1572864 bytes gives "1.50 MB"; 1536 gives "1 kb" because of integer division; exactly
		// 1024 gives "1024 bytes".
		if (totbytes > 1024 * 1024)
			return new DecimalFormat("0.00").format(totbytes / (float) (1024 * 1024)) + " MB";
		else
			if (totbytes > 1024)
				return new DecimalFormat("0").format(totbytes / 1024) + " kb";
			else
				return totbytes + " bytes";
	}

	public static void FileCopy(String FromFile, String ToFile)
			throws IOException
	{
		// Copies in 4096-byte blocks until read returns -1, overwriting ToFile; both streams are
		// closed in finally, even after a failed read.
		int bytes_read;
		byte[] buffer = new byte[4096];
		InputStream from = new FileInputStream(FromFile);
		OutputStream writer = new FileOutputStream(ToFile);
		try {
			while ((bytes_read = from.read(buffer)) != -1)
				writer.write(buffer, 0, bytes_read);
		} finally {
			from.close();
			writer.close();
		}
	}

	public static boolean fileExists(String FName) {
		File f = new File(FName);
		return f.exists();
	}

}
