/*
 * Builds ready-to-start Intents for replying to or opening missed calls, text messages, feed
 * posts, tweets and mail, plus dialer, alarm and rate-app screens. Almost every intent gets
 * FLAG_ACTIVITY_NEW_TASK, so it can be started from a non-activity context such as a service or
 * widget. App-specific intents are checked first, through isCallable or getLaunchIntentForPackage.
 * When the check fails, some builders fall back to a web or generic intent and the others return
 * null, so callers must allow for null. No state is kept, and the PackageManager is queried on
 * every call.
 */
package com.pelnenix.blingboard.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.pelnenix.blingboard.dataetities.FacebookFeedItem;
import com.pelnenix.blingboard.dataetities.MissedCallDetailItem;
import com.pelnenix.blingboard.dataetities.SMSDetailItem;
import com.pelnenix.blingboard.dataetities.TwitterFeedItem;
import com.pelnenix.blingboard.facebook.FacebookPostType;

import java.util.List;

/**
 * Static class that returns intents for various actions.
 * 
 */
public class IntentsHelper {

	/**
	 * ACTION_CALL places the call at once, while getDialerIntent uses ACTION_VIEW on a tel: URI
	 * and only opens the dialer.
	 */
	public static Intent getMissedCallReplyIntent(MissedCallDetailItem missedCallItem) {

		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse("tel:" + missedCallItem.FromNumber));

		return intent;
	}

	/**
	 * Has no data URI, only the call-log MIME type, so it opens the call log list instead of a
	 * single entry.
	 */
	public static Intent getMissedCallEmptyReplyIntent() {

		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setType(android.provider.CallLog.Calls.CONTENT_TYPE);

		return intent;
	}

	/**
	 * Opens a message thread addressed to FromNumber, which is appended to the sms: scheme as it
	 * stands.
	 */
	public static Intent getSMSReplyIntent(SMSDetailItem smsDetailItem) {
		Intent sendIntent = new Intent(android.content.Intent.ACTION_VIEW);
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sendIntent.setData(Uri.parse("sms:" + smsDetailItem.FromNumber));

		return sendIntent;
	}

	/**
	 * Returns the launcher intent of the default handler for a bare sms: URI, or null when nothing
	 * handles sms: (see getDefaultIntentForIntent).
	 */
	public static Intent getSMSEmptyReplyIntent(Context context) {
		Intent intentForUri = new Intent(android.content.Intent.ACTION_VIEW);
		intentForUri.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentForUri.setData(Uri.parse("sms:"));

		return getDefaultIntentForIntent(intentForUri, context);
	}

	public static Intent getFacebookReplyIntent(Context context, FacebookFeedItem facebookFeedItem) {

		String facebookUrl = "fb://post/" + facebookFeedItem.PostID + "?owner="
				+ facebookFeedItem.UserId;
		Intent sendIntent = null;

		if (facebookFeedItem.Attachment == null && facebookFeedItem.FeedContent.length() == 0) {
			sendIntent = getFacebookUserProfileIntent(context, facebookFeedItem);
		} else {
			sendIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(facebookUrl));
			sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			boolean callable = IntentsHelper.isCallable(context, sendIntent);
			if (!callable) { // app is not installed
				sendIntent = null;
			}
		}

		return sendIntent;
	}

	/**
	 * The wall URI is built from FacebookUserID, not from the UserId used as the post owner.
	 * Returns null when no activity handles the URI.
	 */
	public static Intent getFacebookUserProfileIntent(Context context, FacebookFeedItem facebookFeedItem) {

		Intent sendIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("fb://profile/"
				+ facebookFeedItem.FacebookUserID + "/wall"));
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		boolean callable = IntentsHelper.isCallable(context, sendIntent);
		if (!callable) { // app is not installed
			sendIntent = null;
		}

		return sendIntent;
	}

	/**
	 * Never returns null: when the package has no launch intent, it falls back to viewing the web
	 * address.
	 */
	public static Intent getGmailReplyIntent(Context context) {
		String gmailPackage = "com.google.android.gm";

		Intent intent = getLaunchIntentForPackage(context, gmailPackage);
		if (intent == null) {

			Intent intentForUri = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.gmail.com"));
			intentForUri.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent = intentForUri;
		}

		return intent;
	}

	/**
	 * Builds two intents for the same TweetUrl, one pinned to the app package and one left open.
	 * The pinned one is returned only when it resolves. Otherwise the unpinned one lets whatever
	 * handles the URL, usually a browser, open it. Never null.
	 */
	public static Intent getTwitterReplyIntent(Context context, TwitterFeedItem twitterFeedItem) {

		Intent intentForUri = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse(twitterFeedItem.TweetUrl));
		intentForUri.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Intent sendIntent = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse(twitterFeedItem.TweetUrl));
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sendIntent.setPackage("com.twitter.android");

		boolean callable = IntentsHelper.isCallable(context, sendIntent);
		if (!callable) { // app is not installed
			sendIntent = intentForUri;
		}

		return sendIntent;
	}

	public static Intent getTwitterUserProfileIntent(Context context, TwitterFeedItem twitterFeedItem) {

		// The profile URL is the site address plus a hash-bang path ending in UserNickName.
		String twitterLink = "http://twitter.com/#!/" + twitterFeedItem.UserNickName;

		Intent intentForUri = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(twitterLink));
		intentForUri.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Intent sendIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(twitterLink));
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sendIntent.setPackage("com.twitter.android");

		boolean callable = IntentsHelper.isCallable(context, sendIntent);
		if (!callable) { // app is not installed
			sendIntent = intentForUri;
		}

		return sendIntent;
	}

	/**
	 * Decision trace: a "video" or "link" post with an attachment opens the attachment's Link, or
	 * its Source when Link is empty. An attachment of any other type opens the post URI. No
	 * attachment and empty content opens the profile intent. No attachment but some content opens
	 * the post URI. The result is null whenever nothing resolves.
	 */
	public static Intent getFacebookBoxClickIntent(FacebookFeedItem post, Context context) {

		String url = "";
		Intent sendIntent = null;

		if (post.Attachment != null) {
			url = post.Attachment.Link;

			// getFacebookPostType lowercases its input, so "Video" or "LINK" also take this
			// branch.
			if (General.getFacebookPostType(post.PostType) == FacebookPostType.Video
					|| General.getFacebookPostType(post.PostType) == FacebookPostType.Link) {

				url = post.Attachment.Link;
				if (url.length() == 0) // fall back to the attachment source
					url = post.Attachment.Source;

			} else {
				url = "fb://post/" + post.PostID + "?owner=" + post.UserId;
			}
		} else if (post.FeedContent.length() == 0) { // no attachment and no content then open user
														// profile page

			sendIntent = IntentsHelper.getFacebookUserProfileIntent(context, post);
			// Returns early because the profile builder already did its own isCallable check and
			// may itself return null.
			return sendIntent;

		} else
			url = "fb://post/" + post.PostID + "?owner=" + post.UserId;

		sendIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		boolean callable = IntentsHelper.isCallable(context, sendIntent);
		if (!callable) { // app is not installed
			sendIntent = null;
		}

		return sendIntent;
	}

	/**
	 * Same fallback pattern as getGmailReplyIntent: the installed app's launcher, otherwise the
	 * website. Never null.
	 */
	public static Intent getFacebookEmptyReplyIntent(Context context) {
		String facebookPackage = "com.facebook.katana";

		Intent intent = getLaunchIntentForPackage(context, facebookPackage);
		if (intent == null) {

			Intent intentForUri = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com"));
			intentForUri.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent = intentForUri;
		}

		return intent;
	}

	public static Intent getTwitterEmptyReplyIntent(Context context) {
		String twitterPackage = "com.twitter.android";

		Intent intent = getLaunchIntentForPackage(context, twitterPackage);

		if (intent == null) {

			Intent intentForUri = new Intent(android.content.Intent.ACTION_VIEW, Uri
					.parse("http://www.twitter.com"));
			intentForUri.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent = intentForUri;
		}

		return intent;
	}

	/**
	 * When the tweet has URL entities, the first one is opened with no package set, so the system
	 * picks the handler. Otherwise TweetUrl is opened, pinned to the app only if it is installed.
	 * A null or empty UrlEntities array counts as none. Never returns null.
	 */
	public static Intent getTwitterBoxClickIntent(Context context, TwitterFeedItem tweet) {

		String url = "";
		boolean openInBrowser;

		if (tweet.UrlEntities != null && tweet.UrlEntities.length > 0) {
			url = tweet.UrlEntities[0];
			openInBrowser = true;
		} else {
			openInBrowser = false;
			url = tweet.TweetUrl;
		}

		Intent intentForUri = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
		intentForUri.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (!openInBrowser) {

			String twitterPackage = "com.twitter.android";
			// The launch intent serves only as a presence test and is then discarded.
			Intent twitterLaunchIntent = getLaunchIntentForPackage(context, twitterPackage);

			if (twitterLaunchIntent != null) {
				intentForUri.setPackage("com.twitter.android");
			}
		}

		return intentForUri;
	}

	/**
	 * A tel: URI with no number opens an empty dialer and places no call.
	 */
	public static Intent getDialerIntent() {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse("tel:"));

		return intent;
	}

	// --- private methods --

	/**
	 * Do we know what to do with this URI?
	 */
	private static boolean isCallable(Context context, Intent intent) {
		// MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the set
		// startActivity considers for implicit intents.
		List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list != null && list.size() > 0;
	}

	/**
	 * When the resolved package is "android", the system chooser matched, so the original intent
	 * is kept. Otherwise the default app's launcher screen is returned. Returns null when nothing
	 * resolves or the default app has no launcher screen.
	 */
	private static Intent getDefaultIntentForIntent(Intent intentForUri, Context context) {

		Intent intent = intentForUri;

		PackageManager packageManager = context.getPackageManager();
		ResolveInfo resolveInfo = packageManager.resolveActivity(intentForUri, 0);
		if (resolveInfo != null) {
			if (!resolveInfo.activityInfo.packageName.equalsIgnoreCase("android")) {
				// The launcher intent carries none of the original action or data, so the caller's
				// URI is not passed to the app.
				intent = packageManager.getLaunchIntentForPackage(resolveInfo.activityInfo.packageName);
				// Null when the default app has no launcher screen.
				if (intent != null) {
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
				}
			}
		} else
			intent = null;

		return intent;
	}

	/**
	 * Returns null both when the package has no launch intent and when the lookup throws, so
	 * callers can treat null as "not available".
	 */
	private static Intent getLaunchIntentForPackage(Context context, String packageName) {

		Intent intent = null;
		PackageManager packageManager = context.getPackageManager();

		try {
			intent = packageManager.getLaunchIntentForPackage(packageName);
		} catch (Exception ex) {
			intent = null;
		}

		if (intent != null) {

			// setFlags replaces any flags the PackageManager put on the intent with NEW_TASK
			// alone.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
		}

		return intent;
	}

	/**
	 * Resolves the default handler for ACTION_SET_ALARM. The result is that app's launcher screen,
	 * or the original intent when the chooser matched, or null when no app handles alarms.
	 */
	public static Intent getAlarmClockIntent(Context context) {

		Intent intent = new Intent(android.provider.AlarmClock.ACTION_SET_ALARM);
		Intent intentForUri = getDefaultIntentForIntent(intent, context);

		if (intentForUri != null)
			intentForUri.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		else
			intentForUri = null;

		return intentForUri;
	}

	/**
	 * Has no NEW_TASK flag, so it must be started from an activity.
	 * getRateAppPopupActivityIntentForService adds the flag for other contexts.
	 */
	public static Intent getRateAppPopupActivityIntent(Context context) {

		return new Intent(context, com.pelnenix.blingboard.RateAppPopup.class);
	}

	/**
	 * Get intent for Rate App popup to be used in Service
	 * 
	 * @param context
	 */
	public static Intent getRateAppPopupActivityIntentForService(Context context) {

		Intent intent = new Intent(context, com.pelnenix.blingboard.RateAppPopup.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * Intent for Rate App in Market
	 * 
	 * @param context
	 */
	public static Intent getRateAppMarketActivityIntent(Context context) {

		Intent rateAppIntent = new Intent(Intent.ACTION_VIEW);
		// Uses the market: scheme with the app's own package id, which an app-store app resolves
		// to its listing page.
		Uri rateAppUri = Uri.parse("market://details?id=com.pelnenix.blingboard");
		rateAppIntent.setData(rateAppUri);
		rateAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		return rateAppIntent;
	}

}
