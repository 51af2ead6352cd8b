/*
 * Guides the user through connecting Gmail, Facebook and Twitter accounts. Each setup click first
 * checks the network and makes sure no other login is running. It then sets that account's
 * in-progress flag, shows a progress bar and starts the login helper activity for a result.
 * onActivityResult uses whichever flag is set to find the account that returned. It then reads
 * that account's connection flag from shared preferences, updates the indicators, recounts active
 * accounts and starts the widget service with a refresh action. Done registers alarms through
 * WorkerService and refreshes the widget; Skip only finishes.
 */
package com.pelnenix.blingboard;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelnenix.blingboard.facebook.FacebookLogInHelperActivity;
import com.pelnenix.blingboard.gmail.GmailOAuthHelperActivity;
import com.pelnenix.blingboard.services.BlingBoardWidgetService;
import com.pelnenix.blingboard.services.WorkerService;
import com.pelnenix.blingboard.twitter.TwitterLogInHelperActivity;
import com.pelnenix.blingboard.utils.General;
import com.pelnenix.blingboard.utils.SharedPreferencesHelper;
import com.pelnenix.blingboard.utils.UserNotificationsHelper;

public class BlingBoardWizard extends Activity
{
    /**
     * Used for the delayed Facebook check. It is created on the UI thread in onCreate, so
     * facebookRunable runs on that thread.
     */
    private Handler mHandler;
    
    /**
     * At most one of these three flags is true at a time, because each setup click sets its own
     * flag only when all three are false. The indicator methods clear them.
     */
    boolean isGmailInProgress = false;
    boolean isFacebookInProgress = false;
    boolean isTwitterInProgress = false;

	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        mHandler = new Handler();
        
        // Builds the initial view from saved connection flags, so accounts connected earlier
        // already show their logos.
        setIsAccountsLoggedInIndicators();
    }
	
	public void setupGmailClick(View v)
    {
        if(General.isOnline(getApplicationContext()))
        {
        	// For example, while Gmail is in progress a Facebook tap only shows the wait toast and
        	// starts nothing.
        	if (!isGmailInProgress && !isFacebookInProgress && !isTwitterInProgress)
        	{
        		isGmailInProgress = true;
		        ProgressBar gmailProgressBar = (ProgressBar)findViewById(R.id.wizardProgressBarGmail);
		        gmailProgressBar.setVisibility(View.VISIBLE);
		        // call GmailOAuthHelperActivity - setup Gmail from wizard panel
		        Intent intent = new Intent(getBaseContext(), GmailOAuthHelperActivity.class);
		        // All three helpers are started with request code 0. onActivityResult ignores both
		        // codes and relies on the in-progress flags instead.
		        intent.putExtra("autoStart", true);
		        // We just need a resultcode not requestcode
		        startActivityForResult(intent, 0);
        	}
        	else
        	{
        		UserNotificationsHelper.showToastMessage(getApplicationContext(), "Please wait while activating...", Toast.LENGTH_SHORT);
        	}
        }
        else
        {
            UserNotificationsHelper.showNotConnectedToNetworkToast(getApplicationContext());
        }
            
    }
	
	public void setupFacebookClick(View v)
    {
        if(General.isOnline(getApplicationContext()))
        {
        	if (!isGmailInProgress && !isFacebookInProgress && !isTwitterInProgress)
        	{
        		isFacebookInProgress = true;
        		ProgressBar facebookProgressBar = (ProgressBar)findViewById(R.id.wizardProgressBarFacebook);
        		facebookProgressBar.setVisibility(View.VISIBLE);
        		Intent intent = new Intent(this, FacebookLogInHelperActivity.class);
		        // The helper receives the Login enum's name as its action, along with the
		        // autoStart extra.
		        intent.setAction(FacebookLogInHelperActivity.FacebookAction.Login.toString());
		        intent.putExtra("autoStart", true);
		        startActivityForResult(intent, 0);
        	}
        	else
        	{
        		UserNotificationsHelper.showToastMessage(getApplicationContext(), "Please wait while activating...", Toast.LENGTH_SHORT);
        	}
        }
        else
        {
            UserNotificationsHelper.showNotConnectedToNetworkToast(getApplicationContext());
        }		
    }
	
	public void setupTwitterClick(View v)
    {
        if(General.isOnline(getApplicationContext()))
        {
        	if (!isGmailInProgress && !isFacebookInProgress && !isTwitterInProgress)
        	{
        		isTwitterInProgress = true;
        		ProgressBar twitterProgressBar = (ProgressBar)findViewById(R.id.wizardProgressBarTwitter);
        		twitterProgressBar.setVisibility(View.VISIBLE);
        		Intent intent = new Intent(this, TwitterLogInHelperActivity.class);
		        intent.setAction(TwitterLogInHelperActivity.TwitterAction.Login.toString());
		        // Started with the Login action only; no autoStart extra is added here.
		        startActivityForResult(intent, 0);
        	}
        	else
        	{
        		UserNotificationsHelper.showToastMessage(getApplicationContext(), "Please wait while activating...", Toast.LENGTH_SHORT);
        	}
        }
        else
        {
            UserNotificationsHelper.showNotConnectedToNetworkToast(getApplicationContext());
        }
    }
	
	public void skipWizardClick(View v)
    {
    	this.finish();
    }
	
	/**
	 * Blocked while any login is running, including the five seconds before the Facebook check
	 * runs. Otherwise it starts alarm registration and a widget refresh, then closes.
	 */
	public void doneClick(View v)
    {
		if (!isGmailInProgress && !isFacebookInProgress && !isTwitterInProgress)
		{
			Intent serviceIntent = new Intent(getApplicationContext(), WorkerService.class);
	    	serviceIntent.setAction(WorkerService.WorkerServiceActions.RegisterAllAlaramManagers.toString());
	        startService(serviceIntent);
	        
	        Intent widgetServiceIntent = new Intent(getApplicationContext(), BlingBoardWidgetService.class);
			widgetServiceIntent.setAction(BlingBoardAppSettings.WidgetClickActions.RefreshButton.toString());
			startService(widgetServiceIntent);
	        
	        this.finish();
		}
		else
		{
			UserNotificationsHelper.showToastMessage(getApplicationContext(), "Please wait while activating account...", Toast.LENGTH_SHORT);
		}
    }
	
	/**
	 * The Facebook branch leaves isFacebookInProgress true until facebookRunable runs 5000 ms
	 * later. During that time every setup click and Done shows the wait toast. If no flag is set,
	 * nothing happens.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		//if we got results from oauth helpers, update our view and ui elements
		//ProgressBar that was shown can be disabled and logged in 'logo' can be shown
		//How to know which functions to call? Keep the global booleans for it
		if (isGmailInProgress)
		{
			// This clears isGmailInProgress before the account count is refreshed and the widget
			// service is started.
			setIsGmailAccountLoggedIndicator();
			// refresh total active accounts now
			General.updateTotalActiveAccounts(getApplicationContext());
			startWidgetService(true);
		}
		else if (isFacebookInProgress)
		{
			//give the Facebook login some time before checking its state
			mHandler.postDelayed(facebookRunable, 5000L);
		}
		else if (isTwitterInProgress)
		{
			setIsTwitterAccountLoggedIndicator();
			General.updateTotalActiveAccounts(getApplicationContext());
			startWidgetService(true);
		}
	}
	
	/**
	 * Clears the flag first and always hides the progress bar, even if login failed. The logo
	 * appears, and Done replaces Skip, only if the saved Gmail flag is true; Done is never swapped
	 * back to Skip.
	 */
	private void setIsGmailAccountLoggedIndicator()
	{
		isGmailInProgress = false;
		boolean showDoneButton = false;
		
		SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(getApplicationContext());
		boolean isgmailConnected = settings.getBoolean("KEY_SHARED_PREFS_GMAIL_IS_CONNECTED", false);
		
		ProgressBar gmailProgressBar = (ProgressBar)findViewById(R.id.wizardProgressBarGmail);
		gmailProgressBar.setVisibility(View.GONE);
		
		if (isgmailConnected)
		{
			ImageView imgGmail = (ImageView)findViewById(R.id.wizardImgLoggedInGmail);
			imgGmail.setVisibility(View.VISIBLE);
			showDoneButton = true;
		}
		
		if (showDoneButton)
		{
			Button doneButton = (Button)findViewById(R.id.wizardBtnDone);
			Button skipButton = (Button)findViewById(R.id.wizardBtnSkip);
			doneButton.setVisibility(View.VISIBLE);
			skipButton.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Works the same way as the Gmail indicator, but reads the Facebook connection flag. It is
	 * reached only through the delayed runnable.
	 */
	private void setIsFacebookAccountLoggedIndicator()
	{
		isFacebookInProgress = false;
		boolean showDoneButton = false;
		
		SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(getApplicationContext());
		
		ProgressBar facebookProgressBar = (ProgressBar)findViewById(R.id.wizardProgressBarFacebook);
		facebookProgressBar.setVisibility(View.GONE);
		
		boolean isFacebookConnected = settings.getBoolean("KEY_SHARED_PREFS_FACEBOOK_IS_CONNECTED", false);
		
		if (isFacebookConnected)
		{
			ImageView imgFacebook = (ImageView)findViewById(R.id.wizardImgLoggedInFacebook);
			imgFacebook.setVisibility(View.VISIBLE);
			showDoneButton = true;
		}
		
		if (showDoneButton)
		{
			Button doneButton = (Button)findViewById(R.id.wizardBtnDone);
			Button skipButton = (Button)findViewById(R.id.wizardBtnSkip);
			doneButton.setVisibility(View.VISIBLE);
			skipButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Works the same way as the Gmail indicator, but reads Twitter's state under the key
	 * "connected".
	 */
	private void setIsTwitterAccountLoggedIndicator()
	{
		isTwitterInProgress = false;
		boolean showDoneButton = false;
		
		SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(getApplicationContext());
		boolean isTwitterConnected = settings.getBoolean("connected", false);
		
		ProgressBar twitterProgressBar = (ProgressBar)findViewById(R.id.wizardProgressBarTwitter);
		twitterProgressBar.setVisibility(View.GONE);
		
		if (isTwitterConnected)
		{
			ImageView imgTwitter = (ImageView)findViewById(R.id.wizardImgLoggedInTwitter);
			imgTwitter.setVisibility(View.VISIBLE);
			showDoneButton = true;
		}
		
		if (showDoneButton)
		{
			Button doneButton = (Button)findViewById(R.id.wizardBtnDone);
			Button skipButton = (Button)findViewById(R.id.wizardBtnSkip);
			doneButton.setVisibility(View.VISIBLE);
			skipButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Hides all three progress bars and shows a logo for each saved connected account. For
	 * example, if only Twitter is connected, only its logo shows and Done replaces Skip. If none
	 * is connected, Skip stays.
	 */
	private void setIsAccountsLoggedInIndicators()
    {
		boolean showDoneButton = false;
		
		SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(getApplicationContext());
		boolean isgmailConnected = settings.getBoolean("KEY_SHARED_PREFS_GMAIL_IS_CONNECTED", false);
		
		((ProgressBar)findViewById(R.id.wizardProgressBarGmail)).setVisibility(View.GONE);
		
		boolean isFacebookConnected = settings.getBoolean("KEY_SHARED_PREFS_FACEBOOK_IS_CONNECTED", false);
		((ProgressBar)findViewById(R.id.wizardProgressBarFacebook)).setVisibility(View.GONE);
		
		boolean isTwitterConnected = settings.getBoolean("connected", false);
		((ProgressBar)findViewById(R.id.wizardProgressBarTwitter)).setVisibility(View.GONE);
		
		if (isgmailConnected)
		{
			((ImageView)findViewById(R.id.wizardImgLoggedInGmail)).setVisibility(View.VISIBLE);
			showDoneButton = true;
		}
		
		if (isFacebookConnected)
		{
			((ImageView)findViewById(R.id.wizardImgLoggedInFacebook)).setVisibility(View.VISIBLE);
			showDoneButton = true;
		}
		
		if (isTwitterConnected)
		{
			((ImageView)findViewById(R.id.wizardImgLoggedInTwitter)).setVisibility(View.VISIBLE);
			showDoneButton = true;
		}
		
		if (showDoneButton)
		{
			Button doneButton = (Button)findViewById(R.id.wizardBtnDone);
			Button skipButton = (Button)findViewById(R.id.wizardBtnSkip);
			doneButton.setVisibility(View.VISIBLE);
			skipButton.setVisibility(View.GONE);
		}
    }
	
	/**
	 * Posted by onActivityResult 5000 ms after the Facebook helper returns. It clears the Facebook
	 * flag, then recounts accounts and refreshes the widget.
	 */
	private Runnable facebookRunable = new Runnable() {
		 public void run() 
		 {
		     setIsFacebookAccountLoggedIndicator();
		     General.updateTotalActiveAccounts(getApplicationContext());
		     startWidgetService(true);
		 }
	};
	
	/**
	 * The refresh action is added only when isRefresh is true, but the "started from widget on
	 * update" extra is always sent. Every call in this class passes true.
	 */
	private void startWidgetService(boolean isRefresh)
	{
		Intent widgetServiceIntent = new Intent(getApplicationContext(), BlingBoardWidgetService.class);
		if (isRefresh)
		{
			widgetServiceIntent.setAction(BlingBoardAppSettings.WidgetClickActions.RefreshButton.toString());
		}
		widgetServiceIntent.putExtra("KEY_INTENT_WIDGET_SERVICE_IS_STARTED_FROM_WIDGET_ON_UPDATE", true);
		startService(widgetServiceIntent);
	}
	
}
