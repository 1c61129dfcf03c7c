/*
 * A multi-choice dialog that keeps a bit mask of the checked rows, where row i sets bit 1 << i. On
 * OK it passes the mask to the listener with dialog id 1 and the button id. setListener must be
 * called before OK is pressed.
 */
package com.nortalix.bsplayeran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.nortalix.bspandroidl.full.R;

// what to import from the free edition: settings (1), data (2), saved servers (4)
public class ImportDialogFragment extends DialogFragment
{
	private ImportResultListener listener;
	private int sel;

	public void setListener(ImportResultListener listener)
	{
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMultiChoiceItems(R.array.a_import, null, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Example: checking rows 0 and 2 gives 1 | 4 = 5; unchecking row 0 afterwards
				// gives 4.
				sel = isChecked ? sel | 1 << which : sel & ~(1 << which);
			}
		});
		builder.setPositiveButton(R.string.s_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is DialogInterface.BUTTON_POSITIVE here, and type is passed as 0.
				listener.applyImport(1, sel, which, 0);
			}
		});
		builder.setNegativeButton(R.string.s_cancel, null);
		return builder.create();
	}
}
