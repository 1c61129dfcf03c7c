/*
 * Shows a single text view with the app name followed by a space and the installed package's
 * version name.
 */
package com.nortalix.bsplayeran;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.nortalix.bspandroidl.full.R;

public class bsp_about extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Stays empty when the package lookup throws, so the text is then the name and a trailing
		// space.
		String version = "";
		try
		{
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch(PackageManager.NameNotFoundException e) {}
		TextView text = new TextView(this);
		text.setText(getString(R.string.app_name) + " " + version);
		setContentView(text);
	}
}
