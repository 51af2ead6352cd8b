/*
 * Reads string resources through one Resources object, cached from the first Context passed in.
 */
package com.pelnenix.blingboard.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * Static class that returns text or settings from resources
 * 
 */
public class ResourcesHelper {

	static Resources resources;

	public static String getStringValue(Context context, int stringResourceID) {

		initResource(context);
		return resources.getString(stringResourceID);
	}

	private static void initResource(Context context) {

		// Later contexts are ignored once resources has been cached.
		if (resources == null) {
			resources = context.getResources();
		}
	}

}
