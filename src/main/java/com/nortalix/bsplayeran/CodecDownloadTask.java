/*
 * Downloads a URL into a file on the thread started by startDownload. When the attempt ends, it
 * posts one message that carries the task itself as obj, with arg2 0 when the download was
 * complete and 1 otherwise; isDone reports the same result.
 */
package com.nortalix.bsplayeran;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class CodecDownloadTask implements Runnable
{
	private final Handler handler;
	private final String url;
	private final File dest;
	private volatile boolean done, cancelled;

	public CodecDownloadTask(Handler handler, String url, File dest)
	{
		this.handler = handler;
		this.url = url;
		this.dest = dest;
	}

	public void startDownload()
	{
		new Thread(this).start();
	}

	// downloads url into dest, then sends arg1 = 2, arg2 = 0 on success
	public void run()
	{
		try
		{
			InputStream in = new URL(url).openStream();
			FileOutputStream out = new FileOutputStream(dest);
			byte[] buf = new byte[8192];
			for(int n; !cancelled && (n = in.read(buf)) > 0; )
				out.write(buf, 0, n);
			out.close();
			in.close();
			// A download cut short by cancel() leaves a partial file but counts as not done.
			done = !cancelled;
		}
		catch(Exception e) {}
		// An exception, such as a bad URL or an I/O error, skips the lines above with done still
		// false, and the message is still sent.
		handler.sendMessage(handler.obtainMessage(0, 2, done ? 0 : 1, this));
	}

	public boolean isDone()
	{
		return done;
	}

	public void cancel()
	{
		cancelled = true;
	}
}
