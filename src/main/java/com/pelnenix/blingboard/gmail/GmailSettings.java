package com.pelnenix.blingboard.gmail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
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

/**
 * GUI handling gmail account settings.
 */
public class GmailSettings extends Activity
{
	// Constants connected to google account manager and shared preferences.
	protected static final String KEY_SHARED_PREFS_GMAIL_ACCOUNT_MANAGER_ACCOUNT_NAME = "KEY_SHARED_PREFS_GMAIL_ACCOUNT_MANAGER_ACCOUNT_NAME";
	protected static final String KEY_SHARED_PREFS_GMAIL_ACCOUNT_MANAGER_AUTH_TOKEN = "KEY_SHARED_PREFS_GMAIL_ACCOUNT_MANAGER_AUTH_TOKEN";
	protected static final String GMAIL_ACCOUNT_MANAGER_AUTH_TOKEN_TYPE = "oauth2:https://mail.google.com/mail/feed/atom";
	public static final String KEY_SHARED_PREFS_GMAIL_IS_CONNECTED = "KEY_SHARED_PREFS_GMAIL_IS_CONNECTED";
	
	// Default refresh interval (30min).
	public static long defaultRefreshInterval = 30*60*1000;
	
	// Shared preferences.
	private SharedPreferences prefs;
	
	// Popup for selecting refresh interval.
	String[] refreshIntervalLabels = null;
	String [] refreshIntervalValues = null;
	String selectedIntervalLabel = "";
	String selectedIntervalValue = "";
	
	
	
	/** Called when the activity is created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.gmailsettings);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    
	    // Get prefs.
		prefs = SharedPreferencesHelper.getSharedPreferences(getApplicationContext());

		// Set auto refresh checkbox, refresh interval label and activate/deactivate buttons.
		setAutoRefreshCheckBox();
		setRefreshIntervalLabelValue();
		setActivateDeactivateButtonsVisibilty();
	}
	
	/** 
	 * Activated when activity gets focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Re-reads the stored connection flag whenever the window regains focus, for example on
		// return from the OAuth activity, so the buttons match what was saved there.
		if (hasFocus == true)
		{
			setActivateDeactivateButtonsVisibilty();
		}
	}
	
	/**
	 * Sets auto refresh checkbox according to gmail preference.
	 */
	public void setAutoRefreshCheckBox()
	{
		CheckBox chkAutoRefresh = (CheckBox) this.findViewById(R.id.chkAutoRefreshGmail);
		// This literal key must match the one written in updateRefreshInterval and
		// removeRefreshInterval.
		boolean autoRefreshChecked = SharedPreferencesHelper.getSharedPreferences(getApplicationContext()).getBoolean("KEY_SHARED_PREFS_AUTO_REFRESH_ENABLED_GMAIL",true);
		chkAutoRefresh.setChecked(autoRefreshChecked);
	}
	
	/**
	 * Set the visibility of activate/deactivate buttons in the app settings window.
	 */
	public void setActivateDeactivateButtonsVisibilty()
	{
		// Get preferences variables.
		SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(getApplicationContext());
		boolean isConnected = settings.getBoolean(KEY_SHARED_PREFS_GMAIL_IS_CONNECTED, false);
		String gmailAccountName = settings.getString(KEY_SHARED_PREFS_GMAIL_ACCOUNT_MANAGER_ACCOUNT_NAME, "");
		
		View btnActivateAccount = this.findViewById(R.id.btnGmailSettingsActivateAccount);
		View btnDeActivateAccount = this.findViewById(R.id.btnGmailSettingsDeActivateAccount);
		
		if (isConnected)
		{
			TextView txtGmailSettingsAccountNameLabel = (TextView) this.findViewById(R.id.txtGmailSettingsAccountNameLabel);
			txtGmailSettingsAccountNameLabel.setText(gmailAccountName);

			// Hide activate button, show deactivate button.
			btnActivateAccount.setVisibility(View.GONE);
			btnDeActivateAccount.setVisibility(View.VISIBLE);
			
			// Stop progress bar.
			ProgressBar gmailSettingsProgressBar = (ProgressBar) this.findViewById(R.id.gmailSettingsProgressBar);
			gmailSettingsProgressBar.setVisibility(View.GONE);
		}
		else
		{
			// Stop progress bar.
			ProgressBar gmailSettingsProgressBar = (ProgressBar) this.findViewById(R.id.gmailSettingsProgressBar);
			gmailSettingsProgressBar.setVisibility(View.GONE);		
			
			// No account, so no account name.
			TextView txtGmailSettingsAccountNameLabel = (TextView) this.findViewById(R.id.txtGmailSettingsAccountNameLabel);
			txtGmailSettingsAccountNameLabel.setText("");
			
			// Show activate button, hide deactivate button.
			btnActivateAccount.setVisibility(View.VISIBLE);
			btnDeActivateAccount.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets label value (text of selected interval) to text box.
	 */
	public void setRefreshIntervalLabelValue()
	{
		// Get saved refresh interval.
		initRefreshIntervalFromResource();
		
		SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(getApplicationContext());
		// A saved interval missing from refresh_interval_values falls back to position 0, so the
		// first label is shown instead. The default 30*60*1000 = 1800000 is matched only if the
		// array holds the exact string "1800000".
		long currentRefreshInterval = settings.getLong("KEY_SHARED_PREFS_REFRESH_INTERVAL_GMAIL", defaultRefreshInterval);
		int refreshIntervalPosition = getRefreshIntervalPosition(refreshIntervalValues,Long.toString(currentRefreshInterval));		
		TextView textView = (TextView) this.findViewById(R.id.gmailSettingsTxtRefreshIntervalValue);
		textView.setText(refreshIntervalLabels[refreshIntervalPosition]);
	}
	
	/**
	 * Runs the intent (google dialogs window) for oauth2 authentication.
	 * @param view
	 */
	public void onLaunchOAuthClick(View view)
	{
		if (General.isOnline(getApplicationContext()))
		{
			// Launch progress bar.
			ProgressBar gmailSettingsProgressBar = (ProgressBar) this.findViewById(R.id.gmailSettingsProgressBar);
			gmailSettingsProgressBar.setVisibility(View.VISIBLE);
			
			Intent intent = new Intent(getBaseContext(), 
						   GmailOAuthHelperActivity.class);
			// set this as true for launching activity from intent
			intent.putExtra("autoStart", true);
			// Request code 0 is not checked in onActivityResult.
			startActivityForResult(intent, 0);
		}
		else
		{
			UserNotificationsHelper.showNotConnectedToNetworkToast(getApplicationContext());
		}
	}
	
	/**
     * Updates active accounts count and refreshes the widget after authentication.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
    	// Runs for every result, whatever requestCode and resultCode are, so a cancelled sign-in
    	// also recounts accounts and refreshes the widget.
    	General.updateTotalActiveAccounts(this.getApplicationContext());
    	startWidgetService(true);
    }
    
    
    public void clearCredentialsClick(View view)
    {
    	// Credentials must be removed first so that the visibility update below reads isConnected
    	// as false and shows the activate button.
    	clearCredentials();
    	unRegisterGmailAutoRefresh();
    	
    	// Runtime logic.
    	setActivateDeactivateButtonsVisibilty();		
    	
    	General.updateTotalActiveAccounts(this.getApplicationContext());
    	// With false, the widget service intent carries no RefreshButton action.
    	startWidgetService(false);
    }
    
    private void clearCredentials()
    {
		// Remove stored account credentials from preferences.
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(KEY_SHARED_PREFS_GMAIL_ACCOUNT_MANAGER_ACCOUNT_NAME);
        edit.remove(KEY_SHARED_PREFS_GMAIL_ACCOUNT_MANAGER_AUTH_TOKEN);
        edit.remove(KEY_SHARED_PREFS_GMAIL_IS_CONNECTED);
        edit.commit();
    }
    
    private void unRegisterGmailAutoRefresh()
    {
    	// Stop gmail periodical refresh.
    	Intent serviceIntent = new Intent(getApplicationContext(), WorkerService.class);
    	serviceIntent.setAction(WorkerService.WorkerServiceActions.unRegisterGmailAlarmManager.toString());
		startService(serviceIntent);
    }
    
    /**
	 * Initialize refresh interval values and labels from resource.
	 */
	public void initRefreshIntervalFromResource()
	{
		// Loaded once per activity instance. Both arrays must be the same length and in the same
		// order, because one position indexes both the label and the value.
		if (refreshIntervalLabels == null || refreshIntervalValues == null)
		{
			Resources res = this.getResources();
			refreshIntervalLabels = res.getStringArray(R.array.refresh_interval_labels);
			refreshIntervalValues = res.getStringArray(R.array.refresh_interval_values);
		}
	}
    
	public void btnSelectRefreshIntervalClick(View view)
	{
		// Get saved refresh interval.
		SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(getApplicationContext());
		long currentRefreshInterval = settings.getLong("KEY_SHARED_PREFS_REFRESH_INTERVAL_GMAIL", defaultRefreshInterval);
		
		// Initialize refresh interval strings from resource.
		initRefreshIntervalFromResource();
		
		// Get position of saved position.
		int refreshIntervalPosition = getRefreshIntervalPosition(refreshIntervalValues,Long.toString(currentRefreshInterval));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String refreshIntervalTitle = ResourcesHelper.getStringValue(getApplicationContext(), R.string.settings_gmail_select_refresh_interval_popup_title);
		builder.setTitle(refreshIntervalTitle);
		builder.setSingleChoiceItems(refreshIntervalLabels, refreshIntervalPosition, new DialogInterface.OnClickListener() 
		{
		    @Override
		    public void onClick(DialogInterface dialog, int item) 
		    {
		    	// Get selected interval label & value.
		    	selectedIntervalLabel = refreshIntervalLabels[item];
		    	selectedIntervalValue = refreshIntervalValues[item];
		    	
		    	// Save interval.
		    	SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(getApplicationContext()); 
		    	SharedPreferences.Editor editor = settings.edit();
		    	// Each resource value must parse as a long, either milliseconds or "-1", or
		    	// Long.parseLong throws NumberFormatException. The "-1" case is also stored here
		    	// before the branch below.
		    	editor.putLong("KEY_SHARED_PREFS_REFRESH_INTERVAL_GMAIL", Long.parseLong(selectedIntervalValue));
				editor.commit();
				
				// Close dialog.
				dialog.dismiss();
				
				// Start periodical refresh interval if needed.
				if (!selectedIntervalValue.equals("-1"))
				{
					updateRefreshInterval();
				}
				else
				{
					removeRefreshInterval();
				}
				
				// Update label value.
				setRefreshIntervalLabelValue();
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * On back button click.
	 * @param view
	 */
	public void btnActionBarBackClick(View view)
	{
		finish();
	}
	
	/**
	 * Get position of refresh interval in array (0 if not found).
	 * @param refreshInterval
	 * @param refreshIntervalValue
	 * @return
	 */
	private int getRefreshIntervalPosition(String[] refreshInterval, String refreshIntervalValue)
	{
		int i = 0;
		for (i = 0; i < refreshInterval.length; i++)
		{
			// Check if value id identical.
			if (refreshInterval[i].equals(refreshIntervalValue))
			{
				return i;
			}
		}
		// Also returned for an empty array.
		return 0;
	}
	
	private void updateRefreshInterval()
	{
		SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(getApplicationContext());
		boolean isGmailConnected = settings.getBoolean(KEY_SHARED_PREFS_GMAIL_IS_CONNECTED, false);
		
		// Save auto refresh as enabled and set checkbox to be checked.
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("KEY_SHARED_PREFS_AUTO_REFRESH_ENABLED_GMAIL", true);
		editor.commit();
		// Must follow the commit, because the checkbox is set from the value just saved.
		setAutoRefreshCheckBox();
		
		// Refresh interval is set only in case the google account is connected.
		// Otherwise the refresh interval is just being recorded to preferences.
		if (isGmailConnected == true)
		{
			Intent intent = new Intent(getBaseContext(), WorkerService.class);
			intent.setAction(WorkerService.WorkerServiceActions.RegisterGmailAlaramManager.toString());
			startService(intent);
		}
	}
	
	public void chkAutoRefreshClicked(View view)
	{
		boolean isAutoRefresh = SharedPreferencesHelper.getSharedPreferences(getApplicationContext()).getBoolean("KEY_SHARED_PREFS_AUTO_REFRESH_ENABLED_GMAIL",true);
		CheckBox chkAutoRefresh = (CheckBox) this.findViewById(R.id.chkAutoRefreshGmail);
		
		// Toggles on the stored flag rather than on the checkbox's own state, then forces the
		// checkbox to match the stored value.
		if (isAutoRefresh == false)
		{
			updateRefreshInterval();
			chkAutoRefresh.setChecked(true);
		}
		else
		{
			removeRefreshInterval();
			chkAutoRefresh.setChecked(false);
		}
	}
	
	private void removeRefreshInterval()
	{
		// Remove Alarm periodical refresh interval.
		Intent intent = new Intent(getBaseContext(), WorkerService.class);
		intent.setAction(WorkerService.WorkerServiceActions.unRegisterGmailAlarmManager.toString());
		
		SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(getApplicationContext());
		
		// Save false to shared prefs.
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("KEY_SHARED_PREFS_AUTO_REFRESH_ENABLED_GMAIL", false);
		// commit() writes synchronously, so the disabled flag is persisted before the service is
		// asked to unregister the alarm.
		editor.commit();
		setAutoRefreshCheckBox();
		
		startService(intent);
	}
	
	private void startWidgetService(boolean isRefresh)
	{
		// Start widget update.
		Intent widgetServiceIntent = new Intent(getApplicationContext(), BlingBoardWidgetService.class);
		if(isRefresh){widgetServiceIntent.setAction(BlingBoardAppSettings.WidgetClickActions.RefreshButton.toString());}
		widgetServiceIntent.putExtra("KEY_INTENT_WIDGET_SERVICE_IS_STARTED_FROM_WIDGET_ON_UPDATE", true);
		startService(widgetServiceIntent);
	}
}
