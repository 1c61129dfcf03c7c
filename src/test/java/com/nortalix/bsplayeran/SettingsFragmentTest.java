package com.nortalix.bsplayeran;

import android.app.*;
import android.content.*;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.*;
import android.widget.*;

import com.nortalix.bspandroidl.full.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.nio.charset.Charset;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// the jobs of the settings screen, each run from the start activity
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest
{
	Context ctx = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	BSPSettings activity;
	SettingsFragment fragment;

	void open(Intent intent)
	{
		activity = Robolectric.buildActivity(BSPSettings.class, intent).setup().get();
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
		for(int i = 0; i < list.getAdapter().getCount(); ++i)
			if(key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
				list.performItemClick(null, i, 0);
		idle();
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	// waits for a background task's message
	static void await(Callable<Boolean> done) throws Exception
	{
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

	@Test
	public void opensWithEverySetting()
	{
		open(new Intent().putExtra("com.nortalix.bsplayeran.prefFrom", 1));
		assertFalse(pref("psoftmode").isEnabled());
		assertFalse(pref("pdropfa").isEnabled());
		ListPreference encodings = (ListPreference) pref("psubenc1");
		assertEquals(s(R.string.s_auto), encodings.getEntries()[0]);
		assertEquals("auto", encodings.getEntryValues()[0]);
		assertEquals(Charset.availableCharsets().firstKey(), encodings.getEntries()[1]);
		assertEquals(Charset.availableCharsets().size() + 1, encodings.getEntries().length);
		assertEquals("10 s", pref("pseeksec").getSummary());
		assertEquals("50", pref("pmaxhist").getSummary());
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
		prefs.edit().putString("pseeksec", "3").putInt("rtprffirsv1", 5).putInt("ipbspiver", 9).commit();
		open(null);
		click("pclrsettings");
		assertEquals(s(R.string.s_reset_pref_done), toast());
		assertFalse(prefs.contains("pseeksec"));
		assertEquals(47, prefs.getInt("ipbspiver", 0));
		assertEquals(5, prefs.getInt("rtprffirsv1", 0));
	}
}
