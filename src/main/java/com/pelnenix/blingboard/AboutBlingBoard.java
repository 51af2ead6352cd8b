/*
 * Shows a portrait-only about screen. onCreate fills in the license link text, the installed
 * version and the rate link. The three public handlers take a View so they can serve as click
 * handlers: one opens a license dialog, one closes the screen and one sends the user to rate the
 * app. Each text step has its own try block, so one failing lookup still leaves the other labels
 * set. Rating also records a flag in a separate private preference file.
 */
package com.pelnenix.blingboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelnenix.blingboard.utils.General;
import com.pelnenix.blingboard.utils.IntentsHelper;

public class AboutBlingBoard extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutblingboard);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		try
		{
			// Html.fromHtml turns the resource's markup into styled text, so link tags show as
			// links rather than as raw tags.
			TextView openSourceText = (TextView) findViewById(R.id.txtAboutOpenSourceLicense);
			String openSourceLinkContent = getResources().getString(R.string.settings_about_open_source_link_text);
			openSourceText.setText(Html.fromHtml(openSourceLinkContent));
		}
		catch (Exception ex)
		{
		
		}
		
		try
		{
			// Flag 0 asks for no extra package details, since only versionName is read. If the
			// lookup fails, the version label keeps whatever the layout gave it.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			TextView txtVersion = (TextView)findViewById(R.id.txtAboutBlingBoardVersion);
			txtVersion.setText("Version " + version);
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		
		try
		{
			TextView rateAppLink = (TextView) findViewById(R.id.txtAboutBlingBoardRateAppLink);
			// The '#' target only gives the text its link styling; the action comes from whatever
			// click handler the view carries.
			String rateAppLinkContent = "<a href='#'>Rate application</a>";
			rateAppLink.setText(Html.fromHtml(rateAppLinkContent));
		}
		catch (Exception ex)
		{
		
		}
	}
	
	public void txtAboutOpenSourceLicenseClick(View view)
	{
		try
		{
			// The dialog shows this WebView, which loads the license page from the app's assets
			// folder.
			WebView webView = new WebView(getApplicationContext());
			webView.loadUrl("file:///android_asset/apachelicense.html");
			
			ScrollView scrollView = new ScrollView(this);
			TextView txtOpenSourceLicensesContent = new TextView(this);
			
			scrollView.addView(txtOpenSourceLicensesContent);
			
			String openSourceContent = General.getFileContentFromAssets(this, "apachelicense.txt");
			txtOpenSourceLicensesContent.setText(Html.fromHtml(openSourceContent));
			
			AlertDialog.Builder openSourceLicenses = new AlertDialog.Builder(this).setTitle(R.string.settings_about_open_source_licenses_popup_title)
				.setIcon(android.R.drawable.ic_dialog_info).setView(webView).setCancelable(true);
			
			// OK only dismisses the dialog; setCancelable(true) also lets the back key close it.
			openSourceLicenses.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
			
			openSourceLicenses.show();
		}
		catch (Exception ex)
		{
		
		}
	}
	
	public void btnActionBarBackClick(View view)
	{
		finish();
	}
	
	public void rateAppClick(View view)
	{
		Intent intent = IntentsHelper.getRateAppMarketActivityIntent(getApplicationContext());
		startActivity(intent);
		
		// save to preferences don't show again
		SharedPreferences settings = getSharedPreferences(BlingBoardAppSettings.KEY_RATE_APP_SHARED_PREFERENCES, Context.MODE_PRIVATE);			
		SharedPreferences.Editor editor = settings.edit();
		// The flag goes to the rate-app preference file, not the main settings file. commit writes
		// it synchronously before the method returns.
		editor.putBoolean(BlingBoardAppSettings.KEY_RATE_APP_SHARED_PREFERENCES_DONT_SHOW_AGAIN, true);
		editor.commit();
	}
}
