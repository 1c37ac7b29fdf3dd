/*
 * Writes a Bundle's extras to the debug log, one line per key, or a single "No extras" line when
 * the bundle is null.
 */
package com.moe.pushlibrary.utils;

import android.os.Bundle;
import android.util.Log;

/**
 * Debug helpers.
 */
public class MoEHelperUtils {

	/**
	 * Logs each extra of the bundle as "key : value" under the given tag.
	 */
	public static void dumpIntentExtras(Bundle extras, String tag) {
		if (extras == null) {
			Log.d(tag, "No extras");
			return;
		}
		for (String key : extras.keySet()) {
			Log.d(tag, "Extra: " + key + " : " + extras.get(key));
		}
	}
}
