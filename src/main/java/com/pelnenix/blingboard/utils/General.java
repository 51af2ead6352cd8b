package com.pelnenix.blingboard.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.Time;

import com.pelnenix.blingboard.facebook.FacebookPostType;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Static class for general purpose
 * 
 */
public class General {

	public static final String DATE_FORMAT_ISO8601_NOMS = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	/**
	 * Matching ignores case, "photo" maps to Picture, and any unrecognised type falls back to
	 * General. A null postType throws NullPointerException.
	 */
	public static FacebookPostType getFacebookPostType(String postType) {
		FacebookPostType ret = postType.toLowerCase().equals("video") ? FacebookPostType.Video
				: postType.toLowerCase().equals("photo") ? FacebookPostType.Picture
						: postType.toLowerCase().equals("link") ? FacebookPostType.Link
								: postType.toLowerCase().equals("status") ? FacebookPostType.Status
										: postType.toLowerCase().equals("checkin") ? FacebookPostType.CheckIn
												: FacebookPostType.General;
		return ret;
	}

	/**
	 * String for standard date
	 * 
	 */
	public static String getDateString(Context context, Date date) {
		return getDateString(context, date, false);
	}

	/**
	 * String for standard date with/without day of week
	 * 
	 */
	public static String getDateString(Context context, Date date, boolean withDayOfTheWeek) {

		String ret = "";
		// The pattern follows the device's date format setting, so day, month and year order
		// varies by locale and user choice.
		java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		if (!withDayOfTheWeek)
			ret = dateFormat.format(date);
		else {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);

			int dow = cal.get(Calendar.DAY_OF_WEEK);
			String dayOfTheWeek = "";

			switch (dow) {
			case Calendar.SUNDAY:
				dayOfTheWeek = "Sunday";
				break;
			case Calendar.MONDAY:
				dayOfTheWeek = "Monday";
				break;
			case Calendar.TUESDAY:
				dayOfTheWeek = "Tuesday";
				break;
			case Calendar.WEDNESDAY:
				dayOfTheWeek = "Wednesday";
				break;
			case Calendar.THURSDAY:
				dayOfTheWeek = "Thursday";
				break;
			case Calendar.FRIDAY:
				dayOfTheWeek = "Friday";
				break;
			case Calendar.SATURDAY:
				dayOfTheWeek = "Saturday";
				break;
			}

			// Day names are fixed English strings whatever the locale, e.g. "Monday " followed by
			// the localised date.
			ret = dayOfTheWeek + " " + dateFormat.format(date);
		}

		return ret;
	}

	/**
	 * String for standard time
	 * 
	 */
	public static String getTimeString(Context context, Time time, String timeFormatString) {
		// A null or empty format uses the fallback pattern, the hour (1-12) and minute in Time's
		// strftime codes. The context argument is not used.
		return (timeFormatString == null || timeFormatString.equals("")) ? time.format("%I:%M") : time
				.format(timeFormatString);
	}

	/**
	 * String for standard time
	 * 
	 */
	public static String getTimeString(Context context, Date date) {
		// Follows the device's 12/24-hour setting.
		return android.text.format.DateFormat.getTimeFormat(context).format(date);
	}

	/**
	 * Short date (only time or short format date)
	 * 
	 */
	public static String getDateStringForDisplay(Context context, Date date) {

		Date today = new Date();
		Calendar cal = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		cal.setTime(today);
		cal2.setTime(date);

		// is today?
		if (cal.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
				&& cal.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR))
			return getTimeString(context, date);
		else
			return getShortDate(date);
	}

	/**
	 * Short date
	 * 
	 */
	public static String getShortDate(Date date) {
		// A new formatter per call, since SimpleDateFormat instances are not thread-safe. "MMM dd"
		// uses the default locale's month abbreviation, e.g. "Mar 05".
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd");
		return sdf.format(date);
	}

	/**
	 * Converts date to "how long ago" format
	 * 
	 */
	public static String getFriendlyTime(Date targetTime) {

		// Units are tried largest first and integer division truncates. For example, 90,000 ms
		// gives "1m" and 26 hours gives "1d".
		long diff = new Date().getTime() - targetTime.getTime();

		long diffSeconds = diff / 1000;
		long diffMinutes = diff / (60 * 1000);
		long diffHours = diff / (60 * 60 * 1000);
		// 24*60*60*1000 = 86,400,000, which still fits in an int before being widened.
		long diffDays = diff / (24 * 60 * 60 * 1000);

		String ret = "";

		if (diffDays > 0)
			ret = String.valueOf(diffDays) + "d";
		else if (diffHours > 0)
			ret = String.valueOf(diffHours) + "h";
		else if (diffMinutes > 0)
			ret = String.valueOf(diffMinutes) + "m";
		else
			ret = String.valueOf(diffSeconds) + "s";

		return ret;
	}

	/**
	 * Parses date in UTC format
	 * 
	 * @param dateString
	 *            date to be parsed
	 * @return parsed date object or null if parsing failed
	 */
	public static Date parseAtomDate(String dateString) {

		// The pattern has a literal 'Z' and no milliseconds, so "2012-03-05T10:20:30Z" parses but
		// a string with fractional seconds does not. The 'Z' means UTC, so the time is read in UTC.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_ISO8601_NOMS);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = null;
		try {
			// A ParseException leaves date null. A null dateString is not caught here.
			date = sdf.parse(dateString);
		} catch (ParseException ex) {
		}

		return date;
	}

	/**
	 * Returns whether the network connection is available or not.
	 * 
	 * @param context
	 * 
	 * @return connection is online
	 */
	public static boolean isOnline(Context context) {

		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		// A connection still being set up already counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting())
			return true;
		return false;
	}

	/**
	 * Returns whether WiFi connection is available or not.
	 * 
	 * @param context
	 * 
	 * @return connection is online
	 */
	public static boolean isOnlineWIFI(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Checks only the Wi-Fi network and needs it fully connected, which is stricter than
		// isOnline.
		NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Get file content from assets.
	 * 
	 * @param context
	 * @param fileName
	 * @return file content
	 */
	public static String getFileContentFromAssets(Context context, String fileName) {

		try {
			InputStream is = context.getAssets().open(fileName);
			int size = is.available();

			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			return new String(buffer);

		} catch (IOException ex) {
		} catch (Exception ex) {
		}

		// Every failure yields an empty string, so callers cannot tell a missing asset from an
		// empty one.
		return "";
	}

	/**
	 * Update number of active accounts
	 * 
	 */
	public static int updateTotalActiveAccounts(Context context) {

		SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(context);
		SharedPreferences.Editor settingsEdit = settings.edit();

		boolean facebookConnected = settings.getBoolean(
				"KEY_SHARED_PREFS_FACEBOOK_IS_CONNECTED", false);
		boolean twitterConnected = settings.getBoolean("connected",
				false);
		boolean gmailConnected = settings.getBoolean("KEY_SHARED_PREFS_GMAIL_IS_CONNECTED",
				false);

		// The count starts at 2 and adds one per connected account, so the result ranges from 2 to
		// 5.
		int total = 2;
		total += facebookConnected ? 1 : 0;
		total += twitterConnected ? 1 : 0;
		total += gmailConnected ? 1 : 0;

		settingsEdit.putInt("KEY_SHARED_PREFS_TOTAL_ACTIVE_ACCOUNTS", total);
		// commit writes synchronously, so the stored total is persisted before it is returned.
		settingsEdit.commit();

		return total;
	}

	/**
	 * Whether to show Rate App dialog
	 * 
	 */
	public static boolean showRateApp(Context context) {

		// Any exception while reading or writing preferences ends in false, so no dialog is shown.
		try {
			final int DAYS_UNTIL_PROMPT = 3;
			// Declared long so DAYS_UNTIL_PROMPT * MILISECS_DAY is computed in long arithmetic: 3
			// days = 259,200,000 ms.
			final long MILISECS_DAY = 24 * 60 * 60 * 1000;

			SharedPreferences prefs = context
					.getSharedPreferences("KEY_RATE_APP_SHARED_PREFERENCES", Context.MODE_PRIVATE);
			boolean isDontShowAgain = prefs.getBoolean(
					"KEY_RATE_APP_SHARED_PREFERENCES_DONT_SHOW_AGAIN", false);

			// Once the flag is set, the counter below stops being incremented.
			if (isDontShowAgain)
				return false;

			SharedPreferences.Editor editor = prefs.edit();

			// Increment launch counter
			long launch_count = prefs.getLong(
					"KEY_RATE_APP_SHARED_PREFERENCES_WIDGET_REFRESH_COUNT", 0)
					+ 1;
			editor.putLong("KEY_RATE_APP_SHARED_PREFERENCES_WIDGET_REFRESH_COUNT", launch_count);
			// The counter is incremented on every call, including calls that return false.
			editor.commit();

			// Get date of first launch
			long date_firstLaunch = prefs.getLong("KEY_RATE_APP_SHARED_PREFERENCES_FIRST_LAUNCH",
					0);

			if (launch_count >= 1) {

				// Wait at least n days before opening
				if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * MILISECS_DAY))
					return true;
			}
		} catch (Exception ex) {
		}

		return false;
	}

	/**
	 * Store the current time as the date of first launch
	 * 
	 */
	public static void updateDateFirstLaunch(Context context) {

		// Uses the same preferences file as showRateApp. Calling this again restarts the waiting
		// period.
		SharedPreferences prefs = context.getSharedPreferences(
				"KEY_RATE_APP_SHARED_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		long date_firstLaunch = System.currentTimeMillis();
		editor.putLong("KEY_RATE_APP_SHARED_PREFERENCES_FIRST_LAUNCH", date_firstLaunch);
		editor.commit();
	}
}
