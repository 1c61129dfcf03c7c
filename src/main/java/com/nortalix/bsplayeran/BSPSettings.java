package com.nortalix.bsplayeran;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

// the start activity: shows the settings screen, which reads this activity's intent extras
public class BSPSettings extends FragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SettingsFragment()).commit();
	}
}
