/*
 * Robolectric tests of the Gmail settings activity with no network. Each test first seeds shared
 * preferences with a connected account through connected(), then builds the activity and drives it
 * with clicks and the ScreensTest helpers. Assertions read back the same preferences, the visible
 * views, and the service intents the screen starts. action() pops those intents from the
 * application's shadow queue in start order.
 */
package com.pelnenix.blingboard.gmail;

import static com.pelnenix.blingboard.ScreensTest.click;
import static com.pelnenix.blingboard.ScreensTest.pickInterval;
import static com.pelnenix.blingboard.ScreensTest.runWorker;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelnenix.blingboard.R;
import com.pelnenix.blingboard.services.WorkerService;
import com.pelnenix.blingboard.utils.SharedPreferencesHelper;

/** Gmail settings screen, offline: state, disconnect, refresh interval and the auto-refresh checkbox. */
@RunWith(RobolectricTestRunner.class)
public class GmailSettingsScreenTest
{
	/**
	 * Robolectric gives each test a fresh application, so the preferences read here start empty
	 * unless a test writes them.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = SharedPreferencesHelper.getSharedPreferences(app);

	/**
	 * Uses commit() so the connected flag, account name and token are written before the activity
	 * is built. The first assertions right after setup expect that seeded account to show.
	 */
	Activity connected()
	{
		prefs.edit().putBoolean(GmailSettings.KEY_SHARED_PREFS_GMAIL_IS_CONNECTED, true)
				.putString(GmailSettings.KEY_SHARED_PREFS_GMAIL_ACCOUNT_MANAGER_ACCOUNT_NAME, "ann@example.com")
				.putString(GmailSettings.KEY_SHARED_PREFS_GMAIL_ACCOUNT_MANAGER_AUTH_TOKEN, "token-1").commit();
		return Robolectric.buildActivity(GmailSettings.class).setup().get();
	}

	String action()
	{
		// Each call consumes the oldest unread started-service intent, so two calls check two
		// different intents. If no service was started, getNextStartedService returns null and
		// getAction throws.
		return shadowOf(app).getNextStartedService().getAction();
	}

	@Test
	public void connectedStateAndDisconnectClearsAccount()
	{
		Activity screen = connected();
		assertEquals("ann@example.com", ((TextView) screen.findViewById(R.id.txtGmailSettingsAccountNameLabel)).getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.btnGmailSettingsActivateAccount).getVisibility());

		click(screen, "Disconnect Gmail");
		// Disconnect must remove the three keys outright, not just blank them, since contains() is
		// checked.
		assertFalse(prefs.contains(GmailSettings.KEY_SHARED_PREFS_GMAIL_IS_CONNECTED));
		assertFalse(prefs.contains(GmailSettings.KEY_SHARED_PREFS_GMAIL_ACCOUNT_MANAGER_ACCOUNT_NAME));
		assertFalse(prefs.contains(GmailSettings.KEY_SHARED_PREFS_GMAIL_ACCOUNT_MANAGER_AUTH_TOKEN));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnGmailSettingsActivateAccount).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.btnGmailSettingsDeActivateAccount).getVisibility());
		// The disconnect starts the worker to cancel the Gmail alarm; this is the first service
		// intent the test reads.
		assertEquals(WorkerService.WorkerServiceActions.unRegisterGmailAlarmManager.toString(), action());
		assertEquals(2, prefs.getInt("KEY_SHARED_PREFS_TOTAL_ACTIVE_ACCOUNTS", 0));
	}

	@Test
	public void refreshIntervalDialogStoresValueAndSetsAlarm()
	{
		Activity screen = connected();
		TextView label = (TextView) screen.findViewById(R.id.gmailSettingsTxtRefreshIntervalValue);
		// A connected account with no stored interval shows 30 minutes.
		assertEquals("30 minutes", label.getText().toString());

		// 7200000 ms is 2 hours. The scheduled RefreshGmail alarm, the stored preference and the
		// label must all agree, and picking a timed interval also ticks the auto-refresh box.
		assertEquals(Long.valueOf(7200000), pickInterval(screen, 2, 4).get("RefreshGmail"));
		assertEquals(7200000, prefs.getLong("KEY_SHARED_PREFS_REFRESH_INTERVAL_GMAIL", 0));
		assertEquals("2 hours", label.getText().toString());
		assertTrue(((CheckBox) screen.findViewById(R.id.chkAutoRefreshGmail)).isChecked());

		// Picking Manual leaves no RefreshGmail alarm, stores -1 and unticks the box.
		assertNull(pickInterval(screen, 4, 0).get("RefreshGmail"));
		assertEquals(-1, prefs.getLong("KEY_SHARED_PREFS_REFRESH_INTERVAL_GMAIL", 0));
		assertEquals("Manual", label.getText().toString());
		assertFalse(((CheckBox) screen.findViewById(R.id.chkAutoRefreshGmail)).isChecked());
	}

	@Test
	public void autoRefreshCheckboxShowsTheAlarmAndToggles()
	{
		Activity screen = connected();
		CheckBox box = (CheckBox) screen.findViewById(R.id.chkAutoRefreshGmail);
		// as after a connect: the worker's default sets the alarm, and the box shows it
		Intent register = new Intent(app, WorkerService.class).setAction(WorkerService.WorkerServiceActions.RegisterGmailAlaramManager.toString());
		// A non-null RefreshGmail entry in runWorker's result means the worker scheduled that
		// alarm.
		assertNotNull(runWorker(register).get("RefreshGmail"));
		assertTrue(box.isChecked());
		while (shadowOf(app).getNextStartedService() != null);

		// The loop above empties the queue of started services, so the getNextStartedService call
		// below sees only the intent this click starts.
		click(screen, "Refresh Gmail automatically");
		assertFalse(box.isChecked());
		// The getBoolean default here is true and on the re-tick check below it is false, so each
		// assertion fails if the key is missing rather than set.
		assertFalse(prefs.getBoolean("KEY_SHARED_PREFS_AUTO_REFRESH_ENABLED_GMAIL", true));
		// Running the intent the untick started must leave no RefreshGmail alarm.
		assertNull(runWorker(shadowOf(app).getNextStartedService()).get("RefreshGmail"));

		click(screen, "Refresh Gmail automatically");
		assertTrue(box.isChecked());
		assertTrue(prefs.getBoolean("KEY_SHARED_PREFS_AUTO_REFRESH_ENABLED_GMAIL", false));
		assertEquals(WorkerService.WorkerServiceActions.RegisterGmailAlaramManager.toString(), action());
	}
}
