/*
 * Shows the Twitter account settings screen. It reads the connected flag and display name from
 * shared preferences to switch between the activate and deactivate buttons, and lets the user pick
 * a refresh interval from two matching label and value string arrays. It also sends actions to
 * WorkerService that register or unregister the Twitter refresh alarm. Login and logout are handed
 * to TwitterLogInHelperActivity through startActivityForResult, with request code 1 for login and
 * 0 for logout. On return, the active account count is updated and the widget service is started.
 * The interval arrays load lazily and are shared by the dialog and the label code.
 */
package com.pelnenix.blingboard.twitter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class TwitterSetupActivity extends Activity {
	
	/**
	 * 1000 * 60 * 60 = 3,600,000, one hour in milliseconds; used when no interval is stored, and
	 * if it matches no entry of refresh_interval_values the label falls back to position 0.
	 */
	public static long defaultRefreshInterval = 1000 * 60 * 60;
	
	protected static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    protected static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    protected static final String TWITTER_CALLBACK_URL = "blingboard://twitteroauth";
    
    // Twitter specific preference keys
    public static final String KEY_SHARED_PREFS_TWITTER_CONNECTED = "connected";
    public static final String KEY_SHARED_PREFS_TWITTER_USER_DISPLAY_NAME = "KEY_SHARED_PREFS_TWITTER_USER_DISPLAY_NAME";
    protected static final String KEY_SHARED_PREFS_TWITTER_USER_NICKNAME = "KEY_SHARED_PREFS_TWITTER_USER_NICKNAME";
    protected static final String KEY_SHARED_PREFS_TWITTER_TOKEN = "oauth_token";
    protected static final String KEY_SHARED_PREFS_TWITTER_SECRET = "oauth_token_secret";
    
    protected static final String TWITTER_IEXTRA_AUTH_URL = "auth_url";
    protected static final String TWITTER_IEXTRA_OAUTH_VERIFIER = "oauth_verifier";
    protected static final String TWITTER_IEXTRA_OAUTH_TOKEN = "oauth_token";
    
    
    
    // Refresh interval variables
    
    String[] refreshIntervalLabels = null;
	/**
	 * Parallel to refreshIntervalLabels: label i names value i, so both arrays must have the same
	 * length and order.
	 */
	String[] refreshIntervalValues = null;
	/**
	 * Filled only by the dialog click; values stay strings because the resource array holds
	 * strings, and are parsed to long only when saved.
	 */
	String selectedIntervalLabel = "";
	String selectedIntervalValue =  "";
    
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twittersetup);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
		// Both calls read preferences directly, so the screen reflects stored state whether or not
		// the dialog was ever opened.
		setRefreshIntervalLabelValue();
		setActivateDeactivateButtonsVisibilty();
	}
    
    @Override
    public void onWindowFocusChanged (boolean hasFocus )
    {
    	// Rechecking on focus picks up a login or logout done by the helper activity while it
    	// covered this screen; when connected this also re-sends the alarm registration on each
    	// focus gain.
    	if(hasFocus) 
    		setActivateDeactivateButtonsVisibilty();
    }
    
    
    //** auto refresh helpers begin
    
    private void unRegisterTwitterAutoRefresh() {
    	// The alarm work happens in WorkerService; this only delivers the named action, and
    	// startService also reaches a service that is already running.
    	Intent serviceIntent = new Intent(getApplicationContext(), WorkerService.class);
        serviceIntent.setAction(WorkerService.WorkerServiceActions.unRegisterTwitterAlarmManager.toString());
        startService(serviceIntent);
    }
	    
    private void RegisterTwitterAutoRefresh() {
	    Intent serviceIntent = new Intent(getApplicationContext(), WorkerService.class);
        serviceIntent.setAction(WorkerService.WorkerServiceActions.RegisterTwitterAlaramManager.toString());
        startService(serviceIntent);
    }
    
    //** auto refresh helpers end
    
	
	// Enables/disables buttons according to user logged in flag
	public void setActivateDeactivateButtonsVisibilty() {	
		
		// Defaults of false and "" make a fresh install show the activate button with an empty
		// account label.
		SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(getApplicationContext());	
		boolean isTwitterConnected = settings.getBoolean(KEY_SHARED_PREFS_TWITTER_CONNECTED, false);
		String twitterAccountName = settings.getString(KEY_SHARED_PREFS_TWITTER_USER_DISPLAY_NAME, "");
		
		View btnActivateAccount = findViewById(R.id.btnTwitterSettingsActivateAccount);
		View btnDeActivateAccount = findViewById(R.id.btnTwitterSettingsDeActivateAccount);
		
		if(isTwitterConnected) {
			// If user is already logged in, setting label
			TextView txtTwitterSettingsAccountNameLabel = (TextView) findViewById(R.id.txtTwitterSettingsAccountNameLabel);
			txtTwitterSettingsAccountNameLabel.setText(twitterAccountName);
			
			btnActivateAccount.setVisibility(View.GONE);
			btnDeActivateAccount.setVisibility(View.VISIBLE);
			
			ProgressBar twitterSettingsProgressBar = (ProgressBar) findViewById(R.id.twitterSettingsProgressBar);
	    	twitterSettingsProgressBar.setVisibility(View.GONE);
	    	
	    	// Sent every time this method runs while connected, including each window focus gain.
	    	RegisterTwitterAutoRefresh();
		} else {
			// No account, so no account name.
			TextView txtTwitterSettingsAccountNameLabel = (TextView) findViewById(R.id.txtTwitterSettingsAccountNameLabel);
			txtTwitterSettingsAccountNameLabel.setText("");

			btnActivateAccount.setVisibility(View.VISIBLE);
			btnDeActivateAccount.setVisibility(View.GONE);
			
			ProgressBar twitterSettingsProgressBar = (ProgressBar) findViewById(R.id.twitterSettingsProgressBar);
			twitterSettingsProgressBar.setVisibility(View.GONE);
		}
	}
    
    
    public void btnSelectRefreshIntervalClick(View view) {	
		
    	initRefreshIntervalFromResource();	
    	SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(getApplicationContext());
		// If nothing is stored yet, the one hour default is used; it is turned into a string below
		// to compare with the string array entries.
		long currentRefreshInterval = settings.getLong("KEY_SHARED_PREFS_REFRESH_INTERVAL_TWITTER", TwitterSetupActivity.defaultRefreshInterval);

		// Example: a stored 3600000 becomes "3600000"; if that equals refreshIntervalValues[2],
		// item 2 is preselected, and an unknown value preselects item 0.
		int refreshIntervalPosition = getRefreshIntervalPosition(refreshIntervalValues, Long.toString(currentRefreshInterval));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String refreshIntervalTitle = ResourcesHelper.getStringValue(getApplicationContext(), R.string.settings_twitter_select_refresh_interval_popup_title);
		builder.setTitle(refreshIntervalTitle);
		
		builder.setSingleChoiceItems(refreshIntervalLabels, refreshIntervalPosition, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {

		    	// The clicked index is applied to both arrays, which relies on their parallel
		    	// order.
		    	selectedIntervalLabel = refreshIntervalLabels[item];
		    	selectedIntervalValue = refreshIntervalValues[item];
		    	
		    	SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = settings.edit();
				// Long.parseLong needs every value entry to be numeric, and "-1" parses like any
				// other.
				editor.putLong("KEY_SHARED_PREFS_REFRESH_INTERVAL_TWITTER", Long.parseLong(selectedIntervalValue));
				// commit writes synchronously, so the new interval is stored before the service
				// request below is sent.
				editor.commit();
				dialog.dismiss();
				
				//check if selected value is not manual, then set alarm manager
				if(!selectedIntervalValue.equals("-1")){
					updateRefreshInterval();
				}
				else{
					removeRefreshInterval();
				}
				
				// The label is re-read from preferences instead of using selectedIntervalLabel, so
				// it shows exactly what was saved.
				setRefreshIntervalLabelValue();
		    }
		});
		
		AlertDialog alert = builder.create();
		alert.show();	

	}
    
    // Action bar back button
    public void btnActionBarBackClick(View view) {
		finish();
	}
	
	// Activate account button click
	public void btnSelectAccountClick(View view) {
		
		// Connect only if network connection is available
		if (General.isOnline(getApplicationContext())) {

			ProgressBar twitterSettingsProgressBar = (ProgressBar) findViewById(R.id.twitterSettingsProgressBar);
			twitterSettingsProgressBar.setVisibility(View.VISIBLE);
			
    		// Initializing TwitterLogInHelperActivitity
    		Intent intent = new Intent(getBaseContext(), TwitterLogInHelperActivity.class);
    		intent.setAction(TwitterLogInHelperActivity.TwitterAction.Login.toString());
    		// Request code 1 tells onActivityResult that this was a login.
    		startActivityForResult(intent, 1);
			
		} else {
			UserNotificationsHelper.showNotConnectedToNetworkToast(getApplicationContext());
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for every request and result code, including a cancelled login.
		General.updateTotalActiveAccounts(getApplicationContext());
		// After login (code 1) the widget service gets the refresh action; after logout (code 0)
		// it is started with no action.
		if(requestCode == 1)
			startWidgetService(true);
		else
			startWidgetService(false);
	}
	
	// De-activate account button click
	public void btnLogoutClick(View view) {
		
		// initializing TwitterLogInHelperActivitity intent, and settings view upon returning
		Intent intent = new Intent(getBaseContext(), TwitterLogInHelperActivity.class);
		intent.setAction(TwitterLogInHelperActivity.TwitterAction.Logout.toString());
		startActivityForResult(intent, 0);
		// Sent right away, not after the helper returns, because startActivityForResult does not
		// block.
		unRegisterTwitterAutoRefresh();
	}
	
    
    public void shareToken(View view) {
    	// Only posts the token-expired user notification; no token is read here.
    	UserNotificationsHelper.notifyTwitterTokenExpired(getApplicationContext());
    }
    
    /**
     * Linear search that returns 0 when nothing matches, so an unknown stored value shows the
     * first label instead of failing.
     */
    private int getRefreshIntervalPosition(String[] refreshInterval, String refreshIntervalValue) {
		for (int i = 0; i < refreshInterval.length; i++) {
			if (refreshInterval[i].equals(refreshIntervalValue)) {
				return i;
			}
		}
		return 0;
	}
	
	
	private void updateRefreshInterval() {
		
		SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(getApplicationContext());
		boolean isTwitterConnected = settings.getBoolean(KEY_SHARED_PREFS_TWITTER_CONNECTED, false);
		
		SharedPreferences.Editor editor = settings.edit();
		// The flag is set even when not connected; the alarm itself is registered only once
		// connected, here or in setActivateDeactivateButtonsVisibilty.
		editor.putBoolean("KEY_SHARED_PREFS_AUTO_REFRESH_ENABLED_TWITTER", true);
		editor.commit();
			
		//if twitter connected, update widget service to start new alarm manager
		if(isTwitterConnected){
			Intent intent = new Intent(getBaseContext(), WorkerService.class);
			intent.setAction(WorkerService.WorkerServiceActions.RegisterTwitterAlaramManager.toString());
			startService(intent);
		}
	}
	
	
	public void setRefreshIntervalLabelValue() {
		
		// Loads the arrays first because onCreate calls this before any dialog has been opened.
		initRefreshIntervalFromResource();	
		SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(getApplicationContext());
		long currentRefreshInterval = settings.getLong("KEY_SHARED_PREFS_REFRESH_INTERVAL_TWITTER", TwitterSetupActivity.defaultRefreshInterval);
		int refreshIntervalPosition = getRefreshIntervalPosition(refreshIntervalValues, Long.toString(currentRefreshInterval));
		
		TextView textView = (TextView) findViewById(R.id.twitterSettingsTxtRefreshIntervalValue);
		// The position found in the values array indexes the labels array, which holds only while
		// the two stay parallel.
		textView.setText(refreshIntervalLabels[refreshIntervalPosition]);
	}
	
	public void initRefreshIntervalFromResource() {
		// Loads once per activity instance; if either array is null, both are reloaded together.
		if (refreshIntervalLabels == null || refreshIntervalValues ==  null) {
			Resources res = getResources();
			refreshIntervalLabels = res.getStringArray(R.array.refresh_interval_labels);
			refreshIntervalValues = res.getStringArray(R.array.refresh_interval_values);
		}
	}
	 
	
	public void chkAutoRefreshClicked(View view) {
	}
	
	private void removeRefreshInterval() {
		Intent intent = new Intent(getBaseContext(), WorkerService.class);
		intent.setAction(WorkerService.WorkerServiceActions.unRegisterTwitterAlarmManager.toString());
		
		SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = settings.edit();
		// The flag is cleared and committed before the unregister intent is sent below.
		editor.putBoolean("KEY_SHARED_PREFS_AUTO_REFRESH_ENABLED_TWITTER", false);
		editor.commit();
		
		startService(intent);
		
	}
	
	
	//** START-WIDGET METHODS **
	private void startWidgetService(boolean isRefresh){
		Intent widgetServiceIntent = new Intent(getApplicationContext(), BlingBoardWidgetService.class);
		// Without refresh the intent has no action; the started-from-widget extra is set in both
		// cases.
		if(isRefresh)
			widgetServiceIntent.setAction(BlingBoardAppSettings.WidgetClickActions.RefreshButton.toString());
		widgetServiceIntent.putExtra("KEY_INTENT_WIDGET_SERVICE_IS_STARTED_FROM_WIDGET_ON_UPDATE", true);
		startService(widgetServiceIntent);
	}
	
}
