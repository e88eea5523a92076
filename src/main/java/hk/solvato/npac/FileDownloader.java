/*
 * Downloads a URL over HttpURLConnection and writes the response body to a local file in 1 MB
 * chunks. It reports success as a boolean instead of throwing.
 */
package hk.solvato.npac;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader {
	private static final int MEGABYTE = 1024 * 1024;
	/**
	 * Returns whether the file was downloaded in full.
	 */
	public static boolean downloadFile(String fileURL, File directory) {
		// The three handled failures (missing file, bad URL, other I/O errors) are printed and
		// turn into a false return.
		try {
			URL url = new URL(fileURL);
			HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();

			urlConnection.connect();

			InputStream inputStream = urlConnection.getInputStream();

			// Despite its name, directory is opened as the output file itself; a path to an actual
			// directory fails with FileNotFoundException and returns false.
			FileOutputStream fileOutputStream = new FileOutputStream(directory);
			// The content length is requested but unused, so the copy does not check that the
			// whole body arrived.
			urlConnection.getContentLength();

			byte[] buffer = new byte[MEGABYTE];
			int bufferLength = 0;
			// read returns -1 at end of stream; a chunk of 1000 bytes, for example, is written as
			// exactly bufferLength = 1000 bytes.
			while( (bufferLength = inputStream.read(buffer)) > 0 ) {
				fileOutputStream.write(buffer, 0, bufferLength);
			}
			fileOutputStream.close();
			inputStream.close();
			urlConnection.disconnect();
			return true;

		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final MalformedURLException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		// Reached only after an exception; any part of the file already written stays on disk.
		return false;
	}
}
