/*
 * Opens the free edition's package context on a worker thread. It deletes this app's bspdata.db
 * and writes the free edition's file in its place byte for byte, then posts empty message 0 unless
 * cancelled. Any exception ends the copy quietly and the message is still sent, so the receiver
 * can't tell success from failure.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.os.Handler;

import java.io.FileInputStream;
import java.io.FileOutputStream;

// brings the free edition's stored data over this app's, then sends one message
public class SettingsResetTask extends Thread
{
	private final Handler handler;
	private final Context ctx;
	private volatile boolean cancelled;

	public SettingsResetTask(Handler handler, Context ctx)
	{
		this.handler = handler;
		this.ctx = ctx;
	}

	public void cancel()
	{
		cancelled = true;
	}

	@Override
	public void run()
	{
		try
		{
			Context free = ctx.createPackageContext("com.nortalix.bspandroid.free", 0);
			// Opened before the local database is deleted, so a missing source throws here and
			// leaves this app's database in place.
			FileInputStream in = new FileInputStream(free.getDatabasePath(ResumePositionStore.DB_NAME));
			// deleteDatabase also removes the journal files next to the database.
			ctx.deleteDatabase(ResumePositionStore.DB_NAME);
			// The databases folder may not exist yet if this app has never opened a database.
			ctx.getDatabasePath(ResumePositionStore.DB_NAME).getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(ctx.getDatabasePath(ResumePositionStore.DB_NAME));
			byte[] buf = new byte[8192];
			for(int n; (n = in.read(buf)) > 0; )
				out.write(buf, 0, n);
			out.close();
			in.close();
		}
		catch(Exception e) {}
		if(!cancelled)
			handler.sendEmptyMessage(0);
	}
}
