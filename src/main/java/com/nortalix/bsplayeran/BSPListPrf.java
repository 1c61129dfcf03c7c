/*
 * A list preference whose entries and values both come from the stored '#'-separated string. When
 * the user picks an entry, callChangeListener removes it from that string, saves it and reloads
 * the list before the normal change handling runs.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// the custom aspect ratios, kept '#'-separated in prfcasprc; picking one removes it
public class BSPListPrf extends ListPreference
{
	public BSPListPrf(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
		reloadEntries(null);
	}

	// list: the '#'-separated ratios, null: those stored in prfcasprc
	public void reloadEntries(String list)
	{
		if(list == null)
			list = AppPrefs.getString(getContext(), "prfcasprc", "");
		// An empty string gives no entries, rather than the one empty entry that "".split("#")
		// would give.
		String[] ratios = list.length() > 0 ? list.split("#") : new String[0];
		setEntries(ratios);
		setEntryValues(ratios);
	}

	@Override
	protected boolean callChangeListener(Object newValue)
	{
		// Reads the stored string again rather than the shown entries; copying into an ArrayList
		// is needed because the list from asList can't shrink.
		List<String> ratios = new ArrayList<String>(Arrays.asList(AppPrefs.getString(getContext(), "prfcasprc", "").split("#")));
		// Drops only the first equal entry; a value that isn't stored leaves the string unchanged.
		ratios.remove(newValue);
		AppPrefs.putString(getContext(), "prfcasprc", TextUtils.join("#", ratios));
		reloadEntries(null);
		return super.callChangeListener(newValue);
	}
}
