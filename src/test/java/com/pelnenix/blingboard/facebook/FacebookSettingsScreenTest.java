/*
 * Checks the Facebook settings activity on its own, using the click, online and pickInterval
 * helpers from ScreensTest. State comes from shared preferences and is read when the screen is set
 * up, so tests write it first and then build the screen. Connect and disconnect need a connection
 * and start the login helper with a "Login" or "Logout" action. The screen re-reads its state five
 * seconds after the helper's result, so tests feed the result back and advance the main looper by
 * that much.
 */
package com.pelnenix.blingboard.facebook;

import static com.pelnenix.blingboard.ScreensTest.click;
import static com.pelnenix.blingboard.ScreensTest.online;
import static com.pelnenix.blingboard.ScreensTest.pickInterval;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.blingboard.R;
import com.pelnenix.blingboard.utils.SharedPreferencesHelper;

/** Facebook settings screen, offline: state, connect and disconnect buttons, refresh interval. */
@RunWith(RobolectricTestRunner.class)
public class FacebookSettingsScreenTest
{
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = SharedPreferencesHelper.getSharedPreferences(app);

	@Test
	public void stateAndRefreshIntervalDialog()
	{
		// Fresh preferences mean not connected: only the connect button shows.
		Activity screen = Robolectric.buildActivity(FacebookSettings.class).setup().get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnFacebookSettingsActivateAccount).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.btnFacebookSettingsDeActivateAccount).getVisibility());

		prefs.edit().putBoolean(FacebookSettings.KEY_SHARED_PREFS_FACEBOOK_IS_CONNECTED, true)
				.putString(FacebookSettings.KEY_SHARED_FACEBOOK_NAME, "Ann Example").commit();
		// Rebuilt because the stored flag and name are only read at setup.
		screen = Robolectric.buildActivity(FacebookSettings.class).setup().get();
		assertEquals("Ann Example", ((TextView) screen.findViewById(R.id.txtFacebookSettingsAccountNameLabel)).getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.btnFacebookSettingsActivateAccount).getVisibility());
		TextView label = (TextView) screen.findViewById(R.id.facebookSettingsTxtRefreshIntervalValue);
		// With no interval stored the label shows the default "2 hours".
		assertEquals("2 hours", label.getText().toString());

		// This pick maps to 3,600,000 ms (60 × 60 × 1000, one hour), both scheduled for
		// RefreshFacebook and stored, and the label follows as "1 hour".
		assertEquals(Long.valueOf(3600000), pickInterval(screen, 4, 3).get("RefreshFacebook"));
		assertEquals(3600000, prefs.getLong("KEY_SHARED_PREFS_REFRESH_INTERVAL_FACEBOOK", 0));
		assertEquals("1 hour", label.getText().toString());
		// This pick schedules no Facebook refresh and stores -1 as the interval.
		assertNull(pickInterval(screen, 3, 0).get("RefreshFacebook"));
		assertEquals(-1, prefs.getLong("KEY_SHARED_PREFS_REFRESH_INTERVAL_FACEBOOK", 0));
	}

	@Test
	public void disconnectClearsAccount()
	{
		prefs.edit().putBoolean(FacebookSettings.KEY_SHARED_PREFS_FACEBOOK_IS_CONNECTED, true).commit();
		Activity screen = Robolectric.buildActivity(FacebookSettings.class).setup().get();
		// Offline, disconnect starts nothing and only toasts.
		online(false);
		click(screen, "Disconnect Facebook");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(app.getString(R.string.toast_no_internet), ShadowToast.getTextOfLatestToast());

		online(true);
		click(screen, "Disconnect Facebook");
		Intent logout = shadowOf(app).getNextStartedActivity();
		assertEquals("Logout", logout.getAction());
		// Running the helper with the logout intent is what clears the connected flag; the screen
		// meanwhile shows its logout spinner.
		Robolectric.buildActivity(FacebookLogInHelperActivity.class, logout).setup();
		assertFalse(prefs.getBoolean(FacebookSettings.KEY_SHARED_PREFS_FACEBOOK_IS_CONNECTED, true));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.facebookSettingsProgressBarLogout).getVisibility());

		// the screen re-reads its state 5 s after the helper's result
		shadowOf(screen).receiveResult(logout, Activity.RESULT_OK, null);
		// Advances the main looper past the screen's five-second delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnFacebookSettingsActivateAccount).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.facebookSettingsProgressBarLogout).getVisibility());
	}

	@Test
	public void connectIsRefusedWhileASignInRunsAndOpensAgainAfterACancel()
	{
		Activity screen = Robolectric.buildActivity(FacebookSettings.class).setup().get();
		online(true);
		// The first click starts the helper with the "Login" action.
		click(screen, "Connect Facebook");
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals("Login", login.getAction());
		// While sign-in runs, a second click starts nothing and toasts that activation is in
		// progress.
		click(screen, "Connect Facebook");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(app.getString(R.string.settings_facebook_activating_in_progress), ShadowToast.getTextOfLatestToast());

		// A cancelled result, after the delay, hides the spinner and lets connect start again.
		shadowOf(screen).receiveResult(login, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.GONE, screen.findViewById(R.id.facebookSettingsProgressBarLogin).getVisibility());
		click(screen, "Connect Facebook");
		assertEquals("Login", shadowOf(app).getNextStartedActivity().getAction());
	}
}
