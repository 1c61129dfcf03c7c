/*
 * Keeps the application context in a static field for code without a Context, then sets up the
 * codec names and loads the stored settings when the process starts.
 */
package com.nortalix.bsplayeran;

import android.app.Application;
import android.content.Context;

public class BSPApplication extends Application
{
	private static Context appContext;

	@Override
	public void onCreate()
	{
		super.onCreate();
		appContext = getApplicationContext();
		CodecLookup.init();
		AppPrefs.loadSettings(this);
	}

	public static Context getAppContext()
	{
		return appContext;
	}
}
