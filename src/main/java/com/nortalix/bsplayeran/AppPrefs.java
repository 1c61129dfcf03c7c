/*
 * Wraps the default shared preferences, whose writes use commit() and so finish before the call
 * returns. Holds three static values (codec type, last file, last position): loadSettings fills
 * them from preferences and updateSettings writes them back, so changes made to them in between
 * are kept in memory only. Also converts saved-server URLs to and from Base64 and checks whether a
 * package is installed.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Base64;

public class AppPrefs
{
	// the codec in use (CodecLookup.resolveCodecType) and the remembered last position
	public static int codecType;
	public static String lastFile;
	public static long lastPos;

	private static SharedPreferences prefs(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	public static String getString(Context ctx, String key, String def)
	{
		return prefs(ctx).getString(key, def);
	}

	public static void putString(Context ctx, String key, String value)
	{
		// commit() writes to disk before returning, unlike apply().
		prefs(ctx).edit().putString(key, value).commit();
	}

	public static void putBoolean(Context ctx, String key, boolean value)
	{
		prefs(ctx).edit().putBoolean(key, value).commit();
	}

	public static boolean isPackageInstalled(Context ctx, String name)
	{
		try
		{
			// Throws NameNotFoundException when no package has that name, which maps to false.
			ctx.getPackageManager().getPackageInfo(name, 0);
			return true;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	public static String getCachePath()
	{
		// Needs BSPApplication.onCreate to have run first; before that getAppContext returns null.
		return BSPApplication.getAppContext().getCacheDir().getPath();
	}

	// saved server URLs are kept in smbhosts.dat as Base64 of their UTF-8 bytes
	public static String encodeHost(String url)
	{
		// NO_WRAP keeps the result on one line, with no line breaks added.
		return Base64.encodeToString(url.getBytes(java.nio.charset.Charset.forName("UTF-8")), Base64.NO_WRAP);
	}

	public static String decodeHost(String encoded)
	{
		return new String(Base64.decode(encoded, Base64.NO_WRAP), java.nio.charset.Charset.forName("UTF-8"));
	}

	// smb://[user[:pass]@]host[/share] gives host
	public static String getHostName(String url)
	{
		// Returns null when the string has no authority part, such as a bare path.
		return Uri.parse(url).getHost();
	}

	public static void loadSettings(Context ctx)
	{
		SharedPreferences p = prefs(ctx);
		codecType = p.getInt("pcodectype", 0);
		lastFile = p.getString("plastfile", null);
		lastPos = p.getLong("plastpos", 0);
	}

	public static void updateSettings()
	{
		// Writes all three values in one commit; a null lastFile removes the plastfile key, since
		// putString with null acts as remove.
		prefs(BSPApplication.getAppContext()).edit().putInt("pcodectype", codecType).putString("plastfile", lastFile).putLong("plastpos", lastPos).commit();
	}

	public static void resetLastPositions()
	{
		// Clears memory only; the stored values stay until updateSettings runs.
		lastFile = null;
		lastPos = 0;
	}
}
