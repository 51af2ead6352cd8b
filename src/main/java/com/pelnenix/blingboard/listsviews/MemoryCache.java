package com.pelnenix.blingboard.listsviews;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Memory cache of the Facebook attachment images, by URL, for FacebookImagesLoader.
 * Soft references let the system take the bitmaps back when memory runs low; a taken bitmap
 * reads as null and is loaded again. The map is synchronized because the loader's worker threads
 * put while the UI thread gets.
 */
public class MemoryCache
{
	private Map<String, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	
	/**
	 * Returns the bitmap kept for the url, or null when there is none (or it was taken back).
	 * @param url
	 * @return
	 */
	public Bitmap get(String url)
	{
		SoftReference<Bitmap> reference = cache.get(url);
		if (reference == null)
		{
			return null;
		}
		return reference.get();
	}
	
	/**
	 * Keeps the bitmap for the url (a null bitmap reads back as null).
	 * @param url
	 * @param bitmap
	 */
	public void put(String url, Bitmap bitmap)
	{
		cache.put(url, new SoftReference<Bitmap>(bitmap));
	}
	
	public void clear()
	{
		cache.clear();
	}
}
