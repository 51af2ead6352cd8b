/*
 * Runs a Facebook login or logout chosen by the launching intent's action, then closes itself.
 * onCreate registers the login, stream and logout handlers with a Dispatcher bound to this
 * activity, clears the expired-token notification, and dispatches on the action name. A login
 * either reuses a saved Session or runs the login handler. The authorization result comes back
 * through onActivityResult, which hands it to the Facebook object held by Session. A logout marks
 * the account disconnected, updates the widget and runs the logout handler if a session is saved.
 */
package com.pelnenix.blingboard.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.pelnenix.blingboard.BlingBoardAppSettings;
import com.pelnenix.blingboard.R;
import com.pelnenix.blingboard.services.BlingBoardWidgetService;
import com.pelnenix.blingboard.utils.SharedPreferencesHelper;
import com.pelnenix.blingboard.utils.UserNotificationsHelper;

public class FacebookLogInHelperActivity extends Activity {

	//Vars
	Dispatcher dispatcher;
	private boolean autoStart = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.facebookloginhelperactivity);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if (FacebookSettings.FACEBOOK_APP_ID == null) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle("Warning");
			alertBuilder.setMessage("A Facebook Applicaton ID must be "
					+ "specified before running this example: see App.java");
			alertBuilder.create().show();
		}

		dispatcher = new Dispatcher(this);
		// performLogin and performLogout run handlers by these names, so the strings must match
		// the ones used there.
		dispatcher.addHandler("login", LoginHandler.class);
		dispatcher.addHandler("stream", StreamHandler.class);
		dispatcher.addHandler("logout", LogoutHandler.class);
		
		Bundle extras = this.getIntent().getExtras();
		// Defaults to true, so a launch without extras, or without this key, forces a new login
		// instead of reusing a saved session.
		boolean isFromNotificationExpired = true;
    	
		//Cancel Facebook Expired notifications
    	UserNotificationsHelper.CancelNotification(this.getApplicationContext(), BlingBoardAppSettings.USER_NOTIFICATION_TOKEN_EPIRED_FACEBOOK);
    	
		if(extras!=null)
		{
			isFromNotificationExpired = extras.getBoolean("KEY_INTENT_FACEBOOK_LOGIN_FROM_EXPIRED_NOTIFICATION", true);
		}
		
		String action = this.getIntent().getAction();
		// Only the exact enum names "Login" and "Logout" are acted on; any other action leaves the
		// activity open with nothing started.
		if(action.equals(FacebookAction.Login.toString()) || action.equals(FacebookAction.Logout.toString()))
		{
			FacebookAction facebookAction = FacebookAction.valueOf(action);
			if(facebookAction == FacebookAction.Login)
			{
				performLogin(isFromNotificationExpired);
			}else if(facebookAction == FacebookAction.Logout)
			{
				performLogout();
			}
		}
	}
	
	private void performLogin(boolean isForceLogin)
	{
		// A restored session means the account is already authorized, so the activity just closes
		// and starts no login.
		if(!isForceLogin)
		{
			Session session = Session.restore(this);
			if(session==null)
			{
				this.dispatcher.runHandler("login");
			}else
			{
				this.finish();
			}
		}else
		{
			this.dispatcher.runHandler("login");
		}
	}
	
	private void performLogout()
	{
		//Update Shared preferences
    	SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(this.getApplicationContext());
		Editor editor = settings.edit();
		editor.putBoolean(FacebookSettings.KEY_SHARED_PREFS_FACEBOOK_IS_CONNECTED, false);
		editor.commit();
		
		// Passing false leaves the intent without an action, so the widget service gets only the
		// started-from-widget extra, not a refresh.
		startWidgetService(false);
    	
		
		Session session = Session.restore(this);
		if(session!=null)
		{
			this.dispatcher.runHandler("logout");
		}
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Takes back the Facebook object that LoginHandler handed to Session before calling
		// authorize, so its callback can complete the login.
		Facebook fb = Session.wakeupForAuthCallback();
		fb.authorizeCallback(requestCode, resultCode, data);

		UserNotificationsHelper.showToastMessage(this.getApplicationContext(), "Facebook Activated", Toast.LENGTH_SHORT);
				
		Activity activity = this;
		// Waits 500 ms on a background thread before finishing; an interrupt only cuts the wait
		// short and the activity still finishes.
		Thread thread = new Thread(){
			@Override
			public void run()
			{
				try {
					sleep(500);
				} catch (InterruptedException e) {
					
				}
				activity.finish();
			}
		};
		thread.start();
	}
	
	public enum FacebookAction
	{
		Login,
		Logout
	};
	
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
