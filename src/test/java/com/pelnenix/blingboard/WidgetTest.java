/*
 * Drives the 4x2 and 4x1 widgets end to end through WidgetHost. Each test seeds the SMS, Gmail or
 * Twitter cache in NotificationsManager, or the preferences, marks accounts connected and places
 * both widgets. It then fires clicks or broadcasts, and host.run() delivers them and runs the
 * widget-service starts they cause. Assertions read the placed widgets back as views, check
 * visibility up the parent chain, and inspect started activities, broadcasts, toasts and the
 * collected WorkerService starts.
 */
package com.pelnenix.blingboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.AlarmClock;
import android.widget.ImageView;

import com.pelnenix.blingboard.dataetities.GmailFeedItem;
import com.pelnenix.blingboard.dataetities.SMSDetailItem;
import com.pelnenix.blingboard.dataetities.TwitterFeedItem;
import com.pelnenix.blingboard.listsviews.ListViewsTabsPager;
import com.pelnenix.blingboard.services.BlingBoardWidgetService;
import com.pelnenix.blingboard.utils.General;
import com.pelnenix.blingboard.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;

/** The 4x2 and 4x1 widgets, driven through their own clicks and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	/**
	 * JUnit builds a new test object per test method, so every test gets a host whose constructor
	 * has just cleared the shared manager and set the first-launch date.
	 */
	final WidgetHost host = new WidgetHost();

	/** This day a year ago. */
	static Date yearAgo() {
		java.util.Calendar c = java.util.Calendar.getInstance();
		// Now minus one calendar year; used both to seed the second SMS and to compute the date
		// string the widget must show for it.
		c.add(java.util.Calendar.YEAR, -1);
		return c.getTime();
	}

	/** Three SMS in the cache, newest first; the second is a year old. */
	void cacheSms() {
		// The list order is the display order: index 0 is "Sender 1" and shows as position 1/3.
		ArrayList<SMSDetailItem> items = new ArrayList<SMSDetailItem>();
		for (int i = 1; i <= 3; i++) {
			SMSDetailItem s = new SMSDetailItem();
			s.FromFullName = "Sender " + i;
			s.FromNumber = "+1555000" + i;
			s.SMSMessageBody = "Body " + i;
			// Only item 2 is old, so stepping to position 2/3 exercises the date display instead
			// of a time of day.
			s.ReceivedDate = i == 2 ? yearAgo() : new Date();
			s.ContactId = -1;
			items.add(s);
		}
		// Writes through the singleton, then drops it so the widget service rebuilds the manager
		// from what was cached, as a new process would.
		NotificationsManager nm = NotificationsManager.getInstance(host.app);
		nm.setSmsDetailsItems(items);
		// Stored position 0 is why opening the SMS tab first shows "1/3".
		nm.setCurrentSMSItemPosition(0);
		NotificationsManager.instance = null;
	}

	/**
	 * Robolectric records which resource a drawable was inflated from, so the image can be
	 * compared against R.drawable constants.
	 */
	int drawableOf(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void placedWidgetFillsFromCacheWithClockThemeAndTabsOfConnectedAccounts() {
		cacheSms();
		// Theme 3 must come out as the bg_blue background asserted below.
		SharedPreferencesHelper.getSharedPreferences(host.app).edit().putInt("KEY_SHARED_PREFS_WIDGET_THEME_SELECTED", 3).commit();
		// Twitter stays unconnected, so its tab must be hidden.
		host.connect("gmail", "facebook").place();

		assertEquals(General.getDateString(host.app, new Date(), true), host.text(R.id.txtClockDate));
		assertFalse(host.text(R.id.txtClockTime).isEmpty());
		assertTrue(host.shown(R.id.boxTime));
		assertEquals(R.drawable.bg_blue, drawableOf((ImageView) host.view(R.id.imgWidgetMainBackground)));
		// 4 tabs: Gmail and Facebook with the two device sources, no Twitter
		assertTrue(host.shown(R.id.imgOffGmail) && host.shown(R.id.imgOffFacebook) && host.shown(R.id.imgOffMissedCalls));
		assertFalse(host.shown(R.id.imgOffTwitter));
		// SMS tab lit with its count, no tab open
		assertTrue(host.shown(R.id.imgLightSMS) && host.shown(R.id.btnSMS));
		// The count is the size of the cached list: three items give "3".
		assertEquals("3", host.text(R.id.txtSMSCount));
		assertFalse(host.shown(R.id.boxSMS));
		assertTrue(host.shown(R.id.footerSettingsButtons));
		assertFalse(host.shown(R.id.footerButtons));
	}

	@Test
	public void tabsNextPreviousWithWrapAndClear() {
		cacheSms();
		host.connect("gmail").place();

		// The first click on the SMS tab opens it at the cached position.
		host.click(R.id.frmtabSMS);
		assertTrue(host.shown(R.id.boxSMS) && host.shown(R.id.footerButtons) && host.shown(R.id.btnReplySMS));
		assertEquals("Sender 1", host.text(R.id.txtSMSFromName));
		assertEquals("1/3", host.text(R.id.txtSMSCounterPosition));
		assertTrue(host.text(R.id.txtSMSDate).contains(":")); // today's: a time of day

		// Previous from index 0 goes to index 2, the last of three.
		host.click(R.id.btnPrevious); // wraps from the first to the last
		assertEquals("3/3", host.text(R.id.txtSMSCounterPosition));
		assertEquals("Body 3", host.text(R.id.txtSMSMessageBody));
		host.click(R.id.btnNext); // wraps from the last to the first
		assertEquals("1/3", host.text(R.id.txtSMSCounterPosition));
		// Next from index 0 reaches index 1, the year-old message.
		host.click(R.id.btnNext);
		assertEquals("Sender 2", host.text(R.id.txtSMSFromName));
		// a year-old message shows its date, not a time of day
		assertEquals(General.getShortDate(yearAgo()), host.text(R.id.txtSMSDate));

		// an empty Gmail tab: its "no items" box, the lit icon alone, SMS closed
		host.click(R.id.imgOffGmail);
		// No Gmail mail was cached, so the tab opens its empty box.
		assertTrue(host.shown(R.id.boxGmailNoItems) && host.shown(R.id.btnGmail));
		assertFalse(host.shown(R.id.imgOffGmail));
		assertFalse(host.shown(R.id.boxSMS));
		assertTrue(host.shown(R.id.imgLightSMS));

		// Reopening SMS keeps the position left at index 1, hence "2/3".
		host.click(R.id.frmtabSMS);
		assertEquals("2/3", host.text(R.id.txtSMSCounterPosition));
		// Clear empties the SMS list to null and sends the clear broadcast as the first broadcast
		// of the test.
		host.click(R.id.btnGlobalClear);
		assertNull(NotificationsManager.getInstance(host.app).getSmsDetailsItems());
		assertFalse(host.shown(R.id.boxSMS) || host.shown(R.id.imgLightSMS) || host.shown(R.id.footerButtons));
		assertTrue(host.shown(R.id.boxTime) && host.shown(R.id.imgOffSMS) && host.shown(R.id.footerSettingsButtons));
		assertEquals(BlingBoardAppSettings.BROADCAST_ACTION_CLEAR, shadowOf(host.app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void replyBoxClockAndAvatarClicksOpenTheirTargets() {
		cacheSms();
		// The Twitter and Gmail caches are seeded through the singleton, which is then dropped, as
		// cacheSms does.
		NotificationsManager nm = NotificationsManager.getInstance(host.app);
		TwitterFeedItem t = new TwitterFeedItem();
		t.UserNickName = "jack";
		t.UserDisplayName = "Jack";
		// The newline must come out as a space in the one-line widget text.
		t.FeedContent = "line one\nline two";
		t.TweetUrl = "https://twitter.com/jack/status/20";
		t.ReceivedDate = new Date();
		ArrayList<TwitterFeedItem> tweets = new ArrayList<TwitterFeedItem>();
		tweets.add(t);
		nm.setTwitterFeedItems(tweets);
		GmailFeedItem g = new GmailFeedItem();
		g.FromFullName = "Ann Smith";
		g.FromEmailAddress = "ann@example.com";
		g.MailSubject = "Hello";
		g.MailSummary = "Hi there";
		g.ReceivedDate = new Date();
		g.ContactId = -1;
		ArrayList<GmailFeedItem> mails = new ArrayList<GmailFeedItem>();
		mails.add(g);
		nm.setGmailFeedItems(mails);
		NotificationsManager.instance = null;
		// the clock app the alarm-clock click resolves to
		ComponentName clock = new ComponentName("com.example.clock", "com.example.clock.Clock");
		// Registers one activity that answers both the set-alarm action and the launcher query, so
		// the clock click resolves to this package.
		ShadowPackageManager pm = shadowOf(host.app.getPackageManager());
		pm.addActivityIfNotPresent(clock);
		pm.addIntentFilterForActivity(clock, new IntentFilter(AlarmClock.ACTION_SET_ALARM));
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(clock, launcher);
		host.connect("gmail", "twitter").place();

		host.click(R.id.boxTime);
		assertEquals("com.example.clock", shadowOf(host.app).getNextStartedActivity().getComponent().getPackageName());

		host.click(R.id.frmtabSMS);
		// Reply opens the list screen with the source passed as an extra.
		host.click(R.id.btnReplySMS);
		Intent list = shadowOf(host.app).getNextStartedActivity();
		assertEquals(ListViewsTabsPager.class.getName(), list.getComponent().getClassName());
		assertEquals("SMS", list.getStringExtra("KEY_INTENT_MESSAGE_SOURCE"));
		// Tapping the SMS box opens an sms: URI built from the current item's number, item 1's
		// "+15550001".
		host.click(R.id.boxSMS);
		assertEquals("sms:+15550001", shadowOf(host.app).getNextStartedActivity().getDataString());

		host.click(R.id.imgOffGmail);
		assertEquals("Ann Smith", host.text(R.id.txtGmailDisplayName));
		assertEquals("ann@example.com", host.text(R.id.txtGmailNickName));

		host.click(R.id.frmtabTwitter);
		assertEquals("line one line two", host.text(R.id.txtTwitterMessageBody));
		host.click(R.id.frmTwitterContactImage);
		// The avatar opens a profile URL built from the nickname, not the tweet URL.
		assertEquals("http://twitter.com/#!/jack", shadowOf(host.app).getNextStartedActivity().getDataString());
		host.click(R.id.boxTwitter);
		assertEquals(t.TweetUrl, shadowOf(host.app).getNextStartedActivity().getDataString());
	}

	/** Rule: a default SMS app without a launcher screen opens nothing, and the empty tab closes. */
	@Test
	public void emptySmsReplyWithAnAppWithoutLauncherClosesTheTab() {
		// This SMS app only handles viewing sms: data and has no launcher filter.
		ComponentName sms = new ComponentName("com.example.sms", "com.example.sms.Viewer");
		ShadowPackageManager pm = shadowOf(host.app.getPackageManager());
		pm.addActivityIfNotPresent(sms);
		IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
		view.addDataScheme("sms");
		pm.addIntentFilterForActivity(sms, view);
		// Nothing is cached, so the SMS tab can only show its empty box.
		host.place();

		host.click(R.id.frmtabSMS);
		assertTrue(host.shown(R.id.boxSMSNoItems));
		host.click(R.id.boxSMSNoItems);
		assertNull(shadowOf(host.app).getNextStartedActivity());
		assertFalse(host.shown(R.id.boxSMSNoItems));
	}

	@Test
	public void refreshOfflineToastsOnlineStartsWorkerWithSpinnersOfConnectedAccounts() {
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// A null active network is how the widget is made to see no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		host.connect("gmail").place();
		// Offline, refresh only toasts; no WorkerService start is collected.
		host.click(R.id.btnRefresh);
		assertEquals(host.app.getString(R.string.toast_no_internet), ShadowToast.getTextOfLatestToast());
		assertTrue(host.workerStarts.isEmpty());

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		host.click(R.id.btnRefresh);
		// Online, refresh asks the worker to refresh everything.
		assertEquals("RefreshAll", host.workerStarts.get(0).getAction());
		assertTrue(host.shown(R.id.progressBarGmail));
		// Facebook is not connected, so its spinner's own visibility is checked, not the chain up
		// to the root.
		assertFalse(host.view(R.id.progressBarFacebook).getVisibility() == android.view.View.VISIBLE);

		// While the first refresh is still running, a second one is refused: a toast, and the
		// start count stays 1.
		host.click(R.id.btnRefresh); // still busy
		assertEquals(host.app.getString(R.string.toast_widget_click_refreshing_please_wait), ShadowToast.getTextOfLatestToast());
		assertEquals(1, host.workerStarts.size());

		// WorkerService reports Gmail's failed refresh-all
		host.app.startService(new Intent(host.app, BlingBoardWidgetService.class)
				.putExtra("KEY_INTENT_MESSAGE_SOURCE", BlingBoardAppSettings.MessageSource.Gmail)
				.putExtra("KEY_INTENT_WIDGET_SERVICE_STARTING_SOURCE", BlingBoardAppSettings.WidgetServiceStartingSource.Service)
				.putExtra("KEY_INTENT_IS_NETWORK_ERROR", true));
		// Delivers a start shaped like the worker's report: source Gmail, started by the service,
		// with a network error, which must stop Gmail's spinner and toast.
		host.run();
		assertFalse(host.shown(R.id.progressBarGmail));
		assertEquals(host.app.getString(R.string.toast_network_error_gmail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void widget4x1ShowsCountsThemeAndOpensListsAndRedrawsOnResize() {
		cacheSms();
		// Only Twitter connected: the 4x1 shows its wrapper and hides Gmail's.
		host.connect("twitter").place();

		assertEquals("3", ((android.widget.TextView) host.view4x1(R.id.txtSMSCount)).getText().toString());
		// Icons switch by content: SMS has items so its icon is on, missed calls has none.
		assertEquals(R.drawable.sms_on, drawableOf((ImageView) host.view4x1(R.id.imgOnOffSMS)));
		assertTrue(WidgetHost.shown(host.view4x1(R.id.imgLightSMS)));
		assertEquals(R.drawable.missed_call_off, drawableOf((ImageView) host.view4x1(R.id.imgOnOffMissedCalls)));
		assertTrue(WidgetHost.shown(host.view4x1(R.id.frmtabTwitterWrapper)));
		assertFalse(WidgetHost.shown(host.view4x1(R.id.frmtabGmailWrapper)));
		assertEquals(R.drawable.bg_4x1, drawableOf((ImageView) host.view4x1(R.id.imgWidgetMainBackground)));

		// The 4x1 tab opens the list directly and passes the source as the action, not as an
		// extra.
		host.view4x1(R.id.frmtabSMSWrapper).performClick();
		Intent list = shadowOf(host.app).getNextStartedActivity();
		assertEquals(ListViewsTabsPager.class.getName(), list.getComponent().getClassName());
		assertEquals("SMS", list.getAction());

		// Theme 1 is stored first, then the resize broadcast makes the 4x1 redraw with
		// bg_black_4x1.
		SharedPreferencesHelper.getSharedPreferences(host.app).edit().putInt("KEY_SHARED_PREFS_WIDGET_THEME_SELECTED", 1).commit();
		host.app.sendBroadcast(new Intent("com.sec.android.widgetapp.APPWIDGET_RESIZE"));
		host.run();
		assertEquals(R.drawable.bg_black_4x1, drawableOf((ImageView) host.view4x1(R.id.imgWidgetMainBackground)));
	}

	@Test
	public void timeTickRedrawsTheClock() {
		host.place();
		((android.widget.TextView) host.view(R.id.txtClockTime)).setText("--");
		host.app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		host.run();
		assertEquals(General.getTimeString(host.app, new Date()), host.text(R.id.txtClockTime));
	}

	/** Rule: the 4x2 layout follows the connected accounts (2 to 5 tabs; _3tabs shows the one). */
	@Test
	public void tabLayoutFollowsConnectedAccounts() {
		// Widgets are placed once; each case only redraws them.
		host.place();
		String[][] cases = { {}, {"facebook"}, {"gmail", "twitter"}, {"facebook", "twitter"}, {"gmail", "facebook", "twitter"} };
		for (String[] accounts : cases) {
			// Clearing first keeps accounts from the previous case from still counting as
			// connected.
			SharedPreferencesHelper.getSharedPreferences(host.app).edit().clear().commit();
			host.connect(accounts);
			// A time tick is used to make the 4x2 redraw with the new account set.
			host.app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
			host.run();
			// Built in gmail, facebook, twitter order, the same order the cases list accounts, so
			// the empty case compares "" with "".
			String shownTabs = "";
			for (String a : new String[] {"gmail", "facebook", "twitter"})
				if (host.shown(a.equals("gmail") ? R.id.imgOffGmail : a.equals("facebook") ? R.id.imgOffFacebook : R.id.imgOffTwitter))
					shownTabs += a + " ";
			assertEquals(String.join(" ", accounts), shownTabs.trim());
			// Missed calls and SMS tabs show whatever accounts are connected.
			assertTrue(host.shown(R.id.imgOffMissedCalls) && host.shown(R.id.imgOffSMS));
		}
	}
}
