/*
 * Lists one folder at a time. The items list and the adapter's names are filled in parallel, so a
 * clicked position indexes both. Clicking a folder other than the current one moves into it. Any
 * other click stores the pick according to mode and finishes the activity. It starts in the stored
 * start folder, or in external storage when none is stored.
 */
package com.nortalix.bsplayeran;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.nortalix.bspandroidl.full.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// folder browser; fbrowseR_mode 0: add a media scan folder, 2: start folder, 3: screenshot folder, 4: pick a codec file
public class BSPMediaFolders extends ListActivity
{
	private int mode;
	private File dir;
	/**
	 * Parallel to the adapter's names: row i of the list is items.get(i).
	 */
	private final List<File> items = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mode = getIntent().getIntExtra("fbrowseR_mode", 0);
		show(new File(AppPrefs.getString(this, "pstartdir", Environment.getExternalStorageDirectory().getPath())));
	}

	// the choice of this folder (not in mode 4), its parent, its folders and, in mode 4, its files
	private void show(File folder)
	{
		dir = folder;
		items.clear();
		List<String> names = new ArrayList<String>();
		if(mode != 4)
		{
			// The current folder is item 0 and is the very object held in dir, so clicking it
			// selects it instead of entering it again.
			items.add(dir);
			names.add(getString(R.string.s_choose));
		}
		if(dir.getParentFile() != null)
		{
			items.add(dir.getParentFile());
			names.add("..");
		}
		// listFiles gives null when the folder can't be read, which leaves only the choose and
		// parent rows.
		File[] files = dir.listFiles();
		if(files != null)
		{
			// File sorts by path name, so rows appear in name order.
			Arrays.sort(files);
			for(File f : files)
				if(f.isDirectory() || mode == 4)
				{
					items.add(f);
					names.add(f.getName() + (f.isDirectory() ? "/" : ""));
				}
		}
		setTitle(dir.getPath());
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		File f = items.get(position);
		// Compared by identity: the '..' row is a different File object, so it always navigates.
		// In mode 4 a plain file is not a directory, so it falls through to be installed.
		if(f != dir && f.isDirectory())
		{
			show(f);
			return;
		}
		if(mode == 4)
		{
			if(!BSPCfd.installCodec(this, f.getPath()))
			{
				Toast.makeText(this, R.string.s_codec_not_set, Toast.LENGTH_LONG).show();
				return;
			}
			// A failed install returns above and keeps the browser open for another pick; on
			// success the caller gets result code 60000.
			setResult(60000);
		}
		else if(mode == 0)
		{
			String folders = AppPrefs.getString(this, "pmedfolders", "");
			// Joined with the path separator that MediaScanHelper splits on; for example,
			// "/sdcard/a" plus "/sdcard/b" gives "/sdcard/a:/sdcard/b" on Android.
			AppPrefs.putString(this, "pmedfolders", folders.length() > 0 ? folders + File.pathSeparator + f.getPath() : f.getPath());
		}
		else
			AppPrefs.putString(this, mode == 2 ? "pstartdir" : "pssshdir", f.getPath());
		// Mode 2 stores pstartdir; any other mode that reaches the else branch stores pssshdir.
		finish();
	}
}
