/*
 * Static accessors over the app's default SharedPreferences for startup flags, the output folder,
 * the export format and frame timing. Each call fetches the preferences again, and every write
 * uses a synchronous commit. Some getters also change state: isFirstTime clears its flag,
 * exportMode converts an older boolean setting, and getOutputFolder creates directories on disk.
 */
package com.pellevan.XnGifParty;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class SettingsHelper {

	/**
	 * These values are stored under "export_mode"; exportMode returns ExportAsAuto when nothing is
	 * stored.
	 */
	public static final int ExportAsAuto = 0 ;
	public static final int ExportAsGif = 1;
	public static final int ExportAsMp4 = 2 ;
	
	public static boolean isInApp(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		return pref.getBoolean("inapp", false);
	}

	public static boolean isFullscreen(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		return pref.getBoolean("use_fullscreen", true);
	}

	/**
	 * Returns true only on the first call after the preferences are empty, because the flag is
	 * saved as false right after it is read.
	 */
	public static boolean isFirstTime(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		boolean value = pref.getBoolean("first_startup", true);

	    if(value){
	    	SharedPreferences.Editor edit  = pref.edit();
	    	edit.putBoolean("first_startup", false);
	    	edit.commit();
	    }
	    
		return value;
	}
	
	public static String getBaseOutputFolder(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		// When no folder has been saved, the public Pictures directory is used.
		return pref.getString("folder", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
	}
	
	@SuppressLint("NewApi")
	public static String getOutputFolder(Context context){
		String saved_folder = getBaseOutputFolder(context);
		
		if(Build.VERSION.SDK_INT>=19){
			File d = new File(saved_folder+File.separator+"GifParty");
			if(!d.exists() || !d.isDirectory())
				d.mkdirs();
			// On SDK 19 and later, if the GifParty folder still does not exist after mkdirs, index
			// 1 of getExternalFilesDirs (a secondary volume) is used with "/Pictures" appended.
			// That return skips the GifParty subfolder; if there is no second volume, the code
			// falls back to the usual path.
			if(!d.exists() || !d.isDirectory()){
				//default folder can't be created, fall back to the secondary external storage
				File[] possible_kitkat_mounts = context.getExternalFilesDirs(null);
				if (possible_kitkat_mounts.length > 1
					    && possible_kitkat_mounts[1] != null
					    && possible_kitkat_mounts[1].getAbsolutePath() != null) {
					String folder = possible_kitkat_mounts[1].getAbsolutePath()+"/Pictures";
					File df = new File(folder);
					df.mkdirs();
					saved_folder = folder+File.separator;
					return saved_folder;
				}
				else
					saved_folder += File.separator+"GifParty"+File.separator;
			}
			else
				saved_folder += File.separator+"GifParty"+File.separator;
		}
		else
			saved_folder += File.separator+"GifParty"+File.separator;
		
		// Creates the folder on every path except the early secondary-volume return, which made
		// its own.
		File d = new File(saved_folder);
		if(!d.exists() || !d.isDirectory())
			d.mkdirs();
		
		return saved_folder;
	}
	
	public static int exportMode(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		// An older "export_movie" true is converted once: the flag is cleared and MP4 is stored as
		// export_mode, so later calls read export_mode directly.
		if(pref.getBoolean("export_movie", false)){
			SharedPreferences.Editor edit  = pref.edit();
	    	edit.putBoolean("export_movie", false);
	    	edit.putInt("export_mode", ExportAsMp4);
	    	edit.commit();
	    	return ExportAsMp4;
		}
		else{
			return pref.getInt("export_mode", ExportAsAuto);
		}
	}

	public static void setExportMode(Context context, int mode){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit  = pref.edit();
    	edit.putInt("export_mode", mode);
    	edit.commit();
	}

	public static int maxFrames(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		return pref.getInt("max_frames", 15);
	}

	/**
	 * Returns the stored capture interval in milliseconds (default 250), not a frame count.
	 */
	public static int captureFrameRate(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		return pref.getInt("capture_ms", 250);
	}
	
	public static int captureFps(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Integer division turns the interval into frames per second: 250 ms gives 4, and 300 ms
		// gives 3.
		return 1000/pref.getInt("capture_ms", 250);
	}

	/**
	 * Stores the rate as an interval: 4 fps saves 250 ms, and 3 fps saves 333, which reads back as
	 * 3. An fps of 0 throws ArithmeticException.
	 */
	public static void setCaptureFps(Context context, int fps){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit  = pref.edit();
    	edit.putInt("capture_ms", 1000/fps);
    	edit.commit();
	}

	/**
	 * The video rate is stored apart from the capture interval and defaults to 5.
	 */
	public static int videoFrameRate(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getInt("video_fps", 5);
	}

	public static void setVideoFrameRate(Context context, int fps){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit  = pref.edit();
    	edit.putInt("video_fps", fps);
    	edit.commit();
	}
}
