/*
 * Drives the Facebook settings screen: connecting or disconnecting the account and choosing the
 * auto-refresh interval. Login and logout are handed to FacebookLogInHelperActivity with request
 * codes 1 and 0. When it returns, onActivityResult waits five seconds on the UI-thread handler,
 * then redraws the buttons from the connected flag in shared preferences, updates the
 * active-account count and starts the widget service. The interval dialog stores the chosen value
 * in shared preferences and asks WorkerService to register or drop its Facebook alarm. Interval
 * labels and values come from two parallel string-array resources, loaded once and cached.
 */
package com.pelnenix.blingboard.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnenix.blingboard.BlingBoardAppSettings;
import com.pelnenix.blingboard.R;
import com.pelnenix.blingboard.services.BlingBoardWidgetService;
import com.pelnenix.blingboard.services.WorkerService;
import com.pelnenix.blingboard.utils.General;
import com.pelnenix.blingboard.utils.ResourcesHelper;
import com.pelnenix.blingboard.utils.SharedPreferencesHelper;
import com.pelnenix.blingboard.utils.UserNotificationsHelper;

public class FacebookSettings extends Activity {
	
	protected static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Shared-preferences key for the connected account's name; when the key is absent the name
	 * label shows empty text.
	 */
	protected static final String KEY_SHARED_FACEBOOK_NAME = "KEY_SHARED_FACEBOOK_NAME";
	/**
	 * Public so FacebookLogInHelperActivity can set it to false on logout; read here to choose
	 * which button to show and whether to register the alarm.
	 */
	public static final String KEY_SHARED_PREFS_FACEBOOK_IS_CONNECTED = "KEY_SHARED_PREFS_FACEBOOK_IS_CONNECTED";
	/**
	 * Fallback when no interval is stored: 7,200,000 ms is 2 × 60 × 60 × 1000. Its decimal string
	 * "7200000" is what gets matched against the values resource.
	 */
	public static long defaultRefreshInterval = 7200000;// Two hours
	/**
	 * Created in onCreate, so it posts to the UI thread and the delayed runnable may touch views.
	 */
	private android.os.Handler mHandler;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.facebooksettings);
				
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		if (FACEBOOK_APP_ID == null) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle("Warning");
			alertBuilder.setMessage("A Facebook Applicaton ID must be "
					+ "specified before running this example: see App.java");
			alertBuilder.create().show();
		}
		
		mHandler = new android.os.Handler();
		
		//Set initial label value
		setRefreshIntervalLabelValue();
				
		//Set button text for activate/deactivate
		setActivateDeactivateButtonsVisibilty();
				
	}

	/**
	 * Renders the screen from shared preferences alone and runs both at start-up and after the
	 * helper activity returns. Both branches hide both progress bars and clear
	 * isActivatingInProgress, which is what lets a new login start after any attempt.
	 */
	public void setActivateDeactivateButtonsVisibilty()
	{
		// Get whether the user is already connected.
		SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(this.getApplicationContext());
		boolean isFacebookConnected = settings.getBoolean(KEY_SHARED_PREFS_FACEBOOK_IS_CONNECTED, false);
		String facebookAccountName = settings.getString(KEY_SHARED_FACEBOOK_NAME, "");
		View btnActivateAccount = findViewById(R.id.btnFacebookSettingsActivateAccount);
		View btnDeActivateAccount = findViewById(R.id.btnFacebookSettingsDeActivateAccount);
        if(isFacebookConnected)
        {
        	TextView txtFacebookSettingsAccountNameLabel = (TextView) findViewById(R.id.txtFacebookSettingsAccountNameLabel);
        	txtFacebookSettingsAccountNameLabel.setText(facebookAccountName);
        	
        	//activate account button.
        	btnActivateAccount.setVisibility(View.GONE);
        	
        	//de-activate account button.
        	btnDeActivateAccount.setVisibility(View.VISIBLE);
        	
        	
        	ProgressBar facebookSettingsProgressBar = (ProgressBar) findViewById(R.id.facebookSettingsProgressBarLogin);
        	ProgressBar facebookSettingsProgressBarLogout= (ProgressBar) findViewById(R.id.facebookSettingsProgressBarLogout);
        	facebookSettingsProgressBar.setVisibility(View.GONE);
        	facebookSettingsProgressBarLogout.setVisibility(View.GONE);
        	
        	// Runs every time the connected state is shown, including each onCreate, so a register
        	// request goes to WorkerService whenever the screen opens while connected.
        	RegisterFacebookAutoRefresh();
        	
        	//Update the activating in progress variable
        	isActivatingInProgress = false;
        	
        }else
        {
        	ProgressBar facebookSettingsProgressBar = (ProgressBar) findViewById(R.id.facebookSettingsProgressBarLogin);
        	ProgressBar facebookSettingsProgressBarLogout= (ProgressBar) findViewById(R.id.facebookSettingsProgressBarLogout);
        	facebookSettingsProgressBar.setVisibility(View.GONE);
        	facebookSettingsProgressBarLogout.setVisibility(View.GONE);
        	
        	//A sign-in that ended without a connection can be started again
        	isActivatingInProgress = false;
        	
        	//no account, so no account name.
        	TextView txtFacebookSettingsAccountNameLabel = (TextView) findViewById(R.id.txtFacebookSettingsAccountNameLabel);
        	txtFacebookSettingsAccountNameLabel.setText("");
        	
        	//activate account button.
        	btnActivateAccount.setVisibility(View.VISIBLE);
        	
        	//de-activate account button.
        	btnDeActivateAccount.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Keeps btnLoginClick from launching a second login. It is set there and cleared only in
	 * setActivateDeactivateButtonsVisibilty.
	 */
	private boolean isActivatingInProgress = false;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code and data are ignored. Only the request code matters: 1 for login and 0 for
		// logout, as sent by the click handlers.
		facebookLoginLogoutRequestCode = requestCode;
		// Runs facebookLoginRunable once, 5000 ms later. A second result within that time
		// overwrites the request code and queues a second run.
		mHandler.postDelayed(facebookLoginRunable, 5000);
	}
	
	
	/**
	 * Stays -1 until the first result arrives; any value other than 1 takes the logout path in the
	 * runnable.
	 */
	int facebookLoginLogoutRequestCode = -1;
	private Runnable facebookLoginRunable = new Runnable(){
        public void run() {
        	//Update the username 
        	setActivateDeactivateButtonsVisibilty();
        	
        	General.updateTotalActiveAccounts(getApplicationContext());
        	
        	// Request code 1 (login) sends the RefreshButton action to the widget service; 0
        	// (logout) starts it with no action.
        	if(facebookLoginLogoutRequestCode==1)
        	{
        		//Returning from login: refresh the widget
        		startWidgetService(true);
        	}else
        	{
        		//Returning from logout: only update the widget
        		startWidgetService(false);
        	}
        }
 };

	/**
	 * Set by the interval dialog. selectedIntervalValue holds the raw millisecond string that
	 * Long.parseLong later converts.
	 */
	String selectedIntervalLabel = "";
	String selectedIntervalValue = "";
	public void btnLoginClick(View view)
	{
		//Only allow to activate facebook when we are online
		if(General.isOnline(this.getApplicationContext()))
		{
			//Check whether the activation hasn't been started already
			if(!isActivatingInProgress)
			{
				ProgressBar facebookSettingsProgressBar = (ProgressBar) findViewById(R.id.facebookSettingsProgressBarLogin);
				facebookSettingsProgressBar.setVisibility(View.VISIBLE);
				Intent intent = new Intent(getApplicationContext(),FacebookLogInHelperActivity.class);
				intent.setAction(FacebookLogInHelperActivity.FacebookAction.Login.toString());
				// Request code 1 tells onActivityResult that a login came back. The in-progress
				// flag is set only after the helper has been started.
				startActivityForResult(intent,1);
				isActivatingInProgress = true;
			}else
			{
				UserNotificationsHelper.showToastMessageFromResource(getApplicationContext(), R.string.settings_facebook_activating_in_progress);
			}
		}
		else
		{
			UserNotificationsHelper.showNotConnectedToNetworkToast(getApplicationContext());
		}
	}
	
	public void btnLogoutClick(View view)
	{
		//Only do something if we are online.
		if(General.isOnline(this.getApplicationContext()))
		{
			ProgressBar facebookSettingsProgressBar = (ProgressBar) findViewById(R.id.facebookSettingsProgressBarLogout);
			facebookSettingsProgressBar.setVisibility(View.VISIBLE);
			
			//Start the FacebookLogInHelper to log out
			Intent intent = new Intent(getApplicationContext(),FacebookLogInHelperActivity.class);
			intent.setAction(FacebookLogInHelperActivity.FacebookAction.Logout.toString());
			// Request code 0 marks a logout. Unlike login, there is no in-progress guard, and the
			// auto-refresh alarm is dropped at once, before the helper returns.
			startActivityForResult(intent,0);
			
			//un-register from the facebook auto-refresh.
			unRegisterFacebookAutoRefresh();
		
		}else
		{
			UserNotificationsHelper.showNotConnectedToNetworkToast(getApplicationContext());
		}
	}
	
	private void unRegisterFacebookAutoRefresh()
	{
		Intent intentService = new Intent(getApplicationContext(),WorkerService.class);
		intentService.setAction(WorkerService.WorkerServiceActions.unRegisterFacebookAlarmManager.toString());
		startService(intentService);
	}
	
	private void RegisterFacebookAutoRefresh()
	{
		Intent intentService = new Intent(getApplicationContext(),WorkerService.class);
		intentService.setAction(WorkerService.WorkerServiceActions.RegisterFacebookAlaramManager.toString());
		startService(intentService);

	}

	public void btnSelectRefreshIntervalClick(View view)
	{
		//Get the current set refresh interval
		initRefreshIntervalFromResource();
		
		SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(this.getApplicationContext());
        // The interval is stored as a long but compared as its decimal string. It must equal one
        // of the resource values exactly to be preselected; otherwise item 0 is checked.
        long currentRefreshInterval = settings.getLong("KEY_SHARED_PREFS_REFRESH_INTERVAL_FACEBOOK", defaultRefreshInterval);
        
        //Get the position of the selected value in the refresh interval array.
        int refreshIntervalPosition = getRefreshIntervalPosition(this.refreshIntervalValues, Long.toString(currentRefreshInterval));
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
    
        String refreshIntervalTitle = ResourcesHelper.getStringValue(this.getApplicationContext(), R.string.settings_facebook_select_refresh_interval_popup_title);
        
        builder.setTitle(refreshIntervalTitle);
        // Labels and values are indexed in parallel: the tapped item index picks both.
        builder.setSingleChoiceItems(refreshIntervalLabels, refreshIntervalPosition, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            	selectedIntervalLabel = refreshIntervalLabels[item];
            	selectedIntervalValue = refreshIntervalValues[item];
            	
            	//Update shared preferences with newly selected value
            	SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(FacebookSettings.this.getApplicationContext());
            	Editor editor = settings.edit();
            	// Long.parseLong throws NumberFormatException if the chosen resource value is not
            	// a plain integer.
            	editor.putLong("KEY_SHARED_PREFS_REFRESH_INTERVAL_FACEBOOK", Long.parseLong(selectedIntervalValue));
            	editor.commit();

            	dialog.dismiss();
            	
            	//If the selected value is different then "-1" then update the alarm manager
            	//else remove the alarm manager refresh interval
            	if(selectedIntervalValue.equals("-1")==false)
				{
					//Update the alaram manager
					updateRefreshInterval();
				}else
				{
					//Remove the alarm manager
					removeRefreshInterval();
				}
            	
            	//Update the label value.
            	setRefreshIntervalLabelValue();
            	
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
		
	}

	public void btnActionBarBackClick(View view)
	{
		//Finish this activity
		finish();
	}
	
	
	/**
	 * Linear search that returns the index of the first exact match. It returns 0 when nothing
	 * matches or the array is empty. For example, with values {"-1", "900000"}, a stored 900000
	 * gives 1 and a stored 5 gives 0.
	 */
	private int getRefreshIntervalPosition(String[] refreshInterval, String refreshIntervalValue)
	{
		//Get the position of the selected value in the refresh interval array.
        int refreshIntervalPosition = 0;
        for (int i = 0; i < refreshInterval.length; i++) 
		{
			if(refreshInterval[i].equals(refreshIntervalValue))
			{
				refreshIntervalPosition = i;
				break;
			}
		}
        return refreshIntervalPosition;
	}
	
	/**
	 * Always marks auto-refresh as enabled, but asks WorkerService to register the alarm only
	 * while connected. When not connected, registration waits until
	 * setActivateDeactivateButtonsVisibilty sees the connected flag.
	 */
	private void updateRefreshInterval()
	{
		//Always set the enabled refresh interval to true
		//only if the interval is not -1.
		SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(this.getApplicationContext());
		boolean isFacebookConnected = settings.getBoolean(KEY_SHARED_PREFS_FACEBOOK_IS_CONNECTED, false);
		
		Editor editor = settings.edit();
    	editor.putBoolean("KEY_SHARED_PREFS_AUTO_REFRESH_ENABLED_FACEBOOK", true);
    	editor.commit();
    	
		if(isFacebookConnected)
        {
			//Update the alarm manager.
			Intent intent = new Intent(getBaseContext(),WorkerService.class);
	        intent.setAction(WorkerService.WorkerServiceActions.RegisterFacebookAlaramManager.toString());
	        startService(intent);
        }
	}
	
	public void setRefreshIntervalLabelValue()
	{
		//Initiate the refresh interval data
		initRefreshIntervalFromResource(); 
		
		SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(this.getApplicationContext());
        long currentRefreshInterval = settings.getLong("KEY_SHARED_PREFS_REFRESH_INTERVAL_FACEBOOK", defaultRefreshInterval);
        
		//This function requires the intervals to be set.
		int refreshIntervalPosition = getRefreshIntervalPosition(refreshIntervalValues, Long.toString(currentRefreshInterval));
		
		//Get the label value using the refresh position
		TextView textView = (TextView) findViewById(R.id.facebookSettingsTxtRefreshIntervalValue);
		// Needs refreshIntervalLabels to be at least as long as refreshIntervalValues, because the
		// index comes from the values array.
		textView.setText(refreshIntervalLabels[refreshIntervalPosition]);
	}
	
	String[] refreshIntervalLabels = null;
	String[] refreshIntervalValues = null;
	
	/**
	 * Loads both arrays on first use and keeps them for the activity's lifetime. The dialog and
	 * the label code both call this before indexing the arrays.
	 */
	public void initRefreshIntervalFromResource()
	{
		if(refreshIntervalLabels == null || refreshIntervalValues == null)
		{
			//Get the refresh interval values from resource.
			Resources res = getResources();
			refreshIntervalLabels = res.getStringArray(R.array.refresh_interval_labels);
			refreshIntervalValues = res.getStringArray(R.array.refresh_interval_values);
		}
	}
	
	/**
	 * Clears the auto-refresh flag and commits it to shared preferences before the unregister
	 * request is sent to WorkerService.
	 */
	private void removeRefreshInterval()
	{
		Intent intent = new Intent(getBaseContext(),WorkerService.class);
        intent.setAction(WorkerService.WorkerServiceActions.unRegisterFacebookAlarmManager.toString());
        
        //Always set the enabled refresh interval to false
    	SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(this.getApplicationContext());
		Editor editor = settings.edit();
    	editor.putBoolean("KEY_SHARED_PREFS_AUTO_REFRESH_ENABLED_FACEBOOK", false);
    	editor.commit();
    	
    	startService(intent);
	}
	
	
	/**
	 * Same as in FacebookLogInHelperActivity: true adds the RefreshButton action, and both forms
	 * carry the started-from-widget extra.
	 */
	private void startWidgetService(boolean isRefresh)
    {
		Intent widgetServiceIntent = new Intent(getApplicationContext(), BlingBoardWidgetService.class);
		if(isRefresh)
		{
			widgetServiceIntent.setAction(BlingBoardAppSettings.WidgetClickActions.RefreshButton.toString());
		}
    	widgetServiceIntent.putExtra("KEY_INTENT_WIDGET_SERVICE_IS_STARTED_FROM_WIDGET_ON_UPDATE", true);
    	startService(widgetServiceIntent);
    }
}
