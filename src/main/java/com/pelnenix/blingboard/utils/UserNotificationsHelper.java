/*
 * Shows short messages to the user on Android: toasts built from literal text or string resources,
 * and status-bar notifications saying a Facebook or Twitter login token has expired. The
 * resource-based toast methods resolve their text through getMessageContentFromResource and end in
 * showToastMessage. The two notification methods each build a Notification whose tap opens the
 * matching login activity, and post it under a fixed ID from BlingBoardAppSettings.
 * CancelNotification removes a notification by such an ID. The only shared state is
 * defaultToastDuration.
 */
package com.pelnenix.blingboard.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.pelnenix.blingboard.BlingBoardAppSettings;
import com.pelnenix.blingboard.R;
import com.pelnenix.blingboard.facebook.FacebookLogInHelperActivity;
import com.pelnenix.blingboard.twitter.TwitterLogInHelperActivity;

public class UserNotificationsHelper {

	
    // DURATION CONSTANTS

	// Toast duration
	public static int defaultToastDuration = Toast.LENGTH_SHORT;

	/* ************************** */
	/* ************************** */
	/* ****** TOAST ********** */
	/* ************************** */
	/* ************************** */
	
	/**
	 * Shows toast messages.
	 * @param context
	 * @param message
	 * @param duration
	 */
	public static void showToastMessage(Context context, String message, int duration) 
	{
		// No reference to the toast is kept, so callers cannot cancel it once it is shown.
		Toast toast = Toast.makeText(context, message, duration);
		toast.show();
	}
	
	public static void showNotConnectedToNetworkToast(Context context)
	{		
		// Uses LENGTH_LONG rather than defaultToastDuration, so this message stays up longer
		// whatever the default is set to.
		showToastMessageFromResource(context,
				R.string.toast_no_internet,
				Toast.LENGTH_LONG);
	}
	
	public static void showToastMessageFromResource(Context context, int stringResourceID, int duration)
	{		
		// The text is resolved before any toast is made, so an unknown resource ID fails with the
		// Resources exception and nothing is shown.
		String msg = getMessageContentFromResource(context,
				stringResourceID);
		
		showToastMessage(context, msg, duration);
	}
	
	public static void showToastMessageFromResource(Context context, int stringResourceID)
	{		
		showToastMessageFromResource(context, stringResourceID, defaultToastDuration);
	}
	
	public static void showNetworkErrorToast(Context context, BlingBoardAppSettings.MessageSource messageSource)
	{
		// Switching on an enum throws NullPointerException when messageSource is null; any value
		// other than the three handled here reaches default and shows nothing.
		switch(messageSource)
		{
			case Gmail:
				showToastMessageFromResource(context,
						R.string.toast_network_error_gmail, 
						defaultToastDuration);
				break;
			case Facebook:
				showToastMessageFromResource(context,
						R.string.toast_network_error_facebook, 
						defaultToastDuration);
				break;	
			case Twitter:
				showToastMessageFromResource(context,
						R.string.toast_network_error_twitter, 
						defaultToastDuration);
				break;	
			default:
				break;
		}	
	}	
	
	/* ************************* */
	/* ************************* */
	/* ****** NOTIFICATIONS ******** */
	/* ************************* */
	/* ************************* */
	
	public static void notifyFacebookTokenExpired(Context context)
	{
    	// Any exception thrown while building or posting is caught and discarded, so the caller
    	// gets no sign of whether the notification appeared.
    	try
    	{
	    	String ns = Context.NOTIFICATION_SERVICE;
	    	NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
	    	
	    	String notificationTitle = getMessageContentFromResource(
	    			context, R.string.statusbarnotification_token_expired_facebook_title);
	    	
	    	int icon = R.drawable.icon;
	    	CharSequence tickerText = notificationTitle;
	    	long when = System.currentTimeMillis();
			
	    	Notification notification = new Notification(icon, tickerText, when);
	
			CharSequence contentTitle = notificationTitle;
			CharSequence contentText = getMessageContentFromResource(
	    			context, R.string.statusbarnotification_token_expired_facebook_content);
			
			// Tapping the notification starts FacebookLogInHelperActivity with the Login action
			// and a boolean extra marking that the login began from this expired-token
			// notification.
			Intent notificationIntent = new Intent(context, FacebookLogInHelperActivity.class);
			notificationIntent.setAction(FacebookLogInHelperActivity.FacebookAction.Login.toString());
			notificationIntent.putExtra("KEY_INTENT_FACEBOOK_LOGIN_FROM_EXPIRED_NOTIFICATION", 
					true);
			
			// Request code 0 and flags 0 are the same as in the Twitter notification; the two
			// PendingIntents stay distinct because their intents target different activity
			// classes.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
	
			// Posting under a fixed ID replaces any earlier Facebook expiry notification instead
			// of adding a second one; passing the same ID to CancelNotification removes it.
			mNotificationManager.notify(BlingBoardAppSettings.USER_NOTIFICATION_TOKEN_EPIRED_FACEBOOK, notification);
    	}
    	catch(Exception e){}
	}	

	public static void notifyTwitterTokenExpired(Context context)
	{
    	try
    	{
	    	String ns = Context.NOTIFICATION_SERVICE;
	    	NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
	    	
	    	String notificationTitle = getMessageContentFromResource(
	    			context, R.string.statusbarnotification_token_expired_twitter_title);
	    	String notificationContent = getMessageContentFromResource(
	    			context, R.string.statusbarnotification_token_expired_twitter_content);
	    	
			int icon = R.drawable.icon;
			CharSequence tickerText = notificationTitle;
			long when = System.currentTimeMillis();
	
			Notification notification = new Notification(icon, tickerText, when);
	
			CharSequence contentTitle = notificationTitle;
			CharSequence contentText = notificationContent;
			
			// Unlike the Facebook version, this intent carries only the Login action and no extra.
			Intent notificationIntent = new Intent(context, TwitterLogInHelperActivity.class);
			notificationIntent.setAction(TwitterLogInHelperActivity.TwitterAction.Login.toString());
			
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
	
			// Same fixed-ID rule: a repeat call replaces the Twitter notification already shown.
			mNotificationManager.notify(BlingBoardAppSettings.USER_NOTIFICATION_TOKEN_EPIRED_TWITTER, notification);
    	}
    	catch(Exception e){}    	
	}	
	
	/**
	 * There is no try block here, unlike the notify methods, so a failure reaches the caller;
	 * cancelling an ID that has nothing posted has no effect.
	 */
	public static void CancelNotification(Context context, int id)
	{
    	String ns = Context.NOTIFICATION_SERVICE;
    	
    	NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
    	mNotificationManager.cancel(id);
	}	
	
	private static String getMessageContentFromResource(Context context, int resourceID)
	{
		// Resources.getString throws Resources.NotFoundException for an ID that does not exist.
		return context.getResources().getString(resourceID);
	}
}
