/*
 * Holds a contributor's name and email and copies them to and from a Bundle; a null contributor
 * gives an empty Bundle, and a null Bundle gives a Contributor whose fields are null.
 */
package com.pelnenix.blingboard.utils.feeds;

import android.os.Bundle;

public class Contributor {
	public String name;
	public String email;	
	
	public static Bundle getBundle(Contributor obj) {
		Bundle bundle = new Bundle();
		if(obj!=null)
		{
			bundle.putString("name", obj.name);
			bundle.putString("email", obj.email);
		}
	 	return bundle;
	}
	
	public static Contributor fromBundle(Bundle bundle) {
		Contributor obj = new Contributor();
		if(bundle!=null)
		{
			obj.name = bundle.getString("name");
			obj.email = bundle.getString("email");
		}
	 	return obj;
	}
}
