/*
 * Keeps downloaded files in the app's private internal storage and hands back a stream on the
 * local copy. A file is fetched over HTTP GET only when it is missing or a refresh is forced.
 * loadFile is a static synchronized method, so all loads and downloads in the process run one at a
 * time on the class lock. A failed or empty download removes the local file and yields null, so
 * the next call tries again. Separate methods clear all private files or only those older than
 * TWO_WEEKS.
 */
package com.draletia.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FileDownloader {
	public static final String TAG = FileDownloader.class.getCanonicalName();
	/**
	 * Two weeks in milliseconds: 14 × 86,400,000 = 1,209,600,000, which still fits in an int.
	 */
	public static final int TWO_WEEKS = 1209600000;

	public static FileInputStream loadImageFile(Context ctx, String localFileName, String urlString) {
		return loadFile(ctx, localFileName, urlString, false);
	}

	public static FileInputStream loadImageFile(Context ctx, String localFileName, String urlString, boolean forceRefresh) {
		return loadFile(ctx, localFileName, urlString, forceRefresh);
	}

	/**
	 * Returns an open stream that the caller must close, or null when the file was missing or
	 * refreshed and the download failed.
	 */
	public static synchronized FileInputStream loadFile(Context ctx, String localFileName, String urlString, boolean forceRefresh) {
        FileInputStream fis = null;

		try {
			fis = ctx.openFileInput(localFileName);
			
			// The stream on the old copy is closed before writeNewFile overwrites the same file
			// name.
			if(forceRefresh) {
				try {
					fis.close();
				} catch (IOException e) {
					// The download below opens the file again either way.
				}
				fis = writeNewFile(ctx, localFileName, urlString);
			}
		}
		catch (FileNotFoundException e) {
            // A missing local file is the normal trigger for the first download.
            fis = writeNewFile(ctx, localFileName, urlString);
		}

		return fis;
	}

    /**
     * Streams the response body to the file in 1 KB chunks. MODE_PRIVATE replaces any existing
     * contents. The file is reopened for reading only after the output stream has been closed, so
     * the caller sees the complete file.
     */
    private static FileInputStream writeNewFile(Context ctx, String localFileName, String urlString) {
        FileInputStream fis;
        InputStream imageIn = null;
        FileOutputStream fos = null;
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(urlString);

            HttpResponse response = httpClient.execute(httpGet);
            int responseCode = response.getStatusLine().getStatusCode();
            if(responseCode == HttpURLConnection.HTTP_OK) {
                imageIn = response.getEntity().getContent();
                int bytesWritten = 0;
                fos = ctx.openFileOutput(localFileName, Context.MODE_PRIVATE);
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop; bytesWritten counts the
                // total written.
                while((len = imageIn.read(buf)) > 0) {
                    fos.write(buf, 0, len);
                    bytesWritten += len;
                }

                fos.close();
                imageIn.close();

                // An empty body counts as a failure. The empty file is deleted so that a later
                // loadFile sees it as missing and downloads again.
                if(bytesWritten == 0) {
                    Log.e("LoadFile", "Zero bytes downloaded for: " + localFileName);
                    ctx.deleteFile(localFileName);
                    fis = null;
                }
                else {
                    fis = ctx.openFileInput(localFileName);
                }
            }
            else {
                Log.e(TAG, "Non-Success Response code (" + responseCode + ") retrieved for: " + urlString);
                // A non-200 status also deletes any earlier copy, so a forced refresh that fails
                // leaves no cached file behind.
                ctx.deleteFile(localFileName);
                fis = null;
            }
        }
        catch (Exception e) {
            // Catches any failure, including network errors from execute, closes whichever streams
            // were opened, and removes a possibly partial file.
            Log.d(TAG, "File Download Exception from: " + urlString);
            try {
                if (fos != null) fos.close();
                if (imageIn != null) imageIn.close();
            } catch (IOException closeFailed) {
                // The file is deleted below either way.
            }
            ctx.deleteFile(localFileName);
            fis = null;
        }

        return fis;
    }

    /**
     * Deletes every file in the app's private file list, not only the ones downloaded here.
     */
    public static void deleteInternalStorage(Context ctx) {
		// Get handle to any files we saved internally
		String[] fileList = ctx.fileList();
		for(String file : fileList) {
			ctx.deleteFile(file);
		}
	}

	public static void cleanOldFiles(Context ctx) {
		deleteFilesByLastModified(ctx);
	}

	/**
	 * Deletes plain files whose last-modified time is more than TWO_WEEKS ago; directories are
	 * skipped. For example, a file last changed 15 days ago is 1,296,000,000 ms old, which exceeds
	 * 1,209,600,000, so it is removed.
	 */
	private static void deleteFilesByLastModified(Context ctx) {
		File directory = ctx.getFilesDir();

		File[] files = directory.listFiles(new FileFilter() {

			public boolean accept(File pathname) {
				// Only files older than two weeks
				return !pathname.isDirectory() &&
						(System.currentTimeMillis() - pathname.lastModified()) > TWO_WEEKS;
			}
		});

		for(File f : files) {
			f.delete();
		}
	}
}
