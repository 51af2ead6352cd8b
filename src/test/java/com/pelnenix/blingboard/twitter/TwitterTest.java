package com.pelnenix.blingboard.twitter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelnenix.blingboard.NotificationsManager;
import com.pelnenix.blingboard.OnlineStubs;
import com.pelnenix.blingboard.R;
import com.pelnenix.blingboard.caching.ImagesCache;
import com.pelnenix.blingboard.dataetities.TwitterFeedItem;
import com.pelnenix.blingboard.services.WorkerService.WorkerServiceActions;
import com.pelnenix.blingboard.utils.SharedPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Twitter connect, refresh and the token-expired notice against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest
{
	/**
	 * The token and secret here match what connectStored puts in the preferences; the
	 * revoked-token test rewrites the data file without this line.
	 */
	static final String ACCOUNT = "twitter.account | 101 | tw-access-101 | tw-secret-101";
	OnlineStubs stubs;
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception
	{
		// Tweet times are relative to now (-30, -20 and -10 minutes), so 9003 is the newest and
		// comes first in the timeline; its last field points at 9001.
		stubs = new OnlineStubs(
			"twitter.user | 101 | alice_tw | Alice Walker",
			"twitter.user | 102 | bob_tw | Bob Stone",
			ACCOUNT,
			"tweet | 9001 | " + OnlineStubs.at(-30) + " | 102 | Morning run http://t.co/r1 | http://t.co/r1 | -",
			"tweet | 9002 | " + OnlineStubs.at(-20) + " | 101 | Coffee first | - | -",
			"tweet | 9003 | " + OnlineStubs.at(-10) + " | 101 | RT @bob_tw: Morning run | - | 9001");
		prefs = SharedPreferencesHelper.getSharedPreferences(stubs.app);
	}

	@After
	public void tearDown() throws Exception
	{
		stubs.stop();
	}

	void connectStored()
	{
		// Puts the account in the state a finished sign-in leaves, so refresh tests can skip the
		// sign-in page.
		prefs.edit().putString("oauth_token", "tw-access-101").putString("oauth_token_secret", "tw-secret-101").putBoolean("connected", true).commit();
	}

	List<TwitterFeedItem> items()
	{
		return NotificationsManager.getInstance(stubs.app, true).getTwitterFeedItems();
	}

	@Test
	public void connectFromSetupScreenThroughSignInPageAndDisconnect() throws Exception
	{
		TwitterSetupActivity setup = Robolectric.buildActivity(TwitterSetupActivity.class).setup().get();
		setup.findViewById(R.id.btnTwitterSettingsActivateAccount).performClick();
		Intent helperIntent = shadowOf(setup).getNextStartedActivityForResult().intent;
		TwitterLogInHelperActivity helper = Robolectric.buildActivity(TwitterLogInHelperActivity.class, helperIntent).setup().get();
		Intent[] login = new Intent[1];
		// login[0] is an array slot because the lambda can only assign into an effectively final
		// local; the intent is taken only once the helper has started an activity for result.
		stubs.pump(() -> (login[0] = shadowOf(helper).peekNextStartedActivityForResult() == null ? null : shadowOf(helper).getNextStartedActivityForResult().intent) != null);

		// The host's part: the sign-in page redirects to the callback, handed to the WebViewClient.
		TwitterLoginActivity page = Robolectric.buildActivity(TwitterLoginActivity.class, login[0]).setup().get();
		// Redirects are turned off so the Location header, the callback URL, can be handed to the
		// WebViewClient as a WebView would hand it over; true means the client took the URL
		// itself.
		HttpURLConnection c = (HttpURLConnection) new URL(login[0].getStringExtra("auth_url")).openConnection();
		c.setInstanceFollowRedirects(false);
		WebView web = (WebView) page.findViewById(R.id.twitterlogin);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location")));
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		assertNotNull(shadowOf(page).getResultIntent().getStringExtra("oauth_verifier"));

		// The page's result goes back to the helper, which then needs pumping until it finishes
		// before the stored token and nickname can be checked.
		shadowOf(helper).receiveResult(login[0], Activity.RESULT_OK, shadowOf(page).getResultIntent());
		stubs.pump(() -> helper.isFinishing());
		assertEquals("tw-access-101", prefs.getString("oauth_token", null));
		assertTrue(prefs.getBoolean("connected", false));
		assertEquals("alice_tw", prefs.getString("KEY_SHARED_PREFS_TWITTER_USER_NICKNAME", null));
		assertEquals("Twitter Activated", ShadowToast.getTextOfLatestToast());

		// The label is checked after a window focus change, which is when the setup screen is
		// expected to redraw from the preferences.
		shadowOf(setup).receiveResult(helperIntent, Activity.RESULT_CANCELED, null);
		setup.onWindowFocusChanged(true);
		assertEquals("Alice Walker", ((TextView) setup.findViewById(R.id.txtTwitterSettingsAccountNameLabel)).getText().toString());

		setup.findViewById(R.id.btnTwitterSettingsDeActivateAccount).performClick();
		// Deactivation needs no pump: the connected flag and token are already gone once the
		// helper is set up.
		Robolectric.buildActivity(TwitterLogInHelperActivity.class, shadowOf(setup).getNextStartedActivityForResult().intent).setup();
		assertFalse(prefs.getBoolean("connected", false));
		assertNull(prefs.getString("oauth_token", null));
		setup.onWindowFocusChanged(true);
		assertEquals(View.VISIBLE, setup.findViewById(R.id.btnTwitterSettingsActivateAccount).getVisibility());
	}

	/** Rule: when the request token can't be had, the helper closes with a message. */
	@Test
	public void failedRequestTokenClosesTheHelperWithAMessage() throws Exception
	{
		// The change does not carry over to the next test, because the OnlineStubs constructor
		// sets this property again in setUp.
		System.setProperty("twitter4j.oauth.requestTokenURL", "http://127.0.0.1:" + stubs.server.getPort() + "/oauth/none");
		TwitterLogInHelperActivity helper = Robolectric.buildActivity(TwitterLogInHelperActivity.class,
			new Intent().setAction(TwitterLogInHelperActivity.TwitterAction.Login.toString())).setup().get();
		stubs.pump(() -> helper.isFinishing());
		assertEquals("Twitter login failed", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getBoolean("connected", false));
	}

	@Test
	public void refreshShowsTimelineThenOnlyTheNewTweetFirst() throws Exception
	{
		connectStored();
		// "1/3" means the first of the three tweets is on the widget.
		stubs.refresh(WorkerServiceActions.RefreshTwitter, () -> "1/3".equals(stubs.widgetText(R.id.txtTwitterCounterPosition)));
		// The first tweet is a retweet: the original's author and text, retweeted by the timeline's user.
		assertEquals("Morning run http://t.co/r1", stubs.widgetText(R.id.txtTwitterMessageBody));
		assertEquals("alice_tw", stubs.widgetText(R.id.txtTwitterRetweetdByNickName));
		TwitterFeedItem rt = items().get(0);
		assertTrue(rt.IsRetweet);
		assertEquals("bob_tw", rt.UserNickName);
		assertEquals("alice_tw", rt.RetweetedByNickName);
		// Newest first: index 0 is 9003, 1 is 9002, 2 is 9001, the tweet that carries the URL
		// entity.
		assertEquals("http://t.co/r1", items().get(2).UrlEntities[0]);
		assertTrue(ImagesCache.isImageFileExist(stubs.app, "twitter", "twitter_bob_tw.png"));

		// One minute in the future, so the tweet counts as newer than the first refresh.
		stubs.append("tweet | 9004 | " + OnlineStubs.at(1) + " | 102 | Lunch? | - | -");
		stubs.refresh(WorkerServiceActions.RefreshTwitter, () -> "1/4".equals(stubs.widgetText(R.id.txtTwitterCounterPosition)));
		assertEquals("Lunch?", stubs.widgetText(R.id.txtTwitterMessageBody));
		// The new tweet goes in front, so 9003 moves from index 0 to index 1.
		assertEquals(9003, items().get(1).CurrentUserStatusID);
	}

	@Test
	public void revokedTokenPostsTokenExpiredNotificationThatOpensTheLoginHelper() throws Exception
	{
		connectStored();
		// Only the user line stays, so the account with the stored token is gone from the server.
		stubs.write("twitter.user | 101 | alice_tw | Alice Walker");
		NotificationManager nm = (NotificationManager) stubs.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// The wait is for notification id 2, and the connected flag is still set afterwards.
		stubs.refresh(WorkerServiceActions.RefreshTwitter, () -> shadowOf(nm).getNotification(2) != null);
		assertTrue(prefs.getBoolean("connected", false));

		Notification n = shadowOf(nm).getNotification(2);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("Login", open.getAction());
		TwitterLogInHelperActivity helper = Robolectric.buildActivity(TwitterLogInHelperActivity.class, open).create().get();
		// Creating the helper from the notification's intent cancels notification 2.
		assertNull(shadowOf(nm).getNotification(2));
		stubs.pump(() -> shadowOf(helper).peekNextStartedActivityForResult() != null);
	}

	/** Tweets not newer than the last refresh are cut off; the new ones are topped up to 50. */
	@Test
	public void onlyNewerTweetsAreTakenAndToppedUpWithStoredOnesToFifty() throws Exception
	{
		connectStored();
		ArrayList<TwitterFeedItem> stored = new ArrayList<TwitterFeedItem>();
		for (int i = 0; i < 60; i++)
		{
			TwitterFeedItem item = new TwitterFeedItem();
			item.CurrentUserStatusID = i;
			stored.add(item);
		}
		NotificationsManager.getInstance(stubs.app, true).setTwitterFeedItems(stored);
		// Last refresh 15 minutes ago: of the tweets at -30, -20 and -10 minutes, only 9003 is
		// newer. It is topped up with stored items 0 to 48 to make 50, and stored items 49 to 59
		// are dropped.
		prefs.edit().putLong("KEY_SHARED_PREFS_TWITTER_LAST_REFRESH_TIME", System.currentTimeMillis() - 15 * 60000).commit();

		stubs.refresh(WorkerServiceActions.RefreshTwitter, () -> items().size() == 50);
		assertEquals(9003, items().get(0).CurrentUserStatusID);
		assertEquals(0, items().get(1).CurrentUserStatusID);
		assertEquals(48, items().get(49).CurrentUserStatusID);
	}
}
