/*
 * Runs the app's background work, chosen by the action string of each start intent, which onStart
 * matches to a WorkerServiceActions constant and dispatches. A refresh starts a one-shot fetch
 * through a per-source receiver object stored in a field. When an intent with that source's
 * Received action arrives, the result goes to BlingBoardWidgetService, the field is cleared and
 * stopService is tried again. stopService sends refresh.completed and stops the service only once
 * all three receiver fields are null, so those fields keep the service alive while any fetch is
 * pending. Alarm methods schedule PendingIntents back to this service, and the cancel methods
 * rebuild identical intents so that they match.
 */
package com.pelnenix.blingboard.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;

import com.pelnenix.blingboard.BlingBoardAppSettings;
import com.pelnenix.blingboard.NotificationsManager;
import com.pelnenix.blingboard.clock.TimeReceiver;
import com.pelnenix.blingboard.facebook.FacebookReceiver;
import com.pelnenix.blingboard.facebook.FacebookSettings;
import com.pelnenix.blingboard.gmail.GmailReceiver;
import com.pelnenix.blingboard.gmail.GmailSettings;
import com.pelnenix.blingboard.twitter.TwitterReceiver;
import com.pelnenix.blingboard.twitter.TwitterSetupActivity;
import com.pelnenix.blingboard.utils.General;
import com.pelnenix.blingboard.utils.Logger;
import com.pelnenix.blingboard.utils.SharedPreferencesHelper;

import java.util.Calendar;

public class WorkerService extends Service{


	NotificationsManager notificationsManager = null;
	/**
	 * Non-null while a Twitter fetch is pending; stopService will not end the service until
	 * receivedTwitter clears it. The Facebook and Gmail fields below follow the same rule.
	 */
	TwitterReceiver twitterReceiver = null;
	FacebookReceiver facebookReceiver = null;
	GmailReceiver gmailReceiver = null;
	/**
	 * Set only by refreshAll and never reset here, so later intents handled by the same instance
	 * also see true. This affects whether a source with no connected account stops the service,
	 * and whether startWidgetService passes on the network-error flag.
	 */
	boolean isRefreshAll=false;
	/** The clock receiver registerClock put on the application context. */
	private static TimeReceiver clockReceiver = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Each constant's name is the action string the service expects, matched case-sensitively by
	 * valueOf. Names such as unRegisterGmailAlarmManager must therefore be sent with exactly this
	 * spelling.
	 */
	public enum WorkerServiceActions {
		RefreshAll,
		RefreshGmail,
		RefreshFacebook,
		RefreshTwitter,
		ReceivedGmail,
		ReceivedFacebook,
		ReceivedTwitter,
		RegisterGmailAlaramManager,
		RegisterFacebookAlaramManager,
		RegisterTwitterAlaramManager,
		RegisterAllAlaramManagers,
		UnRegisterAllAlaramManagers,
		unRegisterGmailAlarmManager,
		unRegisterTwitterAlarmManager,
		unRegisterFacebookAlarmManager,
		RegisterTimerReceiver,
		unRegisterTimerReceiver,
		None,
	}
	
	
	@Override
	public void onStart(Intent intent, int startId) {
		try {
			

			Logger.setContext(this.getApplicationContext());
		
			String workerActionsValue = intent.getAction();
			
			WorkerServiceActions workerAction = WorkerServiceActions.None;
			// A null action stays None and reaches the default case. A non-null string that is no
			// constant name makes valueOf throw IllegalArgumentException, which the catch below
			// logs before it ends the service.
			if (workerActionsValue != null) {
				workerAction = WorkerServiceActions.valueOf(workerActionsValue);
			}
			switch (workerAction) {
			
			case RefreshAll:
				refreshAll();
				break;
				
			case RefreshGmail:
				refreshGmail();
				break;
				
			case RefreshFacebook:
				refreshFacebook();
				break;
				
			case RefreshTwitter:
				refreshTwitter();
				break;
				
			case ReceivedGmail:
				receivedGmail(intent);
				break;
				
			case ReceivedFacebook:
				receivedFacebook(intent);
				break;
				
			case ReceivedTwitter:
				receivedTwitter(intent);
				break;				
				
			case RegisterGmailAlaramManager:
				registerGmailAlarmManager(true);
				break;			
				
			case RegisterFacebookAlaramManager:
				registerFacebookAlarmManager(true);
				break;	
				
			case RegisterTwitterAlaramManager:
				registerTwitterAlarmManager(true);
				break;
				
			case RegisterAllAlaramManagers:
				registerAllAlarmManagers(true);
				break;	
				
			case UnRegisterAllAlaramManagers:
				unRegisterAllAlaramManagers(true);
				break;	
				
				
		    case unRegisterGmailAlarmManager:
				unRegisterGmailAlarmManager(true);
				break;	
							
		    case unRegisterTwitterAlarmManager:
				unRegisterTwitterAlarmManager(true);
				break;	
				
		    case unRegisterFacebookAlarmManager:
				unRegisterFacebookAlarmManager(true);
				break;	
				
		    case RegisterTimerReceiver:
				registerClock(this.getApplicationContext(), true);
				break;	

		    case unRegisterTimerReceiver:
		    	unRegisterClock(this.getApplicationContext(), true);
				break;	
				
				
			// Every constant except None has its own case, so only a null action, which maps to
			// None, ends up here.
			default:
				stopService();
				break;
			}
		} catch (Exception ex) {
			Logger.getInstance(this.getApplicationContext()).Log(ex,"WorkerService OnStart");
			stopService();
		}
	}

	
	/**
	 * Runs only when online and the stored Gmail connected flag is true. An existing receiver is
	 * reused, so a second refresh while one is pending fetches again through the same object.
	 */
	private void refreshGmail() {
		
		//Refreshes gmail

		if (General.isOnline(this.getApplicationContext())) {
			boolean isGmailConnected = SharedPreferencesHelper
					.getSharedPreferences(this.getApplicationContext())
					.getBoolean("KEY_SHARED_PREFS_GMAIL_IS_CONNECTED",
							false);
			if (isGmailConnected) {
				if (gmailReceiver == null)
					gmailReceiver = new GmailReceiver(-1L, this.getBaseContext());
				gmailReceiver.getGmailInboxOnce();
			} else if (!isRefreshAll) {
				// Nothing to fetch; refreshAll ends the service itself once all three are asked.
				stopService();
			}
		} else {
			// Offline: stopService still waits for any fetch from another source that is pending.
			stopService();
		}
	}

	private void refreshFacebook() {
		//Refreshes Facebook
		if (General.isOnline(this.getApplicationContext())) {
			boolean isFacebookConnected = SharedPreferencesHelper
					.getSharedPreferences(this.getApplicationContext())
					.getBoolean(
							"KEY_SHARED_PREFS_FACEBOOK_IS_CONNECTED",
							false);
			if (isFacebookConnected) {
				if (facebookReceiver == null)
					facebookReceiver = new FacebookReceiver(
							this.getBaseContext());
				facebookReceiver.getFacebookPostsOnce();
			} else if (!isRefreshAll) {
				stopService();
			}
		} else {
			stopService();
		}
	}

	private void refreshTwitter() {
		//Refreshes Twitter
		if (General.isOnline(this.getApplicationContext())) {
			// Twitter's connection state is read from the key connected, the same key
			// registerTwitterAlarmManager checks.
			boolean isTwitterConnected = SharedPreferencesHelper
					.getSharedPreferences(this.getApplicationContext())
					.getBoolean("connected",
							false);
			if (isTwitterConnected) {
				if (twitterReceiver == null)
					twitterReceiver = new TwitterReceiver(
							this.getBaseContext());
				twitterReceiver.getTwitterStatusesOnce();
			} else if (!isRefreshAll) {
				stopService();
			}
		} else {
			stopService();
		}
	}

	/**
	 * The three refreshes run in sequence on the calling thread. When offline, each of them
	 * reaches stopService, as does the final call, so the completed broadcast can go out more than
	 * once.
	 */
	private void refreshAll() {
		//Refreshes all service (Gmail\Facebook\Twitter)
		isRefreshAll=true;
		refreshGmail();
		refreshFacebook();
		refreshTwitter();
		// Online with no account connected no fetch starts; this ends the service and sends
		// refresh.completed (it waits while any fetch is pending).
		stopService();
	}

	private void receivedGmail(Intent intent) {
		Logger.getInstance(this.getApplicationContext()).Log("WorkerService:receivedGmail");
		// The widget is notified before the field is cleared, and startWidgetService reads
		// isRefreshAll to decide whether to pass on the network error. Clearing the field lets
		// stopService end the service once the other sources have reported.
		startWidgetService(
				WorkerServiceActions.ReceivedGmail,
				intent);
		gmailReceiver=null;
		stopService();
	}

	private void receivedFacebook(Intent intent) {
		Logger.getInstance(this.getApplicationContext()).Log("WorkerService:receivedFacebook");
		startWidgetService(
				WorkerServiceActions.ReceivedFacebook,
				intent);
		facebookReceiver=null;
		stopService();
	}

	private void receivedTwitter(Intent intent) {
		Logger.getInstance(this.getApplicationContext()).Log("WorkerService:receivedTwitter");
		startWidgetService(
				WorkerServiceActions.ReceivedTwitter,
				intent);
		twitterReceiver=null;
		stopService();
	}

	/**
	 * Auto-refresh defaults to on, and the connected flag defaults to off. The alarm is scheduled
	 * only when both are true, and any exception ends the attempt without scheduling. The
	 * stopService argument lets registerAllAlarmManagers defer stopping until all three sources
	 * are done.
	 */
	private void registerGmailAlarmManager(boolean stopService){
		
		try {
			SharedPreferences settings = SharedPreferencesHelper
					.getSharedPreferences(this.getApplicationContext());
			boolean autoRefresh = settings.getBoolean(
					"KEY_SHARED_PREFS_AUTO_REFRESH_ENABLED_GMAIL",
					true);

			boolean isGmailConnected = settings.getBoolean(
					"KEY_SHARED_PREFS_GMAIL_IS_CONNECTED", false);

			if (isGmailConnected && autoRefresh) {
				// Enable auto - refresh
				long currentRefreshInterval = settings.getLong(
						"KEY_SHARED_PREFS_REFRESH_INTERVAL_GMAIL",
						GmailSettings.defaultRefreshInterval);

				// Add to the alarm manager
				Intent gmailRefreshIntent = new Intent(this.getBaseContext(),
						WorkerService.class);
				// The action and data are both set to RefreshGmail, and request code 1 is used.
				// unRegisterGmailAlarmManager builds the same action, data, component and code, so
				// its PendingIntent matches this one for cancel.
				gmailRefreshIntent.setAction(WorkerServiceActions.RefreshGmail
						.toString());
				gmailRefreshIntent.setData(Uri
						.parse(WorkerServiceActions.RefreshGmail.toString()));
				PendingIntent gmailRefreshPendingIntent = PendingIntent
						.getService(this.getApplicationContext(), 1,
								gmailRefreshIntent, 0);

				AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				calendar.add(Calendar.SECOND, 10);

				// The first trigger is 10 seconds from now.
				alarmManager.set(AlarmManager.RTC_WAKEUP,
						calendar.getTimeInMillis(), gmailRefreshPendingIntent);
				// Because it uses the same PendingIntent, this repeating alarm replaces the
				// one-shot alarm just set. The interval is in milliseconds; for example, a stored
				// 900000 fires roughly every 15 minutes, starting about 10 seconds from now.
				alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
						calendar.getTimeInMillis(), currentRefreshInterval,
						gmailRefreshPendingIntent);
			}
		} catch (Exception ex) {
		}

		if (stopService)
			stopService();
	}
	
	private void registerFacebookAlarmManager(boolean stopService) {

		try {
			SharedPreferences settings = SharedPreferencesHelper
					.getSharedPreferences(this.getApplicationContext());

			boolean autoRefresh = settings
					.getBoolean(
							"KEY_SHARED_PREFS_AUTO_REFRESH_ENABLED_FACEBOOK",
							true);

			boolean isFacebookConnected = settings
					.getBoolean(
							"KEY_SHARED_PREFS_FACEBOOK_IS_CONNECTED",
							false);

			// Same scheme as Gmail, with request code 2 and RefreshFacebook as the action and
			// data.
			if (isFacebookConnected && autoRefresh) {
				// Enable auto - refresh
				long currentRefreshInterval = settings
						.getLong(
								"KEY_SHARED_PREFS_REFRESH_INTERVAL_FACEBOOK",
								FacebookSettings.defaultRefreshInterval);

				// Add to the alarm manager
				Intent facebookRefreshIntent = new Intent(this.getBaseContext(),
						WorkerService.class);
				facebookRefreshIntent
						.setAction(WorkerServiceActions.RefreshFacebook
								.toString());
				facebookRefreshIntent.setData(Uri
						.parse(WorkerServiceActions.RefreshFacebook.toString()));
				PendingIntent facebookRefreshPendingIntent = PendingIntent
						.getService(this.getBaseContext(), 2,
								facebookRefreshIntent, 0);

				AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				calendar.add(Calendar.SECOND, 10);

				alarmManager.set(AlarmManager.RTC_WAKEUP,
						calendar.getTimeInMillis(),
						facebookRefreshPendingIntent);
				alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
						calendar.getTimeInMillis(), currentRefreshInterval,
						facebookRefreshPendingIntent);
			}
		} catch (Exception ex) {
			Logger.getInstance(this.getApplicationContext()).Log(ex,"WorkerService onStart");
		}
		if (stopService)
			stopService();
	}
	
	private void registerTwitterAlarmManager(boolean stopService) {
		
		try {
			SharedPreferences settings = SharedPreferencesHelper
					.getSharedPreferences(this.getApplicationContext());

			boolean autoRefresh = settings
					.getBoolean(
							"KEY_SHARED_PREFS_AUTO_REFRESH_ENABLED_TWITTER",
							true);

			boolean isTwitterConnected = settings
					.getBoolean(
							"connected",
							false);

			// Same scheme as Gmail, with request code 3 and RefreshTwitter as the action and data.
			if (isTwitterConnected && autoRefresh) {
				// Enable auto - refresh
				long currentRefreshInterval = settings
						.getLong(
								"KEY_SHARED_PREFS_REFRESH_INTERVAL_TWITTER",
								TwitterSetupActivity.defaultRefreshInterval);

				// Add to the alarm manager
				Intent twitterRefreshIntent = new Intent(this.getBaseContext(),
						WorkerService.class);
				twitterRefreshIntent
						.setAction(WorkerServiceActions.RefreshTwitter
								.toString());
				twitterRefreshIntent.setData(Uri
						.parse(WorkerServiceActions.RefreshTwitter.toString()));
				PendingIntent twitterRefreshPendingIntent = PendingIntent
						.getService(this.getBaseContext(), 3,
								twitterRefreshIntent, 0);

				AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				calendar.add(Calendar.SECOND, 10);
				alarmManager.set(AlarmManager.RTC_WAKEUP,
						calendar.getTimeInMillis(),
						twitterRefreshPendingIntent);
				alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
						calendar.getTimeInMillis(), currentRefreshInterval,
						twitterRefreshPendingIntent);
			}
		} catch (Exception ex) {
			Logger.getInstance(this.getApplicationContext()).Log(ex,"registerTwitterAlarmManager");
		}
		if (stopService)
			stopService();
	}
	
	/**
	 * Each per-source call gets false, so the service stops at most once, after all three are
	 * scheduled.
	 */
	private void registerAllAlarmManagers(boolean stopService){
		//Registering all alarm managers
		registerGmailAlarmManager(false);
		registerFacebookAlarmManager(false);
		registerTwitterAlarmManager(false);
		if (stopService)
			stopService();
	}
	
	/**
	 * Cancelling a source that has no alarm has no effect, so this can run whatever state the
	 * alarms are in.
	 */
	private void unRegisterAllAlaramManagers(boolean stopService) {
		//Unregisters all alarm managers

		unRegisterGmailAlarmManager(false);
		unRegisterFacebookAlarmManager(false);
		unRegisterTwitterAlarmManager(false);

		if (stopService)
			stopService();
	}
	
	/**
	 * The rebuilt intent must equal the scheduled one in action, data and component, and use
	 * request code 1, or the cancel matches nothing and the alarm keeps firing.
	 */
	private void unRegisterGmailAlarmManager(boolean stopService){
		//Unregisters gmail alarm manager
				try {
					Intent gmailRefreshIntent = new Intent(this.getBaseContext(),
							WorkerService.class);
					gmailRefreshIntent
							.setAction(WorkerServiceActions.RefreshGmail.toString());
					gmailRefreshIntent.setData(Uri
							.parse(WorkerServiceActions.RefreshGmail.toString()));
					PendingIntent gmailRefreshPendingIntent = PendingIntent.getService(
							this.getBaseContext(), 1, gmailRefreshIntent, 0);

					AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
					alarmManager.cancel(gmailRefreshPendingIntent);
					
				} catch (Exception ex) {
					Logger.getInstance(this.getApplicationContext()).Log(ex,"unRegisterGmailAlarmManager");
				}

		if (stopService)
			stopService();
	}
	
	/**
	 * Matches the intent from registerFacebookAlarmManager, including request code 2.
	 */
	private void unRegisterFacebookAlarmManager(boolean stopService){
		//Unregisters facebook alarm manager
		  try {
				Intent facebookRefreshIntent = new Intent(this.getBaseContext(),
						WorkerService.class);
				facebookRefreshIntent
						.setAction(WorkerServiceActions.RefreshFacebook.toString());
				facebookRefreshIntent
						.setData(Uri
								.parse(WorkerServiceActions.RefreshFacebook.toString()));
				PendingIntent facebookRefreshPendingIntent = PendingIntent
						.getService(this.getBaseContext(), 2,
								facebookRefreshIntent, 0);

				AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
				alarmManager.cancel(facebookRefreshPendingIntent);
		  }
		  catch (Exception ex) {
				Logger.getInstance(this.getApplicationContext()).Log(ex,"unRegisterFacebookAlarmManager");
			}
			if (stopService)
				stopService();
	}
	
	/**
	 * Matches the intent from registerTwitterAlarmManager, including request code 3.
	 */
	private void unRegisterTwitterAlarmManager(boolean stopService){
		//Unregisters twitter alarm manager
				try {
					Intent twitterRefreshIntent = new Intent(this.getBaseContext(),
							WorkerService.class);
					twitterRefreshIntent
							.setAction(WorkerServiceActions.RefreshTwitter.toString());
					twitterRefreshIntent.setData(Uri
							.parse(WorkerServiceActions.RefreshTwitter.toString()));
					PendingIntent twitterRefreshPendingIntent = PendingIntent.getService(
							this.getBaseContext(), 3, twitterRefreshIntent, 0);

					AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
					alarmManager.cancel(twitterRefreshPendingIntent);
					
				}
				catch (Exception ex) {
					Logger.getInstance(this.getApplicationContext()).Log(ex,"unRegisterTwitterAlarmManager");
				 }

		if (stopService)
			stopService();
	}
	
	/**
	 * Example: after refreshAll with Gmail and Twitter connected, both of those fields are set.
	 * receivedGmail clears one but Twitter keeps the service running, and only receivedTwitter
	 * leads to the broadcast and stopSelf.
	 */
	private void stopService(){
		//Stopping WorkerService
		if (twitterReceiver == null && facebookReceiver == null && gmailReceiver == null) {
			Intent intent = new Intent(
					"com.pelnenix.blingboard.action.refresh.completed");
			this.sendBroadcast(intent);
			this.stopSelf();
		}
	}
	
	/**
	 * Maps the Received action to a MessageSource, and any other action gives None. It also tags
	 * the start as coming from a service, then starts the widget service with these extras.
	 */
	private void startWidgetService(WorkerServiceActions action, Intent intent) {
		BlingBoardAppSettings.MessageSource messageSource = BlingBoardAppSettings.MessageSource.None;
		switch (action) {
		case ReceivedGmail:
			messageSource = BlingBoardAppSettings.MessageSource.Gmail;
			break;
		case ReceivedFacebook:
			messageSource = BlingBoardAppSettings.MessageSource.Facebook;
			break;
		case ReceivedTwitter:
			messageSource = BlingBoardAppSettings.MessageSource.Twitter;
			break;
		default:
			break;
		}

		// Start widget intent service
		Intent widgetIntent = new Intent(this.getBaseContext(),
				BlingBoardWidgetService.class);
		widgetIntent.putExtra(
				"KEY_INTENT_MESSAGE_SOURCE",
				messageSource);
		widgetIntent
				.putExtra(
						"KEY_INTENT_WIDGET_SERVICE_STARTING_SOURCE",
						BlingBoardAppSettings.WidgetServiceStartingSource.Service);
		// The network-error extra from the incoming intent is passed on only during a refresh-all.
		// Otherwise it is always sent as false.
		boolean isNetworkError = intent.getBooleanExtra(
				"KEY_INTENT_IS_NETWORK_ERROR", false);
		if (isRefreshAll == false)
			isNetworkError = false;

		widgetIntent.putExtra(
				"KEY_INTENT_IS_NETWORK_ERROR",
				isNetworkError);

		startService(widgetIntent);
	}
	
	/**
	 * Reads the receiver registerClock stored in the static field. The field is cleared before
	 * unregistering, so it is null afterwards even when unregisterReceiver throws; that exception
	 * is only logged.
	 */
	private void unRegisterClock(Context ctx, boolean stopService) {
		//Unregisters clock receiver
		try {
			TimeReceiver receiver = clockReceiver;
			clockReceiver = null;

			ctx.unregisterReceiver(receiver);
		}
		catch (Exception ex) {
			Logger.getInstance(ctx).Log(ex);
		}
		// Calls stopSelf directly, so this path sends no completed broadcast and does not wait for
		// pending fetches.
		if (stopService)
			stopSelf();

	}

	/**
	 * Registers on the context passed in, which onStart makes the application context, so the
	 * receiver stays registered after this service stops. ACTION_TIME_TICK is delivered once a
	 * minute, and only to receivers registered this way. Each call creates a new receiver and
	 * replaces the stored one, so unRegisterClock can reach only the most recent.
	 */
	private void registerClock(Context ctx, boolean stopService) {
		//Registers clock receiver
		try {
			TimeReceiver receiver = new TimeReceiver();
			// Kept so that unRegisterClock, in this or a later instance, removes this same object.
			clockReceiver = receiver;
			IntentFilter inFilter = new IntentFilter(Intent.ACTION_TIME_TICK);

			try {
				ctx.registerReceiver(receiver, inFilter);
			} catch (Exception ex) {
				Logger.getInstance(ctx).Log(ex);
			}
		} catch (Exception ex) {
		}
		// Like unRegisterClock, this stops with stopSelf and skips both the receiver-field check
		// and the broadcast.
		if (stopService)
			stopSelf();

	}
	
}
