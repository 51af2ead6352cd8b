/*
 * Drives the app's screens and services under Robolectric as a user would: each test seeds shared
 * preferences (EULA flag, account flags, rate-app times), builds an activity, finds views by their
 * visible text and clicks them. It then checks what the shadow application recorded: the next
 * started activity or service, the latest dialog or toast, and the preferences the screen wrote.
 * Started intents sit in queues, and each read removes the oldest one, so checks must follow the
 * order the screens started things. Worker requests are run through runWorker, which reads back
 * the alarms the service scheduled.
 */
package com.pelnenix.blingboard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.blingboard.facebook.FacebookSettings;
import com.pelnenix.blingboard.gmail.GmailOAuthHelperActivity;
import com.pelnenix.blingboard.gmail.GmailSettings;
import com.pelnenix.blingboard.listsviews.ListViewsTabsPager;
import com.pelnenix.blingboard.services.BlingBoardWidgetService;
import com.pelnenix.blingboard.services.WorkerService;
import com.pelnenix.blingboard.twitter.TwitterLogInHelperActivity;
import com.pelnenix.blingboard.twitter.TwitterSetupActivity;
import com.pelnenix.blingboard.utils.EulaHelper;
import com.pelnenix.blingboard.utils.General;
import com.pelnenix.blingboard.utils.Logger;
import com.pelnenix.blingboard.utils.SharedPreferencesHelper;

/** The screens, started and clicked as a user does. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
	/**
	 * One day in milliseconds, used to move the rate-app first-launch time back by whole days; 3 *
	 * DAY is 259,200,000 ms.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;
	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The app's main preferences as the helper opens them; tests put login and EULA flags here
	 * before building a screen, and read back what the screen stored.
	 */
	SharedPreferences prefs()
	{
		return SharedPreferencesHelper.getSharedPreferences(app);
	}

	/**
	 * A separate preference file, opened by name in private mode (0), that holds the rate-app
	 * first-launch time and its don't-show-again flag.
	 */
	SharedPreferences ratePrefs()
	{
		return app.getSharedPreferences("KEY_RATE_APP_SHARED_PREFERENCES", 0);
	}

	/** The nearest pressable view that holds the given text. */
	public static View find(View v, String text)
	{
		// Depth-first search in child order, so the earliest view in the tree wins when two views
		// show the same text; the text must match in full. A match climbs parents until one is
		// clickable, so a label inside a button row returns the row. If no ancestor is clickable,
		// the topmost View ancestor is returned.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
		{
			while (!v.isClickable() && v.getParent() instanceof View)
				v = (View) v.getParent();
			return v;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	public static void click(Activity a, String text)
	{
		// The search starts at the window's decor view, so views inside a dialog's own window are
		// not in this tree. performClick returns false when no listener is set, which fails the
		// assertion. Idling the main looper afterwards runs posted work before the caller checks
		// anything.
		View v = find(a.getWindow().getDecorView(), text);
		assertNotNull("no view '" + text + "'", v);
		assertTrue(v.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Removes and returns the oldest activity intent recorded since the last read, or null when
	 * none is queued.
	 */
	Intent nextActivity()
	{
		return shadowOf(app).getNextStartedActivity();
	}

	void assertStarts(Class<?> cls)
	{
		// Fails with the expected simple name when nothing was started, then compares full class
		// names.
		Intent intent = nextActivity();
		assertNotNull("nothing started, expected " + cls.getSimpleName(), intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
	}

	void eulaAccepted()
	{
		// Stores acceptance directly and records the first launch date, so the launcher built next
		// shows no EULA dialog; commit writes synchronously, so that screen already sees it.
		prefs().edit().putBoolean("accepted_eula", true).commit();
		General.updateDateFirstLaunch(app);
	}

	public static void online(boolean connected)
	{
		// true installs a connected Wi-Fi network; false sets null, which reads as having no
		// active network at all.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	static void acceptEula(int button) throws InterruptedException
	{
		// Takes the most recently shown dialog, so call this right after building the screen that
		// shows the EULA; button is BUTTON_POSITIVE or BUTTON_NEGATIVE.
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(eula.isShowing());
		eula.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void waitForEulaAccepted() throws InterruptedException
	{
		// the acceptance is committed on an AsyncTask thread
		for (int i = 0; i < 200 && !EulaHelper.hasAcceptedEula(app); i++)
		{
			// The loop polls up to 200 times at 10 ms (about 2 s), idling the main looper each
			// round so the task's completion can post back; the assertion below fails if the flag
			// never appears.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(EulaHelper.hasAcceptedEula(app));
	}

	@Test
	public void firstStartShowsEulaAcceptOpensTutorialSecondStartShowsNone() throws Exception
	{
		// Fresh preferences: setup runs create, start and resume, so the EULA dialog is already
		// showing when it returns.
		Robolectric.buildActivity(BlingBoardMain.class).setup();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("License agreement", shadowOf(eula).getTitle().toString());
		assertEquals("Accept", eula.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Decline", eula.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The agreement text is the first child of the dialog's custom view.
		TextView content = (TextView) ((ViewGroup) shadowOf(eula).getView()).getChildAt(0);
		assertTrue(content.getText().toString().contains("end-user license agreement"));

		// The stored flag is polled before the tutorial start is checked, because acceptance is
		// committed off the main thread.
		acceptEula(DialogInterface.BUTTON_POSITIVE);
		waitForEulaAccepted();
		assertStarts(BlingBoardTutorial.class);

		// Clears the recorded latest dialog, so the null check on the second launch cannot see the
		// first launch's dialog.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(BlingBoardMain.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// the rate popup is not yet due either
		assertNull(nextActivity());
	}

	@Test
	public void declineClosesLauncher() throws Exception
	{
		// Declining finishes the launcher, stores no acceptance and starts no activity.
		Activity main = Robolectric.buildActivity(BlingBoardMain.class).setup().get();
		acceptEula(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
		assertFalse(EulaHelper.hasAcceptedEula(app));
		assertNull(nextActivity());
	}

	@Test
	public void configActivityReturnsWidgetIdOnlyAfterEula() throws Exception
	{
		// The configure request a widget host sends when a widget is placed, here for widget id 7.
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
		Activity config = Robolectric.buildActivity(BlingBoardWidgetConfigActivity.class, configure).setup().get();
		// Before acceptance the activity stays open and sets no result, so the host gets no widget
		// id yet.
		assertFalse(config.isFinishing());
		assertNull(shadowOf(config).getResultIntent());

		acceptEula(DialogInterface.BUTTON_POSITIVE);
		// After accepting, the same id comes back with RESULT_OK and the activity finishes.
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertEquals(7, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(config.isFinishing());
		waitForEulaAccepted();

		// The same intent object is reused with id 8; with acceptance already stored, setup alone
		// returns the result without a dialog.
		configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8);
		config = Robolectric.buildActivity(BlingBoardWidgetConfigActivity.class, configure).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertEquals(8, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(config.isFinishing());
	}

	@Test
	public void launcherLabelsFollowStoredFlags()
	{
		eulaAccepted();
		// Gmail has its own connected key, while Twitter is read from the plain "connected" key;
		// Facebook stays unset, so its logged-out label shows.
		prefs().edit().putBoolean("KEY_SHARED_PREFS_GMAIL_IS_CONNECTED", true).putBoolean("connected", true).commit();
		Activity main = Robolectric.buildActivity(BlingBoardMain.class).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.txtIsGmailAccountLoggedIn).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.txtIsGmailAccountLoggedOut).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.txtIsTwitterAccountLoggedIn).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.txtIsTwitterAccountLoggedOut).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.txtIsFacebookAccountLoggedIn).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.txtIsFacebookAccountLoggedOut).getVisibility());

		// a login made elsewhere shows when focus returns
		prefs().edit().putBoolean("KEY_SHARED_PREFS_FACEBOOK_IS_CONNECTED", true).commit();
		// Regaining focus makes the launcher re-read the flags and redraw its labels.
		main.onWindowFocusChanged(true);
		assertEquals(View.VISIBLE, main.findViewById(R.id.txtIsFacebookAccountLoggedIn).getVisibility());
		// With all three flags set, the launcher has stored 5 as the total active accounts count.
		assertEquals(5, prefs().getInt("KEY_SHARED_PREFS_TOTAL_ACTIVE_ACCOUNTS", 0));
	}

	@Test
	public void launcherButtonsStartScreensShareAndMenuKey()
	{
		eulaAccepted();
		// Seeds refresh times of 5 and 6, so the later check can tell whether the menu key reset
		// them to -1.
		prefs().edit().putLong(BlingBoardAppSettings.KEY_SHARED_PREFS_FACEBOOK_LAST_REFRESH_TIME, 5)
				.putLong(BlingBoardAppSettings.KEY_SHARED_PREFS_TWITTER_LAST_REFRESH_TIME, 6).commit();
		// visible() makes the activity window visible, so the key events dispatched to the decor
		// view below reach it.
		Activity main = Robolectric.buildActivity(BlingBoardMain.class).setup().visible().get();
		// the menu does not fire on creation
		assertNull(nextActivity());
		// Creating the screen alone leaves the seeded time untouched.
		assertEquals(5, prefs().getLong(BlingBoardAppSettings.KEY_SHARED_PREFS_FACEBOOK_LAST_REFRESH_TIME, 0));

		// Each click queues exactly one activity, which the next assertStarts consumes in the same
		// order.
		click(main, "Gmail");
		assertStarts(GmailSettings.class);
		click(main, "Facebook");
		assertStarts(FacebookSettings.class);
		click(main, "Twitter");
		assertStarts(TwitterSetupActivity.class);
		click(main, "Quick tutorial");
		assertStarts(BlingBoardTutorial.class);
		click(main, "General settings");
		assertStarts(GeneralSettings.class);
		click(main, "Share BlingBoard");
		assertShareChooser(nextActivity());

		View decor = main.getWindow().getDecorView();
		// A full menu key press, down then up, opens the list views pager and resets both stored
		// refresh times to -1; idling runs the posted work first.
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		shadowOf(Looper.getMainLooper()).idle();
		assertStarts(ListViewsTabsPager.class);
		assertEquals(-1, prefs().getLong(BlingBoardAppSettings.KEY_SHARED_PREFS_FACEBOOK_LAST_REFRESH_TIME, 0));
		assertEquals(-1, prefs().getLong(BlingBoardAppSettings.KEY_SHARED_PREFS_TWITTER_LAST_REFRESH_TIME, 0));
	}

	/** Runs WorkerService on the intent a screen sent; returns the scheduled alarms' action and interval. */
	public static Map<String, Long> runWorker(Intent intent)
	{
		// Builds a new service instance, creates it and delivers the intent with flags 0 and start
		// id 1; the call returns only after onStartCommand does.
		Robolectric.buildService(WorkerService.class, intent).create().startCommand(0, 1);
		Map<String, Long> alarms = new HashMap<String, Long>();
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Maps each scheduled alarm's PendingIntent action to its repeat interval; a later alarm
		// with the same action overwrites an earlier one in the map, and alarms from earlier calls
		// in the same test are read too.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
			alarms.put(shadowOf(alarm.operation).getSavedIntent().getAction(), alarm.getIntervalMs());
		return alarms;
	}

	/**
	 * Picks item of the screen's refresh-interval dialog (after checking which one it showed
	 * checked) and runs WorkerService on the request the screen sent.
	 */
	public static Map<String, Long> pickInterval(Activity screen, int checked, int item)
	{
		Application app = RuntimeEnvironment.getApplication();
		while (shadowOf(app).getNextStartedService() != null);
		// The loop above drains service intents already queued, so the one read after the item
		// click is the request this dialog sent.
		click(screen, "Refresh interval");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// checked is the item the dialog opens with selected, which reflects the stored interval.
		assertEquals(checked, dialog.getListView().getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(item);
		return runWorker(shadowOf(app).getNextStartedService());
	}

	static void assertShareChooser(Intent chooser)
	{
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps a send intent whose text is the app's store page link.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.pelnenix.blingboard",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	static int dot(Activity a, int id)
	{
		// Returns the resource id the image's drawable was created from, so dots are compared by
		// drawable resource.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void tutorialPagesAndDotsMoveAndGetStartedOpensWizard()
	{
		Activity tutorial = Robolectric.buildActivity(BlingBoardTutorial.class).setup().visible().get();
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.awesomepager);
		// Six pages; at start only the first dot is selected and the last one is not.
		assertEquals(6, pager.getAdapter().getCount());
		assertEquals(R.drawable.circle_selected, dot(tutorial, R.id.imgPosition0));
		assertEquals(R.drawable.circle_default, dot(tutorial, R.id.imgPosition5));

		for (int page = 1; page < 6; page++)
		{
			pager.setCurrentItem(page);
			shadowOf(Looper.getMainLooper()).idle();
			// Dot ids are taken as consecutive from imgPosition0, so imgPosition0 + page is that
			// page's dot; each move selects the new dot and resets the previous one, e.g. page 3
			// selects dot 3 and clears dot 2.
			assertEquals(R.drawable.circle_selected, dot(tutorial, R.id.imgPosition0 + page));
			assertEquals(R.drawable.circle_default, dot(tutorial, R.id.imgPosition0 + page - 1));
		}
		assertTrue(pager.getChildAt(0) instanceof LinearLayout);
		// The pager's tree holds the fifth tutorial page's title once the pager has moved to the
		// last page.
		assertNotNull(find(pager, app.getString(R.string.settings_tutrial_tutrial5_title)));

		// With no account connected Close is hidden, and Get started opens the wizard and finishes
		// the tutorial.
		assertEquals(View.GONE, tutorial.findViewById(R.id.btnTutorialClose).getVisibility());
		click(tutorial, "Get started");
		assertStarts(BlingBoardWizard.class);
		assertTrue(tutorial.isFinishing());

		// with an account connected only Close is offered
		prefs().edit().putBoolean("connected", true).commit();
		// Rebuilt after the plain "connected" flag is set: Get started is hidden, and Close
		// finishes without starting anything.
		tutorial = Robolectric.buildActivity(BlingBoardTutorial.class).setup().get();
		assertEquals(View.GONE, tutorial.findViewById(R.id.btnTutorialGetStarted).getVisibility());
		click(tutorial, "Close");
		assertTrue(tutorial.isFinishing());
		assertNull(nextActivity());
	}

	@Test
	public void wizardDoneRegistersAlarmsRefreshesWidgetAndIsRefusedDuringLogin()
	{
		online(true);
		prefs().edit().putBoolean("KEY_SHARED_PREFS_GMAIL_IS_CONNECTED", true).commit();
		// Gmail already connected shows its tick and hides Skip.
		Activity wizard = Robolectric.buildActivity(BlingBoardWizard.class).setup().get();
		assertEquals(View.VISIBLE, wizard.findViewById(R.id.wizardImgLoggedInGmail).getVisibility());
		assertEquals(View.GONE, wizard.findViewById(R.id.wizardBtnSkip).getVisibility());

		click(wizard, "Connect Twitter");
		Intent login = nextActivity();
		assertEquals(TwitterLogInHelperActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("Login", login.getAction());
		// The progress bar stays shown while the login helper is out, until its result arrives.
		assertEquals(View.VISIBLE, wizard.findViewById(R.id.wizardProgressBarTwitter).getVisibility());

		// Done while a login is pending starts no service, leaves the wizard open and shows a wait
		// toast.
		click(wizard, "Done");
		assertFalse(wizard.isFinishing());
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("Please wait while activating account...", ShadowToast.getTextOfLatestToast());

		// the helper comes back with Twitter connected
		prefs().edit().putBoolean("connected", true).commit();
		// The helper's result, with the flag now set, swaps the progress bar for the tick and
		// queues a widget refresh request.
		shadowOf(wizard).receiveResult(login, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, wizard.findViewById(R.id.wizardImgLoggedInTwitter).getVisibility());
		assertEquals(View.GONE, wizard.findViewById(R.id.wizardProgressBarTwitter).getVisibility());
		assertEquals(BlingBoardAppSettings.WidgetClickActions.RefreshButton.toString(),
				shadowOf(app).getNextStartedService().getAction());

		// Done now queues two services in order, the worker with the register-all-alarms action
		// and then the widget service refresh, and finishes the wizard.
		click(wizard, "Done");
		Intent worker = shadowOf(app).getNextStartedService();
		assertEquals(WorkerService.class.getName(), worker.getComponent().getClassName());
		assertEquals(WorkerService.WorkerServiceActions.RegisterAllAlaramManagers.toString(), worker.getAction());
		Intent widget = shadowOf(app).getNextStartedService();
		assertEquals(BlingBoardWidgetService.class.getName(), widget.getComponent().getClassName());
		assertEquals(BlingBoardAppSettings.WidgetClickActions.RefreshButton.toString(), widget.getAction());
		assertTrue(wizard.isFinishing());

		// the alarms of both connected accounts get registered
		Map<String, Long> alarms = runWorker(worker);
		// The worker schedules one repeating alarm per connected account at that screen's default
		// interval: two entries, one each for Gmail and Twitter.
		assertEquals(Long.valueOf(GmailSettings.defaultRefreshInterval), alarms.get("RefreshGmail"));
		assertEquals(Long.valueOf(TwitterSetupActivity.defaultRefreshInterval), alarms.get("RefreshTwitter"));
		assertEquals(2, alarms.size());
	}

	@Test
	public void wizardOfflineAndSkip()
	{
		// Offline, Connect Gmail starts nothing and shows the no-internet toast; back online it
		// opens the Gmail OAuth helper with autoStart true.
		online(false);
		Activity wizard = Robolectric.buildActivity(BlingBoardWizard.class).setup().get();
		click(wizard, "Connect Gmail");
		assertNull(nextActivity());
		assertEquals(app.getString(R.string.toast_no_internet), ShadowToast.getTextOfLatestToast());
		online(true);
		click(wizard, "Connect Gmail");
		Intent gmail = nextActivity();
		assertEquals(GmailOAuthHelperActivity.class.getName(), gmail.getComponent().getClassName());
		assertTrue(gmail.getBooleanExtra("autoStart", false));
		click(wizard, "Skip");
		assertTrue(wizard.isFinishing());
	}

	@Test
	public void themeDialogStoresThemeAndRedrawsWidgets()
	{
		// The theme dialog lists five items and, with no theme stored, shows the first one
		// checked.
		Activity settings = Robolectric.buildActivity(GeneralSettings.class).setup().get();
		click(settings, "Widget theme");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Widget theme", shadowOf(dialog).getTitle().toString());
		assertEquals(5, dialog.getListView().getCount());
		assertEquals(0, dialog.getListView().getCheckedItemPosition());
		// Picking item 3 stores index 3 and queues a widget service redraw flagged as started from
		// the widget's on-update path.
		shadowOf(dialog).clickOnItem(3);
		assertEquals(3, prefs().getInt("KEY_SHARED_PREFS_WIDGET_THEME_SELECTED", -1));
		Intent redraw = shadowOf(app).getNextStartedService();
		assertEquals(BlingBoardWidgetService.class.getName(), redraw.getComponent().getClassName());
		assertTrue(redraw.getBooleanExtra(BlingBoardAppSettings.KEY_INTENT_WIDGET_SERVICE_IS_STARTED_FROM_WIDGET_ON_UPDATE, false));

		// reopened, the stored theme is the checked one
		click(settings, "Widget theme");
		// Reopening the dialog checks the stored index rather than the default.
		assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
	}

	@Test
	public void generalSettingsButtons()
	{
		// Each button starts at most one activity, read back in click order; Back finishes the
		// settings screen.
		Activity settings = Robolectric.buildActivity(GeneralSettings.class).setup().get();
		click(settings, "Tutorial");
		assertStarts(BlingBoardTutorial.class);
		click(settings, "Help");
		assertEquals(Intent.ACTION_VIEW, nextActivity().getAction());
		click(settings, "Share");
		assertShareChooser(nextActivity());
		click(settings, "Send feedback");
		Intent mail = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Send feedback wraps a mail intent in the started one; its first recipient must be the
		// support address.
		assertEquals("support@blingapps.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		click(settings, "About");
		assertStarts(AboutBlingBoard.class);
		click(settings, "Back");
		assertTrue(settings.isFinishing());
	}

	@Test
	public void aboutShowsVersionLicencesAndRateLink()
	{
		Activity about = Robolectric.buildActivity(AboutBlingBoard.class).setup().get();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.txtAboutBlingBoardVersion)).getText().toString());

		click(about, "Open source licenses");
		AlertDialog licences = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(licences.isShowing());
		assertEquals("Open source licenses", shadowOf(licences).getTitle().toString());
		// The licence dialog's view is a WebView loading a bundled asset page; the two asset reads
		// confirm both licence files are packaged.
		WebView web = (WebView) shadowOf(licences).getView();
		assertEquals("file:///android_asset/apachelicense.html", ((ShadowWebView) Shadow.extract(web)).getLastLoadedUrl());
		assertTrue(General.getFileContentFromAssets(app, "apachelicense.html").contains("Apache License, Version 2.0"));
		assertTrue(General.getFileContentFromAssets(app, "apachelicense.txt").contains("twitter4j"));

		click(about, "Rate application");
		// Rating opens a market URI and sets don't-show-again in the rate preferences.
		assertEquals("market://details?id=com.pelnenix.blingboard", nextActivity().getDataString());
		assertTrue(ratePrefs().getBoolean(BlingBoardAppSettings.KEY_RATE_APP_SHARED_PREFERENCES_DONT_SHOW_AGAIN, false));
	}

	@Test
	public void rateAppDueThreeDaysAfterFirstLaunch()
	{
		// Records now as first launch; the popup is not due right away, nor at 3 days less one
		// minute (first - 259,140,000 ms), but is due at 3 days plus one second (first -
		// 259,201,000 ms).
		General.updateDateFirstLaunch(app);
		long first = ratePrefs().getLong("KEY_RATE_APP_SHARED_PREFERENCES_FIRST_LAUNCH", 0);
		assertFalse(General.showRateApp(app));
		ratePrefs().edit().putLong("KEY_RATE_APP_SHARED_PREFERENCES_FIRST_LAUNCH", first - 3 * DAY + 60000).commit();
		assertFalse(General.showRateApp(app));
		ratePrefs().edit().putLong("KEY_RATE_APP_SHARED_PREFERENCES_FIRST_LAUNCH", first - 3 * DAY - 1000).commit();
		assertTrue(General.showRateApp(app));

		// the launcher opens the popup once it is due
		prefs().edit().putBoolean("accepted_eula", true).commit();
		// With the EULA flag set and the popup due, the launcher starts the rate popup on setup.
		Robolectric.buildActivity(BlingBoardMain.class).setup();
		assertStarts(RateAppPopup.class);
	}

	void makeRateDue()
	{
		// Moves first launch back four days, past the three-day point, and checks the popup is
		// due.
		General.updateDateFirstLaunch(app);
		long first = ratePrefs().getLong("KEY_RATE_APP_SHARED_PREFERENCES_FIRST_LAUNCH", 0);
		ratePrefs().edit().putLong("KEY_RATE_APP_SHARED_PREFERENCES_FIRST_LAUNCH", first - 4 * DAY).commit();
		assertTrue(General.showRateApp(app));
	}

	@Test
	public void ratePopupAnswers()
	{
		makeRateDue();
		Activity popup = Robolectric.buildActivity(RateAppPopup.class).setup().get();
		// Remind me later and No thanks each finish the popup and leave it no longer due.
		click(popup, "Remind me later");
		assertTrue(popup.isFinishing());
		assertFalse(General.showRateApp(app));

		makeRateDue();
		popup = Robolectric.buildActivity(RateAppPopup.class).setup().get();
		click(popup, "No thanks");
		assertTrue(popup.isFinishing());
		assertFalse(General.showRateApp(app));

		// Clearing the rate preferences removes the first-launch time and the don't-show-again
		// flag before the next two attempts.
		ratePrefs().edit().clear().commit();
		// no app store to open the link: the popup stays and nothing is saved
		shadowOf(app).checkActivities(true);
		popup = Robolectric.buildActivity(RateAppPopup.class).setup().get();
		click(popup, "Rate now");
		assertFalse(popup.isFinishing());
		assertFalse(ratePrefs().getBoolean("KEY_RATE_APP_SHARED_PREFERENCES_DONT_SHOW_AGAIN", false));
		// With checkActivities on, the shadow refuses intents no activity resolves, so Rate now
		// left the popup open and stored nothing; turning it off lets the next attempt record the
		// market intent.
		shadowOf(app).checkActivities(false);

		popup = Robolectric.buildActivity(RateAppPopup.class).setup().get();
		click(popup, "Rate now");
		assertEquals("market://details?id=com.pelnenix.blingboard", nextActivity().getDataString());
		assertTrue(popup.isFinishing());
		assertTrue(ratePrefs().getBoolean("KEY_RATE_APP_SHARED_PREFERENCES_DONT_SHOW_AGAIN", false));
	}

	@Test
	public void loggerAppendsDatedLinesAndReadsBack() throws Exception
	{
		// The logger's context is set before getInstance, and the file is cleared first so only
		// this test's lines are read back.
		Logger.setContext(app);
		Logger logger = Logger.getInstance(app);
		logger.clearLogFile();
		logger.Log("first entry");
		logger.Log(new Exception("boom"), "refreshGmail");
		String content = logger.getLogFileContent();
		// Each Log call writes one line: a part with a digit, then ":" and a tab before the text;
		// the exception form ends with its tag, ":", a tab and the exception's toString.
		String[] lines = content.split("\n");
		assertEquals(content, 2, lines.length);
		assertTrue(lines[0], lines[0].matches(".*\\d.*:\tfirst entry"));
		assertTrue(lines[1], lines[1].endsWith("refreshGmail:\tjava.lang.Exception: boom"));
		// The log is log.txt in the app's files directory, the same file the online pump prints
		// when it times out.
		assertTrue(new java.io.File(app.getFilesDir(), "log.txt").exists());
		logger.clearLogFile();
		// After clearing, reading back gives the empty string.
		assertEquals("", logger.getLogFileContent());
	}
}
