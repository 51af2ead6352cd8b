/*
 * Robolectric tests of the tabbed lists activity. Items are fed in through the
 * NotificationsManager setters, using the factory helpers below, and read back by walking the
 * visible row views into text. After each activity is built, the main looper is idled so queued
 * work runs before any assertion. list() finds a source's ListView in the pager by its
 * MessageSource tag, and shownTab and tabHasItems read the tab strip. Some tests run the widget or
 * worker service by hand from the intent the screen starts, then idle again so their updates reach
 * the open screen.
 */
package com.pelnenix.blingboard.listsviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.blingboard.BlingBoardAppSettings.MessageSource;
import com.pelnenix.blingboard.NotificationsManager;
import com.pelnenix.blingboard.R;
import com.pelnenix.blingboard.caching.ImagesCache;
import com.pelnenix.blingboard.dataetities.FacebookFeedAttachment;
import com.pelnenix.blingboard.dataetities.FacebookFeedItem;
import com.pelnenix.blingboard.dataetities.GmailFeedItem;
import com.pelnenix.blingboard.dataetities.MissedCallDetailItem;
import com.pelnenix.blingboard.dataetities.SMSDetailItem;
import com.pelnenix.blingboard.dataetities.TwitterFeedItem;
import com.pelnenix.blingboard.services.BlingBoardWidgetService;
import com.pelnenix.blingboard.services.WorkerService;

/**
 * The lists screen (ListViewsTabsPager with the five adapters).
 */
@RunWith(RobolectricTestRunner.class)
public class ListsScreenTest
{
	private Application app;
	private NotificationsManager manager;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// The same getInstance(app, true) call is used at the end of the clear test to read the
		// stored cache back.
		manager = NotificationsManager.getInstance(app, true);
	}

	/** Starts the screen as the widget's reply buttons and the 4x1 tabs do. */
	private ListViewsTabsPager open(MessageSource source)
	{
		Intent intent = new Intent(app, ListViewsTabsPager.class);
		// The source is sent as its name string, in both the extra and the action.
		intent.putExtra("KEY_INTENT_MESSAGE_SOURCE", source.toString());
		intent.setAction(source.toString());
		return start(intent);
	}

	private static ListViewsTabsPager start(Intent intent)
	{
		ListViewsTabsPager activity = Robolectric.buildActivity(ListViewsTabsPager.class, intent).setup().get();
		// Runs whatever the activity posted to the main looper during setup, so the pages, rows
		// and selected tab exist before a test reads them.
		idle();
		return activity;
	}

	private static void idle()
	{
		// Runs every task currently due on the main looper, including broadcasts delivered to the
		// activity's receivers.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView list(Activity activity, MessageSource source)
	{
		// Each page's ListView carries its MessageSource as its tag. findViewWithTag returns null
		// if that page's view is not in the pager.
		return (ListView) activity.findViewById(R.id.pager).findViewWithTag(source);
	}

	/** The shown texts of each row of the list, joined with "|". */
	private static List<String> rows(ListView list)
	{
		List<String> rows = new ArrayList<String>();
		// getChildCount counts only the row views currently attached, not the adapter's items, so
		// this describes what is on screen.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			StringBuilder text = new StringBuilder();
			texts(list.getChildAt(i), text);
			rows.add(text.toString());
		}
		return rows;
	}

	private static void texts(View view, StringBuilder text)
	{
		// Skipping views that are not VISIBLE also skips their children, so hidden texts never
		// show up in a row string.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			text.append(((TextView) view).getText()).append('|');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), text);
	}

	private static View button(Activity activity, String word)
	{
		ArrayList<View> found = new ArrayList<View>();
		// This matches any view whose text contains the word, ignoring case. get(0) takes the
		// first match in tree order and throws if there is none.
		activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	/** The shown page, checked against the selected tab. */
	private static int shownTab(Activity activity)
	{
		int page = ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem();
		// Assumes the tab strip's children are in page order, so child index equals page index.
		assertTrue(((LinearLayout) activity.findViewById(android.R.id.tabs)).getChildAt(page).isSelected());
		return page;
	}

	/** The text colour of a tab's indicator tells the with-items layout from the no-items one. */
	private static boolean tabHasItems(Activity activity, int tab)
	{
		LinearLayout tabs = (LinearLayout) activity.findViewById(android.R.id.tabs);
		// Only an exact match with this one colour counts as having items; any other colour reads
		// as false.
		return ((TextView) tabs.getChildAt(tab)).getCurrentTextColor() == 0xFF241F31;
	}

	private static SMSDetailItem sms(String name, String number, String body)
	{
		SMSDetailItem item = new SMSDetailItem();
		item.FromFullName = name;
		item.FromNumber = number;
		item.SMSMessageBody = body;
		// Every factory stamps its item with the current time.
		item.ReceivedDate = new Date();
		item.ContactId = -1;
		return item;
	}

	private static MissedCallDetailItem call(String name, String number)
	{
		MissedCallDetailItem item = new MissedCallDetailItem();
		item.FromFullName = name;
		item.FromNumber = number;
		item.ReceivedDate = new Date();
		item.ContactId = -1;
		return item;
	}

	private static GmailFeedItem mail(String name, String subject, String summary)
	{
		GmailFeedItem item = new GmailFeedItem();
		item.FromFullName = name;
		item.FromEmailAddress = name.toLowerCase() + "@example.com";
		item.MailSubject = subject;
		item.MailSummary = summary;
		item.ReceivedDate = new Date();
		item.ContactId = -1;
		return item;
	}

	private static FacebookFeedItem post(String name, String content, String link)
	{
		FacebookFeedItem item = new FacebookFeedItem();
		item.UserDisplayName = name;
		item.FeedContent = content;
		item.Story = "";
		// A null link makes a status post with no attachment. A non-null link makes a link post
		// whose attachment name and caption show in the row, giving "Hank|Look|Link
		// name|example.com|".
		item.PostType = link == null ? "status" : "link";
		item.PostID = "10_20";
		item.FacebookUserID = "10";
		item.UserProfileImageFileName = "facebook_" + name + ".png";
		item.ReceivedDate = new Date();
		if (link != null)
		{
			item.Attachment = new FacebookFeedAttachment();
			item.Attachment.Name = "Link name";
			item.Attachment.Caption = "example.com";
			item.Attachment.Link = link;
			// An empty picture address gives the attachment no image to load. The picture test
			// overwrites it with a real address.
			item.Attachment.Picture = "";
		}
		return item;
	}

	private static TwitterFeedItem tweet(String nick, String content)
	{
		TwitterFeedItem item = new TwitterFeedItem();
		item.UserNickName = nick;
		item.FeedContent = content;
		item.TweetUrl = "http://twitter.com/" + nick + "/status/1";
		item.UserProfileImageFileName = "twitter_" + nick + ".png";
		item.ReceivedDate = new Date();
		return item;
	}

	private void putTwoOfEach()
	{
		// Two items per source, in tab order. The expected row prefixes in the first test follow
		// directly from these values.
		manager.setMissedCallsDetailsItems(new ArrayList<MissedCallDetailItem>(Arrays.asList(call("Ann", "5551"), call("Bob", "5552"))));
		manager.setSmsDetailsItems(new ArrayList<SMSDetailItem>(Arrays.asList(sms("Carl", "5553", "Hi there"), sms("Dana", "5554", "See you"))));
		manager.setGmailFeedItems(new ArrayList<GmailFeedItem>(Arrays.asList(mail("Eve", "Invoice", "Please pay"), mail("Finn", "Lunch", "At noon?"))));
		manager.setFacebookFeedItems(new ArrayList<FacebookFeedItem>(Arrays.asList(post("Gail", "Good morning", null), post("Hank", "Look", "http://example.com/a"))));
		manager.setTwitterFeedItems(new ArrayList<TwitterFeedItem>(Arrays.asList(tweet("ivy", "First tweet"), tweet("jack", "Second tweet"))));
	}

	@Test
	public void startedFromTheWidgetShowsEachSourcesItemsInItsTab()
	{
		putTwoOfEach();
		// Rows are checked by prefix, so texts after these, such as times, do not affect the
		// result.
		String[][] expected = {
			{ "Ann|5551|", "Bob|5552|" },
			{ "Carl|Hi there|", "Dana|See you|" },
			{ "Eve|Invoice|Please pay|", "Finn|Lunch|At noon?|" },
			{ "Gail|Good morning|", "Hank|Look|Link name|example.com|" },
			{ "ivy|First tweet|", "jack|Second tweet|" } };
		// The array order matches the tab indices 0 to 4, so open(sources[tab]) must land on page
		// tab.
		MessageSource[] sources = { MessageSource.MissedCalls, MessageSource.SMS, MessageSource.Gmail, MessageSource.Facebook, MessageSource.Twitter };

		for (int tab = 0; tab < sources.length; tab++)
		{
			ListViewsTabsPager activity = open(sources[tab]);
			assertEquals(tab, shownTab(activity));
			assertTrue(tabHasItems(activity, tab));

			List<String> rows = rows(list(activity, sources[tab]));
			// Two short rows fit on screen, so both row views are attached and counted.
			assertEquals(2, rows.size());
			for (int row = 0; row < 2; row++)
				assertTrue(rows.get(row), rows.get(row).startsWith(expected[tab][row]));
		}
	}

	@Test
	public void startedFromTheMenuKeyOpensOnTheFirstTab()
	{
		// An intent with neither the extra nor the action opens the first tab.
		ListViewsTabsPager activity = start(new Intent(app, ListViewsTabsPager.class));
		assertEquals(0, shownTab(activity));
	}

	@Test
	public void clearEmptiesTheTabAndTheWidgetCache()
	{
		putTwoOfEach();
		ListViewsTabsPager activity = open(MessageSource.Gmail);
		button(activity, "Clear").performClick();

		Intent clear = shadowOf(app).getNextStartedService();
		assertEquals(BlingBoardWidgetService.class.getName(), clear.getComponent().getClassName());
		assertEquals("ClearButton", clear.getAction());
		// Here the source travels as the enum itself, read with getSerializableExtra, not as its
		// name string.
		assertEquals(MessageSource.Gmail, clear.getSerializableExtra("KEY_INTENT_MESSAGE_SOURCE"));
		// The service is run by hand with flags 0 and start id 1. Idling afterwards lets its
		// update reach the open screen.
		Robolectric.buildService(BlingBoardWidgetService.class, clear).create().startCommand(0, 1);
		idle();

		assertEquals(0, list(activity, MessageSource.Gmail).getChildCount());
		assertTrue(!tabHasItems(activity, 2));
		// Clearing one source leaves the other tabs and their data as they were.
		assertTrue(tabHasItems(activity, 1));
		// getCount reads the adapter's item count, which does not depend on whether that page's
		// rows are laid out.
		assertEquals(2, list(activity, MessageSource.SMS).getCount());
		// the widget's cache, read back from storage
		assertNull(NotificationsManager.getInstance(app, true).getGmailFeedItems());
	}

	@Test
	public void refreshShowsTheLineUntilTheRefreshCompletes()
	{
		ListViewsTabsPager activity = open(MessageSource.Twitter);
		View line = activity.findViewById(R.id.listviewsRefreshLine);
		assertEquals(View.GONE, line.getVisibility());

		button(activity, "Refresh").performClick();
		// The refresh line shows as soon as Refresh is clicked and stays until a completion
		// broadcast arrives.
		assertEquals(View.VISIBLE, line.getVisibility());

		Intent refresh = shadowOf(app).getNextStartedService();
		assertEquals(WorkerService.class.getName(), refresh.getComponent().getClassName());
		assertEquals("RefreshAll", refresh.getAction());
		// online with no account connected: no fetch starts, the worker ends and broadcasts refresh.completed
		com.pelnenix.blingboard.ScreensTest.online(true);
		Robolectric.buildService(WorkerService.class, refresh).create().startCommand(0, 1);
		idle();
		// The completion broadcast from the worker run above, delivered by idle(), hides the line.
		assertEquals(View.GONE, line.getVisibility());
	}

	@Test
	public void aRefreshCompletedWhileHiddenShowsOnReturn()
	{
		org.robolectric.android.controller.ActivityController<ListViewsTabsPager> screen =
				Robolectric.buildActivity(ListViewsTabsPager.class, new Intent(app, ListViewsTabsPager.class)).setup();
		idle();
		button(screen.get(), "Refresh").performClick();
		// The screen is stopped, so the refresh's completion arrives while it is hidden.
		screen.pause().stop();

		// New items are stored and the refresh broadcast sent while the screen is stopped. The
		// screen must pick both up when it comes back.
		putTwoOfEach();
		app.sendBroadcast(new Intent(com.pelnenix.blingboard.BlingBoardAppSettings.BROADCAST_ACTION_REFRESH));
		idle();
		// restart, start, resume is the order Android calls when a stopped activity returns.
		screen.restart().start().resume();
		idle();
		assertEquals(View.GONE, screen.get().findViewById(R.id.listviewsRefreshLine).getVisibility());
		// Rows that appear only after the return show that the lists were reloaded on coming back,
		// not just when the broadcast arrived.
		assertEquals(2, rows(list(screen.get(), MessageSource.MissedCalls)).size());
	}

	@Test
	public void smsArrivingWhileShownAppearsInTheEmptyList()
	{
		ListViewsTabsPager activity = open(MessageSource.SMS);
		assertEquals(0, list(activity, MessageSource.SMS).getChildCount());
		assertTrue(!tabHasItems(activity, 1));

		// as SMSReceiver stores it, then the widget service it starts sends smsreceived
		ArrayList<SMSDetailItem> items = new ArrayList<SMSDetailItem>();
		// The sender has no name, so the row starts with the number instead: "5559|Just arrived|".
		items.add(sms(null, "5559", "Just arrived"));
		manager.setSmsDetailsItems(items);
		Intent widget = new Intent(app, BlingBoardWidgetService.class);
		widget.putExtra("KEY_INTENT_MESSAGE_SOURCE", MessageSource.SMS);
		// This intent has no action, only the source extra as the enum.
		Robolectric.buildService(BlingBoardWidgetService.class, widget).create().startCommand(0, 1);
		idle();

		List<String> rows = rows(list(activity, MessageSource.SMS));
		assertEquals(1, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("5559|Just arrived|"));
		assertTrue(tabHasItems(activity, 1));
	}

	@Test
	public void itemClicksStartTheIntentsIntentsHelperBuilds()
	{
		putTwoOfEach();
		ListViewsTabsPager activity = open(MessageSource.MissedCalls);
		ListView calls = list(activity, MessageSource.MissedCalls);
		// Row 1 is Bob, so the call-back button dials tel:5552.
		calls.getChildAt(1).findViewById(R.id.listviews_btnMissedCallCallback).performClick();
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5552", call.getDataString());

		// Facebook: the attachment opens its link, the profile picture the poster's profile,
		// each through the app that handles it
		Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://example.com/a"));
		Intent profile = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("fb://profile/10/wall"));
		for (Intent handled : new Intent[] { link, profile })
		{
			// Registers a handler for each of the two exact intents, so the package manager
			// reports an installed app for the attachment link and the profile address.
			android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
			info.activityInfo = new android.content.pm.ActivityInfo();
			info.activityInfo.packageName = "com.facebook.katana";
			info.activityInfo.name = "Viewer";
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(handled, info);
		}
		activity = open(MessageSource.Facebook);
		// Row 1 is Hank's link post, the one with an attachment.
		View row = list(activity, MessageSource.Facebook).getChildAt(1);
		row.findViewById(R.id.listViews_facebookSubBoxAttachment).performClick();
		assertEquals("http://example.com/a", shadowOf(activity).getNextStartedActivity().getDataString());
		row.findViewById(R.id.listViews_frmFacebookContactImage).performClick();
		assertEquals("fb://profile/10/wall", shadowOf(activity).getNextStartedActivity().getDataString());

		activity = open(MessageSource.Twitter);
		list(activity, MessageSource.Twitter).getChildAt(0).findViewById(R.id.listviews_frmTwitterContactImage).performClick();
		assertEquals("http://twitter.com/ivy/status/1", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	private static int width(Drawable drawable)
	{
		// Returns -1 for any drawable that is not a BitmapDrawable. Since 7 is the width of the
		// bitmap cached below, a width of 7 identifies that picture.
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
	}

	@Test
	public void attachmentPicturesComeThroughTheLoaderAndItsMemoryCache() throws Exception
	{
		// nothing listens there: a picture comes only from the image cache, else the type icon stays
		String cached = "http://127.0.0.1:9/cached.png";
		// The picture is stored under FacebookCache, keyed by the decimal string of the address's
		// hashCode. The loader must look it up under that same key.
		ImagesCache.saveImageToCache(app, Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888), "FacebookCache", String.valueOf(cached.hashCode()));
		FacebookFeedItem photo = post("Kim", "Photo", "http://example.com/p");
		photo.PostType = "photo";
		photo.Attachment.Picture = cached;
		FacebookFeedItem missing = post("Lee", "Video", "http://example.com/v");
		missing.PostType = "video";
		missing.Attachment.Picture = "http://127.0.0.1:9/missing.png";
		manager.setFacebookFeedItems(new ArrayList<FacebookFeedItem>(Arrays.asList(photo, missing)));

		ListViewsTabsPager activity = open(MessageSource.Facebook);
		ListView list = list(activity, MessageSource.Facebook);
		ImageView shown = (ImageView) list.getChildAt(0).findViewById(R.id.listViews_facebookSubBoxAttachmentImage);
		ImageView icon = (ImageView) list.getChildAt(1).findViewById(R.id.listViews_facebookSubBoxAttachmentImage);
		// The loader delivers its result through the main looper, so the test polls up to 250
		// times, sleeping 20 ms and idling each time, for roughly five seconds in all.
		for (int i = 0; i < 250 && width(shown.getDrawable()) != 7; i++)
		{
			Thread.sleep(20);
			idle();
		}
		assertEquals(7, width(shown.getDrawable()));
		// The missing picture never loads, so that row keeps the video type icon, recorded in the
		// view's tag.
		assertEquals(R.drawable.attachment_video, icon.getTag());
		assertTrue(width(icon.getDrawable()) != 7);

		// the same picture for another view comes at once from the loader's memory cache
		ImageView again = new ImageView(activity);
		((FacebookItemsAdapter) list.getAdapter()).imageLoader.DisplayImage(cached, again);
		// This is checked with no idle and no wait, so it passes only if DisplayImage sets the
		// drawable at once from the loader's memory.
		assertEquals(7, width(again.getDrawable()));
	}
}
