/*
 * Refreshes the stored Gmail list. getGmailInboxOnce starts a thread that reads the saved token,
 * downloads and parses the Atom feed, and maps each entry to a GmailFeedItem. It then replaces
 * NotificationsManager's Gmail list and records the refresh time. On success and on failure alike
 * the thread ends by calling startService to report to WorkerService.
 */
package com.pelnenix.blingboard.gmail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelnenix.blingboard.BlingBoardAppSettings;
import com.pelnenix.blingboard.NotificationsManager;
import com.pelnenix.blingboard.dataetities.GmailFeedItem;
import com.pelnenix.blingboard.services.WorkerService;
import com.pelnenix.blingboard.utils.General;
import com.pelnenix.blingboard.utils.Logger;
import com.pelnenix.blingboard.utils.SharedPreferencesHelper;
import com.pelnenix.blingboard.utils.feeds.AtomParser;
import com.pelnenix.blingboard.utils.feeds.Entry;
import com.pelnenix.blingboard.utils.feeds.Feed;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Fetches the unread Gmail Atom feed on a new thread with the stored OAuth2 token and stores its
 * entries in NotificationsManager (an empty feed empties the Gmail list). It always ends by
 * starting WorkerService with ReceivedGmail and the network-error flag.
 */
public class GmailReceiver
{
	Context sourceContext;
	NotificationsManager notificationsManager = null;
	/** -1 when WorkerService starts the refresh. */
	long lastRefreshTime;
	
	public GmailReceiver(long lastRefreshTime, Context sourceContext)
	{
		this.lastRefreshTime = lastRefreshTime;
		this.sourceContext = sourceContext;
		this.notificationsManager = NotificationsManager.getInstance(this.sourceContext, true);
	}
	
	public void getGmailInboxOnce()
	{
		// HTTP must run off the main thread, where Android throws NetworkOnMainThreadException.
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				boolean isNetworkError = false;
				try
				{
					SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(sourceContext);
					String token = settings.getString(GmailSettings.KEY_SHARED_PREFS_GMAIL_ACCOUNT_MANAGER_AUTH_TOKEN, "");
					
					// The feed address is a setting (system property) so a stand-in server can serve it.
					HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("blingboard.gmail.feedURL", "https://mail.google.com/mail/feed/atom")).openConnection();
					// The bearer token is the one GmailOAuthHelperActivity stores under the same
					// preferences key.
					connection.setRequestProperty("Authorization", "Bearer " + token);
					Feed feed = null;
					try
					{
						// getInputStream throws an IOException for an error status such as 401,
						// which lands in the outer catch as a network error.
						InputStream in = connection.getInputStream();
						feed = new AtomParser().parseFeed(in);
						in.close();
					}
					finally
					{
						// The connection is released even when reading or parsing throws.
						connection.disconnect();
					}
					
					ArrayList<GmailFeedItem> gmailFeedItems = new ArrayList<GmailFeedItem>();
					for(Entry entry : feed.entries)
					{
						GmailFeedItem item = new GmailFeedItem();
						item.MailSubject = entry.title;
						item.MailSummary = entry.summary;
						item.MailItemUrl = entry.link_alternate;
						// An entry without an author leaves both sender fields unset.
						if(entry.author != null)
						{
							item.FromFullName = entry.author.name;
							item.FromEmailAddress = entry.author.email;
						}
						// The raw updated text is kept as ModifiedDate and is also parsed into
						// ReceivedDate below.
						item.ModifiedDate = entry.updated;
						item.ReceivedDate = General.parseAtomDate(entry.updated);
						// Every Gmail item gets -1 here; no contact lookup is done for it.
						item.ContactId = -1;
						gmailFeedItems.add(item);
					}
					
					notificationsManager.setGmailFeedItems(gmailFeedItems);
					// The position is reset each time the list is replaced, so a position from the
					// old list is not carried over to the new one.
					notificationsManager.setCurrentGmailItemPosition(-1);
					SharedPreferences.Editor editor = settings.edit();
					// This is written only after a successful fetch; a failed one leaves the
					// previous time in place.
					editor.putLong(BlingBoardAppSettings.KEY_SHARED_PREFS_GMAIL_LAST_REFRESH_TIME, new Date().getTime());
					editor.commit();
				}
				catch(Exception ex)
				{
					Logger.getInstance(sourceContext).Log(ex, "getGmailInboxOnce");
					// Any exception, a parse or mapping error included, is reported as a network
					// error.
					isNetworkError = true;
				}
				// This call sits outside the try, so WorkerService hears back on both paths.
				startService(isNetworkError);
			}
		};
		thread.start();
	}
	
	public void startService(boolean isNetworkError)
	{
		Intent intent = new Intent();
		intent.setClass(sourceContext, WorkerService.class);
		intent.setAction(WorkerService.WorkerServiceActions.ReceivedGmail.toString());
		intent.putExtra("KEY_INTENT_WIDGET_SERVICE_STARTING_SOURCE", BlingBoardAppSettings.WidgetServiceStartingSource.Service);
		intent.putExtra("KEY_INTENT_IS_NETWORK_ERROR", isNetworkError);
		sourceContext.startService(intent);
	}
}
