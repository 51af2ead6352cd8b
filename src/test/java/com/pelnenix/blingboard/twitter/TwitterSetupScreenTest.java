/*
 * Robolectric tests of the Twitter setup activity with no network. connected() stores the login
 * keys with commit() before building the screen, so its first state is the connected one. The
 * disconnect test follows the logout round trip. The screen starts the login helper with a Logout
 * action and starts a worker intent; the helper, built from that intent, clears the stored keys.
 * The helper's result and a window-focus gain are then delivered back to the screen before its
 * buttons are checked.
 */
package com.pelnenix.blingboard.twitter;

import static com.pelnenix.blingboard.ScreensTest.click;
import static com.pelnenix.blingboard.ScreensTest.pickInterval;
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
import android.widget.TextView;

import com.pelnenix.blingboard.R;
import com.pelnenix.blingboard.services.WorkerService;
import com.pelnenix.blingboard.utils.SharedPreferencesHelper;

/** Twitter setup screen, offline: state, disconnect and refresh interval. */
@RunWith(RobolectricTestRunner.class)
public class TwitterSetupScreenTest
{
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = SharedPreferencesHelper.getSharedPreferences(app);

	Activity connected()
	{
		// These three keys are stored under their bare names, and the disconnect test checks that
		// the same names are removed.
		prefs.edit().putBoolean("connected", true).putString("oauth_token", "t").putString("oauth_token_secret", "s")
				.putString(TwitterSetupActivity.KEY_SHARED_PREFS_TWITTER_USER_DISPLAY_NAME, "Ann Example").commit();
		return Robolectric.buildActivity(TwitterSetupActivity.class).setup().get();
	}

	@Test
	public void refreshIntervalDialogStoresValueAndSetsAlarm()
	{
		Activity screen = connected();
		TextView label = (TextView) screen.findViewById(R.id.twitterSettingsTxtRefreshIntervalValue);
		// A connected account with no stored interval shows 1 hour.
		assertEquals("1 hour", label.getText().toString());

		// 7200000 ms is 2 hours, and the RefreshTwitter alarm, the stored value and the label must
		// all agree.
		assertEquals(Long.valueOf(7200000), pickInterval(screen, 3, 4).get("RefreshTwitter"));
		assertEquals(7200000, prefs.getLong("KEY_SHARED_PREFS_REFRESH_INTERVAL_TWITTER", 0));
		assertEquals("2 hours", label.getText().toString());

		assertNull(pickInterval(screen, 4, 0).get("RefreshTwitter"));
		assertEquals(-1, prefs.getLong("KEY_SHARED_PREFS_REFRESH_INTERVAL_TWITTER", 0));
		// The getBoolean default is true, so this fails if the key is missing and passes only when
		// Manual stores false explicitly.
		assertFalse(prefs.getBoolean("KEY_SHARED_PREFS_AUTO_REFRESH_ENABLED_TWITTER", true));
	}

	@Test
	public void connectedStateAndDisconnectClearsAccount()
	{
		Activity screen = connected();
		assertEquals("Ann Example", ((TextView) screen.findViewById(R.id.txtTwitterSettingsAccountNameLabel)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnTwitterSettingsDeActivateAccount).getVisibility());
		while (shadowOf(app).getNextStartedService() != null);

		// The loop above empties the started-service queue, so the service read below is the one
		// this click starts.
		click(screen, "Disconnect Twitter");
		Intent logout = shadowOf(app).getNextStartedActivity();
		assertEquals("Logout", logout.getAction());
		assertEquals(WorkerService.WorkerServiceActions.unRegisterTwitterAlarmManager.toString(),
				shadowOf(app).getNextStartedService().getAction());

		Activity helper = Robolectric.buildActivity(TwitterLogInHelperActivity.class, logout).setup().get();
		// Given the Logout action, the helper clears the keys and finishes straight away, with no
		// login flow.
		assertTrue(helper.isFinishing());
		assertFalse(prefs.contains("connected"));
		assertFalse(prefs.contains("oauth_token"));
		assertFalse(prefs.contains("oauth_token_secret"));

		shadowOf(screen).receiveResult(logout, Activity.RESULT_OK, null);
		// The buttons are checked only after the result and a window-focus gain are delivered, the
		// order in which the screen is expected to refresh its state.
		screen.onWindowFocusChanged(true);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnTwitterSettingsActivateAccount).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.btnTwitterSettingsDeActivateAccount).getVisibility());
	}
}
