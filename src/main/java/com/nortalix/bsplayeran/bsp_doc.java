/*
 * Shows the documentation string resource as the screen's whole content, in a single plain text
 * view.
 */
package com.nortalix.bsplayeran;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.nortalix.bspandroidl.full.R;

public class bsp_doc extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(R.string.s_doc);
		setContentView(text);
	}
}
