/*
 * Connects a Google account for Gmail. onCreate starts the account choice, the choice leads to
 * requestToken, and the token callback saves the account and finishes. The result stays
 * RESULT_CANCELED unless the callback receives a token, and every path through chooseAccount and
 * the callback ends in finish().
 */
package com.pelnenix.blingboard.gmail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.pelnenix.blingboard.R;
import com.pelnenix.blingboard.services.WorkerService;
import com.pelnenix.blingboard.utils.Logger;
import com.pelnenix.blingboard.utils.SharedPreferencesHelper;

/**
 * Started with the "autoStart" extra. Picks the Google account (a choice when there are several),
 * asks AccountManager for a token of GMAIL_ACCOUNT_MANAGER_AUTH_TOKEN_TYPE, stores the account
 * name, token and connected flag, arms the Gmail refresh alarm and finishes with RESULT_OK. No
 * account, a cancelled choice or a refused token finishes with RESULT_CANCELED and stores nothing.
 */
public class GmailOAuthHelperActivity extends Activity
{
	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gmailoauthhelperactivity);
		// This is set before anything else, so any finish() without a stored token reports cancel
		// to the caller.
		setResult(RESULT_CANCELED);
		
		// Without this extra set to true, no account is asked for and the activity only shows its
		// layout.
		if(getIntent().getBooleanExtra("autoStart", false))
			chooseAccount();
	}
	
	private void chooseAccount()
	{
		final Account[] accounts = AccountManager.get(getApplicationContext()).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
		if(accounts.length == 0)
		{
			finish();
		}
		else if(accounts.length == 1)
		{
			// With a single account there is no dialog and the token is asked for at once.
			requestToken(accounts[0]);
		}
		else
		{
			// The names are filled in the same order as accounts, so the index a tap reports picks
			// the matching Account.
			String[] names = new String[accounts.length];
			for(int i = 0; i < accounts.length; i++)
				names[i] = accounts[i].name;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(names, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					requestToken(accounts[which]);
				}
			});
			// Cancelling the dialog finishes with the cancel result set in onCreate.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					finish();
				}
			});
			builder.create().show();
		}
	}
	
	private void requestToken(final Account account)
	{
		// Passing this activity lets AccountManager show its own permission prompt when needed.
		// The null handler makes the callback run on the main thread.
		AccountManager.get(getApplicationContext()).getAuthToken(account, GmailSettings.GMAIL_ACCOUNT_MANAGER_AUTH_TOKEN_TYPE, null, this, new AccountManagerCallback<Bundle>()
		{
			@Override
			public void run(AccountManagerFuture<Bundle> future)
			{
				try
				{
					// getResult throws when the request was cancelled, refused or failed; the
					// catch logs that and falls through to finish with the cancel result.
					String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
					if(token != null)
					{
						saveAccount(account.name, token);
						setResult(RESULT_OK);
					}
				}
				catch(Exception ex)
				{
					Logger.getInstance(getApplicationContext()).Log(ex, "requestToken");
				}
				// Runs on success and on failure alike.
				finish();
			}
		}, null);
	}
	
	private void saveAccount(String accountName, String token)
	{
		SharedPreferences.Editor editor = SharedPreferencesHelper.getSharedPreferences(getApplicationContext()).edit();
		editor.putString(GmailSettings.KEY_SHARED_PREFS_GMAIL_ACCOUNT_MANAGER_ACCOUNT_NAME, accountName);
		editor.putString(GmailSettings.KEY_SHARED_PREFS_GMAIL_ACCOUNT_MANAGER_AUTH_TOKEN, token);
		editor.putBoolean(GmailSettings.KEY_SHARED_PREFS_GMAIL_IS_CONNECTED, true);
		// commit writes synchronously, so the name, token and flag are stored before WorkerService
		// is started.
		editor.commit();
		
		Intent serviceIntent = new Intent(getApplicationContext(), WorkerService.class);
		serviceIntent.setAction(WorkerService.WorkerServiceActions.RegisterGmailAlaramManager.toString());
		startService(serviceIntent);
	}
}
