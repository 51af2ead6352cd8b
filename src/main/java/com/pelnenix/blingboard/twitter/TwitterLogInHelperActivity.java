/*
 * Runs Twitter's OAuth sign-in or sign-out, chosen by the action string of the starting intent.
 * Sign-out removes the stored token, secret and connected flag and closes at once. Sign-in is a
 * chain: ConnectTask fetches a request token off the main thread and opens TwitterLoginActivity
 * with its authorization URL; the result returns to onActivityResult, which starts
 * GetAccessTokenTask to exchange the verifier for an access token, save it to shared preferences
 * and close the activity. The twitter and requestToken fields carry state from the first step to
 * the second, so the exchange works only after connectTwitter has set them.
 */
package com.pelnenix.blingboard.twitter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.pelnenix.blingboard.BlingBoardAppSettings;
import com.pelnenix.blingboard.R;
import com.pelnenix.blingboard.utils.Logger;
import com.pelnenix.blingboard.utils.SharedPreferencesHelper;
import com.pelnenix.blingboard.utils.UserNotificationsHelper;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterLogInHelperActivity extends Activity 
{
	private Context context;
	private Activity thisActivity;
	/**
	 * Result of the login screen, kept in a field so the background task can read the verifier
	 * from it.
	 */
	private Intent twitterResultIntent;
	
	public enum TwitterAction
	{
		Login,
		Logout
	}
	
	/**
	 * Both are set by connectTwitter and read again by performGetOAuthToken, which passes this
	 * request token back to this same client.
	 */
	private Twitter twitter = null;
	private RequestToken requestToken = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitterloginhelperactivity);
		this.context = this;
		this.thisActivity = this;
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The token-expired notification is cancelled as soon as this screen opens, for either
		// action.
		UserNotificationsHelper.CancelNotification(getApplicationContext(), BlingBoardAppSettings.USER_NOTIFICATION_TOKEN_EPIRED_TWITTER);
		
		String intentTwitterActionValue = getIntent().getAction();
		
		// Only the exact enum names "Login" and "Logout" are acted on; any other action leaves the
		// activity open with nothing started.
		if(intentTwitterActionValue.equals(TwitterAction.Login.toString()) || intentTwitterActionValue.equals(TwitterAction.Logout.toString()))
		{
			TwitterAction twitterAction = TwitterAction.valueOf(intentTwitterActionValue);
			if(twitterAction == TwitterAction.Login)
				performLogin();
			else if(twitterAction == TwitterAction.Logout)
				performLogout();
		}
	}
	
	public void performLogout()
	{
		SharedPreferences pref = SharedPreferencesHelper.getSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = pref.edit();
		editor.remove("oauth_token");
		editor.remove("oauth_token_secret");
		editor.remove("connected");
		// commit writes synchronously, so the keys are already removed when the activity finishes.
		editor.commit();
		finish();
	}
	
	public void performLogin()
	{
		new ConnectTask().execute();
	}
	
	/**
	 * Called on ConnectTask's background thread, because fetching the request token is a network
	 * call.
	 */
	private void connectTwitter() 
	{
	    ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
	    configurationBuilder.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
	    configurationBuilder.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");
	    configurationBuilder.setUseSSL(true);
	    Configuration configuration = configurationBuilder.build();
		
		twitter = new TwitterFactory(configuration).getInstance();
		// Clears any access token on the client so the request-token fetch starts a new
		// authorization.
		twitter.setOAuthAccessToken(null);
	    
		try 
		{
			// The callback URL given here is where the authorization is sent back after the user
			// approves.
			requestToken = twitter.getOAuthRequestToken("blingboard://twitteroauth");
			try
			{
				 Intent intent = new Intent(TwitterLogInHelperActivity.this, TwitterLoginActivity.class);	      
				 intent.putExtra("auth_url",requestToken.getAuthorizationURL());  
				 // Request code 0; onActivityResult checks neither it nor the result code.
				 startActivityForResult(intent,0);
			}catch(Exception ex)
			{
				Logger.getInstance(getApplicationContext()).Log(ex);
			}
		} catch (TwitterException e) 
		{
			// requestToken stays null, so ConnectTask closes this activity.
			Logger.getInstance(getApplicationContext()).Log(e);
		}
	}

	/** Receives the result of the login screen and fetches the access token. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{		
		twitterResultIntent = data;
		super.onActivityResult(requestCode, resultCode, data);
		
		// The exchange is a network call, so it runs in a task, and that task finishes the
		// activity whether or not a token was obtained.
		new GetAccessTokenTask().execute();

	}

	/**
	 * Runs on GetAccessTokenTask's background thread. It swaps the "oauth_verifier" extra for an
	 * access token and saves it.
	 */
	private void performGetOAuthToken() 
	{
		// Login was cancelled: no verifier to exchange.
		if(twitterResultIntent == null || twitterResultIntent.getExtras() == null)
			return;
		try 
		{
			AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, twitterResultIntent.getExtras().getString("oauth_verifier"));
			SharedPreferences pref = SharedPreferencesHelper.getSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("oauth_token", accessToken.getToken());
			editor.putString("oauth_token_secret", accessToken.getTokenSecret());
			// The token is committed before verifyCredentials, so a failed profile lookup still
			// leaves the account marked connected.
			editor.putBoolean("connected", true);                 
			editor.commit(); // commit changes
			
			
			// This method runs off the main thread, so the toast is posted to the UI thread.
			runOnUiThread(new Runnable()
			{
				@Override
	            public void run() 
				{
					UserNotificationsHelper.showToastMessage(getApplicationContext(), "Twitter Activated", Toast.LENGTH_SHORT);
                 }
             });
			
			
			User user = null;
			try 
			{
				user = twitter.verifyCredentials();
			} catch (TwitterException ex) 
			{
				Logger.getInstance(getApplicationContext()).Log(ex.toString());
			}
			
			// Screen name and display name are written only when the lookup succeeded, followed by
			// a second commit.
			if(user != null)
			{
				editor.putString("KEY_SHARED_PREFS_TWITTER_USER_NICKNAME", user.getScreenName());
				editor.putString("KEY_SHARED_PREFS_TWITTER_USER_DISPLAY_NAME", user.getName());
				editor.commit();
			}
			
		} catch (TwitterException e) 
		{
			// A failed exchange stores nothing; GetAccessTokenTask still closes the activity.
			Logger.getInstance(getApplicationContext()).Log(e);
		}
	}
	
	

	private class ConnectTask extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The dialog is built on the activity itself, not the application context.
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Loading Twitter Login...");
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					// cancel(false) does not stop connectTwitter; it only marks the task
					// cancelled, and AsyncTask then skips onPostExecute, so the dismiss and
					// failure handling there do not run.
					ConnectTask.this.cancel(false);	
				}
			});
			progressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			connectTwitter();
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values)
		{
			
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			progressDialog.dismiss();
			// No request token means no sign-in page to show.
			if (requestToken == null)
			{
				UserNotificationsHelper.showToastMessage(getApplicationContext(), "Twitter login failed", Toast.LENGTH_SHORT);
				thisActivity.finish();
			}
		}
		
	}
	
	private class GetAccessTokenTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			performGetOAuthToken();
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values)
		{
			
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			thisActivity.finish();
		}
		
	}

}
