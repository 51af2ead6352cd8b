/*
 * Stores a Facebook login (token, expiry, app id, user id and name) in shared preferences and
 * rebuilds it later, keeping the last good session in a static cache. save writes the fields and
 * caches itself only when the commit succeeds. restore serves the cache while one exists and
 * otherwise reads the stored fields. clearSavedSession removes the keys and drops the cache. A
 * second static slot passes a Facebook object from the code that starts a login to the code that
 * finishes it.
 */
package com.pelnenix.blingboard.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;
import com.pelnenix.blingboard.utils.SharedPreferencesHelper;

public class Session {
	
	/**
	 * Set only by a successful save or restore, and cleared by clearSavedSession.
	 */
	private static Session singleton;
	/**
	 * One-shot handoff slot, filled by waitForAuthCallback and emptied by wakeupForAuthCallback.
	 */
	private static Facebook fbLoggingIn;
	
    protected static final String KEY_SHARED_FACEBOOK_APP_ID = "KEY_SHARED_FACEBOOK_APP_ID";
	private static final String KEY_SHARED_FACEBOOK_TOKEN = "KEY_SHARED_FACEBOOK_TOKEN";
	private static final String KEY_SHARED_FACEBOOK_EXPIRES = "KEY_SHARED_FACEBOOK_EXPIRES";
	private static final String KEY_SHARED_FACEBOOK_UID = "KEY_SHARED_FACEBOOK_UID";
	private static final String KEY_SHARED_FACEBOOK_NAME = "KEY_SHARED_FACEBOOK_NAME";
	
	private Facebook fb;
	private String uid;
	private String name;
	
	public Session(Facebook fb, String uid, String name) {
		this.fb = fb;
		this.uid = uid;
		this.name = name;
	}
	
	public Facebook getFb() {
		return fb;
	}
	public String getUid() {
		return uid;
	}
	public String getName() {
		return name;
	}
	
	public boolean save(Context context){
		boolean saved;
		SharedPreferences preferences = context.getSharedPreferences("KEY_MAIN_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(KEY_SHARED_FACEBOOK_TOKEN, fb.getAccessToken());
		editor.putLong(KEY_SHARED_FACEBOOK_EXPIRES, fb.getAccessExpires());
		editor.putString(KEY_SHARED_FACEBOOK_UID, uid);
		editor.putString(KEY_SHARED_FACEBOOK_NAME, name);
		editor.putString(KEY_SHARED_FACEBOOK_APP_ID, fb.getAppId());
		// This flag is removed with the other keys in clearSavedSession, so it tracks whether
		// saved credentials exist.
		editor.putBoolean("KEY_SHARED_PREFS_FACEBOOK_IS_CONNECTED", true);
		saved = editor.commit();
        if (saved){
            singleton = this;
        }
		return saved;
	}
	public static Session restore(Context context) {
		Session session = null;
		// While a cached session exists, preferences are never read: an expired cached token
		// yields null rather than a reload from storage.
		if (singleton != null){
			if (singleton.getFb().isSessionValid()){
				session = singleton;
			}
		} else {
			SharedPreferences preferences = SharedPreferencesHelper.getSharedPreferences(context);
			String appId = preferences.getString(KEY_SHARED_FACEBOOK_APP_ID, null);
			if (appId != null) {
				Facebook fb = new Facebook(appId);
		        String token = preferences.getString(KEY_SHARED_FACEBOOK_TOKEN, null);
	            fb.setAccessToken(token);
	            long expires = preferences.getLong(KEY_SHARED_FACEBOOK_EXPIRES, 0);
	            fb.setAccessExpires(expires);
	            String uid = preferences.getString(KEY_SHARED_FACEBOOK_UID, null);
	            String name = preferences.getString(KEY_SHARED_FACEBOOK_NAME, null);
	            // A session is built only when the token is valid and both uid and name were
	            // stored; otherwise null is returned and nothing is cached.
	            if (fb.isSessionValid() && (uid != null) && (name != null)){
	                session = new Session(fb, uid, name);
	                singleton = session;
	            }
			}
		}
		return session;
	}
	
	public static void clearSavedSession(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("KEY_MAIN_SHARED_PREFERENCES", Context.MODE_PRIVATE);	
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(KEY_SHARED_FACEBOOK_TOKEN);
		editor.remove(KEY_SHARED_FACEBOOK_EXPIRES);
		editor.remove(KEY_SHARED_FACEBOOK_UID);
		editor.remove(KEY_SHARED_FACEBOOK_NAME);
		editor.remove(KEY_SHARED_FACEBOOK_APP_ID);
		editor.remove("KEY_SHARED_PREFS_FACEBOOK_IS_CONNECTED");
		editor.commit();
        singleton = null;
        
    }
	
	public static void waitForAuthCallback(Facebook fb){
		fbLoggingIn = fb;
	}
	/**
	 * Returns the parked object and clears the slot, so a second call without a new
	 * waitForAuthCallback returns null.
	 */
	public static Facebook wakeupForAuthCallback(){
		Facebook fb = fbLoggingIn;
		fbLoggingIn = null;
		return fb;
	}
}
