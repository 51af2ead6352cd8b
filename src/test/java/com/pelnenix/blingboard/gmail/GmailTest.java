/*
 * End-to-end Robolectric tests of linking a Gmail account and refreshing its mail, using
 * OnlineStubs to serve an account line and mail entries written as pipe-separated records. setUp
 * starts the stubs with two messages before each test, and tearDown stops them and resets the
 * default time zone, which one test changes. One test walks the settings screen and the OAuth
 * helper activity against Robolectric's AccountManager. The others store a token directly with
 * connectStored and trigger worker refreshes through stubs.refresh, each waiting for its given
 * condition on the widget or the stored items.
 */
package com.pelnenix.blingboard.gmail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.blingboard.NotificationsManager;
import com.pelnenix.blingboard.OnlineStubs;
import com.pelnenix.blingboard.R;
import com.pelnenix.blingboard.dataetities.GmailFeedItem;
import com.pelnenix.blingboard.services.WorkerService.WorkerServiceActions;
import com.pelnenix.blingboard.utils.SharedPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.TimeZone;

/** Gmail setup and refresh against the stand-in server and Robolectric's AccountManager. */
@RunWith(RobolectricTestRunner.class)
public class GmailTest
{
	OnlineStubs stubs;
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception
	{
		// Each record is an account with its token, or a mail entry with id, time, sender name,
		// address, subject and summary, as the field checks in the refresh test confirm. m1 is
		// stamped older than m2.
		stubs = new OnlineStubs(
			"gmail.account | erin@example.com | gmail-token-1",
			"mail | m1 | " + OnlineStubs.at(-60) + " | Frank Hill | frank@example.com | Lunch on Friday? | Are you free at noon?",
			"mail | m2 | " + OnlineStubs.at(-5) + " | Grace Lee | grace@example.com | Report draft | The draft is attached.");
		prefs = SharedPreferencesHelper.getSharedPreferences(stubs.app);
	}

	@After
	public void tearDown() throws Exception
	{
		stubs.stop();
		// Passing null restores the JVM's own default zone, so the New York zone set in one test
		// does not leak into the next.
		TimeZone.setDefault(null);
	}

	List<GmailFeedItem> items()
	{
		// This returns null, not an empty list, once the feed has no entries, as the empty-feed
		// test waits for.
		return NotificationsManager.getInstance(stubs.app, true).getGmailFeedItems();
	}

	/**
	 * Skips the account picker by storing the token and connected flag directly. Calling it again
	 * replaces the token, as the bad-token test does.
	 */
	void connectStored(String token)
	{
		prefs.edit().putString(GmailSettings.KEY_SHARED_PREFS_GMAIL_ACCOUNT_MANAGER_AUTH_TOKEN, token).putBoolean(GmailSettings.KEY_SHARED_PREFS_GMAIL_IS_CONNECTED, true).commit();
	}

	@Test
	public void connectFromSettingsScreenWithAGoogleAccountAndDisconnect() throws Exception
	{
		Intent start = new Intent(stubs.app, GmailOAuthHelperActivity.class).putExtra("autoStart", true);
		// No Google account: cancelled, nothing stored.
		GmailOAuthHelperActivity none = Robolectric.buildActivity(GmailOAuthHelperActivity.class, start).setup().get();
		// With no com.google account registered, the helper must finish at once, cancelled.
		assertTrue(none.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
		assertFalse(prefs.contains(GmailSettings.KEY_SHARED_PREFS_GMAIL_IS_CONNECTED));

		// Two Google accounts are added, with erin second, and a token of the Gmail type is set
		// for erin only.
		AccountManager am = AccountManager.get(stubs.app);
		Account other = new Account("other@example.com", "com.google");
		Account erin = new Account("erin@example.com", "com.google");
		shadowOf(am).addAccount(other);
		shadowOf(am).addAccount(erin);
		am.setAuthToken(erin, GmailSettings.GMAIL_ACCOUNT_MANAGER_AUTH_TOKEN_TYPE, "gmail-token-1");

		GmailSettings settings = Robolectric.buildActivity(GmailSettings.class).setup().get();
		settings.findViewById(R.id.btnGmailSettingsActivateAccount).performClick();
		Intent helperIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
		GmailOAuthHelperActivity helper = Robolectric.buildActivity(GmailOAuthHelperActivity.class, helperIntent).setup().get();
		// Position 1 is expected to be erin, the second account added. Picking it makes the helper
		// fetch erin's token.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		// The helper's work finishes off the main thread, so the test pumps until the helper is
		// finishing before reading its result.
		stubs.pump(() -> helper.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(helper).getResultCode());
		assertEquals("gmail-token-1", prefs.getString(GmailSettings.KEY_SHARED_PREFS_GMAIL_ACCOUNT_MANAGER_AUTH_TOKEN, null));
		AlarmManager alarms = (AlarmManager) stubs.app.getSystemService(Context.ALARM_SERVICE);
		// A successful connect schedules the first refresh alarm.
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

		// The label is read only after the helper's result and a window-focus gain are both
		// delivered to the screen.
		shadowOf(settings).receiveResult(helperIntent, Activity.RESULT_OK, null);
		settings.onWindowFocusChanged(true);
		assertEquals("erin@example.com", ((TextView) settings.findViewById(R.id.txtGmailSettingsAccountNameLabel)).getText().toString());

		settings.findViewById(R.id.btnGmailSettingsDeActivateAccount).performClick();
		assertFalse(prefs.contains(GmailSettings.KEY_SHARED_PREFS_GMAIL_ACCOUNT_MANAGER_AUTH_TOKEN));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.btnGmailSettingsActivateAccount).getVisibility());
	}

	/** The Atom parse of two entries, then of a new one first, then of none (the box is cleared). */
	@Test
	public void refreshShowsUnreadMailThenTheNewOneFirstThenAnEmptyFeedClearsTheBox() throws Exception
	{
		// the feed's times are UTC, read right on a device in another zone
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		// The zone is set before connecting so the whole parse runs under it. The received-date
		// check below compares epoch millis, which must not depend on the zone.
		connectStored("gmail-token-1");
		// The widget shows the newest mail, m2, so waiting for its subject waits for the whole
		// parse.
		stubs.refresh(WorkerServiceActions.RefreshGmail, () -> "Report draft".equals(stubs.widgetText(R.id.txtGmailMessageSubject)));
		assertEquals(2, items().size());
		// Items are newest first, so index 1 is m1.
		GmailFeedItem older = items().get(1);
		assertEquals("Lunch on Friday?", older.MailSubject);
		assertEquals("Are you free at noon?", older.MailSummary);
		assertEquals("Frank Hill", older.FromFullName);
		assertEquals("frank@example.com", older.FromEmailAddress);
		assertTrue(older.MailItemUrl.contains("message_id=m1"));
		// m1 was stamped at(-60) and is expected to read back one hour before now: 3600000 ms,
		// give or take 120000 ms (two minutes).
		assertEquals(System.currentTimeMillis() - 3600000, older.ReceivedDate.getTime(), 120000);
		assertTrue(prefs.getLong("KEY_SHARED_PREFS_GMAIL_LAST_REFRESH_TIME", -1) > 0);

		// m3 is stamped now, making it the newest, so the widget switches to its subject.
		stubs.append("mail | m3 | " + OnlineStubs.at(0) + " | Hal Moss | hal@example.com | Tickets | Two seats, row F.");
		stubs.refresh(WorkerServiceActions.RefreshGmail, () -> "Tickets".equals(stubs.widgetText(R.id.txtGmailMessageSubject)));
		assertEquals(3, items().size());

		// Rewriting the data with only the account line leaves a feed with no entries.
		stubs.write("gmail.account | erin@example.com | gmail-token-1");
		stubs.refresh(WorkerServiceActions.RefreshGmail, () -> items() == null);
		// An empty feed hides the Gmail box on the widget.
		assertEquals(View.GONE, shadowOf(android.appwidget.AppWidgetManager.getInstance(stubs.app)).getViewFor(stubs.widgetId).findViewById(R.id.boxGmail).getVisibility());
	}

	@Test
	public void badTokenKeepsTheMailAndReportsTheError() throws Exception
	{
		connectStored("gmail-token-1");
		stubs.refresh(WorkerServiceActions.RefreshGmail, () -> items() != null && items().size() == 2);
		// Swapping in a token the server does not accept makes the next fetch fail.
		connectStored("revoked");
		// Clearing delivered first means only broadcasts from the failing refresh are matched
		// below.
		stubs.delivered.clear();
		stubs.refresh(WorkerServiceActions.RefreshAll, () -> stubs.delivered.stream().anyMatch(i -> WorkerServiceActions.ReceivedGmail.toString().equals(i.getAction())));
		Intent received = stubs.delivered.stream().filter(i -> WorkerServiceActions.ReceivedGmail.toString().equals(i.getAction())).findFirst().get();
		assertTrue(received.getBooleanExtra("KEY_INTENT_IS_NETWORK_ERROR", false));
		// The failed refresh keeps the two stored messages instead of clearing them.
		assertEquals(2, items().size());
	}
}
