/*
 * Holds the term, scheme and label attributes of a category and copies them to and from a Bundle
 * under those same keys; a null input gives an empty Bundle or a Category whose fields are all
 * null.
 */
package com.pelnenix.blingboard.utils.feeds;

import android.os.Bundle;

public class Category {
	public String term;
	public String scheme;
	public String label;	
	
	public static Bundle getBundle(Category obj) {
		Bundle bundle = new Bundle();
		if(obj!=null)
		{
			bundle.putString("term", obj.term);
			bundle.putString("scheme", obj.scheme);
			bundle.putString("label", obj.label);
		}
	 	return bundle;
	}
	
	public static Category fromBundle(Bundle bundle) {
		Category obj = new Category();
		if(bundle!=null)
		{
			obj.term = bundle.getString("term");
			obj.scheme = bundle.getString("scheme");
			obj.label = bundle.getString("label");
		}
	 	return obj;
	}
}
