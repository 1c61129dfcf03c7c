/*
 * Opens its own ResumePositionStore on the worker thread. It then either empties the history
 * table, or checks each table's rows and deletes those whose path no longer exists on disk. It
 * closes the store before posting one message, with what 0, to the handler, and only when not
 * cancelled.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// mode 0: removes the rows whose media file is gone (arg1 = 3, arg2 = their count); mode 3: empties the play history
public class CleanupTask extends Thread
{
	private final Handler handler;
	private final Context ctx;
	private final int mode;
	/**
	 * Volatile so that cancel() called from another thread is seen by the scan loop.
	 */
	private volatile boolean cancelled;

	public CleanupTask(Handler handler, Context ctx, int mode)
	{
		this.handler = handler;
		this.ctx = ctx;
		this.mode = mode;
	}

	public void cancel()
	{
		cancelled = true;
	}

	@Override
	public void run()
	{
		ResumePositionStore store = new ResumePositionStore(ctx);
		store.open();
		int count = 0;
		if(mode == 3)
			store.db.delete("history", null, null);
		else
		{
			for(String table : ResumePositionStore.TABLES)
			{
				List<String> gone = new ArrayList<String>();
				Cursor c = store.db.query(table, new String[] {"path"}, null, null, null, null, null);
				// Cancelling stops the scan early, but rows already collected are still deleted;
				// later tables are queried, yet their loops stop at once.
				while(!cancelled && c.moveToNext())
					if(!new File(c.getString(0)).exists())
						gone.add(c.getString(0));
				c.close();
				// Deletes only after the cursor is closed, so the table isn't changed under an
				// open cursor.
				for(String path : gone)
					count += store.db.delete(table, "path = ?", new String[] {path});
			}
		}
		store.close();
		// Example: one states row for a missing /gone.mp4 sends arg1 3 and arg2 1; mode 3 sends
		// arg1 0 and arg2 0.
		if(!cancelled)
			handler.sendMessage(handler.obtainMessage(0, mode == 3 ? 0 : 3, count));
	}
}
