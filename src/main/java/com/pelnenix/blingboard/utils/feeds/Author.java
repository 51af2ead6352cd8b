/*
 * Holds an author's name and email and copies them to and from a Bundle; a null author gives an
 * empty Bundle, and a null Bundle gives an Author whose fields are null.
 */
package com.pelnenix.blingboard.utils.feeds;

import android.os.Bundle;

public class Author {
	public String name;
	public String email;	
	
	public static Bundle getBundle(Author obj) {
		Bundle bundle = new Bundle();
		if(obj!=null)
		{
			bundle.putString("name", obj.name);
			bundle.putString("email", obj.email);
		}
	 	return bundle;
	}
	
	public static Author fromBundle(Bundle bundle) {
		Author obj = new Author();
		if(bundle!=null)
		{
			obj.name = bundle.getString("name");
			obj.email = bundle.getString("email");
		}
	 	return obj;
	}
}
