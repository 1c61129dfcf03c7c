/*
 * Shows a modal message dialog with an optional title and a single OK button whose click goes to
 * onOk.
 */
package com.nortalix.bsplayeran;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.nortalix.bspandroidl.full.R;

public class AlertHelper
{
	// a message with an OK button; titleId 0: no title
	public static void showMessage(Context ctx, int titleId, int messageId, DialogInterface.OnClickListener onOk)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		if(titleId != 0)
			builder.setTitle(titleId);
		builder.setMessage(messageId);
		// Not cancelable, so the Back key and outside taps can't dismiss it; the OK button is the
		// only way to close it.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.s_ok, onOk);
		builder.show();
	}
}
