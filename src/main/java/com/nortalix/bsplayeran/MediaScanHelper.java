/*
 * Splits the stored media-folder list on the path separator and collects the files whose names end
 * in one of the listed audio or video extensions, going into subfolders on request. It then passes
 * them all to MediaScannerConnection.scanFile in one call, with no completion listener.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaScanHelper
{
	// hands the media files in the media scan folders (recursive: and their subfolders) to the media scanner
	public static void rescan(Context ctx, boolean recursive)
	{
		List<String> paths = new ArrayList<String>();
		// Empty pieces are skipped; they come from an unset preference, since "".split gives one
		// empty piece, or from doubled separators.
		for(String dir : AppPrefs.getString(ctx, "pmedfolders", "").split(File.pathSeparator))
			if(dir.length() > 0)
				collect(new File(dir), recursive, paths);
		// The scanner is not called when no file matched.
		if(!paths.isEmpty())
			MediaScannerConnection.scanFile(ctx, paths.toArray(new String[0]), null, null);
	}

	private static void collect(File dir, boolean recursive, List<String> paths)
	{
		File[] files = dir.listFiles();
		if(files == null)
			return;
		// The name must match in full and ignoring case, with at least one character before the
		// dot: A.MP4 matches, while .mp4 and n.txt don't.
		for(File f : files)
		{
			if(f.isDirectory())
			{
				if(recursive)
					collect(f, true, paths);
			}
			else if(f.getName().matches("(?i).+\\.(mp4|m4v|mkv|avi|mov|3gp|webm|flv|wmv|ts|mpg|mpeg|mp3|m4a|ogg|flac|wav)"))
				paths.add(f.getPath());
		}
	}
}
