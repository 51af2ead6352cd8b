/*
 * Fetches the signed-in user's home timeline on a background thread and turns new statuses into
 * TwitterFeedItem objects held by NotificationsManager. GetTwitts builds a client from the OAuth
 * token and secret saved in shared preferences, keeps only statuses created after the stored
 * last-refresh time, caches each author's profile image, and tops the new list up with previously
 * held items to itemsToLoad. It then stores the refresh time and a status id, and on every path
 * ends by starting WorkerService with a flag telling whether the fetch failed.
 */
package com.pelnenix.blingboard.twitter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelnenix.blingboard.BlingBoardAppSettings;
import com.pelnenix.blingboard.NotificationsManager;
import com.pelnenix.blingboard.caching.ImagesCache;
import com.pelnenix.blingboard.dataetities.TwitterFeedItem;
import com.pelnenix.blingboard.services.WorkerService;
import com.pelnenix.blingboard.utils.Logger;
import com.pelnenix.blingboard.utils.SharedPreferencesHelper;
import com.pelnenix.blingboard.utils.UserNotificationsHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.URLEntity;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterReceiver 
{
	Context sourceContext;
	NotificationsManager notificationsManager = null;
	int itemsToLoad;
	
	public TwitterReceiver(Context sourceContext)
	{
		this.sourceContext = sourceContext;
		this.notificationsManager = NotificationsManager.getInstance(this.sourceContext, true);
		// Limit for topping up with older items; it is not applied to the new statuses themselves,
		// so more than 50 new ones are all kept.
		itemsToLoad  = 50;
	}
	
	public void getTwitterStatusesOnce()
	{
		GetTwitts();
	}
	
	/**
	 * Starts WorkerService with the ReceivedTwitter action and carries isNetworkError as an extra.
	 */
	public void startService(boolean isNetworkError)
	{
		Intent intent = new Intent();
        intent.setClass(sourceContext, WorkerService.class);
        intent.setAction(WorkerService.WorkerServiceActions.ReceivedTwitter.toString());
        intent.putExtra("KEY_INTENT_WIDGET_SERVICE_STARTING_SOURCE",  BlingBoardAppSettings.WidgetServiceStartingSource.Service);
        intent.putExtra("KEY_INTENT_IS_NETWORK_ERROR",  isNetworkError);
        sourceContext.startService(intent);
	}
	
	
	
	/**
	 * Returns at once; all work happens on a new thread, and results reach the rest of the app
	 * only through NotificationsManager, shared preferences and the WorkerService start at the
	 * end.
	 */
	public void GetTwitts()
	{	
		Thread thread = new Thread()
		{

			@Override
			public void run()
			{
				boolean isNetworkError = false;
				try
				{
					SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(sourceContext);
					
					// -1 means no refresh has been stored; the date filter checks for -1 before
					// comparing, so the default date of now is not used in that case.
					long lastTwitterRefresh = settings.getLong("KEY_SHARED_PREFS_TWITTER_LAST_REFRESH_TIME", -1);
					Date lastTwitterRefreshDate = new Date();
					if(lastTwitterRefresh != -1)
						lastTwitterRefreshDate = new Date(lastTwitterRefresh);
					
					
					// Empty strings are the defaults when the login screen has saved nothing.
					String accessToken = settings.getString("oauth_token", "");			
					String accessTokenSecret = settings.getString("oauth_token_secret", "");
					
					ConfigurationBuilder cb = new ConfigurationBuilder();
			        cb.setDebugEnabled(true)
			          .setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY")
			          .setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET")
			          .setOAuthAccessToken(accessToken)
			          .setOAuthAccessTokenSecret(accessTokenSecret)
			          .setUseSSL(true);				

					TwitterFactory tf = new TwitterFactory(cb.build());
					Twitter twitter = tf.getInstance();
					
					

					List<Status> statuses = null;
					try
					{
						// verifyCredentials runs first, so a rejected token fails before the
						// timeline is requested.
						twitter.verifyCredentials();
						statuses = twitter.getHomeTimeline();
					}catch(TwitterException te)
					{
						Logger.getInstance(sourceContext).Log(te, "GetTwitts:TwitterException: StatusCode: " + te.getStatusCode());
						isNetworkError = true;
						
						// token expired or revoked
						if(te.getStatusCode() == TwitterException.UNAUTHORIZED)
						{
							// A 401 from either call posts the token-expired notification; any
							// other error is only logged and flagged.
							refreshOAuthToken();
						}
					}catch(Exception ex)
					{
						Logger.getInstance(sourceContext).Log(ex, "GetTwitts");
						isNetworkError = true;
					}


					
					// statuses is set whenever this branch runs, since both catch blocks raise the
					// error flag.
					if(!isNetworkError)
					{
						
						ArrayList<TwitterFeedItem> newTwittes = new ArrayList<TwitterFeedItem>();
						for (int i = 0; i < statuses.size(); i++) 
						{
			                Status status = statuses.get(i);
			                // Strictly newer than the last refresh: a status created in exactly
			                // that millisecond is skipped.
			                if((lastTwitterRefresh == -1) || (status.getCreatedAt().compareTo(lastTwitterRefreshDate) > 0))
			                {
			                	// For a retweet the author, text and TweetStatusId come from the
			                	// retweeted status, while the RetweetedBy fields and
			                	// CurrentUserStatusID come from the timeline entry itself.
			                	Status retweetStatus = null;
								TwitterFeedItem tweet = new TwitterFeedItem();
								tweet.IsRetweet = status.isRetweet();
								if(tweet.IsRetweet)
									retweetStatus = status.getRetweetedStatus();
			                	tweet.TweetStatusId = tweet.IsRetweet ? retweetStatus.getId() : status.getId(); 
								tweet.CurrentUserStatusID  = status.getId();
								
								tweet.UserId = tweet.IsRetweet ? retweetStatus.getUser().getId() : status.getUser().getId();
								tweet.UserDisplayName  = tweet.IsRetweet ? retweetStatus.getUser().getName() : status.getUser().getName();
								tweet.UserNickName  = tweet.IsRetweet ? retweetStatus.getUser().getScreenName() : status.getUser().getScreenName();						
								tweet.FeedContent = tweet.IsRetweet ? retweetStatus.getText() : status.getText();
								
								tweet.RetweetedByDisplayName = status.getUser().getName();
								tweet.RetweetedByNickName = status.getUser().getScreenName();
								
								tweet.ReceivedDate = status.getCreatedAt();
								
								// Slots stay null for entities without a URL, and urls stays null
								// when the status has none.
								URLEntity[] urlsEntities = status.getURLEntities();
								String[] urls = null;
								if(urlsEntities != null && urlsEntities.length > 0)
								{
									urls = new String[urlsEntities.length];
									for(int j = 0; j < urlsEntities.length; j++)
									{
										if(urlsEntities[j] != null && urlsEntities[j].getURL() != null)
											urls[j] = urlsEntities[j].getURL().toString();
									}
								}
								

								tweet.UrlEntities = urls;
								
								tweet.TweetUrl = "https://twitter.com/#!/" + tweet.UserNickName + "/status/" + tweet.TweetStatusId;
								
								
								
								//get profile image
								URL url = tweet.IsRetweet ? new URL(retweetStatus.getUser().getMiniProfileImageURL()) : new URL(status.getUser().getMiniProfileImageURL());
				    			// The image is downloaded only when twitter_<nickname>.png is not
				    			// already cached, so each author is fetched once; the file name is
				    			// set on the item either way.
				    			if(!isImageFileExist(tweet.UserNickName))
				    			{
				    				Bitmap profileImageBmp = getUserProfileImage(url, tweet.UserId);
				    				saveProfileImageToCache(profileImageBmp, tweet.UserNickName);
				    			}
								tweet.UserProfileImageFileName = "twitter_" + tweet.UserNickName + ".png";
								
								
								// Taken from the timeline entry's own user, which for a retweet is
								// the account that retweeted.
								tweet.UserProfileImageUrl = new URL(status.getUser().getMiniProfileImageURL());
								
								newTwittes.add(tweet);
			                }
			            }
						
						Logger.getInstance(sourceContext).Log("Total Twittes: " + newTwittes.size());
						// When no status passed the filter nothing is stored, so the held list and
						// last refresh time stay unchanged.
						if(newTwittes != null && newTwittes.size() > 0)
						{
							// Held items are merged only after an earlier refresh. Example: 12 new
							// items and 60 held ones give 12 + 38 = 50, since the loop stops once
							// the size reaches itemsToLoad.
							if(lastTwitterRefresh != -1)
							{
								ArrayList<TwitterFeedItem> currentTwitterFeedItems = notificationsManager.getTwitterFeedItems();
	
								if(currentTwitterFeedItems != null)
								{
									// fill up with older items until itemsToLoad is reached
									if(newTwittes.size() < itemsToLoad)
									{
										if(currentTwitterFeedItems != null && currentTwitterFeedItems.size() > 0)
										{
											for(int i = 0; i < currentTwitterFeedItems.size(); i++)
											{
												TwitterFeedItem item = currentTwitterFeedItems.get(i);
												if(newTwittes.size() >= itemsToLoad)
													break;
												// Appended after the new items, so fresh statuses
												// stay ahead of held ones.
												newTwittes.add(newTwittes.size(), item);
											}
										}
									}
								}
							}
							
							
							notificationsManager.setTwitterFeedItems(newTwittes);
							notificationsManager.setCurrentTwitterItemPosition(-1);
							SharedPreferences.Editor editor = settings.edit();
							editor.putLong("KEY_SHARED_PREFS_TWITTER_LAST_REFRESH_TIME", new Date().getTime());
							// The saved id is that of the list's last element, which after a merge
							// can be an older held item.
							editor.putLong("KEY_SHARED_PREFS_TWITTER_LAST_TWITT_ID", newTwittes.get(newTwittes.size()-1).CurrentUserStatusID);
							editor.commit();
						}
					}
				}catch(Exception e)
				{
					Logger.getInstance(sourceContext).Log(e, "GetTwitts");
					isNetworkError = true;
				}
				// Reached after success, failure or no new items alike.
				startService(isNetworkError);
			}
		};
		thread.start();
	}
	
	
	

	
	/**
	 * Matches on CurrentUserStatusID, the timeline entry's id, so a retweet and its original count
	 * as different items.
	 */
	private boolean isTwittExist(TwitterFeedItem tweet, ArrayList<TwitterFeedItem> oldTwittesList)
	{
		boolean result = false;
		for(int i = 0; i < oldTwittesList.size(); i++)
		{
			if(tweet.CurrentUserStatusID == oldTwittesList.get(i).CurrentUserStatusID)
			{
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Keeps items dated after lastTwitterRefreshDate that are not already in oldTwittes; each
	 * match is inserted at index 0, so the result is in reverse order of newTwittes.
	 */
	private ArrayList<TwitterFeedItem> getNewTwittes(ArrayList<TwitterFeedItem> oldTwittes, ArrayList<TwitterFeedItem> newTwittes, Date lastTwitterRefreshDate)
	{
		ArrayList<TwitterFeedItem> resultTwitts = new ArrayList<TwitterFeedItem>();
		for(int i = 0; i < newTwittes.size(); i++)
		{
			TwitterFeedItem newTwittItem = newTwittes.get(i);
			if(newTwittItem.ReceivedDate.compareTo(lastTwitterRefreshDate) > 0)
			{
				if(!isTwittExist(newTwittItem, oldTwittes))
				{
					resultTwitts.add(0, newTwittItem);
				}
			}
		}
		return resultTwitts;
	}
	
	
	/**
	 * Returns null when opening or reading the connection throws IOException; the stream is closed
	 * by try-with-resources either way.
	 */
	public Bitmap getUserProfileImage(URL url, long userId)
	{
		Bitmap imageBitmap = null;
		if(imageBitmap == null)
		{
			try
			{
				try (InputStream is = url.openConnection().getInputStream()) {
					imageBitmap = BitmapFactory.decodeStream(is);
				}
			}
			catch (IOException ex)
			{
				Logger.getInstance(sourceContext).Log(ex, "getUserProfileImage");
			} 
		}
		return imageBitmap;
	}
	
	/**
	 * Id-based file names carry no extension, unlike the nickname overloads which add .png;
	 * GetTwitts uses the nickname forms.
	 */
	public boolean isImageFileExist(long userId)
	{
		String imageFileName = "twitter_" + Long.toString(userId);		
		return ImagesCache.isImageFileExist(this.sourceContext, "twitter", imageFileName);
	}
	
	
	public String saveProfileImageToCache(Bitmap avatarImageBitmap, long userId)
	{
		String imageFileName = "twitter_" + Long.toString(userId);		
		ImagesCache.saveImageToCache(this.sourceContext, avatarImageBitmap, "twitter", imageFileName);
		return imageFileName;
	}
	
	public boolean isImageFileExist(String userName)
	{
		String imageFileName = "twitter_" + userName + ".png";		
		return ImagesCache.isImageFileExist(this.sourceContext, "twitter", imageFileName);
	}
	
	
	public String saveProfileImageToCache(Bitmap avatarImageBitmap, String userName)
	{
		String imageFileName = "twitter_" + userName + ".png";		
		ImagesCache.saveImageToCache(this.sourceContext, avatarImageBitmap, "twitter", imageFileName);
		return imageFileName;
	}
	
	
	/**
	 * No token is renewed here; it only posts the token-expired notification through
	 * UserNotificationsHelper.
	 */
	public void refreshOAuthToken()
	{
		//user should re-connect to twitter as token expired
		
		UserNotificationsHelper.notifyTwitterTokenExpired(sourceContext);
	}

	
}
