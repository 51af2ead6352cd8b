/*
 * Turns system broadcasts into starts of BlingBoardWidgetService. A minute tick starts it flagged
 * as a time change, while a configuration change or the widget resize action starts it flagged as
 * a widget update and is logged first.
 */
package com.pelnenix.blingboard.clock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelnenix.blingboard.services.BlingBoardWidgetService;
import com.pelnenix.blingboard.utils.Logger;

public class TimeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Each action is tested by its own if, so one broadcast starts the service at most once.
		if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
			Intent serviceIntent = new Intent(context, BlingBoardWidgetService.class);
			serviceIntent.putExtra("KEY_INTENT_IS_STARTED_FROM_TIME_CHANGED", true);
			context.startService(serviceIntent);
		}
		
		if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
			Intent serviceIntent = new Intent(context, BlingBoardWidgetService.class);
			serviceIntent.putExtra("KEY_INTENT_WIDGET_SERVICE_IS_STARTED_FROM_WIDGET_ON_UPDATE", true);
			Logger.getInstance(context).Log(Intent.ACTION_CONFIGURATION_CHANGED);
			context.startService(serviceIntent);
		}
		// This resize action is a literal string rather than an Intent constant, and it is handled
		// exactly like a configuration change.
		if (intent.getAction().equals("com.sec.android.widgetapp.APPWIDGET_RESIZE")) {
			Intent serviceIntent = new Intent(context, BlingBoardWidgetService.class);
			serviceIntent.putExtra("KEY_INTENT_WIDGET_SERVICE_IS_STARTED_FROM_WIDGET_ON_UPDATE", true);
			Logger.getInstance(context).Log("TimeReceiver: com.sec.android.widgetapp.APPWIDGET_RESIZE");
			context.startService(serviceIntent);
		}

	}
}
