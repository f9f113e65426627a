/*
 * Builds ShareUri over an inflated share bar and checks which of the TextViews icon1 to icon12
 * show which labels, and what each click starts. install registers fake share activities for
 * image/jpeg sends, so ShareUri offers a service button only for the packages it finds there.
 * sent() unwraps the chooser intent and checks that the shared Uri is the test's file on every
 * send.
 */
package com.pellevan.XnGifParty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** ShareUri on the share bar, with ShadowPackageManager standing in for the installed apps. */
@RunWith(RobolectricTestRunner.class)
public class ShareUriTest {

	/**
	 * A file Uri; the save buttons toast its path.
	 */
	private final Uri mUri = Uri.parse("file:///sdcard/GifParty/x.gif");
	private Activity mActivity;
	private View mBar;

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mBar = LayoutInflater.from(mActivity).inflate(R.layout.share_bar, null);
	}

	private void install(String... packages) {
		for (String name : packages) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = name;
			info.activityInfo.name = name + ".ShareActivity";
			// Every package is registered for the same ACTION_SEND image/jpeg intent, so a query
			// for that intent returns all of them.
			shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(
					new Intent(Intent.ACTION_SEND).setType("image/jpeg"), info);
		}
	}

	private TextView icon(int n) {
		// Looks up icon<n> by resource name, so the loop can reach all twelve ids.
		return mBar.findViewById(mActivity.getResources().getIdentifier("icon" + n, "id", mActivity.getPackageName()));
	}

	private void assertButtons(String... words) {
		for (int n = 1; n <= 12; n++) {
			// Icons past the expected words must be GONE; with 3 words, icons 4 to 12 are hidden.
			assertEquals(n <= words.length ? View.VISIBLE : View.GONE, icon(n).getVisibility());
			if (n <= words.length)
				assertEquals(words[n - 1], icon(n).getText().toString());
		}
	}

	private Intent sent() {
		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(mUri, send.getParcelableExtra(Intent.EXTRA_STREAM));
		return send;
	}

	@Test
	public void aButtonForEachInstalledServiceThenOpenIn() {
		install("com.whatsapp", "com.google.android.talk", "com.instagram.android", "com.facebook.katana",
				"org.telegram.messenger", "com.twitter.android", "com.google.android.gm");
		new ShareUri(mActivity, mBar);
		// Seven packages are installed, but only six service buttons appear before Open in, and
		// the button order differs from the install order.
		assertButtons("Email", "Twitter", "Telegram", "Facebook", "Instagram", "Hangouts", "Open in");
	}

	@Test
	public void videoModePutsTheSaveButtonsFirst() {
		install("com.twitter.android");
		new ShareUri(mActivity, mBar, true);
		// Passing true to the three-argument constructor puts two save buttons ahead of the
		// services.
		assertButtons("Save video", "Save GIF", "Twitter", "Open in");
	}

	@Test
	public void openInSendsTheUriThroughTheSystemChooser() {
		new ShareUri(mActivity, mBar).setUri(mUri);
		icon(1).performClick();
		// With no service installed, icon1 is Open in; its send intent names no package, so the
		// chooser is not limited to one app.
		assertNull(sent().getPackage());
	}

	@Test
	public void aServiceButtonSendsTheUriToItsPackage() {
		install("com.twitter.android");
		new ShareUri(mActivity, mBar).setUri(mUri);
		icon(1).performClick();
		// A service button pins the send intent to that service's package.
		assertEquals("com.twitter.android", sent().getPackage());
	}

	@Test
	public void saveNamesOnlyToast() {
		new ShareUri(mActivity, mBar, true).setUri(mUri);
		icon(2).performClick();
		// In video mode icon2 is Save GIF; it only toasts the Uri's path followed by " saved" and
		// starts no activity.
		assertEquals("/sdcard/GifParty/x.gif saved", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(mActivity).getNextStartedActivity());
	}

	@Test
	public void enableServiceGreysItsButton() {
		install("com.twitter.android");
		ShareUri share = new ShareUri(mActivity, mBar);
		share.enableService(ShareUri.SHARE_TWITTER, false);
		assertFalse(icon(1).isEnabled());
		// A disabled button turns grey and a re-enabled one turns white.
		assertEquals(Color.GRAY, icon(1).getCurrentTextColor());
		share.enableService(ShareUri.SHARE_TWITTER, true);
		assertTrue(icon(1).isEnabled());
		assertEquals(Color.WHITE, icon(1).getCurrentTextColor());
		// Disabling SHARE_SEND must not throw; nothing is asserted after it.
		share.enableService(ShareUri.SHARE_SEND, false);
	}

	@Test
	public void aListenerGetsTheNamesInstead() {
		install("com.twitter.android");
		final List<String> names = new ArrayList<String>();
		new ShareUri(mActivity, mBar, true).setOnShareListener(new ShareUri.OnShareListener() {
			public void OnShare(String name) {
				names.add(name);
			}
		});
		for (int n = 1; n <= 4; n++)
			icon(n).performClick();
		// With a listener set, each click passes a short name instead of starting an activity: the
		// two save buttons, Twitter and Open in report savemp4, savegif, twi and send.
		assertEquals("[savemp4, savegif, twi, send]", names.toString());
		assertNull(shadowOf(mActivity).getNextStartedActivity());
	}
}
