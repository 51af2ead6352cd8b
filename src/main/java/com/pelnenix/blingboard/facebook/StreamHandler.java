/*
 * Fetches the user's Facebook home feed, turns each post into a feed item with cached profile
 * pictures and an optional attachment, and hands the merged list to the notifications manager. go
 * restores the saved session and sends a request limited to 50 items, and since the last refresh
 * when one is recorded. The nested listener handles the reply on a background thread. Every path,
 * success or failure, ends in startService, which tells WorkerService that Facebook data arrived
 * and whether a network error occurred. The shared context field must be set through setContext
 * before go, since the listener and startService rely on it.
 */
package com.pelnenix.blingboard.facebook;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.pelnenix.blingboard.BlingBoardAppSettings;
import com.pelnenix.blingboard.NotificationsManager;
import com.pelnenix.blingboard.caching.ImagesCache;
import com.pelnenix.blingboard.dataetities.FacebookFeedAttachment;
import com.pelnenix.blingboard.dataetities.FacebookFeedItem;
import com.pelnenix.blingboard.services.WorkerService;
import com.pelnenix.blingboard.utils.General;
import com.pelnenix.blingboard.utils.Logger;
import com.pelnenix.blingboard.utils.SharedPreferencesHelper;
import com.pelnenix.blingboard.utils.UserNotificationsHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamHandler extends Handler { 
	
	public Context context;
	public void setContext(Context sourceContext){
		context = sourceContext;
	}
	/**
	 * Request limit and merge cap: the list handed to the notifications manager is topped up to
	 * this many items.
	 */
	int itemsToLoad;
	private android.os.Handler mHandler;
	/**
	 * Captured once per go call; on WiFi, profile pictures are downloaded again even when they are
	 * already cached.
	 */
	boolean isConnectedWiFi;
	private Runnable facebookStreamRunable = new Runnable() { 
		public void run() {
			Logger.getInstance(context).Log("facebookStreamRunable"); 
			startService(true);
		}
	};
	@Override
	public void go(){
		
		isConnectedWiFi = General.isOnlineWIFI(context);
		mHandler = new android.os.Handler();
		
		boolean isConnected = true;
		
		itemsToLoad = 50;
		
		Facebook fb = null;
		if (context != null){
			Session session = Session.restore(context);
			if (session != null){
				fb = Session.restore(context).getFb();
			} else {
				// With no valid saved session, the service is told about a network error and no
				// request is sent.
				startService(true);
				isConnected = false;
			}
		}else fb = Session.restore(getActivity()).getFb();
		
		if (isConnected) 
		{
		
			long lastRefreshTime = -1;
			if (context != null){
				SharedPreferences preferences = SharedPreferencesHelper.getSharedPreferences(context);
			    lastRefreshTime = preferences.getLong("KEY_SHARED_PREFS_FACEBOOK_LAST_REFRESH_TIME", -1);
			}
			
			Bundle params = new Bundle();
			params.putString("limit", Integer.toString(itemsToLoad));
			if (lastRefreshTime != -1){
				// The stored time is in milliseconds and the Graph "since" parameter takes
				// seconds, e.g. 90500 ms gives since=90.
				long since = lastRefreshTime / 1000;
				params.putString("since", Long.toString(since));
			}
			
			new AsyncFacebookRunner(fb).request("me/home", params, new StreamRequestListener());
		}
		
	}
	
	public class StreamRequestListener implements AsyncFacebookRunner.RequestListener {
        
		public void onComplete(String response, Object state) {
            try {
                // process the response here: (executed in background thread)
                JSONObject json = Util.parseJson(response);
                
                SharedPreferences preferences = SharedPreferencesHelper.getSharedPreferences(context);
			    SharedPreferences.Editor editor = preferences.edit();
				// The refresh time is recorded before the items are processed, so a later parse
				// failure still moves the next request's "since" forward.
				editor.putLong("KEY_SHARED_PREFS_FACEBOOK_LAST_REFRESH_TIME", (new Date()).getTime());
				editor.commit();
 
                FillFacebookFeedItems(json);
                ImagesCache.checkForCacheClear(context, "FacebookCache");
            } catch (JSONException e) {
            	Logger.getInstance(context).Log(e, "StreamRequestListener:onComplete");
            	startService(true);
            } catch (FacebookError e) {
            	// An expired or rejected token makes the user get a notification, and the service
            	// is still told about the error.
            	if (e.getErrorType().equals("OAuthException")) {
            		// Auth failed... let the user know the token expired
            		refreshOAuthToken();
            	}
            	startService(true);
            	Logger.getInstance(context).Log("Facebook Error:" + e.toString());
            }
        }
 
        public void onIOException(IOException e, Object state) {
        	Logger.getInstance(context).Log("Network Error:" + e.toString());
        	startService(true);
        }
 
        public void onFileNotFoundException(FileNotFoundException e, Object state) {
        	Logger.getInstance(context).Log("Facebook Error onFileNotFoundException:" + e.toString());
        	startService(true);
        }
 
        public void onMalformedURLException(MalformedURLException e, Object state) {
        	Logger.getInstance(context).Log("Network Error (Invalid URL):" + e.toString());
        	startService(true);
        }
 
        public void onFacebookError(FacebookError e, Object state) {
        	Logger.getInstance(context).Log("Facebook Error:" + e.toString());
        	startService(true);
        }
        /**
         * Each post is parsed in its own try, so a malformed post, or a non-numeric sender id that
         * makes Long.parseLong throw, is logged and skipped without losing the rest. A post is
         * kept only if its message has non-blank text or it has an attachment. The service is
         * started with no error flag even when the outer parse fails, because startService sits
         * after the catch blocks.
         */
        public void FillFacebookFeedItems(JSONObject results)
        {
        	try {
 
        		// Parse the JSON into something we can use.  This doesn't actually do an HTTP POST; it extracts the important information
        		// from the data that Facebook serves.
                JSONArray posts = results.getJSONArray("data");
                
                ArrayList<FacebookFeedItem> newFacebookFeedItems = new ArrayList<FacebookFeedItem>();
 
                // Process each post
                for (int i = 0; i < posts.length(); i++) {
                	try
                	{
                		FacebookFeedItem feedItem = new FacebookFeedItem();
	                    JSONObject post = posts.getJSONObject(i);
	                    JSONObject from = post.getJSONObject("from");
	                    String fromName = from.getString("name");
	                    String fromId = from.getString("id");
	                    String message = post.optString("message");
	                    String post_id = post.optString("id");
	                    String friendlyTime = getTimeStamp(post);
	                    String postType = post.optString("type");
	                    String postStory = post.optString("story");
	                    String object_id = post.optString("object_id");
	                    
	                    feedItem.PostID = post_id;
	                    feedItem.FacebookUserID = fromId;
	                    feedItem.UserDisplayName = fromName;
	                    feedItem.UserId = Long.parseLong(fromId);
	                    feedItem.FriendlyTime = friendlyTime;
	                    feedItem.FeedContent = message;
	                    feedItem.PostType = postType;
	                    feedItem.Story = postStory;
	                    feedItem.Object_ID = object_id;
	                    fillTo(post, feedItem);
	                    
	                    String dateStr = post.optString("created_time");
	                    feedItem.ReceivedDate = getDate(dateStr);
	                    
	                    // A missing picture is always fetched; on WiFi, pictures are fetched and
	                    // overwritten on each refresh.
	                    if (!isImageFileExist(fromId) || isConnectedWiFi){
	                    	Bitmap userProfileImage = getUserProfileImage(fromId);
	                    	saveProfileImageToCache(userProfileImage, fromId); 
	                    }
	                    // This name must match the one built in isImageFileExist and
	                    // saveProfileImageToCache. It is keyed by the poster's id, so two posters
	                    // with the same name keep their own pictures: id 1001 gives "facebook_1001.png".
	                    feedItem.UserProfileImageFileName = "facebook_" + fromId.replaceAll("\\W+", "") + ".png";
	                    
	                    feedItem.Attachment = getAttachment(post);
	                    
	    				if ((message.trim().length() != 0) || (feedItem.Attachment != null))
	    				{
	    					newFacebookFeedItems.add(feedItem);
	    				}
                	}
                    catch (JSONException e) {
            			Logger.getInstance(context).Log(e, "FillFacebookFeedItems");
                    } catch (Exception ex) {
            			Logger.getInstance(context).Log(ex, "FillFacebookFeedItems");
                    }
                }
				NotificationsManager notificationsManager = NotificationsManager.getInstance(context, true);
				if (newFacebookFeedItems != null && newFacebookFeedItems.size() > 0)
				{
					// Short batches are topped up with older stored items after the new ones, e.g.
					// 30 new and 40 stored items give the 30 new ones followed by the first 20
					// stored, for a total of 50.
					if (newFacebookFeedItems.size() < itemsToLoad){
						ArrayList<FacebookFeedItem> currentFacebookFeedItems = notificationsManager.getFacebookFeedItems();
						if (currentFacebookFeedItems != null && currentFacebookFeedItems.size() > 0)
						{
							for (int i=0; i<currentFacebookFeedItems.size(); i++){
								FacebookFeedItem item = currentFacebookFeedItems.get(i);
								if (newFacebookFeedItems.size() < itemsToLoad){
									newFacebookFeedItems.add(newFacebookFeedItems.size(), item);
								}else break;
							}//for
						}//if (currentFacebookFeedItems != null && currentFacebookFeedItems.size() > 0)
					}//if (newFacebookFeedItems.size() < itemsToLoad)
					notificationsManager.setFacebookFeedItems(newFacebookFeedItems);
					// The position is reset because the list has been replaced.
					notificationsManager.setCurrentFacebookItemPosition(-1);
				}//if (newFacebookFeedItems != null && newFacebookFeedItems.size() > 0)
 
            } catch (JSONException e) {
    			Logger.getInstance(context).Log(e, "FillFacebookFeedItems");
            } catch (Exception ex) {
    			Logger.getInstance(context).Log(ex, "FillFacebookFeedItems");
            }
        	
        	startService(false);
        }
        /**
         * Reads the first entry of the optional "to" array and copies name and id from its "data"
         * object. Any missing key or bad shape is logged and leaves ToName and ToID unset, and the
         * same item is returned.
         */
        private FacebookFeedItem fillTo(JSONObject post, FacebookFeedItem feedItem) throws JSONException
        {
            JSONObject to = null;
            try
            {
	            if (to == null) {
	            	try
	            	{
		            	JSONArray toArr = post.optJSONArray("to");
		            	if (toArr != null && toArr.length() > 0){
		            		to = toArr.getJSONObject(0);
		            	}
	            	}
	            	catch (JSONException e) { }
	            	catch (Exception e) {
	        			Logger.getInstance(context).Log(e, "fillTo");
	            	}
	            }
	            if (to != null) {
	            	try
	            	{
	                    JSONObject toData = to.getJSONObject("data");
	                    String toName = toData.getString("name");
	                    String toId = toData.getString("id");
	                    
	                    feedItem.ToName = toName;
	                    feedItem.ToID = toId;
	            	}catch (JSONException e) {
            			Logger.getInstance(context).Log(e, "fillTo");
	            	} catch (Exception e) {
	        			Logger.getInstance(context).Log(e, "fillTo");
	            	}
	            }
            }catch (Exception ex) {
    			Logger.getInstance(context).Log(ex, "fillTo");
            }
            
            return feedItem;
        }
        /**
         * optString yields an empty string for absent keys, so an attachment is built only when at
         * least one of the six fields is non-empty; otherwise null is returned, and the caller
         * then relies on the message text alone.
         */
        private FacebookFeedAttachment getAttachment(JSONObject post) {
            String name = post.optString("name");
            String link = post.optString("link");
            String picture = post.optString("picture");
            String source = post.optString("source");
            String caption = post.optString("caption");
            String description = post.optString("description");
            
            FacebookFeedAttachment attachment = null;
            String[] fields = { name, link, picture, source, caption, description };
            Boolean hasAttachment = false;
            for (String field : fields) {
                if (field.length() != 0) {
                    hasAttachment = true;
                    break;
                }
            }
            
            if (hasAttachment) {
            	attachment = new FacebookFeedAttachment();
            	attachment.Name = name;
            	attachment.Link = link;
            	attachment.Picture = picture;
            	attachment.Source = source;
            	attachment.Caption = caption;
            	attachment.Description = description;
            }
            return attachment;
        }
        
        private Date getDate(String date) {
            SimpleDateFormat formatter = getDateFormat();
            // Parsing starts at the beginning of created_time, in the format given by
            // getDateFormat.
            ParsePosition pos = new ParsePosition(0);
            long then = formatter.parse(date, pos).getTime();
            
            return new Date(then);
        }
        
        /**
         * Builds a relative age from created_time using the largest whole unit, with an "s" added
         * when the count is above one. For example, 7500 seconds is 125 minutes, which is 2 hours,
         * so it gives "2 hours"; exactly 86400 seconds gives "1 day".
         */
        private String getTimeStamp(JSONObject post) {
            
            String date = post.optString("created_time");
            SimpleDateFormat formatter = getDateFormat();
            ParsePosition pos = new ParsePosition(0);
            long then = formatter.parse(date, pos).getTime();
            long now = (new Date()).getTime();
            
            long seconds = (now - then) / 1000;
            long minutes = seconds / 60;
            long hours = minutes / 60;
            long days = hours / 24;
 
            String friendlyTime = "";
            long count = seconds;
            if (days > 0) {
                count = days;
                friendlyTime = days + " day";
            } else if (hours > 0) {
                count = hours;
                friendlyTime = hours + " hour";
            } else if (minutes > 0) {
                count = minutes;
                friendlyTime = minutes + " minute";
            } else {
                count = seconds;
                friendlyTime = seconds + " second";
            }
            
            if (count > 1) {
                friendlyTime += "s";
            }
            
            return friendlyTime;
        }
        
        /**
         * A new formatter is made on each call. The Z pattern expects an offset such as +0000
         * after the seconds.
         */
        public SimpleDateFormat getDateFormat() {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        }
        
        public Bitmap getUserProfileImage(String userId){
        	// The base URL can be overridden by the facebook.graph.url system property; the user
        	// id and "/picture" are appended to it.
        	String urlPath = System.getProperty("facebook.graph.url", "http://graph.facebook.com/")+userId+"/picture";
			Bitmap profileImage = null;
			try {
				URL fileUrl = new URL(urlPath);
			    
				try {
			        HttpURLConnection conn = (HttpURLConnection)fileUrl.openConnection();
			        // The stream is closed by try-with-resources before the finally block
			        // disconnects. On an IO or URL error, or an undecodable body, the method
			        // returns null.
			        try (InputStream is = conn.getInputStream()) {
			        	profileImage = BitmapFactory.decodeStream(is);
			        } finally {
			        	conn.disconnect();
			        }
			    } catch (IOException e) {
			    	Logger.getInstance(context).Log(e, "getUserProfileImage");			    	
			        e.printStackTrace();
			    }
			} catch (MalformedURLException e) {
		    	Logger.getInstance(context).Log(e, "getUserProfileImage");			    	
				e.printStackTrace();
			}
			return profileImage;
        }
        public boolean isImageFileExist(String userId){
            // The name is built the same way as in saveProfileImageToCache and for
            // UserProfileImageFileName: non-word characters are stripped from the id.
            String imageFileName = "facebook_" + userId.replaceAll("\\W+", "") + ".png";
            return ImagesCache.isImageFileExist(context, "facebook", imageFileName);
        }
        public String saveProfileImageToCache(Bitmap userProfileImage, String userId){
            String imageFileName = "facebook_" + userId.replaceAll("\\W+", "") + ".png";
            ImagesCache.saveImageToCache(context, userProfileImage, "facebook", imageFileName);
            return imageFileName;
        }
    	
        /**
         * Only notifies the user; no new token is requested here.
         */
        public void refreshOAuthToken(){
        	UserNotificationsHelper.notifyFacebookTokenExpired(context);
        }
	}

	/**
	 * Shared completion signal: the listener passes false after processing a reply and true after
	 * any error or a missing session. The source extra marks the service itself as the starter.
	 */
	public void startService(boolean isNetworkError) {
		Intent i = new Intent();
		i.setClass(context, WorkerService.class);
		i.setAction(WorkerService.WorkerServiceActions.ReceivedFacebook.toString());
		i.putExtra("KEY_INTENT_WIDGET_SERVICE_STARTING_SOURCE", BlingBoardAppSettings.WidgetServiceStartingSource.Service);
		i.putExtra("KEY_INTENT_IS_NETWORK_ERROR", isNetworkError);
		context.startService(i);
	
	}
}
