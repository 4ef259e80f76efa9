/*
 * Gives NetworkUtils the application context at startup, before any activity or service is
 * created.
 */
package com.mivira.musik90s;

import android.app.Application;

/**
 * The app's Application: hands its context to NetworkUtils as the app starts.
 */
public class App extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		NetworkUtils.init(this);
	}
}
