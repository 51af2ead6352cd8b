package com.pelnenix.blingboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.blingboard.services.BlingBoardWidgetService;
import com.pelnenix.blingboard.services.WorkerService;
import com.pelnenix.blingboard.utils.General;
import com.pelnenix.blingboard.utils.SharedPreferencesHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the home screen and the system for the widget tests: places the widgets, runs every
 * service start the app asks for on one living widget service (as the system does), and reads the
 * placed widgets' views. WorkerService starts are only collected.
 */
class WidgetHost {
	final Application app = RuntimeEnvironment.getApplication();
	final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
	final List<Intent> workerStarts = new ArrayList<Intent>();
	BlingBoardWidgetService service;
	int startId, widget4x2 = -1, widget4x1 = -1;

	WidgetHost() {
		// A fresh process: the shared manager is rebuilt from this test's (empty) cache.
		NotificationsManager.instance = null;
		// As BlingBoardMain does on first launch, so the rate popup is not due yet.
		General.updateDateFirstLaunch(app);
	}

	/** Marks accounts connected under the keys the setup screens use ("gmail", "facebook", "twitter"). */
	WidgetHost connect(String... accounts) {
		android.content.SharedPreferences.Editor e = SharedPreferencesHelper.getSharedPreferences(app).edit();
		for (String a : accounts)
			e.putBoolean(a.equals("twitter") ? "connected" : "KEY_SHARED_PREFS_" + a.toUpperCase() + "_IS_CONNECTED", true);
		e.commit();
		General.updateTotalActiveAccounts(app);
		return this;
	}

	WidgetHost place() {
		widget4x2 = shadowOf(widgets).createWidget(BlingBoardWidget.class, R.layout.blingboardwidget4x2);
		widget4x1 = shadowOf(widgets).createWidget(BlingBoardWidget4x1.class, R.layout.blingboardwidget4x1main);
		return run();
	}

	/** Delivers pending broadcasts and runs the service starts they and the app asked for. */
	WidgetHost run() {
		ShadowLooper.idleMainLooper();
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (i.getComponent().getClassName().equals(WorkerService.class.getName())) {
				workerStarts.add(i);
				continue;
			}
			if (service == null)
				service = Robolectric.buildService(BlingBoardWidgetService.class, i).create().get();
			service.onStartCommand(i, 0, ++startId);
			ShadowLooper.idleMainLooper();
		}
		return this;
	}

	/** A tap on the 4x2 widget: the view's PendingIntent is sent and its service start run. */
	WidgetHost click(int id) {
		view(id).performClick();
		return run();
	}

	/** Stops the widget service, as the system may; the next start makes a new one. */
	void killService() {
		service.onDestroy();
		service = null;
		NotificationsManager.instance = null;
	}

	View view(int id) {
		return shadowOf(widgets).getViewFor(widget4x2).findViewById(id);
	}

	View view4x1(int id) {
		return shadowOf(widgets).getViewFor(widget4x1).findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Shown on screen: the view and every parent up to the widget's root are VISIBLE. */
	boolean shown(int id) {
		return shown(view(id));
	}

	static boolean shown(View v) {
		for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
			if (v.getVisibility() != View.VISIBLE)
				return false;
		return true;
	}
}
