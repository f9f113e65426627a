/*
 * Runs under Robolectric against the application's default SharedPreferences, so each test starts
 * with no stored keys and sees the defaults on its first read. Tests write raw keys such as folder
 * and export_movie directly to exercise how SettingsHelper reads them. The orientation test
 * registers shadow cameras through MainLauncher.addCamera before calling the static CameraHelper
 * rule.
 */
package com.pellevan.XnGifParty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** SettingsHelper's rules, Config's store links and CameraHelper's orientation rule. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	private final Context mContext = RuntimeEnvironment.getApplication();
	private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

	@Test
	public void outputFolderIsGifPartyInTheChosenFolder() throws Exception {
		String folder = Files.createTempDirectory("out").toString();
		mPrefs.edit().putString("folder", folder).commit();
		// The expected result is the chosen folder plus /GifParty/ with a trailing slash, and the
		// call itself must create that directory.
		assertEquals(folder + "/GifParty/", SettingsHelper.getOutputFolder(mContext));
		assertTrue(new File(folder, "GifParty").isDirectory());
	}

	@Test
	public void oldExportMovieFlagBecomesMp4Once() {
		// With no keys stored the mode is auto; the legacy export_movie boolean is then read as
		// MP4, and an explicit setExportMode overrides it.
		assertEquals(SettingsHelper.ExportAsAuto, SettingsHelper.exportMode(mContext));
		mPrefs.edit().putBoolean("export_movie", true).commit();
		assertEquals(SettingsHelper.ExportAsMp4, SettingsHelper.exportMode(mContext));
		SettingsHelper.setExportMode(mContext, SettingsHelper.ExportAsGif);
		assertEquals(SettingsHelper.ExportAsGif, SettingsHelper.exportMode(mContext));
	}

	@Test
	public void captureRateIsStoredAsAPeriod() {
		// The default is 4 fps. Setting 20 fps stores a period of 1000 / 20 = 50 ms, which
		// captureFrameRate returns and captureFps converts back to 20.
		assertEquals(4, SettingsHelper.captureFps(mContext));
		SettingsHelper.setCaptureFps(mContext, 20);
		assertEquals(50, SettingsHelper.captureFrameRate(mContext));
		assertEquals(20, SettingsHelper.captureFps(mContext));
	}

	@Test
	public void firstStartIsTrueOnce() {
		// The first call reports true and records the start, so a second call in the same test
		// sees false.
		assertTrue(SettingsHelper.isFirstTime(mContext));
		assertFalse(SettingsHelper.isFirstTime(mContext));
	}

	@Test
	public void storeLinksNameThisPackage() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		// Each link is built from the package name; the Pro link appends Pro to it.
		assertEquals("market://details?id=com.pellevan.XnGifParty", Config.marketLink(activity).toString());
		assertEquals("market://details?id=com.pellevan.XnGifPartyPro", Config.marketLinkForPro(activity).toString());
		assertEquals("https://market.android.com/details?id=com.pellevan.XnGifParty", Config.marketUrlLink(activity).toString());
	}

	@Test
	public void displayOrientationTurnsBackCameraAndMirrorsFrontCamera() {
		// Back camera mounted at 90 and front at 270, the same pair that MainLauncher.launch
		// registers.
		MainLauncher.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		MainLauncher.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		assertEquals(90, CameraHelper.getDisplayOrientation(0, 0));
		// Back camera, device at 90: (90 - 90 + 360) % 360 = 0.
		assertEquals(0, CameraHelper.getDisplayOrientation(90, 0));
		assertEquals(180, CameraHelper.getDisplayOrientation(270, 0));
		assertEquals(90, CameraHelper.getDisplayOrientation(0, 1));
		// Front camera, device at 90: (270 + 90) % 360 = 0, 360 - 0 = 360, and the final modulo
		// gives 0.
		assertEquals(0, CameraHelper.getDisplayOrientation(90, 1));
		assertEquals(270, CameraHelper.getDisplayOrientation(180, 1));
	}
}
