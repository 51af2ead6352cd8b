/*
 * Returns the app's single main preferences file in mode 0 (MODE_PRIVATE), shared by every caller.
 */
package com.pelnenix.blingboard.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper {
	
	public static SharedPreferences getSharedPreferences(Context context) {
		SharedPreferences pref = context.getSharedPreferences("KEY_MAIN_SHARED_PREFERENCES", 0);
		return pref;
	}
}
