/*
 * Drives the 4x2 home-screen widget from a started service. Each start intent is read in onStart,
 * which builds a layout from the stored account count and theme. It then either runs the click
 * action named by the intent's action, or, when there is no action, reacts to a message-source
 * extra saying new items are cached. Handlers change a shared RemoteViews and the per-source item
 * positions kept by NotificationsManager; onStart then pushes the result to every 4x2 instance,
 * rebuilding the 4x1 widget first when flagged. Refresh state lives in boolean flags that the
 * refresh click sets, the per-source receive handlers clear, and a 20-second fallback resets.
 */
package com.pelnenix.blingboard.services;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.pelnenix.blingboard.BlingBoardAppSettings;
import com.pelnenix.blingboard.BlingBoardAppSettings.MessageSource;
import com.pelnenix.blingboard.BlingBoardAppSettings.WidgetClickActions;
import com.pelnenix.blingboard.BlingBoardWidget;
import com.pelnenix.blingboard.BlingBoardWidget4x1;
import com.pelnenix.blingboard.NotificationsManager;
import com.pelnenix.blingboard.R;
import com.pelnenix.blingboard.RemoteViewsManager;
import com.pelnenix.blingboard.RemoteViewsManager4x1;
import com.pelnenix.blingboard.clock.TimeReceiver;
import com.pelnenix.blingboard.dataetities.FacebookFeedItem;
import com.pelnenix.blingboard.dataetities.GmailFeedItem;
import com.pelnenix.blingboard.dataetities.MissedCallDetailItem;
import com.pelnenix.blingboard.dataetities.SMSDetailItem;
import com.pelnenix.blingboard.dataetities.TwitterFeedItem;
import com.pelnenix.blingboard.missedcalls.MissedCallsContentObserver;
import com.pelnenix.blingboard.sms.SMSReceiver;
import com.pelnenix.blingboard.utils.ContactsHelper;
import com.pelnenix.blingboard.utils.General;
import com.pelnenix.blingboard.utils.IntentsHelper;
import com.pelnenix.blingboard.utils.Logger;
import com.pelnenix.blingboard.utils.SharedPreferencesHelper;
import com.pelnenix.blingboard.utils.UserNotificationsHelper;

/**
 * One instance holds its managers, observer and flags across many start intents, so state set by
 * one click (such as the refresh flags) is seen by later ones until the system destroys the
 * service.
 */
public class BlingBoardWidgetService extends Service {

	// managers & settings
	NotificationsManager notificationsManager = null;
	/**
	 * Created on the first onStart and reused afterwards; every click and receive handler assumes
	 * it is already set.
	 */
	RemoteViewsManager remoteViewsManager;
	/**
	 * Both 4x1 fields are replaced on every updateWidgetLayout4x1 call, so they only hold the most
	 * recent build.
	 */
	RemoteViewsManager4x1 remoteViewsManager4x1;
	RemoteViews remoteViews4x1;

	// content observers & receivers
	MissedCallsContentObserver missedCallsContentObserver;
	SMSReceiver smsreceiver;
	/**
	 * Registered in onCreate for clock ticks, configuration changes and the vendor resize
	 * broadcast, and unregistered in onDestroy.
	 */
	TimeReceiver timeReceiver = null;

	/**
	 * Created lazily in onStart on the service's main thread, so the refresh fallback runnable
	 * posted to it runs on the same thread as the click handlers that read the flags.
	 */
	private Handler mHandler;

	/**
	 * Set on every onStart from the intent extra, with UserClicks when absent, and passed to
	 * RemoteViewsManager whenever a box is switched or repopulated.
	 */
	BlingBoardAppSettings.WidgetServiceStartingSource startingSource;
	/**
	 * A source flag is true from the refresh click until its results arrive or the fallback fires;
	 * while any is true, further refresh clicks only show a wait toast.
	 */
	boolean isRefreshingAll = false, isRefreshingGmail = false, isRefreshingFacebook = false, isRefreshingTwitter = false;
	/**
	 * Stays -1 until the first onStart; the spinner views are only touched when it is 10 or
	 * higher.
	 */
	int apiLevel = -1;

	/**
	 * Started-only service: returning null means clients cannot bind to it.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Dynamic registration is needed because ACTION_TIME_TICK is only delivered to receivers
	 * registered at runtime, not to ones declared in the manifest.
	 */
	@Override
	public void onCreate() {
		
		super.onCreate();

		// initialize receivers
		if(timeReceiver == null)
			timeReceiver = new TimeReceiver();

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
		intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		intentFilter.addAction("com.sec.android.widgetapp.APPWIDGET_RESIZE");
		
		// unregister before to make sure we don't register multiple receivers
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered, which is the normal case on first creation; the catch just logs it, so a
			// fresh service always logs one exception here.
			unregisterReceiver(timeReceiver);
		}
		catch (Exception ex) { Logger.getInstance(getApplicationContext()).Log(ex); }
		
		try {
			registerReceiver(timeReceiver, intentFilter);
		}
		catch (Exception ex) { Logger.getInstance(getApplicationContext()).Log(ex); }
	}

	@Override
	public void onDestroy() {
		// Releases what onCreate and onStart registered; a new instance registers them again.
		try {
			unregisterReceiver(timeReceiver);
		}
		catch (Exception ex) { Logger.getInstance(getApplicationContext()).Log(ex); }
		// The observer is only created in onStart, so it is still null when the service is
		// destroyed before any start intent arrived.
		if (missedCallsContentObserver != null)
			getApplicationContext().getContentResolver().unregisterContentObserver(missedCallsContentObserver);
		super.onDestroy();
	}

	/**
	 * Read order matters: flags deciding what to repopulate are gathered first, then clock and
	 * click wiring are applied to the fresh views, then either a click action or a received
	 * message is handled. The two inner try blocks are separate so that a failure during setup
	 * still lets the click or message step run. The final push happens even after exceptions, so
	 * the widget always receives at least the freshly built, themed layout.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		
		// Cached here because the receive and refresh handlers branch on it without querying Build
		// again.
		apiLevel = Build.VERSION.SDK_INT;
		
		// Remote views of widget
		RemoteViews updateViews = getCurrentRemoteViews();

		// remote views 4x1
		boolean isPopulate4x1 = false, isPopulateItems4x1 = false;

		try {

			try {

				// The 4x1 widget starts out flagged only by the clock-change extra; later steps
				// can only turn the flags on, never off.
				isPopulate4x1 = intent.getBooleanExtra("KEY_INTENT_IS_STARTED_FROM_TIME_CHANGED", false);

				if (mHandler == null)
					mHandler = new Handler();

				Logger.setContext(this);
				
				// get where the service was started from
				startingSource = (BlingBoardAppSettings.WidgetServiceStartingSource) intent.getSerializableExtra("KEY_INTENT_WIDGET_SERVICE_STARTING_SOURCE");
				// A missing source extra is treated as a user click; any explicit source forces a
				// 4x1 rebuild, but without repopulating its items.
				if (startingSource == null)
					startingSource = BlingBoardAppSettings.WidgetServiceStartingSource.UserClicks;
				else
					isPopulate4x1 = true;

				// first start - get notificationsManager and populate from cache
				boolean wasNull = false;
				// Null only on the first start of this instance, which then repopulates both
				// widgets from the cache so a restarted service shows data at once.
				if (notificationsManager == null) {
					notificationsManager = NotificationsManager.getInstance(getApplicationContext());
					wasNull = true;
					isPopulate4x1 = true;
					isPopulateItems4x1 = true;
				}

				// Both this and the 4x1 flag below read the same extra, so they always hold the
				// same value: a widget onUpdate repopulates the 4x2 from cache and rebuilds the
				// 4x1 with items.
				boolean isStartedFromOnUpdate = intent.getBooleanExtra("KEY_INTENT_WIDGET_SERVICE_IS_STARTED_FROM_WIDGET_ON_UPDATE", false);
				
				// repopulate 4x1 when onUpdate called
				boolean isStartedFromOnUpdate4x1 = intent.getBooleanExtra("KEY_INTENT_WIDGET_SERVICE_IS_STARTED_FROM_WIDGET_ON_UPDATE", false);
				if(isStartedFromOnUpdate4x1)
				{
					isPopulate4x1 = true;
					isPopulateItems4x1 = true;
				}
				
				if (remoteViewsManager == null) {
					remoteViewsManager = new RemoteViewsManager(this);
				}

				// Full repopulation is limited to the first start and onUpdate; other starts
				// rebuild only what their click or message touches on top of the new layout.
				if (wasNull || isStartedFromOnUpdate) {
					updateViews = remoteViewsManager.populateWidgetFromCache(updateViews, getApplicationContext(), notificationsManager, startingSource);
					Logger.getInstance(getApplicationContext()).Log("isStartedFromOnUpdate:" + isStartedFromOnUpdate);
				}

				// Register content observers
				if (missedCallsContentObserver == null) {
					// Created once per service instance and given the base context so it can send
					// intents when the call log changes.
					missedCallsContentObserver = new MissedCallsContentObserver();
					missedCallsContentObserver.setContext(getBaseContext()); // so we can send intents 
					
					// remove before to avoid registering twice
					getApplicationContext().getContentResolver().unregisterContentObserver(missedCallsContentObserver);
					// notifyForDescendants is true, so a change to any individual call-log row
					// URI, not just the table URI, triggers the observer.
					getApplicationContext().getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, missedCallsContentObserver);
				}
			}
			catch (Exception ex) {
				Logger.getInstance(getApplicationContext()).Log(ex, "Service:OnStart1");
			}

			try {

				// set actions for layout
				updateViews = remoteViewsManager.setWidgetClicksActions(updateViews, this);

				// set clock
				updateViews = remoteViewsManager.setClock(updateViews, getApplicationContext());

				// The action string must be the exact name of a WidgetClickActions constant; any
				// other value makes valueOf throw IllegalArgumentException, which this block's
				// catch logs, skipping the click.
				String clickActionsValue = intent.getAction();

				boolean isNetworkError = intent.getBooleanExtra("KEY_INTENT_IS_NETWORK_ERROR", false);
				
				if (clickActionsValue != null) {
					BlingBoardAppSettings.WidgetClickActions clickAction = WidgetClickActions.valueOf(clickActionsValue);
					handleClicksActions(clickAction, updateViews, intent);
				}
				else {
					// Set on the start intents that report finished work for a source; it is also
					// read on click intents, but only by the Clear action.
					BlingBoardAppSettings.MessageSource messageSource = (BlingBoardAppSettings.MessageSource) intent.getSerializableExtra("KEY_INTENT_MESSAGE_SOURCE");
					
					// The network-error toast is shown before the null check, so it appears even
					// when no source was given.
					if(isNetworkError)
						UserNotificationsHelper.showNetworkErrorToast(getApplicationContext(), messageSource);

					// A received message refreshes every box from cache and then brings the
					// reporting source's first item forward; this order lets the handler's
					// SwitchBox and values override the cached state.
					if (messageSource != null) {

						// repopulate cache after sms, missedcall, twitter, gmail, facebook service completed a work
						updateViews = remoteViewsManager.populateWidgetFromCache(updateViews, getApplicationContext(), notificationsManager, startingSource);
						
						// Also broadcasts for SMS and missed calls, and clears the matching
						// refreshing flag for the online sources.
						updateViews = handleMessageReceived(messageSource, intent, updateViews, isNetworkError);
						
						// update 4x1 only for items refreshes
						isPopulate4x1 = true;
						isPopulateItems4x1 = true;
					}
				}
			}
			catch (Exception ex) {
				Logger.getInstance(getApplicationContext()).Log(ex, "Service:OnStart2");
			}
		}
		catch (Exception ex) {
			Logger.getInstance().Log(ex, "service onstartAll");
		}

		// update items before widget update
		if(isPopulate4x1)
			updateWidgetLayout4x1(isPopulateItems4x1);
		
		// Runs even if both try blocks failed, so the layout built before them is still delivered.
		UpdateWidgetLayout(updateViews);
		

	}

	/**
	 * Builds a new RemoteViewsManager4x1 on each call; populateItems decides whether item content
	 * is refilled or only the rest of the layout is rebuilt.
	 */
	private void updateWidgetLayout4x1(boolean populateItems) {
		remoteViewsManager4x1 = new RemoteViewsManager4x1(getApplicationContext());
		remoteViews4x1 = remoteViewsManager4x1.populate(populateItems);
		UpdateWidgetLayout4x1(remoteViews4x1);
	}

	/**
	 * Maps a widget click onto a handler; the five tab cases only switch the visible box, and
	 * Reply, Box, Clock and ProfilePicture launch activities without changing the views, which are
	 * then returned as passed in.
	 */
	@SuppressWarnings("incomplete-switch")
	private RemoteViews handleClicksActions(
			BlingBoardAppSettings.WidgetClickActions clickAction,
			RemoteViews updateViews,
			Intent sourceIntent) {

		// Only the Clear case uses this extra; a clear click without a source falls back to the
		// visible tab.
		BlingBoardAppSettings.MessageSource messageSource = (BlingBoardAppSettings.MessageSource) sourceIntent.getSerializableExtra("KEY_INTENT_MESSAGE_SOURCE");

		switch (clickAction) {
			case TabSMS:
				updateViews = remoteViewsManager.SwitchBox(MessageSource.SMS, updateViews, startingSource);
				break;
			case TabMissedCaslls:
				updateViews = remoteViewsManager.SwitchBox(MessageSource.MissedCalls, updateViews, startingSource);
				break;
			case TabTwitter:
				updateViews = remoteViewsManager.SwitchBox(MessageSource.Twitter, updateViews, startingSource);
				break;
			case TabFacebook:
				updateViews = remoteViewsManager.SwitchBox(MessageSource.Facebook, updateViews, startingSource);
				break;
			case TabGmail:
				updateViews = remoteViewsManager.SwitchBox(MessageSource.Gmail, updateViews, startingSource);
				break;
			case NextButton:
				updateViews = handleNextButtonClick(updateViews);
				break;
			case PreviousButton:
				updateViews = handlePreviousButtonClick(updateViews);
				break;
			case ClearButton:
				// A clear with no explicit source always resets the widget to no selected tab;
				// with an explicit source, the reset happens only if that source is the visible
				// one (see handleClearButtonClick).
				boolean setNoTabSelected = false;
				if(messageSource == null)
				{
					messageSource = notificationsManager.getCurrentVisibleTab();
					setNoTabSelected = true;
				}
				updateViews = handleClearButtonClick(updateViews, messageSource, setNoTabSelected);
				break;
			case ReplyButton:
				handleReplyButtonClick(notificationsManager.getCurrentVisibleTab());
				break;
			case RefreshButton:
				updateViews = handleRefreshButtonClick(updateViews);
				break;
			case BoxClick:
				handleBoxClick(notificationsManager.getCurrentVisibleTab());
				break;
			case ClockClick:
				// The helper can return null, in which case the clock click does nothing.
				Intent intent = IntentsHelper.getAlarmClockIntent(getApplicationContext());
				if(intent != null)
				{
					startActivity(intent);	
				}
				break;
			case ProfilePictureClick:
				handleProfilePictureClick(sourceIntent);
				break;
		}

		return updateViews;

	}

	/**
	 * Expects the message cache to be filled already; it only resets the reporting source's
	 * position and draws its first item. SMS and missed calls also send an app-wide broadcast so
	 * other listeners can refresh.
	 */
	@SuppressWarnings("incomplete-switch")
	private RemoteViews handleMessageReceived(BlingBoardAppSettings.MessageSource messageSource, Intent intent, RemoteViews updateViews, boolean isNetworkError) {

		if (messageSource != null) {
			switch (messageSource) {
				case MissedCalls:

					updateViews = handleMissedCalls(intent, updateViews);
					
					// tell listeners that missed calls were received
					Intent missedCallsIntent = new Intent("com.pelnenix.blingboard.action.missedcallsreceived");
					sendBroadcast(missedCallsIntent);
					
					break;
				case SMS:

					updateViews = handleSMSReceived(intent, updateViews);
					
					// tell listeners that sms were received
					Intent smsIntent = new Intent("com.pelnenix.blingboard.action.smsreceived");
					sendBroadcast(smsIntent);
					
					break;
				case Gmail:
					updateViews = handleGmailReceived(intent, updateViews, isNetworkError);
					break;
				case Facebook:
					updateViews = handleFacebookReceived(intent, updateViews, isNetworkError);
					break;
				case Twitter:
					updateViews = handleTwitterReceived(intent, updateViews, isNetworkError);
					break;
			}
		}

		return updateViews;

	}

	/**
	 * Chooses the 4x2 layout from the stored account count, recomputing and storing it when the
	 * key is missing (-1). Counts 2, 3 and 4 pick reduced-tab layouts; 5 and every other value,
	 * including 0 or 1, fall back to the full layout.
	 */
	private RemoteViews getCurrentRemoteViews() {
		
		SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(getApplicationContext());
		int totalActiveAccounts = settings.getInt("KEY_SHARED_PREFS_TOTAL_ACTIVE_ACCOUNTS", -1);
		
		RemoteViews views;
		
		// if no value stored - recalculate it
		if(totalActiveAccounts == -1)
			totalActiveAccounts = General.updateTotalActiveAccounts(getApplicationContext());

		// For example, a count of 4 with Gmail and Twitter connected but not Facebook skips the
		// first branch, matches the second, and loads the gmail_twitter layout; if the flags
		// disagree with the count so that neither Gmail pair matches, the facebook_twitter layout
		// is used.
		switch (totalActiveAccounts) {
			case 2:
				views = new RemoteViews(this.getPackageName(), R.layout.blingboardwidget4x2_2tabs);
				break;
			case 3:
				views = new RemoteViews(this.getPackageName(), R.layout.blingboardwidget4x2_3tabs);
				
				boolean isFacebookConnected = settings.getBoolean("KEY_SHARED_PREFS_FACEBOOK_IS_CONNECTED", false);
				// The Twitter flag is stored under the plain key "connected", unlike the prefixed
				// Facebook and Gmail keys; the refresh handler reads the same key.
				boolean isTwitterConnected = settings.getBoolean("connected", false);
				boolean isGmailConnected = settings.getBoolean("KEY_SHARED_PREFS_GMAIL_IS_CONNECTED", false);
				
				// hide tabs where no connected account
				if(!isFacebookConnected)
					views.setViewVisibility(R.id.frmtabFacebookWrapper, View.GONE);
				else
					views.setViewVisibility(R.id.frmtabFacebookWrapper, View.VISIBLE);
				
				if(!isTwitterConnected)
					views.setViewVisibility(R.id.frmtabTwitterWrapper, View.GONE);
				else
					views.setViewVisibility(R.id.frmtabTwitterWrapper, View.VISIBLE);
				
				if(!isGmailConnected)
					views.setViewVisibility(R.id.frmtabGmailWrapper, View.GONE);
				else
					views.setViewVisibility(R.id.frmtabGmailWrapper, View.VISIBLE);
				
				break;
			case 4:
				// The case-4 branch reuses the booleans declared in case 3; Java allows this
				// because the switch body is one scope, and they are reassigned here before use.
				isFacebookConnected = settings.getBoolean("KEY_SHARED_PREFS_FACEBOOK_IS_CONNECTED", false);
				isTwitterConnected = settings.getBoolean("connected", false);
				isGmailConnected = settings.getBoolean("KEY_SHARED_PREFS_GMAIL_IS_CONNECTED", false);
					
				if(isGmailConnected && isFacebookConnected)
					views = new RemoteViews(this.getPackageName(), R.layout.blingboardwidget4x2_4tabs_gmail_facebook);
				else if(isGmailConnected && isTwitterConnected)
					views = new RemoteViews(this.getPackageName(), R.layout.blingboardwidget4x2_4tabs_gmail_twitter);
				else
					views = new RemoteViews(this.getPackageName(), R.layout.blingboardwidget4x2_4tabs_facebook_twitter);
				
				break;
			case 5: default:
				views = new RemoteViews(this.getPackageName(), R.layout.blingboardwidget4x2);
				break;
		}

		// The theme is applied after the layout is chosen, because each layout is a new
		// RemoteViews that starts without a background.
		views = applyTheme(views, settings);

		return views;

	}

	/**
	 * Theme ids 0 to 4 pick a background drawable for the main image view; a missing key reads as
	 * 0, and any other id gets the same carbon-fiber background as 0.
	 */
	private RemoteViews applyTheme(RemoteViews views, SharedPreferences settings) {

		int themeId = settings.getInt("KEY_SHARED_PREFS_WIDGET_THEME_SELECTED", 0);

		switch (themeId) {
			case 0:
				views.setImageViewResource(R.id.imgWidgetMainBackground, R.drawable.carbon_fiber_bg_4x2);
				break;
			case 1:
				views.setImageViewResource(R.id.imgWidgetMainBackground, R.drawable.bg_black);
				break;
			case 2:
				views.setImageViewResource(R.id.imgWidgetMainBackground, R.drawable.bg_black_transparent);
				break;
			case 3:
				views.setImageViewResource(R.id.imgWidgetMainBackground, R.drawable.bg_blue);
				break;
			case 4:
				views.setImageViewResource(R.id.imgWidgetMainBackground, R.drawable.bg_full_transparent);
				break;
			default:
				views.setImageViewResource(R.id.imgWidgetMainBackground, R.drawable.carbon_fiber_bg_4x2);
				break;
		}

		return views;
	}

	/**
	 * The flag is cleared before any check, so even a failed or empty refresh lets the refresh
	 * button start a new one.
	 */
	private RemoteViews handleTwitterReceived(
			Intent intent,
			RemoteViews updateViews,
			boolean isNetworkError) {
		
		try {

			isRefreshingTwitter = false;
			
			// Spinners are only shown and hidden from API level 10 on; below that the refresh
			// click shows a toast instead.
			if(apiLevel >= 10)
				updateViews.setViewVisibility(R.id.progressBarTwitter, View.GONE);

			// On a network error or a null or empty list the tab keeps its old content; only the
			// spinner is hidden.
			if (isNetworkError || notificationsManager.getTwitterFeedItems() == null ||
					notificationsManager.getTwitterFeedItems().size() <= 0)
				return updateViews;

			// The position is reset to 0 so that Next and Previous move from the item just drawn.
			notificationsManager.setCurrentTwitterItemPosition(0);
			TwitterFeedItem twitterFeedItem = notificationsManager.getTwitterFeedItems().get(0);
			// Switching to the Twitter box makes a completed refresh bring this tab forward over
			// whatever was visible.
			updateViews = remoteViewsManager.SwitchBox(MessageSource.Twitter, updateViews, startingSource);

			return remoteViewsManager.setTwitterValues(updateViews, twitterFeedItem);
		}
		catch (Exception ex) {
			Logger.getInstance().Log(ex, "handleTwitterReceived");
		}
		
		return updateViews;
	}

	/**
	 * Same flow as the Twitter handler: clear the flag, hide the spinner, keep the old content on
	 * error or an empty list, otherwise show item 0.
	 */
	private RemoteViews handleFacebookReceived(
			Intent intent,
			RemoteViews updateViews,
			boolean isNetworkError) {
		
		try {
			isRefreshingFacebook = false;
			
			if(apiLevel >= 10)
				updateViews.setViewVisibility(R.id.progressBarFacebook, View.GONE);

			if (isNetworkError || notificationsManager.getFacebookFeedItems() == null ||
					notificationsManager.getFacebookFeedItems().size() <= 0)
				return updateViews;

			notificationsManager.setCurrentFacebookItemPosition(0);
			FacebookFeedItem facebookFeedItem = notificationsManager.getFacebookFeedItems().get(0);
			updateViews = remoteViewsManager.SwitchBox(MessageSource.Facebook, updateViews, startingSource);

			return remoteViewsManager.setFacebookValues(updateViews, facebookFeedItem);
		}
		catch (Exception ex) {
			Logger.getInstance().Log(ex, "handleFacebookReceived");
		}
		
		return updateViews;
		
	}

	/**
	 * Unlike Twitter and Facebook, an empty or null Gmail list clears the Gmail box, while a
	 * network error still keeps the old content.
	 */
	private RemoteViews handleGmailReceived(
			Intent intent, 
			RemoteViews updateViews, 
			boolean isNetworkError) {
		
		try {
			isRefreshingGmail = false;

			if(apiLevel >= 10)
				updateViews.setViewVisibility(R.id.progressBarGmail, View.GONE);
			
			if (isNetworkError) {
				return updateViews;
			}
			else if (notificationsManager.getGmailFeedItems() == null || notificationsManager.getGmailFeedItems().size() <= 0) {
				updateViews = remoteViewsManager.clearGmail(updateViews);
			}
			else {
				notificationsManager.setCurrentGmailItemPosition(0);
				GmailFeedItem gmailFeedItem = notificationsManager.getGmailFeedItems().get(0);
				updateViews = remoteViewsManager.SwitchBox(MessageSource.Gmail, updateViews, startingSource);

				return remoteViewsManager.setGmailValues(updateViews, gmailFeedItem);
			}
		}
		catch (Exception ex) {
			Logger.getInstance().Log(ex, "handleGmailReceived");
		}
		
		return updateViews;

	}

	/**
	 * Has no network-error path: an empty or null list clears the SMS box; otherwise it selects
	 * the SMS tab and shows item 0.
	 */
	public RemoteViews handleSMSReceived(Intent intent, RemoteViews updateViews) {
		
		try {

			if (notificationsManager.getSmsDetailsItems() == null ||
					notificationsManager.getSmsDetailsItems().size() <= 0) {
				updateViews = remoteViewsManager.clearSMS(updateViews);

			}
			else {
				notificationsManager.setCurrentSMSItemPosition(0);
				SMSDetailItem smsItem = notificationsManager.getSmsDetailsItems().get(0);
				updateViews = remoteViewsManager.SwitchBox(MessageSource.SMS, updateViews, startingSource);

				updateViews = remoteViewsManager.setSMSValues(updateViews, smsItem);
			}
			
		}
		catch (Exception ex) {
			Logger.getInstance().Log(ex, "handleSMSReceived");
		}
		
		return updateViews;
	}

	/**
	 * Mirrors handleSMSReceived for missed calls: an empty or null list clears the box, otherwise
	 * the tab is selected and item 0 drawn.
	 */
	public RemoteViews handleMissedCalls(Intent intent, RemoteViews updateViews) {

		try {

			if (notificationsManager.getMissedCallsDetailsItems() == null || 
					notificationsManager.getMissedCallsDetailsItems().size() <= 0) {
				updateViews = remoteViewsManager.clearMissedCalls(updateViews);

			}
			else {
				notificationsManager.setCurrentMissedCallItemPosition(0);
				MissedCallDetailItem missedCallItem = notificationsManager.getMissedCallsDetailsItems().get(0);
				updateViews = remoteViewsManager.SwitchBox(MessageSource.MissedCalls, updateViews, startingSource);

				updateViews = remoteViewsManager.setMissedCallValues(updateViews, missedCallItem);
			}
			
		}
		catch (Exception ex) {
			Logger.getInstance().Log(ex, "handleMissedCalls");
		}

		return updateViews;
	}

	private RemoteViews handleRefreshButtonClick(RemoteViews updateViews) {

		try {
		
			// reset refreshing flags in case results never arrive; when a new refresh starts, an
			// earlier click's reset is dropped so it cannot clear the flags of this refresh
			if (!isRefreshingGmail && !isRefreshingFacebook && !isRefreshingTwitter)
				mHandler.removeCallbacks(refreshAllFallbackRunable);
			// 20000 ms, so the flags are forced back to false 20 seconds after the latest click
			// even if some source never reports back.
			mHandler.postDelayed(refreshAllFallbackRunable, 20000);
			
			// Only starts new work when no source is in flight; a second click during a refresh
			// reaches the wait toast at the else branch instead.
			if (!isRefreshingGmail && !isRefreshingFacebook && !isRefreshingTwitter) {

				if (apiLevel < 10)
					UserNotificationsHelper.showToastMessageFromResource(getApplicationContext(), R.string.toast_widget_click_refreshing_please_wait);
			
				// Cached items are drawn first, so the widget shows data at once while the worker
				// fetches.
				updateViews = remoteViewsManager.populateWidgetFromCache(updateViews, getApplicationContext(), notificationsManager, startingSource);

				// When offline no flags are set, so the next click can try again immediately.
				if (General.isOnline(getApplicationContext())) {
				
					SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(getApplicationContext());
					Intent intent = new Intent();
					// The worker gets one RefreshAll request; each online source's flag is then
					// cleared by the matching receive handler when a start intent with that
					// message source arrives.
					intent.setClass(getBaseContext(), WorkerService.class);
					intent.setAction(WorkerService.WorkerServiceActions.RefreshAll.toString());
					startService(intent);
	
					// Only connected sources get a flag and a spinner, so a source that is not
					// connected never blocks the next refresh.
					boolean isFacebookConnected = settings.getBoolean("KEY_SHARED_PREFS_FACEBOOK_IS_CONNECTED", false);
					if (isFacebookConnected == true) {
						if(apiLevel >= 10)
							updateViews.setViewVisibility(R.id.progressBarFacebook, View.VISIBLE);
						isRefreshingFacebook = true;
					}
	
					boolean isTwitterConnected = settings.getBoolean("connected", false);
					if (isTwitterConnected == true ) {
						if(apiLevel >= 10)
							updateViews.setViewVisibility(R.id.progressBarTwitter, View.VISIBLE);
						isRefreshingTwitter = true;
					}
	
					boolean isGmailConnected = settings.getBoolean("KEY_SHARED_PREFS_GMAIL_IS_CONNECTED", false);
					if (isGmailConnected == true ) {
						if(apiLevel >= 10)
							updateViews.setViewVisibility(R.id.progressBarGmail, View.VISIBLE);
						
						isRefreshingGmail = true;
					}
					
					// Set only as the OR of the three source flags; for example, with only Gmail
					// connected it becomes true.
					isRefreshingAll = isRefreshingGmail || isRefreshingFacebook || isRefreshingTwitter;
					
				} else {
					UserNotificationsHelper.showNotConnectedToNetworkToast(getApplicationContext());
				}
			}
			else {
				UserNotificationsHelper.showToastMessageFromResource(getApplicationContext(), R.string.toast_widget_click_refreshing_please_wait);
			}
		}
		catch (Exception ex) {
			Logger.getInstance().Log(ex, "handleRefreshButtonClick");
		}

		// Runs after every refresh click, including offline, busy and failed ones.
		checkForRate();

		return updateViews;
	}

	/**
	 * Opens the rate-app popup when General.showRateApp says so; any exception, including a failed
	 * activity start, is swallowed without logging.
	 */
	private void checkForRate() {
		
		try {
			if (General.showRateApp(getApplicationContext())) {
				Intent i = IntentsHelper.getRateAppPopupActivityIntentForService(getApplicationContext());
				startActivity(i);	
			}
		}
		catch (Exception ex) {
			
		}
	}

	/**
	 * Advances the visible tab's position by one, wrapping to 0 after the last index or when unset
	 * (-1). For a list of 3: 0 goes to 1, 1 to 2, 2 back to 0. On an empty list the position
	 * becomes 0 and get(0) throws, so the catch logs it and the views come back unchanged; a tab
	 * of None matches no case.
	 */
	@SuppressWarnings("incomplete-switch")
	public RemoteViews handleNextButtonClick(RemoteViews updateViews) {
		
		try {
			
			switch (notificationsManager.getCurrentVisibleTab()) {
				case MissedCalls:
					
					if (notificationsManager.getCurrentMissedCallItemPosition() == -1 ||
							notificationsManager.getCurrentMissedCallItemPosition() == notificationsManager.getMissedCallsDetailsItems().size() - 1)
						notificationsManager.setCurrentMissedCallItemPosition(0);
					else
						notificationsManager.setCurrentMissedCallItemPosition(notificationsManager.getCurrentMissedCallItemPosition() + 1);
					
					MissedCallDetailItem missedCallItem = notificationsManager.getMissedCallsDetailsItems().get(notificationsManager.getCurrentMissedCallItemPosition());
					
					
					updateViews = remoteViewsManager.setMissedCallValues(updateViews, missedCallItem);
					break;
				case SMS:
					
					if (notificationsManager.getCurrentSMSItemPosition() == -1 ||
							notificationsManager.getCurrentSMSItemPosition() == notificationsManager.getSmsDetailsItems().size() - 1)
						notificationsManager.setCurrentSMSItemPosition(0);
					else
						notificationsManager.setCurrentSMSItemPosition(notificationsManager.getCurrentSMSItemPosition() + 1);

					SMSDetailItem smsItem = notificationsManager.getSmsDetailsItems().get(notificationsManager.getCurrentSMSItemPosition());
					updateViews = remoteViewsManager.setSMSValues(updateViews, smsItem);
					break;
				case Gmail:
					
					if (notificationsManager.getCurrentGmailItemPosition() == -1 
							|| notificationsManager.getCurrentGmailItemPosition() == (notificationsManager.getGmailFeedItems().size() - 1) )
						notificationsManager.setCurrentGmailItemPosition(0);
					else
						notificationsManager.setCurrentGmailItemPosition(notificationsManager.getCurrentGmailItemPosition() + 1);
					
					GmailFeedItem gmailFeedItem = notificationsManager.getGmailFeedItems().get(notificationsManager.getCurrentGmailItemPosition());
					updateViews = remoteViewsManager.setGmailValues(updateViews, gmailFeedItem);
					
					break;
				case Facebook:

					if (notificationsManager.getCurrentFacebookItemPosition() == -1 ||
							notificationsManager.getCurrentFacebookItemPosition() == notificationsManager.getFacebookFeedItems().size() -1) {
						notificationsManager.setCurrentFacebookItemPosition(0);
					}
					else {
						notificationsManager.setCurrentFacebookItemPosition(notificationsManager.getCurrentFacebookItemPosition() + 1);
					}

					FacebookFeedItem facebookFeedItem = notificationsManager.getFacebookFeedItems().get(notificationsManager.getCurrentFacebookItemPosition());
					updateViews = remoteViewsManager.setFacebookValues(updateViews, facebookFeedItem);
					
					break;
				case Twitter:
					
					if (notificationsManager.getCurrentTwitterItemPosition() == -1 ||
							notificationsManager.getCurrentTwitterItemPosition() == notificationsManager.getTwitterFeedItems().size() - 1) {
						notificationsManager.setCurrentTwitterItemPosition(0);
					}
					else {
						notificationsManager.setCurrentTwitterItemPosition(notificationsManager.getCurrentTwitterItemPosition() + 1);
					}
					
					TwitterFeedItem twitterFeedItem = notificationsManager.getTwitterFeedItems().get(notificationsManager.getCurrentTwitterItemPosition());
					updateViews = remoteViewsManager.setTwitterValues(updateViews, twitterFeedItem);
					
					break;
			}
			
		}
		catch (Exception ex) {
			Logger.getInstance().Log(ex, "handleNextButtonClick");
		}
		
		return updateViews;
		
	}

	/**
	 * Steps the visible tab's position back by one. On an empty list the wrap sets the position to
	 * -1 and get(-1) throws, so the catch logs it, leaves the views as they were, and the stored
	 * position stays -1.
	 */
	@SuppressWarnings("incomplete-switch")
	public RemoteViews handlePreviousButtonClick(RemoteViews updateViews) {
		
		try {
		
			// Position 0, or -1 when none is set, wraps to the last index. For a list of 3: 0 goes
			// to 2, 2 to 1, and 1 to 0.
			switch (notificationsManager.getCurrentVisibleTab()) {
				case MissedCalls:
					
					if (notificationsManager.getCurrentMissedCallItemPosition() <= 0) // loop from last if at first or unset
						notificationsManager.setCurrentMissedCallItemPosition(notificationsManager.getMissedCallsDetailsItems().size() - 1);
					else
						notificationsManager.setCurrentMissedCallItemPosition(notificationsManager.getCurrentMissedCallItemPosition() - 1);
					
					MissedCallDetailItem missedCallItem = notificationsManager.getMissedCallsDetailsItems().get(notificationsManager.getCurrentMissedCallItemPosition());
					updateViews = remoteViewsManager.setMissedCallValues(updateViews, missedCallItem);
					
					break;
				case SMS:
					
					if (notificationsManager.getCurrentSMSItemPosition() <= 0) // loop from last if at first or unset
						notificationsManager.setCurrentSMSItemPosition(notificationsManager.getSmsDetailsItems().size() - 1);
					else
						notificationsManager.setCurrentSMSItemPosition(notificationsManager.getCurrentSMSItemPosition() - 1);

					SMSDetailItem smsItem = notificationsManager.getSmsDetailsItems().get(notificationsManager.getCurrentSMSItemPosition());
					updateViews = remoteViewsManager.setSMSValues(updateViews, smsItem);
					
					break;
				case Gmail:
					
					if (notificationsManager.getCurrentGmailItemPosition() <= 0) // loop from last if at first or unset
						notificationsManager.setCurrentGmailItemPosition(notificationsManager.getGmailFeedItems().size() - 1);
					else
						notificationsManager.setCurrentGmailItemPosition(notificationsManager.getCurrentGmailItemPosition() - 1);
					
					GmailFeedItem gmailFeedItem = notificationsManager.getGmailFeedItems().get(notificationsManager.getCurrentGmailItemPosition());
					updateViews = remoteViewsManager.setGmailValues(updateViews, gmailFeedItem);
					
					break;
				case Facebook:
					
					if (notificationsManager.getCurrentFacebookItemPosition() <= 0) // loop from last if at first or unset
						notificationsManager.setCurrentFacebookItemPosition(notificationsManager.getFacebookFeedItems().size() - 1);
					else
						notificationsManager.setCurrentFacebookItemPosition(notificationsManager.getCurrentFacebookItemPosition() - 1);
					
					FacebookFeedItem facebookFeedItem = notificationsManager.getFacebookFeedItems().get(notificationsManager.getCurrentFacebookItemPosition());
					updateViews = remoteViewsManager.setFacebookValues(updateViews, facebookFeedItem);

					break;
				case Twitter:
					
					if (notificationsManager.getCurrentTwitterItemPosition() <= 0) // loop from last if at first or unset
						notificationsManager.setCurrentTwitterItemPosition(notificationsManager.getTwitterFeedItems().size() - 1);
					else
						notificationsManager.setCurrentTwitterItemPosition(notificationsManager.getCurrentTwitterItemPosition() - 1);
					
					TwitterFeedItem twitterFeedItem = notificationsManager.getTwitterFeedItems().get(notificationsManager.getCurrentTwitterItemPosition());
					updateViews = remoteViewsManager.setTwitterValues(updateViews, twitterFeedItem);

					break;
			}
			
		}
		catch (Exception ex) {
			Logger.getInstance().Log(ex, "handlePreviousButtonClick");
		}
		
		return updateViews;
	}

	/**
	 * Clears one source's box, then resets the selection when no tab was picked or the cleared
	 * source is the visible one, showing the clock in place of a message. A null source throws at
	 * the switch and is logged; the ClearButton path avoids this by substituting the visible tab.
	 */
	@SuppressWarnings("incomplete-switch")
	public RemoteViews handleClearButtonClick(RemoteViews updateViews, BlingBoardAppSettings.MessageSource messageSource, boolean setNoTabSelected) {
		
		try {
		
			switch (messageSource) {
				case MissedCalls:
					updateViews = remoteViewsManager.clearMissedCalls(updateViews);
					break;
				case SMS:
					updateViews = remoteViewsManager.clearSMS(updateViews);
					break;
				case Gmail:
					updateViews = remoteViewsManager.clearGmail(updateViews);
					break;
				case Facebook:
					updateViews = remoteViewsManager.clearFacebook(updateViews);
					break;
				case Twitter:
					updateViews = remoteViewsManager.clearTwitter(updateViews);
					break;
			}
			
			// show time again when no tab is selected
			if(setNoTabSelected || messageSource == notificationsManager.getCurrentVisibleTab()) {
				notificationsManager.setCurrentVisibleTab(BlingBoardAppSettings.MessageSource.None);
				updateViews.setViewVisibility(R.id.boxTime, View.VISIBLE);
			}
			
			// Tells other listeners in the app that items were cleared; the 4x1 widget is then
			// rebuilt with items so both widgets agree.
			Intent intent = new Intent("com.pelnenix.blingboard.action.clear");
			sendBroadcast(intent);
			
			// on clear update 4x1
			updateWidgetLayout4x1(true);
			
			checkForRate();
		}
		catch (Exception ex) {
			Logger.getInstance().Log(ex, "handleClearButtonClick");
		}
		
		return updateViews;
	}

	/**
	 * Opens a reply activity for the current item of the given source, or the source's default app
	 * when there are no items. For missed calls and Twitter, activity start failures reach the
	 * outer catch; SMS, Gmail and Facebook have their own inner catch, so the outer one is not
	 * reached.
	 */
	@SuppressWarnings("incomplete-switch")
	public void handleReplyButtonClick(BlingBoardAppSettings.MessageSource messageSource) {
		
		try {
		
			switch (messageSource) {
				case MissedCalls:
	
					if(notificationsManager.getMissedCallsDetailsItems()!=null && notificationsManager.getMissedCallsDetailsItems().size()>0 ) {
	
						MissedCallDetailItem missedCallItem = notificationsManager.getMissedCallsDetailsItems().get(notificationsManager.getCurrentMissedCallItemPosition());
	
						// Numbers of three characters or fewer get no reply intent, and the click
						// silently does nothing.
						if (missedCallItem.FromNumber.length() > 3) {
							Intent intent = IntentsHelper.getMissedCallReplyIntent(missedCallItem);
							startActivity(intent);
						}
					}
					else {
						// no missed calls, open the default app
						Intent intent = IntentsHelper.getMissedCallEmptyReplyIntent();
						// Opening a different app for an empty tab is paired with a deselect,
						// which restarts this service with the tab's click action so a later
						// onStart runs SwitchBox for that tab.
						startActivity(intent);
						
						// deselect entry if we give user different app on empty click to reply
						deselectOnNoNewItemsClick(BlingBoardAppSettings.WidgetClickActions.TabMissedCaslls);
					}
	
					break;
				case SMS:
	
					try {
						
						if(notificationsManager.getSmsDetailsItems()!=null && notificationsManager.getSmsDetailsItems().size()>0 ) {
							
							SMSDetailItem smsItem = notificationsManager.getSmsDetailsItems().get(notificationsManager.getCurrentSMSItemPosition());
							
							final Intent sendIntent = IntentsHelper.getSMSReplyIntent(smsItem);
							startActivity(sendIntent);
						}
						else {
							// no sms'es, open the default app
							final Intent emptySMSIntent = IntentsHelper.getSMSEmptyReplyIntent(getApplicationContext());
							// A null intent skips the launch but still triggers the deselect.
							if(emptySMSIntent != null)
								startActivity(emptySMSIntent);
							
							// deselect entry if we give user different app on empty click to reply
							deselectOnNoNewItemsClick(BlingBoardAppSettings.WidgetClickActions.TabSMS);
						}
					}
					catch (Exception ex) { Logger.getInstance().Log(ex); }
					break;
				case Gmail:
					
					try {
						// Gmail always opens its app; the list is only checked afterwards to
						// decide whether to deselect the tab.
						Intent intent = IntentsHelper.getGmailReplyIntent(getApplicationContext());
						startActivity(intent);
						
						// deselect gmail tab only if there are no gmail messages
						if(notificationsManager.getGmailFeedItems() == null || notificationsManager.getGmailFeedItems().size() == 0)
							deselectOnNoNewItemsClick(BlingBoardAppSettings.WidgetClickActions.TabGmail);
					}
					catch (Exception ex) { Logger.getInstance().Log(ex); }
					break;
				case Facebook:
					
					try {
						// There is no empty check here: on an empty or null list, get throws and
						// the inner catch logs it without opening anything.
						FacebookFeedItem facebookFeedItem = notificationsManager.getFacebookFeedItems().get(notificationsManager.getCurrentFacebookItemPosition());
						
						final Intent sendIntent = IntentsHelper.getFacebookReplyIntent(getApplicationContext(), facebookFeedItem);
						startActivity(sendIntent);
					}
					catch (Exception ex) { Logger.getInstance().Log(ex); }
					break;
				case Twitter:
					
					// An empty list throws here, and the outer catch logs it.
					TwitterFeedItem twitterFeedItem = notificationsManager.getTwitterFeedItems().get(notificationsManager.getCurrentTwitterItemPosition());
					
					// do not open any activity if the tweet has no url
					if(twitterFeedItem.TweetUrl != null) {
					
						Intent intent = IntentsHelper.getTwitterReplyIntent(getApplicationContext(), twitterFeedItem);
						startActivity(intent);
					}
					break;
			}
		
		}
		catch (Exception ex) {
			Logger.getInstance().Log(ex, "handleReplyButtonClick");
		}
		
	}

	/**
	 * MissedCalls, SMS and Gmail behave the same as the reply button; Facebook and Twitter open
	 * the current item, or the source's default app with a deselect when the list is empty.
	 */
	@SuppressWarnings("incomplete-switch")
	public void handleBoxClick(BlingBoardAppSettings.MessageSource messageSource) {
		
		try {
		
			switch (messageSource) {
				case MissedCalls:
					handleReplyButtonClick(messageSource);
					break;
				case SMS:
					handleReplyButtonClick(messageSource);
					break;
				case Gmail:
					handleReplyButtonClick(messageSource);
					break;
				case Facebook:
	
					if(notificationsManager.getFacebookFeedItems() != null && notificationsManager.getFacebookFeedItems().size() > 0) {
						
						FacebookFeedItem facebookFeedItem = notificationsManager.getFacebookFeedItems().get(notificationsManager.getCurrentFacebookItemPosition());
						final Intent sendIntent = IntentsHelper.getFacebookBoxClickIntent(facebookFeedItem, getApplicationContext());
						
						// A null intent from the helper means no handler was found, so a short
						// toast is shown instead of launching.
						if(sendIntent != null) {
							startActivity(sendIntent);
						}
						else {
							UserNotificationsHelper.showToastMessage(getApplicationContext(), "Facebook For Android app not found", Toast.LENGTH_SHORT);
						}
					}
					else {
						// no facebook updates, open the empty reply app
						final Intent emptyFacebookIntent = IntentsHelper.getFacebookEmptyReplyIntent(getApplicationContext());
						startActivity(emptyFacebookIntent);
						
						// deselect entry if we give user different app on empty click to reply
						deselectOnNoNewItemsClick(BlingBoardAppSettings.WidgetClickActions.TabFacebook);
					}
					
					break;
				case Twitter:
	
					if(notificationsManager.getTwitterFeedItems() != null && notificationsManager.getTwitterFeedItems().size() > 0) {
						
						TwitterFeedItem twitterFeedItem = notificationsManager.getTwitterFeedItems().get(notificationsManager.getCurrentTwitterItemPosition());
						
						Intent intent = IntentsHelper.getTwitterBoxClickIntent(getApplicationContext(), twitterFeedItem);
						startActivity(intent);
					}
					else {
						// no tweets, open the empty reply app
						final Intent emptyTwitterIntent = IntentsHelper.getTwitterEmptyReplyIntent(getApplicationContext());
						startActivity(emptyTwitterIntent);
						
						// deselect entry if we give user different app on empty click to reply
						deselectOnNoNewItemsClick(BlingBoardAppSettings.WidgetClickActions.TabTwitter);
					}
					
					break;
			}
			
		}
		catch (Exception ex) {
			Logger.getInstance().Log(ex, "handleBoxClick");
		}
		
	}

	/**
	 * Shows the contact, or opens the profile, behind the current item of the visible tab. The
	 * Rect is the bounds of the clicked view taken from the intent, and QuickContact uses it to
	 * place its small popup.
	 */
	@SuppressWarnings("incomplete-switch")
	public void handleProfilePictureClick(Intent intent) {
			
		try {
			
			Rect rect = intent.getSourceBounds();

			switch (notificationsManager.getCurrentVisibleTab()) {
			case MissedCalls:

				MissedCallDetailItem missedCallItem = notificationsManager.getMissedCallsDetailsItems().get(notificationsManager.getCurrentMissedCallItemPosition());
				
				// ContactId -1 means the item has no matched contact, so nothing opens.
				if (missedCallItem.ContactId != -1) {
					Uri contactUri = ContactsHelper.getContactUri(missedCallItem.ContactId);
					ContactsContract.QuickContact.showQuickContact(getApplicationContext(), rect, contactUri, ContactsContract.QuickContact.MODE_SMALL, null);
				}

				break;
			case SMS:
				SMSDetailItem smsItem = notificationsManager.getSmsDetailsItems().get(notificationsManager.getCurrentSMSItemPosition());

				if (smsItem.ContactId != -1) {

					Uri contactUri = ContactsHelper.getContactUri(smsItem.ContactId);
					ContactsContract.QuickContact.showQuickContact(getApplicationContext(), rect, contactUri, ContactsContract.QuickContact.MODE_SMALL, null);
				}

				break;
			case Gmail:
				
				GmailFeedItem gmailFeedItem = notificationsManager.getGmailFeedItems().get(notificationsManager.getCurrentGmailItemPosition());
				// The Gmail branch does not compare ContactId to -1; it relies on the helper
				// returning null to skip the popup.
				Uri contactUri = ContactsHelper.getContactUri(gmailFeedItem.ContactId);
				
				if(contactUri == null)
					break;
				
				ContactsContract.QuickContact.showQuickContact(getApplicationContext(), rect, contactUri, ContactsContract.QuickContact.MODE_SMALL, null);

				break;
			case Facebook:

				FacebookFeedItem facebookFeedItem = notificationsManager.getFacebookFeedItems().get(notificationsManager.getCurrentFacebookItemPosition());

				Intent facebookIntent = IntentsHelper.getFacebookUserProfileIntent(getApplicationContext(), facebookFeedItem);
				
				if (facebookIntent != null)
					startActivity(facebookIntent);

				break;
			case Twitter:

				TwitterFeedItem twitterFeedItem = notificationsManager.getTwitterFeedItems().get(notificationsManager.getCurrentTwitterItemPosition());
				
				// Opens the tweeter's profile, as the Facebook branch does.
				Intent twitterIntent = IntentsHelper.getTwitterUserProfileIntent(getApplicationContext(), twitterFeedItem);
				if (twitterIntent != null)
					startActivity(twitterIntent);

				break;
			}
		}
		catch(Exception ex) {
			Logger.getInstance().Log(ex, "handleProfilePictureClick");
		}
		
	}

	/**
	 * Sends the same views to every placed 4x2 instance, so all copies show identical content;
	 * with none placed, the loop does nothing. Exceptions are logged and the update is skipped.
	 */
	public void UpdateWidgetLayout(RemoteViews updateViews) {
		
		try {
			if (updateViews != null) {
				final ComponentName thisWidget = new ComponentName(this, BlingBoardWidget.class);
	
				if (thisWidget != null) {
					final AppWidgetManager manager = AppWidgetManager.getInstance(this);
	
					if (manager != null && updateViews != null) {
						final int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
						
						if (appWidgetIds != null && appWidgetIds.length > 0) {
							for (int i = 0; i < appWidgetIds.length; i++) {
								final int widgetId = appWidgetIds[i];
								manager.updateAppWidget(widgetId, updateViews);
							}
						}
					}
				}
			}
		}
		catch (Exception ex) {
			Logger.getInstance().Log(ex, "UpdateWidgetLayout");
		}
		
	}
	
	/**
	 * Same delivery as UpdateWidgetLayout, but for instances of the 4x1 provider.
	 */
	public void UpdateWidgetLayout4x1(RemoteViews updateViews) {
		
		try {
			if (updateViews != null) {
				final ComponentName thisWidget = new ComponentName(this, BlingBoardWidget4x1.class);
	
				if (thisWidget != null) {
					final AppWidgetManager manager = AppWidgetManager.getInstance(this);
	
					if (manager != null && updateViews != null) {
						final int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
						
						if (appWidgetIds != null && appWidgetIds.length > 0) {
							for (int i = 0; i < appWidgetIds.length; i++) {
								final int widgetId = appWidgetIds[i];
								manager.updateAppWidget(widgetId, updateViews);
							}
						}
					}
				}
			}
		}
		catch (Exception ex) {
			Logger.getInstance().Log(ex, "UpdateWidgetLayout");
		}
		
	}
	
	/**
	 * Resets only the flags, not the spinners; any spinner still visible stays until its source's
	 * receive handler or a later layout rebuild hides it.
	 */
	private Runnable refreshAllFallbackRunable = new Runnable() {
		public void run() {
			isRefreshingAll = false;
			isRefreshingGmail = false;
			isRefreshingFacebook = false;
			isRefreshingTwitter = false;
		}
	};
	
	/**
	 * startService queues a new start command for this same service; it is handled on the main
	 * thread after the current onStart returns, so the tab switch lands in a later widget update.
	 */
	private void deselectOnNoNewItemsClick(BlingBoardAppSettings.WidgetClickActions tabClickAction) {
		Intent selfDeselect = new Intent(getApplicationContext(), BlingBoardWidgetService.class);
		selfDeselect.setAction(tabClickAction.toString());
		startService(selfDeselect);
	}
}
