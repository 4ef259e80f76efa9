/*
 * Holds the application context in a static field so static code can query the
 * ConnectivityManager.
 */
package com.mivira.musik90s;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for code that has no Context at hand: the app hands in its context as it starts.
 */
public final class NetworkUtils {
	private static Context context;

	static void init(Context appContext) {
		// The application context is kept rather than the one passed in, so no activity stays
		// referenced for the life of the process.
		context = appContext.getApplicationContext();
	}

	/**
	 * True when the device has a connected active network.
	 */
	public static boolean isConnected() {
		// init must have run first, otherwise context is null here.
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
