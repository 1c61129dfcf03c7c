/*
 * Runs the settings activity under Robolectric with native graphics at a fixed 360x640dp hdpi
 * screen. It prints each row of its preference list and then renders the window's decor view into
 * an image file.
 */
package com.nortalix.bsplayeran;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

// starts the app (mvn -q test -Dtest=Start): prints the settings screen's rows and writes target/screen.png
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Start
{
	@Test
	public void start() throws Exception
	{
		// setupActivity drives the lifecycle until the activity is visible, so the list is filled
		// and the decor view has a nonzero laid-out size when it is drawn below.
		BSPSettings activity = Robolectric.setupActivity(BSPSettings.class);
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		for(int i = 0; i < list.getAdapter().getCount(); ++i)
		{
			// The cast assumes every adapter item is a Preference.
			Preference p = (Preference) list.getAdapter().getItem(i);
			// The summary is added only when set, for example "Title  [Summary]".
			System.out.println(p.getTitle() + (p.getSummary() != null ? "  [" + p.getSummary() + "]" : ""));
		}
		View root = activity.getWindow().getDecorView();
		// The bitmap size comes from the laid-out decor view, which the qualifiers fix.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		// PNG is lossless, so the quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
