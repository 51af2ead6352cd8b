/*
 * Runs Facebook connect, refresh, token expiry and disconnect against OnlineStubs, which is built
 * from pipe-separated "graph.user" and "graph.post" lines; post() composes the latter. Its refresh
 * and pump calls are given a condition that the assertions after them depend on. signIn plays the
 * sign-in: it runs FacebookLogInHelperActivity with a login intent and answers the activity it
 * starts with an access token. connect skips the screens and saves a Session directly. setUp and
 * tearDown clear any saved session so no test sees another's sign-in.
 */
package com.pelnenix.blingboard.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.pelnenix.blingboard.NotificationsManager;
import com.pelnenix.blingboard.OnlineStubs;
import com.pelnenix.blingboard.R;
import com.pelnenix.blingboard.caching.ImagesCache;
import com.pelnenix.blingboard.dataetities.FacebookFeedItem;
import com.pelnenix.blingboard.services.WorkerService.WorkerServiceActions;
import com.pelnenix.blingboard.utils.SharedPreferencesHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Facebook connect, refresh and the token-expired notice against the stand-in server: the test
 * plays the Facebook app's sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest
{
	/**
	 * USERS[0] carries this token as its last field; the other users have "-" there.
	 */
	private static final String TOKEN = "fb-token-201";
	private static final String[] USERS = {
		"graph.user | 201 | Carol Diaz | " + TOKEN,
		"graph.user | 202 | Dan Ford | -",
		"graph.user | 203 | Eve Moss | -" };

	/**
	 * Stays null until a test builds it, which is why tearDown checks before stopping.
	 */
	private OnlineStubs stubs;

	@Before
	public void setUp()
	{
		Session.clearSavedSession(RuntimeEnvironment.getApplication());
		NotificationsManager.getInstance(RuntimeEnvironment.getApplication(), true);
	}

	@After
	public void tearDown()
	{
		if (stubs != null)
			stubs.stop();
		// The session is also cached in a static field; no later test may find it.
		Session.clearSavedSession(RuntimeEnvironment.getApplication());
	}

	@Test
	public void connectFromSettingsSignsInReadsMeAndSavesSession() throws Exception
	{
		// Builds all three users and no posts.
		stubs = new OnlineStubs(USERS);
		FacebookSettings settings = Robolectric.buildActivity(FacebookSettings.class).setup().get();
		// The activate click starts the helper for a result; a second click while activating must
		// start nothing.
		settings.findViewById(R.id.btnFacebookSettingsActivateAccount).performClick();
		IntentForResult login = shadowOf(settings).getNextStartedActivityForResult();
		// A second click while activating starts nothing.
		settings.findViewById(R.id.btnFacebookSettingsActivateAccount).performClick();
		assertNull(shadowOf(settings).getNextStartedActivityForResult());

		// Answers the sign-in with TOKEN, so the server recognises user 201.
		FacebookLogInHelperActivity helper = signIn(login.intent, TOKEN);
		// Waits for both the saved connected flag and the helper finishing.
		stubs.pump(() -> prefs().getBoolean(FacebookSettings.KEY_SHARED_PREFS_FACEBOOK_IS_CONNECTED, false) && helper.isFinishing());
		assertEquals("201", prefs().getString("KEY_SHARED_FACEBOOK_UID", null));
		// The session saved by sign-in restores with the same access token.
		assertEquals(TOKEN, Session.restore(stubs.app).getFb().getAccessToken());

		// After the result and the five-second delay, the screen shows the stored name and the
		// disconnect button.
		shadowOf(settings).receiveResult(login.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("Carol Diaz", ((TextView) settings.findViewById(R.id.txtFacebookSettingsAccountNameLabel)).getText().toString());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.btnFacebookSettingsDeActivateAccount).getVisibility());
	}

	@Test
	public void refreshShowsFirstPostAndSecondRefreshBringsOnlyTheNewOne() throws Exception
	{
		// Two posts: 201_1 two hours old from 202 with no recipient, and 201_2 one hour old from
		// 203 to 201.
		stubs = new OnlineStubs(USERS[0], USERS[1], USERS[2],
			post("201_1", OnlineStubs.at(-120), "202", "Back from the lake", "-"),
			post("201_2", OnlineStubs.at(-60), "203", "Worth a read", "201"));
		connect(TOKEN);
		// Refreshes until the widget shows the newer post, which the list keeps first.
		stubs.refresh(WorkerServiceActions.RefreshFacebook, () -> "Worth a read".equals(stubs.widgetText(R.id.txtFacebookMessageBody)));
		// A post with a recipient shows the poster's and recipient's names joined by " > ".
		assertEquals("Eve Moss > Carol Diaz", stubs.widgetText(R.id.txtFacebookDisplayName));
		FacebookFeedItem first = items().get(0);
		assertEquals(203L, first.UserId);
		assertEquals("201", first.ToID);
		// at(-60) comes out as a FriendlyTime of "1 hour".
		assertEquals("1 hour", first.FriendlyTime);
		// The refresh also stored the poster's picture in the facebook image cache.
		assertTrue(ImagesCache.isImageFileExist(stubs.app, "facebook", first.UserProfileImageFileName));

		Thread.sleep(1100);
		stubs.append(post("201_3", OnlineStubs.at(0), "202", "Home again", "-"));
		stubs.refresh(WorkerServiceActions.RefreshFacebook, () -> "Home again".equals(stubs.widgetText(R.id.txtFacebookMessageBody)));
		// The new post leads, and both stored posts are kept after it.
		assertEquals("[201_3, 201_2, 201_1]", ids(items()));
	}

	@Test
	public void revokedTokenPostsExpiredNotificationWhichOpensLoginAndIsCancelled() throws Exception
	{
		stubs = new OnlineStubs(USERS[0], post("201_1", OnlineStubs.at(-60), "202", "Back from the lake", "-"));
		// A token other than the one USERS[0] lists, so the refresh fails and posts notice id 1.
		connect("revoked-token");
		NotificationManager nm = (NotificationManager) stubs.app.getSystemService(Context.NOTIFICATION_SERVICE);
		stubs.refresh(WorkerServiceActions.RefreshFacebook, () -> shadowOf(nm).getNotification(1) != null);
		// The failed refresh stores no posts.
		assertEquals(0, items().size());

		Notification n = shadowOf(nm).getNotification(1);
		// Opens the notice as a tap would, by running its saved intent in the helper; that cancels
		// the notice.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		FacebookLogInHelperActivity helper = Robolectric.buildActivity(FacebookLogInHelperActivity.class, open).setup().get();
		assertNull(shadowOf(nm).getNotification(1));
		// Opened from the notification, sign-in starts again although a session is stored.
		assertEquals("com.facebook.katana", shadowOf(helper).getNextStartedActivityForResult().intent.getComponent().getPackageName());
	}

	@Test
	public void disconnectThroughLogoutHandlerClearsAccount() throws Exception
	{
		stubs = new OnlineStubs(USERS);
		connect(TOKEN);
		FacebookSettings settings = Robolectric.buildActivity(FacebookSettings.class).setup().get();
		settings.findViewById(R.id.btnFacebookSettingsDeActivateAccount).performClick();
		IntentForResult logout = shadowOf(settings).getNextStartedActivityForResult();
		// Runs the helper with the logout intent and waits for it to finish.
		FacebookLogInHelperActivity helper = Robolectric.buildActivity(FacebookLogInHelperActivity.class, logout.intent).setup().get();
		stubs.pump(helper::isFinishing);
		assertFalse(prefs().getBoolean(FacebookSettings.KEY_SHARED_PREFS_FACEBOOK_IS_CONNECTED, false));
		// Logout removes the flag, the stored token and the saved session.
		assertFalse(prefs().contains("KEY_SHARED_FACEBOOK_TOKEN"));
		assertNull(Session.restore(stubs.app));

		shadowOf(settings).receiveResult(logout.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.btnFacebookSettingsActivateAccount).getVisibility());
	}

	/** Rule: profile pictures are cached per poster, so two posters with one name keep their own. */
	@Test
	public void postersWithTheSameNameKeepTheirOwnPictures() throws Exception
	{
		// Users 202 and 204 share a display name but have separate ids.
		stubs = new OnlineStubs(USERS[0], USERS[1], "graph.user | 204 | Dan Ford | -",
			post("201_1", OnlineStubs.at(-120), "202", "Back from the lake", "-"),
			post("201_2", OnlineStubs.at(-60), "204", "The other Dan", "-"));
		connect(TOKEN);
		stubs.refresh(WorkerServiceActions.RefreshFacebook, () -> "The other Dan".equals(stubs.widgetText(R.id.txtFacebookMessageBody)));
		// Newest first: index 0 is 204's post (one hour old), index 1 is 202's (two hours old).
		String other = items().get(0).UserProfileImageFileName, first = items().get(1).UserProfileImageFileName;
		assertNotEquals(first, other);
		assertTrue(ImagesCache.isImageFileExist(stubs.app, "facebook", first) && ImagesCache.isImageFileExist(stubs.app, "facebook", other));
	}

	/** limit=50 caps the answer; new posts come first, topped up with stored ones to 50. */
	@Test
	public void refreshHonoursLimitAndTopsUpWithStoredPostsTo50() throws Exception
	{
		List<String> lines = new ArrayList<String>(List.of(USERS));
		// 60 posts, old0 to old59, each one minute newer than the last, so old59 is the newest.
		for (int i = 0; i < 60; i++)
			lines.add(post("old" + i, OnlineStubs.at(-200 + i), "202", "old " + i, "-"));
		stubs = new OnlineStubs(lines.toArray(new String[0]));
		connect(TOKEN);
		// Only 50 are kept: old59 down to old10, since 59 − 49 = 10.
		stubs.refresh(WorkerServiceActions.RefreshFacebook, () -> "old 59".equals(stubs.widgetText(R.id.txtFacebookMessageBody)));
		assertEquals(50, items().size());
		assertEquals("old10", items().get(49).PostID);

		Thread.sleep(1100);
		for (int i = 0; i < 20; i++)
			stubs.append(post("new" + i, OnlineStubs.at(0), "203", "new " + i, "-"));
		stubs.refresh(WorkerServiceActions.RefreshFacebook, () -> "new 0".equals(stubs.widgetText(R.id.txtFacebookMessageBody)));
		List<FacebookFeedItem> items = items();
		// The 20 new posts take indices 0 to 19 and stored ones fill the other 30: old59 down to
		// old30, since 59 − 29 = 30.
		assertEquals(50, items.size());
		assertEquals("new19", items.get(19).PostID);
		assertEquals("old59", items.get(20).PostID);
		assertEquals("old30", items.get(49).PostID);
	}

	// ---- the host's part ----

	/** Runs the login helper with the intent and answers the Facebook app's sign-in. */
	private FacebookLogInHelperActivity signIn(Intent login, String token)
	{
		// The helper started with the intent must itself start an activity for result in the
		// com.facebook.katana package.
		FacebookLogInHelperActivity helper = Robolectric.buildActivity(FacebookLogInHelperActivity.class, login).setup().get();
		IntentForResult signIn = shadowOf(helper).getNextStartedActivityForResult();
		assertNotNull(signIn);
		assertEquals("com.facebook.katana", signIn.intent.getComponent().getPackageName());
		// Answers that sign-in with RESULT_OK and the token and expiry extras.
		shadowOf(helper).receiveResult(signIn.intent, Activity.RESULT_OK,
			new Intent().putExtra("access_token", token).putExtra("expires_in", "0"));
		return helper;
	}

	private void connect(String token)
	{
		// Saves the session as user 201, the user whose posts the server serves, with the given
		// token.
		Facebook fb = new Facebook(FacebookSettings.FACEBOOK_APP_ID);
		fb.setAccessToken(token);
		new Session(fb, "201", "Carol Diaz").save(stubs.app);
	}

	private static String post(String id, String time, String from, String message, String to)
	{
		// Line layout: id, time, poster, "status", message, five "-" fields, then the recipient.
		return "graph.post | " + id + " | " + time + " | " + from + " | status | " + message + " | - | - | - | - | - | " + to;
	}

	private SharedPreferences prefs()
	{
		return SharedPreferencesHelper.getSharedPreferences(stubs.app);
	}

	private static List<FacebookFeedItem> items()
	{
		// A null list becomes empty, so size checks work before anything is cached.
		List<FacebookFeedItem> items = NotificationsManager.getInstance().getFacebookFeedItems();
		return items == null ? new ArrayList<FacebookFeedItem>() : items;
	}

	private static String ids(List<FacebookFeedItem> items)
	{
		// Post ids in list order, formatted like "[201_3, 201_2, 201_1]" for a single equality
		// check.
		List<String> ids = new ArrayList<String>();
		for (FacebookFeedItem item : items)
			ids.add(item.PostID);
		return ids.toString();
	}
}
