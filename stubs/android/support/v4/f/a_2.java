/*
 * Stand-in for the support library's preference fragment, which ships under this obfuscated name and which
 * no registry serves: a support Fragment that inflates an XML preference screen and shows it in a ListView.
 */
package android.support.v4.f;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class a_2 extends Fragment implements PreferenceManager.OnPreferenceTreeClickListener
{
	private PreferenceManager manager;
	private PreferenceScreen screen;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		manager = new PreferenceManager(getActivity(), 100);
		try
		{
			// package-private in the framework: tree clicks reach a(PreferenceScreen, Preference)
			java.lang.reflect.Method m = PreferenceManager.class.getDeclaredMethod("setOnPreferenceTreeClickListener", PreferenceManager.OnPreferenceTreeClickListener.class);
			m.setAccessible(true);
			m.invoke(manager, this);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ListView list = new ListView(getActivity());
		list.setId(android.R.id.list);
		screen.bind(list);
		return list;
	}

	public void a(int xmlId)
	{
		screen = manager.inflateFromResource(getActivity(), xmlId, screen);
	}

	public Preference a(CharSequence key)
	{
		return screen.findPreference(key);
	}

	public PreferenceManager a()
	{
		return manager;
	}

	public boolean a(PreferenceScreen pScr, Preference pref)
	{
		return false;
	}

	public boolean onPreferenceTreeClick(PreferenceScreen pScr, Preference pref)
	{
		return a(pScr, pref);
	}
}
