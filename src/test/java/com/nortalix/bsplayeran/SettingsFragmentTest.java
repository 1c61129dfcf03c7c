/*
 * Robolectric tests that open the settings start activity with a given intent and drive its
 * preference list and dialogs by key. They check the effects on default shared preferences, the
 * stored-data tables, files, toasts and started activities. The helpers click a list row by
 * preference key, press dialog buttons, pick browser rows by name, and idle the main looper so
 * that posted work runs. Results from background tasks arrive from real threads, so tests wait for
 * them by polling. A local HTTP server supplies the codec downloads.
 */
package com.nortalix.bsplayeran;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.*;
import android.preference.*;
import android.view.ViewGroup;
import android.widget.*;

import com.nortalix.bspandroidl.full.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.*;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// the jobs of the settings screen, each run from the start activity
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest
{
	Context ctx = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	/**
	 * Shortest file that passes installCodec's header check: the four header bytes plus one more.
	 */
	static final byte[] ELF = {0x7f, 'E', 'L', 'F', 1};
	org.robolectric.android.controller.ActivityController<BSPSettings> controller;
	BSPSettings activity;
	SettingsFragment fragment;

	void open(Intent intent)
	{
		// setup() runs create, start and resume, so the fragment is attached before it is looked
		// up.
		controller = Robolectric.buildActivity(BSPSettings.class, intent).setup();
		activity = controller.get();
		fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	Preference pref(String key)
	{
		return fragment.a((CharSequence) key);
	}

	void click(String key)
	{
		click((ListView) activity.findViewById(android.R.id.list), key);
	}

	static void click(ListView list, String key)
	{
		// Clicks every row whose key matches, then idles so the click's posted work runs; a key
		// not in this list clicks nothing.
		for(int i = 0; i < list.getAdapter().getCount(); ++i)
			if(key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
				list.performItemClick(null, i, 0);
		idle();
	}

	static void idle()
	{
		// Runs the work queued on the main looper, such as handler messages posted by background
		// threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// waits for a background task's message
	static void await(Callable<Boolean> done) throws Exception
	{
		// Polls up to 400 times with 25 ms sleeps, about 10 s, idling each time so handler
		// messages are delivered; when time runs out it returns without failing and leaves the
		// check to the caller's asserts.
		for(int i = 0; i < 400 && !done.call(); ++i)
		{
			Thread.sleep(25);
			idle();
		}
	}

	static AlertDialog dialog()
	{
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void press(int button)
	{
		dialog().getButton(button).performClick();
		idle();
	}

	static String toast()
	{
		return ShadowToast.getTextOfLatestToast();
	}

	String s(int id)
	{
		return ctx.getString(id);
	}

	void enter(String key, String text)
	{
		click(key);
		((EditText) shadowOf(dialog()).getView()).setText(text);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	<T extends Activity> T started(Class<T> type)
	{
		// Takes the next intent passed to startActivity, checks its target class, then builds that
		// activity so its screen can be driven.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static void pick(ListActivity browser, String name)
	{
		ListView list = browser.getListView();
		// Matches the shown name, including the trailing '/' on folders; fails the test when no
		// row has that name.
		for(int i = 0; i < list.getCount(); ++i)
			if(name.equals(list.getItemAtPosition(i)))
			{
				list.performItemClick(null, i, 0);
				return;
			}
		fail(name);
	}

	static String text(Activity a)
	{
		// The content view's first child, which bsp_about and bsp_doc set as their only view.
		return ((TextView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
	}

	static void write(File f, byte[] data) throws IOException
	{
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
	}

	// the stored data with rows "table:path"
	static SQLiteDatabase store(Context c, String... rows)
	{
		ResumePositionStore store = new ResumePositionStore(c);
		store.open();
		for(String row : rows)
		{
			ContentValues values = new ContentValues();
			values.put("path", row.substring(row.indexOf(':') + 1));
			store.db.insert(row.substring(0, row.indexOf(':')), null, values);
		}
		return store.db;
	}

	static long count(SQLiteDatabase db, String table)
	{
		return DatabaseUtils.queryNumEntries(db, table);
	}

	// the saved servers, after writing entries when given
	@SuppressWarnings("unchecked")
	static List<String> hosts(Context c, String... entries) throws Exception
	{
		// With no entries it only reads; the file holds a Java-serialized ArrayList of strings.
		if(entries.length > 0)
		{
			ObjectOutputStream out = new ObjectOutputStream(c.openFileOutput("smbhosts.dat", 0));
			out.writeObject(new ArrayList<String>(Arrays.asList(entries)));
			out.close();
		}
		return (List<String>) new ObjectInputStream(c.openFileInput("smbhosts.dat")).readObject();
	}

	void assertRestarts()
	{
		// The same result code that the codec browser returns after installing a codec.
		assertTrue(activity.isFinishing());
		assertEquals(60000, shadowOf(activity).getResultCode());
	}

	@Test
	public void opensWithEverySetting()
	{
		open(new Intent().putExtra("com.nortalix.bsplayeran.prefFrom", 1));
		// prefFrom 1 disables psoftmode and pdropfa; open(null) at the end shows psoftmode enabled
		// again.
		assertFalse(pref("psoftmode").isEnabled());
		assertFalse(pref("pdropfa").isEnabled());
		ListPreference encodings = (ListPreference) pref("psubenc1");
		assertEquals(s(R.string.s_auto), encodings.getEntries()[0]);
		assertEquals("auto", encodings.getEntryValues()[0]);
		assertEquals(Charset.availableCharsets().firstKey(), encodings.getEntries()[1]);
		// Entry 0 is auto, followed by one entry per available charset in the map's sorted order,
		// hence size + 1.
		assertEquals(Charset.availableCharsets().size() + 1, encodings.getEntries().length);
		assertEquals("10 s", pref("pseeksec").getSummary());
		assertEquals("50", pref("pmaxhist").getSummary());
		// The nested screen's dialog must take on the activity window's background, set to red
		// here.
		activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.RED));
		click("psubs");
		Dialog nested = ((PreferenceScreen) pref("psubs")).getDialog();
		assertTrue(nested.isShowing());
		assertEquals(Color.RED, ((ColorDrawable) nested.getWindow().getDecorView().getBackground()).getColor());
		open(null);
		assertTrue(pref("psoftmode").isEnabled());
	}

	@Test
	public void summaryFollowsItsSetting()
	{
		open(null);
		click("pseeksec");
		// Item 3 of the seek-step list is expected to give the summary "30 s".
		shadowOf(dialog()).clickOnItem(3);
		idle();
		assertEquals("30 s", pref("pseeksec").getSummary());
		click("pmaxhist");
		((EditTextPreference) pref("pmaxhist")).getEditText().setText("80");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("80", pref("pmaxhist").getSummary());
	}

	@Test
	public void resetSettingsKeepsVersions()
	{
		// After the reset, pseeksec is gone, rtprffirsv1 keeps 5, and ipbspiver is rewritten to 47
		// instead of keeping 9.
		prefs.edit().putString("pseeksec", "3").putInt("rtprffirsv1", 5).putInt("ipbspiver", 9).commit();
		open(null);
		click("pclrsettings");
		assertEquals(s(R.string.s_reset_pref_done), toast());
		assertFalse(prefs.contains("pseeksec"));
		assertEquals(47, prefs.getInt("ipbspiver", 0));
		assertEquals(5, prefs.getInt("rtprffirsv1", 0));
	}

	@Test
	public void subtitleSizeAndColour()
	{
		open(null);
		click("psubs");
		ListView nested = (ListView) ((PreferenceScreen) pref("psubs")).getDialog().findViewById(android.R.id.list);
		// Round one presses OK without changes, which must store 18 and white, because round three
		// depends on psubsizclrs then existing. Round two changes both values but cancels. Round
		// three changes them and presses OK. Every round first checks that only the defaults are
		// stored.
		for(int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE})
		{
			click(nested, "psubsizclr");
			assertEquals(18, prefs.getInt("psubsizclrs", 18));
			assertEquals(Color.WHITE, prefs.getInt("psubsizclrc", Color.WHITE));
			// Child 0 is the sample, child 1 the seek bar and child 2 the colour row, whose button
			// 1 is yellow.
			ViewGroup view = (ViewGroup) shadowOf(dialog()).getView();
			if(button == DialogInterface.BUTTON_NEGATIVE || prefs.contains("psubsizclrs"))
			{
				((SeekBar) view.getChildAt(1)).setProgress(24);
				((ViewGroup) view.getChildAt(2)).getChildAt(1).performClick();
			}
			press(button);
		}
		assertEquals(24, prefs.getInt("psubsizclrs", 0));
		assertEquals(Color.YELLOW, prefs.getInt("psubsizclrc", 0));
	}

	@Test
	public void clearCacheCountsFiles() throws Exception
	{
		open(null);
		for(int i = 0; i < 3; ++i)
			new File(ctx.getCacheDir(), "f" + i).createNewFile();
		click("pclcac");
		// Three files give a count of 3; a second run on the emptied folder reports 0.
		assertEquals(String.format(s(R.string.s_cache_del), 3), toast());
		assertEquals(0, ctx.getCacheDir().list().length);
		click("pclcac");
		assertEquals(String.format(s(R.string.s_cache_del), 0), toast());
	}

	@Test
	public void cleanDatabaseRemovesRowsOfMissingFiles() throws Exception
	{
		File kept = new File(ctx.getFilesDir(), "a.mp4");
		kept.createNewFile();
		// Only the states row points at a missing file, so one row goes and two remain.
		SQLiteDatabase db = store(ctx, "positions:" + kept, "history:" + kept, "states:/gone.mp4");
		open(null);
		click("pclrdb");
		final Dialog progress = dialog();
		await(() -> toast() != null);
		assertEquals(String.format(s(R.string.s_db_del), 1), toast());
		// The progress dialog shown by the click must be closed once the result arrives.
		assertFalse(progress.isShowing());
		assertEquals(2, count(db, "positions") + count(db, "history") + count(db, "states"));
	}

	@Test
	public void clearHistory() throws Exception
	{
		SQLiteDatabase db = store(ctx, "history:/a.mp4", "positions:/a.mp4");
		open(null);
		click("pclrhist");
		await(() -> toast() != null);
		assertEquals(s(R.string.s_done), toast());
		// Only history is emptied; positions keeps its row.
		assertEquals(0, count(db, "history"));
		assertEquals(1, count(db, "positions"));
	}

	@Test
	public void resetPositionsKeepsHistory()
	{
		SQLiteDatabase db = store(ctx, "positions:/a.mp4", "tracks:/a.mp4", "states:/a.mp4", "history:/a.mp4");
		open(null);
		AppPrefs.lastFile = "/a.mp4";
		click("premlastres");
		assertEquals(s(R.string.s_rem_last_pos_reset_msg), toast());
		// Positions, tracks and states are emptied, while history keeps its row and the in-memory
		// last file is cleared.
		assertEquals(0, count(db, "positions") + count(db, "tracks") + count(db, "states"));
		assertEquals(1, count(db, "history"));
		assertNull(AppPrefs.lastFile);
	}

	@Test
	public void leavingTheScreenAppliesSettings()
	{
		open(null);
		AppPrefs.lastFile = "/a.mp4";
		// Pausing writes the in-memory last file to preferences; after the reset, pausing again
		// removes the key because lastFile is then null.
		controller.pause();
		assertEquals("/a.mp4", prefs.getString("plastfile", null));
		controller.resume();
		click("premlastres");
		controller.pause();
		assertFalse(prefs.contains("plastfile"));
		assertNull(AppPrefs.lastFile);
	}

	@Test
	public void aboutAndDocumentation()
	{
		open(null);
		click("bspabt");
		// The about screen shows the app name, a space and the version name.
		assertEquals(s(R.string.app_name) + " 1.0", text(started(bsp_about.class)));
		click("bspsd");
		assertEquals(s(R.string.s_doc), text(started(bsp_doc.class)));
	}

	@Test
	public void chooseFolders()
	{
		File root = ctx.getFilesDir();
		new File(root, "a/x").mkdirs();
		new File(root, "b").mkdirs();
		prefs.edit().putString("pstartdir", root.getPath()).commit();
		open(null);
		click("prfmedscfolder");
		BSPMediaFolders browser = started(BSPMediaFolders.class);
		// From root: enter a, enter x, go back up to a with '..', then choose it, so pmedfolders
		// becomes root/a.
		for(String name : new String[] {"a/", "x/", "..", s(R.string.s_choose)})
			pick(browser, name);
		assertEquals(root + "/a", prefs.getString("pmedfolders", null));
		assertTrue(browser.isFinishing());
		click("pstartdirbr");
		browser = started(BSPMediaFolders.class);
		// The start-folder browser opens in root; entering b and choosing it stores root/b.
		pick(browser, "b/");
		pick(browser, s(R.string.s_choose));
		assertEquals(root + "/b", prefs.getString("pstartdir", null));
		click("pssshdirbr");
		browser = started(BSPMediaFolders.class);
		// This browser opens in the new start folder root/b, so '..' leads to root, then a is
		// entered and chosen.
		for(String name : new String[] {"..", "a/", s(R.string.s_choose)})
			pick(browser, name);
		assertEquals(root + "/a", prefs.getString("pssshdir", null));
	}

	@Test
	public void rescanHandsMediaFiles() throws Exception
	{
		File root = new File(ctx.getFilesDir(), "m");
		new File(root, "s").mkdirs();
		for(String name : new String[] {"a.mp4", "s/b.mkv", "n.txt"})
			new File(root, name).createNewFile();
		open(null);
		// No media folders are set yet, so nothing is scanned.
		click("prfsn");
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
		prefs.edit().putString("pmedfolders", root.getPath()).commit();
		click("prfsn");
		// s/b.mkv is found inside the subfolder and n.txt is skipped, so this click scans
		// recursively.
		assertEquals(new HashSet<String>(Arrays.asList(root + "/a.mp4", root + "/s/b.mkv")), ShadowMediaScannerConnection.getSavedPaths());
	}

	@Test
	public void customCodecFromFile() throws Exception
	{
		write(new File(ctx.getFilesDir(), "lib.so"), ELF);
		write(new File(ctx.getFilesDir(), "notes.txt"), "text".getBytes());
		prefs.edit().putString("pstartdir", ctx.getFilesDir().getPath()).commit();
		open(null);
		// Example: the ABI arm64-v8a gives "arm64-v8a (libffmpeg_arm64_v8a.so)".
		assertEquals(Build.CPU_ABI + " (libffmpeg_" + Build.CPU_ABI.replace('-', '_') + ".so)", pref("pselcustcodec").getSummary());
		click("pselcustcodec");
		BSPMediaFolders browser = started(BSPMediaFolders.class);
		File lib = new File(CodecLookup.getCodecDir(ctx), "libffmpeg" + BSPCfd.libSuffix);
		// notes.txt fails the header check, so a toast appears, the browser stays open and nothing
		// is installed.
		pick(browser, "notes.txt");
		assertEquals(s(R.string.s_codec_not_set), toast());
		assertFalse(browser.isFinishing() || lib.exists());
		// lib.so passes, is copied as the codec library, and pdefcodec is set to false.
		pick(browser, "lib.so");
		assertEquals(60000, shadowOf(browser).getResultCode());
		assertTrue(lib.isFile());
		assertFalse(prefs.getBoolean("pdefcodec", true));
	}

	@Test
	public void customCodecFromUrl() throws Exception
	{
		// Port 0 lets the system choose a free port; paths ending in .so get the ELF bytes and any
		// other path gets plain text.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestURI().getPath().endsWith(".so") ? ELF : "text".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		open(null);
		enter("pselcustcodecurl", base + "/notes.txt");
		await(() -> toast() != null);
		// A downloaded file that is not a library still gives the not-set toast, yet pdefcodec is
		// stored as false.
		assertEquals(s(R.string.s_codec_not_set), toast());
		assertFalse(prefs.getBoolean("pdefcodec", true));
		enter("pselcustcodecurl", base + "/lib.so");
		final Dialog progress = dialog();
		await(() -> !progress.isShowing());
		server.stop(0);
		assertEquals(s(R.string.s_codec_set), shadowOf(dialog()).getMessage().toString());
		// Creating a BSPbgcore marks the core as running, so the test can see that OK on the
		// codec-set message releases it.
		new BSPbgcore();
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(BSPbgcore.isRunning());
		assertRestarts();
	}

	@Test
	public void defaultCodecBackOn()
	{
		open(null);
		// Clicking twice while pdefcodec is at its default shows no dialog.
		click("pdefcodec");
		click("pdefcodec");
		assertNull(ShadowDialog.getLatestDialog());
		prefs.edit().putBoolean("pdefcodec", false).commit();
		open(null);
		// With the custom codec in use, turning the default codec back on shows a message whose OK
		// stops the running core and ends the activity.
		new BSPbgcore();
		click("pdefcodec");
		assertEquals(s(R.string.s_def_codec_set), shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(BSPbgcore.isRunning());
		assertRestarts();
	}

	@Test
	public void customAspectRatios()
	{
		open(null);
		// Only 21:9 and 5:4 are kept, joined with '#'; x:y, 1:0, 1:100 and 4 are rejected.
		for(String ratio : new String[] {"21:9", "x:y", "5:4", "1:0", "1:100", "4"})
			enter("prfaspra", ratio);
		assertEquals("21:9#5:4", prefs.getString("prfcasprc", null));
		ListPreference ratios = (ListPreference) pref("prfasprr");
		assertArrayEquals(new String[] {"21:9", "5:4"}, ratios.getEntries());
		click("prfasprr");
		// Picking 21:9 removes it from both the stored string and the list entries.
		shadowOf(dialog()).clickOnItem(0);
		idle();
		assertEquals("5:4", prefs.getString("prfcasprc", null));
		assertArrayEquals(new String[] {"5:4"}, ratios.getEntries());
	}

	void importChoice(int item)
	{
		// Checks one row i, which sets bit 1 << i of the mask, then confirms.
		click("ploadfrpref");
		shadowOf(dialog()).clickOnItem(item);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void importFromFreeEdition() throws Exception
	{
		open(null);
		click("ploadfrpref");
		// Without the free edition installed, the import shows a toast and no dialog.
		assertEquals(s(R.string.s_apk_not_found), toast());
		assertNull(ShadowDialog.getLatestDialog());
		PackageInfo info = new PackageInfo();
		info.packageName = "com.nortalix.bspandroid.free";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		// The free edition gets its own dataDir, so its preferences, files, codec folder and
		// database are kept apart from this app's.
		info.applicationInfo.dataDir = new File(ctx.getDataDir(), "free").getPath();
		shadowOf(ctx.getPackageManager()).installPackage(info);
		Context free = ctx.createPackageContext(info.packageName, 0);
		PreferenceManager.getDefaultSharedPreferences(free).edit().putString("pseeksec", "3").putBoolean("psoftmode", true).putInt("i", 7).putLong("l", 8).putFloat("f", 1.5f).commit();
		// Entries are a name, '*' and the Base64 URL; the second entry has no name.
		hosts(free, "home*" + AppPrefs.encodeHost("smb://nas/video"), AppPrefs.encodeHost("smb://u:p@box/share"));
		hosts(ctx, "old*" + AppPrefs.encodeHost("smb://old"));
		File codec = new File(CodecLookup.getCodecDir(free));
		codec.mkdirs();
		new File(codec, "libffmpeg" + BSPCfd.libSuffix).createNewFile();
		store(free, "positions:/f.mp4").close();
		importChoice(2);
		// The free entries come first, the unnamed one taking its host, box, as its name, and this
		// app's old entry follows; the free edition's codec library also makes codecType 1.
		assertEquals(Arrays.asList("home*" + AppPrefs.encodeHost("smb://nas/video"), "box*" + AppPrefs.encodeHost("smb://u:p@box/share"), "old*" + AppPrefs.encodeHost("smb://old")), hosts(ctx));
		assertEquals(1, AppPrefs.codecType);
		assertRestarts();
		open(null);
		// Row 0 copies preferences of every type set above.
		importChoice(0);
		assertEquals("3", prefs.getString("pseeksec", null));
		assertTrue(prefs.getBoolean("psoftmode", false));
		assertEquals(7 + 8 + 1.5f, prefs.getInt("i", 0) + prefs.getLong("l", 0) + prefs.getFloat("f", 0), 0);
		assertRestarts();
		open(null);
		// Row 1 copies the database in the background, and the free edition's positions row then
		// appears in this app's store.
		importChoice(1);
		await(() -> toast() != null);
		assertEquals(s(R.string.s_done), toast());
		assertEquals(1, count(store(ctx), "positions"));
		assertRestarts();
	}
}
