/*
 * Stand-in for the analytics service, which is not part of this project: an event is only
 * written to the log.
 */
package com.pellevan.XnGifParty;

import android.app.Activity;
import android.util.Log;

public class AnalyticsHelper {

	/**
	 * Writes category and action to the debug log under the tag Xn; nothing else is done with the
	 * event.
	 */
	public static void sendEvent(Activity activity, String category, String action) {
		Log.d("Xn", "event " + category + " " + action);
	}
}
