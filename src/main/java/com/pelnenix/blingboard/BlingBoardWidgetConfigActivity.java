/*
 * Runs when the widget is placed and reads the widget id from the launch extras. If the EULA has
 * not been accepted, it hands the original intent and a tutorial intent to EulaHelper.showEula and
 * records the first-launch date. Otherwise it returns RESULT_OK with the widget id, which confirms
 * placement to the widget host, and closes.
 */
package com.pelnenix.blingboard;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.pelnenix.blingboard.utils.EulaHelper;
import com.pelnenix.blingboard.utils.General;

public class BlingBoardWidgetConfigActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widgetconfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Stays INVALID_APPWIDGET_ID when there are no extras or the id key is missing.
        int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        
        if (extras != null)
        {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	    }
        
        boolean hasAcceptedEula = EulaHelper.hasAcceptedEula(getApplicationContext());
    	if (!hasAcceptedEula)
    	{
    		Intent tutorialIntent = new Intent(getApplicationContext(), BlingBoardTutorial.class);
    		// In this branch no result is set and the activity is not finished here; what happens
    		// next depends on EulaHelper.
    		EulaHelper.showEula(false, this, true, true, intent, tutorialIntent);
    		General.updateDateFirstLaunch(getApplicationContext());
    	}
    	else
    	{
	    	Intent resultValue = new Intent();
	    	// The widget host expects the same widget id back in the result extras along with
	    	// RESULT_OK.
	    	resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
	    	setResult(RESULT_OK, resultValue);
	    	this.finish(); 
    	}
    }
}
