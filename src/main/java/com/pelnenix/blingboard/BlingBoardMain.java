/*
 * Runs the main settings screen in portrait. On a launch where the EULA is not yet accepted, it
 * shows the EULA with the tutorial intent and records the first-launch date. It then sets the
 * logged-in labels and may open the rate-app popup. The Twitter, Facebook and Gmail connection
 * flags are read again from shared preferences each time the window gains focus, so returning from
 * a setup screen refreshes the labels and the active-account count. The click handlers each start
 * one settings, tutorial or share activity. Creating the options menu resets two refresh times and
 * opens the list pager.
 */
package com.pelnenix.blingboard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.blingboard.facebook.FacebookSettings;
import com.pelnenix.blingboard.gmail.GmailSettings;
import com.pelnenix.blingboard.listsviews.ListViewsTabsPager;
import com.pelnenix.blingboard.twitter.TwitterSetupActivity;
import com.pelnenix.blingboard.utils.EulaHelper;
import com.pelnenix.blingboard.utils.General;
import com.pelnenix.blingboard.utils.IntentsHelper;
import com.pelnenix.blingboard.utils.SharedPreferencesHelper;

public class BlingBoardMain extends Activity
{
	public NotificationsManager notificationsManager = null;
	BroadcastReceiver mHomeBroadcast;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blingboardmain);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// check eula accepted & tutorial started from
		if (!EulaHelper.hasAcceptedEula(getApplicationContext()))
		{
			Intent tutorialIntent = new Intent(getApplicationContext(), BlingBoardTutorial.class);
			EulaHelper.showEula(false, this, false, true, this.getIntent(), tutorialIntent);
			
			// In this class the first-launch date is written only when the EULA has not yet been
			// accepted.
			General.updateDateFirstLaunch(getApplicationContext());
		}
		
		// set labels is account logged in
		setIsAccountsLoggedInLabels();
		
		// check should application be rated
		boolean showRateApp = General.showRateApp(getApplicationContext());
		// When showRateApp returns true, the popup activity opens on top of this screen right
		// after creation.
		if (showRateApp)
		{
			Intent intent = IntentsHelper.getRateAppPopupActivityIntent(getApplicationContext());
			startActivity(intent);
		}
	}

	public void setIsAccountsLoggedInLabels()
	{
		// is logged in twitter, facebook and gmail accounts
		SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(getApplicationContext());
		// Twitter's flag uses the bare key "connected", while the other two use full key names.
		// All three default to false, so a missing key reads as logged out.
		boolean isTwitterConnected = settings.getBoolean("connected", false);
		boolean isFacebookConnected = settings.getBoolean("KEY_SHARED_PREFS_FACEBOOK_IS_CONNECTED", false);
		boolean isgmailConnected = settings.getBoolean("KEY_SHARED_PREFS_GMAIL_IS_CONNECTED", false);

		TextView txtIsGmailAccountLoggedIn = (TextView)findViewById(R.id.txtIsGmailAccountLoggedIn);
		TextView txtIsGmailAccountLoggedOut = (TextView)findViewById(R.id.txtIsGmailAccountLoggedOut);
		
		TextView txtIsFacebookAccountLoggedIn = (TextView)findViewById(R.id.txtIsFacebookAccountLoggedIn);
		TextView txtIsFacebookAccountLoggedOut = (TextView)findViewById(R.id.txtIsFacebookAccountLoggedOut);
		
		TextView txtIsTwitterAccountLoggedIn = (TextView)findViewById(R.id.txtIsTwitterAccountLoggedIn);
		TextView txtIsTwitterAccountLoggedOut = (TextView)findViewById(R.id.txtIsTwitterAccountLoggedOut);
		
		
		// Each account has a pair of labels. Exactly one of the pair is VISIBLE and the other is
		// GONE, which also frees the hidden label's layout space.
		if (isgmailConnected)
		{
			txtIsGmailAccountLoggedIn.setVisibility(View.VISIBLE);
			txtIsGmailAccountLoggedOut.setVisibility(View.GONE);
		}
		else
		{
			txtIsGmailAccountLoggedIn.setVisibility(View.GONE);
			txtIsGmailAccountLoggedOut.setVisibility(View.VISIBLE);
		}
		
		if (isFacebookConnected)
		{
			txtIsFacebookAccountLoggedIn.setVisibility(View.VISIBLE);
			txtIsFacebookAccountLoggedOut.setVisibility(View.GONE);
		}
		else
		{
			txtIsFacebookAccountLoggedIn.setVisibility(View.GONE);
			txtIsFacebookAccountLoggedOut.setVisibility(View.VISIBLE);
		}
		
		if (isTwitterConnected)
		{
			txtIsTwitterAccountLoggedIn.setVisibility(View.VISIBLE);
			txtIsTwitterAccountLoggedOut.setVisibility(View.GONE);
		}
		else
		{
			txtIsTwitterAccountLoggedIn.setVisibility(View.GONE);
			txtIsTwitterAccountLoggedOut.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{		
		// Runs only on gaining focus, which covers the first showing and every return from a child
		// activity or dialog. Losing focus does nothing.
		if (hasFocus)
		{
			setIsAccountsLoggedInLabels();
			// Recounts active accounts after the labels, so an account connected in a setup screen
			// is counted when the user comes back.
			General.updateTotalActiveAccounts(getApplicationContext());
		}
	}
	
	public void setupTwitterClick(View view)
	{
		Intent intent = new Intent(this, TwitterSetupActivity.class);
		startActivity(intent);
	}

	public void setupGmailClick(View view)
	{		
		Intent intent = new Intent(this, GmailSettings.class);
		startActivity(intent);
	}
	
	public void SetupFacebookClick(View view)
	{		
		Intent intent = new Intent(this, FacebookSettings.class);
		startActivity(intent);
	}
	
	public void btnQuickTutorialClick(View view)
	{
	    Intent intent = new Intent(getApplicationContext(), BlingBoardTutorial.class);
	    startActivity(intent);
	}
	
	public void generalSettingsClick(View view)
	{		
		Intent intent = new Intent(this, GeneralSettings.class);
		startActivity(intent);
	}
	
	public void btnShareClick(View view)
	{		
		// The shared text is the app's store page link. It is sent as plain text through a
		// chooser, so the user picks the target app.
		String shareText = "https://play.google.com/store/apps/details?id=com.pelnenix.blingboard";
		
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out \"BlingBoard: Social Widget for Android\"");
		startActivity(Intent.createChooser(sharingIntent, "Share using"));
	}
	
	/**
	 * The platform calls this when it creates the options menu. Here it resets refresh times and
	 * opens the list screen instead of adding menu items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{		
		// Remember in preferences that need to start refreshing
		// clear last refresh time to force refresh all notifications
		SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(getApplicationContext());			
		SharedPreferences.Editor editor = settings.edit();

		// Only the Facebook and Twitter times are set to -1; Gmail's last refresh time is left as
		// it was.
		editor.putLong(BlingBoardAppSettings.KEY_SHARED_PREFS_FACEBOOK_LAST_REFRESH_TIME, -1);

		editor.putLong(BlingBoardAppSettings.KEY_SHARED_PREFS_TWITTER_LAST_REFRESH_TIME, -1);
	
		editor.commit();
		
		Intent intent = new Intent(this, ListViewsTabsPager.class);
		startActivity(intent);
		
		// Returning true lets the menu be displayed, though no items are added here.
		return true;
	}
}
