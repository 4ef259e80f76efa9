/*
 * Runs downloads one intent at a time on the IntentService worker. Each request first reports
 * DOWNLOADING, then PROGRESS after every buffer, and ends with exactly one of DOWNLOADED,
 * CANCELLED or ERROR; a file already present ends it at once with DOWNLOADED. The stopped flag,
 * set from the main thread in onDestroy, is checked between reads.
 */
package com.mivira.musik90s;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH + ".tmp" and moves it to TO_PATH once complete. Every
 * broadcast carries back the extras it was started with.
 */
public class FileDownloader extends IntentService {
	private static final String EXTRA = "com.mivira.musik90s.extra.";
	/**
	 * volatile so the worker thread sees the write made on the main thread.
	 */
	private volatile boolean stopped;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onDestroy() {
		// a download still running stops and reports CANCELLED
		stopped = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		// Without OVERWRITE a file already there is kept.
		if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			broadcast(intent, "DOWNLOADED");
			return;
		}
		broadcast(intent, "DOWNLOADING");
		// Writing into a separate temp file means TO_PATH only ever holds a complete download, put
		// there by the rename.
		File temp = new File(file.getPath() + ".tmp");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			// Status codes 400 and above become an IOException and so an ERROR broadcast carrying
			// the HTTP code and message.
			if (code >= 400) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// The type is compared without parameters and in lower case: Audio/MPEG; charset=x
			// becomes audio/mpeg, so list entries must be lower case.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
				throw new IOException("Unacceptable content type " + type);
			}
			// Total is -1 when the server sends no length, and receivers get that value as
			// TOTAL_BYTES.
			long total = connection.getContentLengthLong();
			long downloaded = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) != -1; ) {
					// Checked after each read, so a cancel takes effect within one 16 KB buffer
					// and the partial temp file is removed.
					if (stopped) {
						temp.delete();
						broadcast(intent, "CANCELLED");
						return;
					}
					out.write(buffer, 0, n);
					downloaded += n;
					// A copy of the request carries the progress extras, so they don't pile onto
					// the original intent that later broadcasts reuse.
					broadcast(new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", downloaded).putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
				}
			}
			// renameTo returns false on failure instead of throwing, so the failure is turned into
			// an IOException here.
			if (!temp.renameTo(file)) throw new IOException("Unable to move " + temp + " to " + file);
			broadcast(intent, "DOWNLOADED");
		} catch (IOException e) {
			temp.delete();
			// Unlike the progress extras, the error message is put on the request itself before it
			// is copied into the broadcast.
			broadcast(intent.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()), "ERROR");
		} finally {
			// Runs on every path, including the early CANCELLED return.
			if (connection != null) connection.disconnect();
		}
	}

	private void broadcast(Intent request, String name) {
		Intent intent = new Intent("com.mivira.musik90s.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
