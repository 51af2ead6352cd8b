package com.pelnenix.blingboard;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.pelnenix.blingboard.services.BlingBoardWidgetService;
import com.pelnenix.blingboard.utils.Logger;

/**
 * The 4x2 widget. BlingBoardWidgetService builds its views and pushes them to every instance.
 */
public class BlingBoardWidget extends AppWidgetProvider
{
    /**
     * Hands the widget ids to the service, flagged as started from onUpdate.
     */
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
    	try
    	{
	        Intent intent = new Intent(context, BlingBoardWidgetService.class);
	        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
	        intent.putExtra("KEY_INTENT_WIDGET_SERVICE_IS_STARTED_FROM_WIDGET_ON_UPDATE", true);
	        context.startService(intent);
    	}
    	catch(Exception ex)
    	{
    		Logger.getInstance(context).Log(ex, "onUpdate");
    	}
    	
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
