/*
 * Runs one file deletion as an AsyncTask.
 */
package com.mivira.musik90s;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is executed with, off the main thread, and hands the outcome to
 * its callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onComplete(boolean status);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used and any others are ignored; the result is false if nothing
		// was deleted.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The callback is called without a null check, so one must be supplied.
		callback.onComplete(result);
	}
}
