/*
 * Runs the app's settings screen. onCreate starts from R.xml.pref_all, fills the subtitle encoding
 * list and wires click handlers: some clear caches, history or databases, some open helper
 * activities, some fetch or toggle a custom codec, one adds custom aspect ratios and one imports
 * data from another installed package. Handlers registered in onResume and removed in onPause keep
 * list and text summaries and the aspect-ratio lists in step with SharedPreferences. Long jobs run
 * on CleanupTask, CodecDownloadTask or SettingsResetTask behind a ProgressDialog, and each reports
 * back through a Handler that dismisses it. Several paths release the running BSPbgcore and finish
 * the activity with result 60000.
 */
package com.nortalix.bsplayeran;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.nortalix.bspandroidl.full.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * Serves as the click listener for the subtitle size/colour entry, the listener for the
 * TextSizeColorDialog it opens, and the ImportResultListener that ImportDialogFragment reports to.
 */
public class SettingsFragment extends android.support.v4.f.a_2 implements OnSharedPreferenceChangeListener, OnPreferenceClickListener, TextSizeColorDialog.TextSizeColorListener, ImportResultListener{
	/**
	 * Captured once in onCreate as the negation of "pdefcodec", which defaults to true. The
	 * pdefcodec click handler compares against this snapshot, not the live value.
	 */
	private boolean defCodecDisabled; 
	/**
	 * Keys whose summary mirrors their current value. updateSummaries walks all of them once at
	 * startup, and onSharedPreferenceChanged uses isSummaryKey to refresh only these.
	 */
	private final String[] summaryPrefKeys = {"pstapact", "pdtapact", "pswpact", "pseeksec", "pbgpb2", "plswpact", "prswpact", "prfbkbtn", "prfbkbtnl1", "prfmnbtn", "prfmnbtnl", "pswpact1", "pscrorchg2", "papreamp", "pmaxhist", "pctrlstm"};
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		a(R.xml.pref_all);
		
		ListPreference encodingLst = (ListPreference)a("psubenc1");
        SortedMap<String,java.nio.charset.Charset> charSets = java.nio.charset.Charset.availableCharsets();
        // Both arrays have one slot more than there are charsets, to hold the leading "auto"
        // choice.
        CharSequence[] entries = new CharSequence[charSets.size()+1];
        CharSequence[] entryValues = new CharSequence[charSets.size()+1];
        
        // first slot is "auto", the charsets follow it
        int i=0;
        Iterator<String> encNames = charSets.keySet().iterator();
        while(encNames.hasNext())
        {
        	// Slot 0 does not advance the iterator, so the N names fill slots 1..N. With 3
        	// charsets: i=0 is auto, and i=1,2,3 take the three names, which exactly fills the
        	// 4-slot arrays.
        	if(i == 0)
        	{
        		entries[i] = getString(R.string.s_auto);
        		entryValues[i] = "auto";
        	}
        	else
        		entryValues[i] = entries[i] = encNames.next();
        	
        	++i;
        }
        encodingLst.setEntries(entries);
        encodingLst.setEntryValues(entryValues);
		
		a("psubsizclr").setOnPreferenceClickListener(this);
		
		Bundle bSx = this.getActivity().getIntent().getExtras();
		// When the launching intent carries prefFrom == 1, the "psoftmode" checkbox is shown but
		// greyed out.
		if(bSx != null && bSx.getInt("com.nortalix.bsplayeran.prefFrom", 0) == 1)
		{
			CheckBoxPreference checkBoxPref = (CheckBoxPreference)a("psoftmode");
			if(checkBoxPref != null)
				checkBoxPref.setEnabled(false);
		}
		
		this.defCodecDisabled = !this.a().getSharedPreferences().getBoolean("pdefcodec", true);
		
        Preference aPref = a("pclcac");
        aPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				File dir = new File(AppPrefs.getCachePath());
				if (dir != null && dir.exists()) {
					File files[] = dir.listFiles();
					// listFiles() returns null when the path cannot be listed. The handler then
					// ends without a toast.
					if(files == null)
						return true;
					int cr = 0;
					for (File f : files) {
						if(f == null)
							continue;
						
    				    f.delete();
    				    // cr counts every non-null entry passed to delete(), whatever delete()
    				    // returned, and that count is what the toast reports.
    				    ++cr;
					}
					Toast.makeText(getActivity(), String.format(getString(R.string.s_cache_del), cr), Toast.LENGTH_SHORT).show();
		        }
		 		return true;
			}
    	});	
        
        aPref = a("pclrdb");
        aPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) 
			{
    			 final ProgressDialog progressDialog = new ProgressDialog(getActivity());
    			
    			 // The handler runs on the thread that created it, here the UI thread. arg1
    			 // selects the message: 2 reports a cache count and 3 a database count, both taken
    			 // from arg2. Any other value only dismisses the dialog.
    			 Handler resetHandler = new Handler(){
    				 @Override
	     			 public void handleMessage(android.os.Message msg){
	     				 if(progressDialog != null)
	     					 progressDialog.dismiss();
	     				 
	     				 if(msg.arg1 == 2)
	     				 {
	     					 Toast.makeText(getActivity(), String.format(getString(R.string.s_cache_del), msg.arg2), Toast.LENGTH_SHORT).show();
	     				 }
	     				 else if(msg.arg1 == 3)
	     				 {
	     					 Toast.makeText(getActivity(), String.format(getString(R.string.s_db_del), msg.arg2), Toast.LENGTH_SHORT).show();
	     				 }
	     			 }
    			 };
    			 
    			 final CleanupTask tRun = new CleanupTask(resetHandler, getActivity(), 0);
     			
     			 progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
     			 progressDialog.setMessage(getString(R.string.s_cleandb));
     			 progressDialog.setCancelable(true);
     			
     			 // Cancelling the spinner asks the running CleanupTask to stop, because the dialog
     			 // is cancelable here.
     			 progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
     				public void onCancel(DialogInterface dialog) {
     					tRun.cancel();
     				}
     		     });
     			 
     			 progressDialog.show();
     			 tRun.start();
    		 	 
     			 return true;	    			 	
			}
		});	
        
        Preference prefItem = a("bspabt");
		if(prefItem != null)
			prefItem.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference arg0) 
				{
				    Intent loadActivity = new Intent(getActivity(), bsp_about.class);
				    SettingsFragment.this.startActivity(loadActivity);
				    return true;
				}
			});
		
		prefItem = a("prfsn");
		if(prefItem != null)
			prefItem.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference arg0) 
				{
					MediaScanHelper.rescan(getActivity(), true);
					return true;
				}
			});
		
		prefItem = a("prfmedscfolder");
		if(prefItem != null)
        	prefItem.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    			public boolean onPreferenceClick(Preference preference) {
    				Intent intent = new Intent(getActivity(), BSPMediaFolders.class);
    				SettingsFragment.this.startActivity(intent);
					return true;
    			}
	    		
	    	});
		
		prefItem = a("pstartdirbr");
		if(prefItem != null)
        	prefItem.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    			public boolean onPreferenceClick(Preference preference) {
    				Intent intent = new Intent(getActivity(), BSPMediaFolders.class);
    				intent.putExtra("fbrowseR_mode", 2);
    				SettingsFragment.this.startActivity(intent);
					return true;
    			}
	    		
	    	});
		
		prefItem = a("pssshdirbr");
		if(prefItem != null)
        	prefItem.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    			public boolean onPreferenceClick(Preference preference) {
    				Intent intent = new Intent(getActivity(), BSPMediaFolders.class);
    				intent.putExtra("fbrowseR_mode", 3);
    				SettingsFragment.this.startActivity(intent);
					return true;
    			}
	    		
	    	});
		
		prefItem = a("pselcustcodec");
		if(prefItem != null)
		{
			// Summary shows the codec label plus the library file name, for example label "X" and
			// suffix ".so" give "X (libffmpeg.so)".
			prefItem.setSummary(BSPCfd.codecLabel + " (libffmpeg" + BSPCfd.libSuffix + ")");
			
        	prefItem.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    			public boolean onPreferenceClick(Preference preference) {
    				Intent intent = new Intent(getActivity(), BSPMediaFolders.class);
    				intent.putExtra("fbrowseR_mode", 4);
    				// Request code 60000 is the same value this screen later passes to setResult
    				// when it finishes after a codec change.
    				SettingsFragment.this.startActivityForResult(intent, 60000);
					return true;
    			}
	    		
	    	});	
		}
		
		prefItem = a("pselcustcodecurl");
		if(prefItem != null)
		{
			prefItem.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	    			public boolean onPreferenceClick(Preference preference) {
	    				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
	    		        alert.setTitle(R.string.s_custom_codec_url);
	    		        alert.setMessage(R.string.s_custom_codec_urlw);

	    		        final EditText input = new EditText(getActivity());
	    		        input.setSingleLine(true);
	    		        alert.setView(input);
	    		        
	    		        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    		        	public void onClick(DialogInterface dialog, int whichButton) {
	    		        		String codecURL = input.getText().toString();
	    		        		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		    	            	final File cacheDirFile = getActivity().getCacheDir();
		    	                // The download target is the app cache dir plus "libffmpeg" and
		    	                // the library suffix. Any old copy is deleted first, so a leftover
		    	                // file is never installed.
		    	                final File codecFile = new File(cacheDirFile, "libffmpeg" + BSPCfd.libSuffix);
		    	                
		    	                if(codecFile.exists())
		    	                	codecFile.delete();
		    	                
		    	            	Handler aHnd = new Handler(){
		    	         			 @Override
		    	         			 public void handleMessage(android.os.Message msg) {	    	            				 
		    	    	            	 // Only messages with arg1 == 2 are handled. They carry
		    	    	            	 // the CodecDownloadTask in obj and a status in arg2,
		    	    	            	 // where 0 means success.
		    	    	            	 if(msg.arg1 != 2)
		    	    	         			return;
		    	    	            	 
		    	    	            	 if(msg.arg1 == 2)
		    	    	            	 {
		    	    	            		 if(progressDialog != null)
		    									 progressDialog.dismiss();
		    	    	            		 
		    	    	            		 CodecDownloadTask cTask = (CodecDownloadTask)msg.obj;
		    		            			 if(cTask.isDone() == true && msg.arg2 == 0)
		    		            			 {
		    		            				// installCodec gets the downloaded file path. On
		    		            				// success a confirmation is shown, and its button
		    		            				// releases the running background core, deletes the
		    		            				// temp file and finishes with result 60000. On
		    		            				// failure, or when the download is not done or arg2
		    		            				// is non-zero, "pdefcodec" is set to false.
		    		            				if(BSPCfd.installCodec(getActivity(), codecFile.getAbsolutePath()) == true)
		    		            				{
		    		            					AlertHelper.showMessage(getActivity(), 0, R.string.s_codec_set, new DialogInterface.OnClickListener() {
		            				 					public void onClick(DialogInterface dialog, int whichButton) {	
		            				 						 if(BSPbgcore.isRunning() == true)
		    		 				    					 {
		    		 				    						 BSPbgcore bg = BSPbgcore.getInstance();
		    		 										 if(bg != null)
		    		 					    						bg.release();
		    		 				    					 }
		    		            				 			codecFile.delete();
		        		 	    						    getActivity().setResult(60000);
		        		 	    							getActivity().finish();
		            				 		 			}	            				 					
		            										});	
		    		            				}
		    		            				else
		    		            				{
		    		            					Toast.makeText(getActivity(), R.string.s_codec_not_set, Toast.LENGTH_LONG).show();
		    		            					AppPrefs.putBoolean(getActivity(), "pdefcodec", false);
		    		            				}
		    		            			 }
		    		            			 else
		    		            			 {
		    		            				Toast.makeText(getActivity(), R.string.s_codec_not_set, Toast.LENGTH_LONG).show();
		    		            				AppPrefs.putBoolean(getActivity(), "pdefcodec", false);
		    		            			 }
		    	    	            	 }
		    	            		 }
		    	                 };
		    		    			
		    	                final CodecDownloadTask dTask = new CodecDownloadTask(aHnd, codecURL, codecFile);
		    	                
		    	         		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
		    	    				public void onCancel(DialogInterface dialog) {
		    	    					dTask.cancel();
		    	    				}
		    	    		    });
		    	         		
		    	         		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		    	         		progressDialog.setIndeterminate(true);
		    			 	  	progressDialog.setMessage(getString(R.string.s_downloading));
		    			 	  	progressDialog.setCancelable(true);
		    			 	  	progressDialog.show();
		    			 	  	// The download starts before the URL dialog is dismissed. From
		    			 	  	// then on only the progress dialog's cancel can stop it, through
		    			 	  	// dTask.cancel().
		    			 	  	dTask.startDownload();
		    			 	  	dialog.dismiss();
	    		        	}
	    		        });

	    		        alert.setNegativeButton(R.string.s_cancel, new DialogInterface.OnClickListener() {
	    		        	public void onClick(DialogInterface dialog, int whichButton) {
	    		        	}
	    		        });

	    		        alert.show();
	    		        
	    				return true;
	    			}
		    		
		    	});	
		}
		
		Preference pref = a("pdefcodec");
		if(pref != null)
		{
        	pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
    			public boolean onPreferenceClick(Preference preference) {
    				// isChecked() already holds the new state when this runs. The dialog appears
    				// only when the default codec was off as this screen opened and is now being
    				// switched on.
    				boolean setOn = ((CheckBoxPreference) preference).isChecked();
    				
    				if(defCodecDisabled == true && setOn == true)
    				{
    					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    					builder.setMessage(R.string.s_def_codec_set);
    					// Non-cancelable, so the only way out is OK. OK releases any running
    					// BSPbgcore and finishes the activity with result 60000.
    					builder.setCancelable(false);
    					builder.setPositiveButton(R.string.s_ok, new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int whichButton) {	
    							 if(BSPbgcore.isRunning() == true)
		    					 {
		    						 BSPbgcore bg = BSPbgcore.getInstance();
		    						 if(bg != null)
		    							 bg.release();
		    					 }

    							 getActivity().setResult(60000);
		    					 getActivity().finish();
    		    			}
    					});
    					builder.create().show();
    				}	
    				
    				return true;
    			}
	    		
	    	});	
		}
		
		prefItem = a("bspsd");
		if(prefItem != null)
			prefItem.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference arg0) 
				{
				    Intent loadActivity = new Intent(getActivity(), bsp_doc.class);
				    SettingsFragment.this.startActivity(loadActivity);
				    return true;
				}
			});
		
		prefItem = a("pclrhist");
		prefItem.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference arg0) 
			{
				 final ProgressDialog progressDialog = new ProgressDialog(getActivity());
				
				 Handler resetHandler = new Handler(){
			 		 @Override
			 		 public void handleMessage(android.os.Message msg){
						 if(progressDialog != null)
							progressDialog.dismiss();
						 Toast.makeText(getActivity(), R.string.s_done, Toast.LENGTH_SHORT).show();
			 		 }
				};
				 
				 // Mode 3 is passed to CleanupTask. Any message from it dismisses the spinner and
				 // shows "done", since the handler ignores the message fields.
				 final CleanupTask cTask = new CleanupTask(resetHandler, getActivity(), 3);
				 
				 progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				 progressDialog.setMessage(getString(R.string.s_deletehistory));
				 // Not cancelable, and no cancel listener is set, so the history job always runs
				 // to completion.
				 progressDialog.setCancelable(false);
				 progressDialog.show();
				 cTask.start();
			 	 return true;
			}
		});
		
		prefItem = a("premlastres");
		prefItem.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference arg0) 
			{
				// The store must be opened before the three clear calls and closed after them. The
				// in-memory positions kept by AppPrefs are reset separately afterwards.
				ResumePositionStore locSettings = new ResumePositionStore(getActivity());
				locSettings.open();
				locSettings.clearPositions();
				locSettings.clearTrackSettings();
				locSettings.clearMediaStates();
				locSettings.close();
				Toast.makeText(getActivity(), R.string.s_rem_last_pos_reset_msg, Toast.LENGTH_SHORT).show();
				AppPrefs.resetLastPositions();
				return true;
			}
		});
        
        prefItem = a("pclrsettings");
		prefItem.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	         public boolean onPreferenceClick(Preference arg0) 
	         {
	    		 // The toast is shown before the reset. editor.clear() on Android is applied
	    		 // before the puts in the same commit, so the two ints written afterwards survive
	    		 // it.
	    		 Toast.makeText(getActivity(), R.string.s_reset_pref_done, Toast.LENGTH_LONG).show();
	        	 SharedPreferences settings = SettingsFragment.this.a().getSharedPreferences();
	 		     // The value of "rtprffirsv1" is read before clearing and written back, so it
	 		     // outlives the reset. "ipbspiver" is set to 47.
	 		     int userVer = settings.getInt("rtprffirsv1", 0);
	    		 SharedPreferences.Editor editor = settings.edit();
	    		 if(editor != null)
	    		 {
	    			 editor.clear();
	    			 editor.putInt("ipbspiver", 47);
	    		     editor.putInt("rtprffirsv1", userVer);
	    			 editor.commit();
	    		 }
	    		 return true;
	         }
	    });
		
		// Below API 16 (Jelly Bean) the "puhwdec2" entry is disabled.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        	Preference pc = a("puhwdec2");
        	if(pc != null)
        		pc.setEnabled(false);
		}
		
		prefItem = a("prfaspra");
		prefItem.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle(R.string.s_custom_ar);
				alert.setMessage(R.string.s_ar_addt);
				
				final EditText input = new EditText(getActivity());
				alert.setView(input);
				
				alert.setPositiveButton(R.string.s_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String arText = input.getText().toString();
						// Input must split on ':' into exactly two parts. "16:9" passes and
						// "16:9:1" or "169" are dropped silently.
						String[] arParts = arText.split(":");
						if(arParts.length != 2)
							return;
						
						// accept "w:h" with a ratio between 0.1 and 16
						boolean arValid = false;
						try
						{
							float arW = Float.parseFloat(arParts[0]);
							float arH = Float.parseFloat(arParts[1]);
							// Zero in either part is rejected before dividing. "16:9" gives about
							// 1.78 and is accepted, while "1:20" gives 0.05 and is rejected.
							if(arW != 0.0f && arH != 0.0f && arW / arH < 16.0f && arW / arH > 0.1)
								arValid = true;
						}
						catch(NumberFormatException e) {}
						
						if(arValid)
						{
							String customAr = AppPrefs.getString(getActivity(), "prfcasprc", "");
							// Stored ratios are joined with '#'. With "4:3" stored, adding "16:9"
							// saves "4:3#16:9". An empty store saves "16:9" alone.
							String prefix = customAr.length() > 1 ? customAr + "#" : customAr;
							AppPrefs.putString(getActivity(), "prfcasprc", prefix + arText);
							BSPListPrf arPref = (BSPListPrf)SettingsFragment.this.a("prfasprr");
							// Passing null makes the list reload its entries. The change listener
							// instead passes the stored "prfcasprc" string.
							if(arPref != null)
								arPref.reloadEntries(null);
						}
					}
				});
				
				alert.setNegativeButton(R.string.s_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				
				alert.show();
				return true;
			}
    		
    	});	
		
		prefItem = a("ploadfrpref");
		prefItem.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// The import dialog opens only if the named package is installed; otherwise a
				// toast explains why.
				if(AppPrefs.isPackageInstalled(getActivity(), "com.nortalix.bspandroid.free") == false)
				{
					Toast.makeText(getActivity(), R.string.s_apk_not_found, Toast.LENGTH_LONG).show();
					return true;
				}
				
			    ImportDialogFragment newFragment = new ImportDialogFragment();
			    newFragment.setListener(SettingsFragment.this);
			    newFragment.show(getActivity().getSupportFragmentManager(), "BSPImpDialog");
				return true;
			}
    		
    	});	
        
        // Summaries are filled once here. Later changes reach them through
        // onSharedPreferenceChanged, which is registered only while the fragment is resumed.
        updateSummaries();
        a("pdropfa").setEnabled(false);
	}

	/**
	 * Copies every Boolean, Float, Integer, Long and String value from the other package's default
	 * SharedPreferences into this screen's preferences under the same keys. Values of other types,
	 * such as string sets, are skipped. Existing keys that the source lacks are left as they are.
	 * Returns without change if the package context cannot be created.
	 */
	private void copyFreeAppPrefs()
	{
		Context ctx = null;
		try 
		{
			ctx = BSPApplication.getAppContext().createPackageContext("com.nortalix.bspandroid.free", 0);
		}
		catch (PackageManager.NameNotFoundException e) {
		
		}
		if(ctx == null)
		{
			return;
		}
		SharedPreferences settings = a().getSharedPreferences();
		if(settings == null)
		{
			return;
		}
		
		SharedPreferences oldSettings = PreferenceManager.getDefaultSharedPreferences(ctx);
		if(oldSettings != null)
		{
			Map.Entry<String, ?> entry;
			SharedPreferences.Editor edit = settings.edit();
			for(Iterator it = oldSettings.getAll().entrySet().iterator(); it.hasNext(); ) 
			{
			    entry = (Map.Entry)it.next();
			    Object oValue = entry.getValue();
			    
			    String key = entry.getKey();
			    
			    if(oValue instanceof Boolean) 
			    	edit.putBoolean(key, (Boolean)oValue);
			    else if(oValue instanceof Float)
			    	edit.putFloat(key, (Float)oValue);
			    else if(oValue instanceof Integer)
			    	edit.putInt(key, (Integer)oValue);
			    else if(oValue instanceof Long)
			    	edit.putLong(key, (Long)oValue);
			    else if(oValue instanceof String)
			    	edit.putString(key, (String)oValue);
			}
			
			edit.commit();
		}
	}
	
	/**
	 * Registers the change listener only while visible. onPause removes it, so edits made
	 * elsewhere while paused don't update summaries.
	 */
	@Override
	public void onResume() {
	    super.onResume();
	    a().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		// AppPrefs is updated and reloaded from the current preferences before the fragment
		// pauses, so the rest of the app sees the edits made here.
		AppPrefs.updateSettings();
		AppPrefs.loadSettings(this.getActivity());
		super.onPause();
	    a().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		int oFtSize, oFtCol;
		final SharedPreferences settings = a().getSharedPreferences();
			
		oFtSize = settings.getInt("psubsizclrs", (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE ? 32: 18));
		oFtCol = settings.getInt("psubsizclrc", Color.WHITE);
		
		TextSizeColorDialog txtSizDiag = new TextSizeColorDialog(getActivity(), this, oFtSize, oFtCol);
		txtSizDiag.show();
		
		return true;
	}

	@Override
	public void saveTextSizeColor(int fontSize, int color) {
		final SharedPreferences ngSettings = a().getSharedPreferences();
		final SharedPreferences.Editor settingsEd = ngSettings.edit();
		
		if(settingsEd == null)
			return;
		
		settingsEd.putInt("psubsizclrs", fontSize);
		settingsEd.putInt("psubsizclrc", color);
		settingsEd.commit();
	}
	
	private void updateSummaries()
    {
		for(int i=0; i<summaryPrefKeys.length; ++i)
		{
			Preference pref = a(summaryPrefKeys[i]);
			if(pref != null)
				updateSummary(pref);
		}

    }
    
    /**
     * A ListPreference shows the label of its selected entry and an EditTextPreference its text.
     * Any other type, a list with no selection or a null text leaves the existing summary
     * untouched.
     */
    private void updateSummary(Preference pref) {
        String summary = null;    
    	if ((pref != null) && (pref instanceof ListPreference)) {
	        CharSequence entry = ((ListPreference) pref).getEntry();
	        if (entry != null) {
	            summary = entry.toString();
	        }
		} 
    	else if ((pref != null) && (pref instanceof EditTextPreference)) {
            summary = ((EditTextPreference) pref).getText();
        }
        
        if(summary != null) 
        {
        	pref.setSummary(summary);
        }
    }
	
    /**
     * Linear scan over summaryPrefKeys. A null key never matches, because equals(null) is false.
     */
    private boolean isSummaryKey(String key)
    {
    	for(int i=0; i<summaryPrefKeys.length; ++i)
		{
			if(summaryPrefKeys[i].equals(key))
				return true;
		}
    	
    	return false;
    }
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Either aspect-ratio key reloads that list from the stored "prfcasprc" string, with ""
		// when it is absent, before the summary check.
		if("prfaspra".equals(key) || "prfasprr".equals(key))
		{
			BSPListPrf arPref = (BSPListPrf)a(key);
			if(arPref != null)
			{
				arPref.reloadEntries(prefs.getString("prfcasprc", ""));
			}
		}
		if(!isSummaryKey(key))
			return;
		updateSummary(a(key));
	}
	
	@Override
	public boolean a(PreferenceScreen pScr, Preference pref){
		super.a(pScr, pref);
		
		if(pref != null && pref instanceof PreferenceScreen)
		{
			final PreferenceScreen pC = (PreferenceScreen)pref;
			if(pC.getDialog() != null)
				pC.getDialog().getWindow().getDecorView().setBackgroundDrawable(this.getActivity().getWindow().getDecorView().getBackground().getConstantState().newDrawable());
		}
		return false;
	}

	@Override
	public void applyImport(int dlgwhich, int sel, int which, int type) {
		if(dlgwhich != 1)
			return;
		
		boolean doFinish = false;
		
		// general settings import
		if((sel & 1) != 0)
		{
			copyFreeAppPrefs();
			doFinish = true;
		}
		
		// saved servers import
		if((sel & 4) != 0)
		{
			Context ctx = null;
			try 
			{
				ctx = BSPApplication.getAppContext().createPackageContext("com.nortalix.bspandroid.free", 0);
			}
			catch (PackageManager.NameNotFoundException e) {}
			
			doFinish = true;
			if(ctx != null)
			{
				CodecLookup.init();
				final String codecDir = CodecLookup.getCodecDir(ctx);
				AppPrefs.codecType = CodecLookup.resolveCodecType(BSPApplication.getAppContext(), codecDir);
				
				List<String> oServers = new ArrayList<String>();
				List<String> oServers_names = new ArrayList<String>();
				// Pass 0 reads the other package's server file and pass 1 this app's own. Entries
				// from both are appended in order. A missing or unreadable file adds nothing,
				// because each pass catches its own exceptions.
				for(int z=0; z<2; ++z)
				{
					try
					{
						FileInputStream fis;
						if(z == 0)
							fis = ctx.openFileInput("smbhosts.dat");
						else
							fis = BSPApplication.getAppContext().openFileInput("smbhosts.dat");
						
				        try 
				        {
				        	ObjectInputStream ois = new ObjectInputStream(fis);
				        	//noinspection unchecked
				        	List<String> list = (List<String>)ois.readObject();
				        	
				        	for(String tS : list)
				        	{
				        		// Entries are stored as "name*encodedHost". Without '*', the name
				        		// comes from the decoded host's host name. Either way one name and
				        		// one host are added, which keeps the two lists index-aligned for
				        		// the write below.
				        		int nIX = tS.indexOf('*');
				        		if(nIX >= 0)
				        		{
				        			oServers_names.add(tS.substring(0, nIX));
				        			tS = tS.substring(++nIX);
				        		}
				        		else
				        		{
				        			String url = AppPrefs.decodeHost(tS);
				        			url = AppPrefs.getHostName(url);
				        			
				        			oServers_names.add(url);
				        		}
				        		oServers.add(AppPrefs.decodeHost(tS));
				        	}
				        } 
				        catch(Exception e) {}
				        fis.close();
					}
			        catch(Exception e) {}
				}
		        
			    try 
			    {
			    	FileOutputStream fos = getActivity().openFileOutput("smbhosts.dat", Context.MODE_PRIVATE);
			    	try
			    	{
			        ObjectOutputStream oos = new ObjectOutputStream(fos);
			        final	List<String> newList = new ArrayList<String>();
			        int iD = 0;
		        	// Each host is re-encoded and paired with its name by the shared index iD, and
		        	// the merged list replaces this app's "smbhosts.dat".
		        	for(String iC : oServers)
		        	{
		        		final String newUrl = AppPrefs.encodeHost(iC);
		        		newList.add(oServers_names.get(iD) + "*" + newUrl);
		        		++iD;
		        	}
			        oos.writeObject(newList);
			    	}
			    	finally
			    	{
			        fos.close();
			    	}
			    }
			    catch(Exception e) {}
			}
		}
		
		boolean bspRestart = false;
		if((sel & 2) != 0)
		{
			ActivityManager am = (ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE);
	        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();

	        // pid 0 means no process with that name was found, and then nothing is killed.
	        int cPID = 0;
	        for(int i=0; i<runningProcesses.size(); ++i)
	        {
	        	ActivityManager.RunningAppProcessInfo appInfo = runningProcesses.get(i);
	        	Log.i("BSP", appInfo.processName);
	        	if(!appInfo.processName.equals("com.nortalix.bspandroid.free"))
	        		continue;
	        	
	        	cPID = appInfo.pid;
	        	break;
	        }
	        
	        if(cPID != 0) 
	        	android.os.Process.killProcess(cPID);
			
		    final	ProgressDialog progressDialog = new ProgressDialog(getActivity());
				
			final Handler resetHandler = new Handler(){
				@Override
			 	public void handleMessage(android.os.Message msg){
					if(progressDialog != null)
						progressDialog.dismiss();
					
					
					Toast.makeText(getActivity(), R.string.s_done, Toast.LENGTH_LONG).show();
			    	getActivity().setResult(60000);
					getActivity().finish();
				}
			};
				
				final SettingsResetTask cTask = new SettingsResetTask(resetHandler, getActivity());
				
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(getString(R.string.s_wait));
		 		progressDialog.setCancelable(false);
		 		
				// The dialog is not cancelable, so the back key never reaches this listener.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
		  			public void onCancel(DialogInterface dialog) {
		   				cTask.cancel();
		  			}
		 		});
		 		
		 		progressDialog.show();
				cTask.start();	
				bspRestart = true;
		}

		// Finishes here only when no reset task is running. When bit 2 was set, the reset handler
		// calls setResult and finish itself once the task reports back.
		if(doFinish && !bspRestart)
		{
	    	getActivity().setResult(60000);
			getActivity().finish();
		}
	}
}
