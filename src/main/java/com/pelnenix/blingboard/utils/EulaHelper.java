/*
 * Shows the EULA from an assets file in a scrolling dialog and records acceptance in shared
 * preferences under "accepted_eula", the key hasAcceptedEula reads. Opened from a menu, the dialog
 * can be cancelled and has only an OK button. Otherwise the user must accept or decline. Accepting
 * saves the flag on a background thread, returns the widget id as RESULT_OK, optionally launches
 * the next activity and optionally finishes. Declining optionally sets RESULT_CANCELED and
 * finishes.
 */
package com.pelnenix.blingboard.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelnenix.blingboard.R;

public class EulaHelper {
	
	private static boolean eulaAccepted = false;
    
    public static boolean hasAcceptedEula(Context context) {
    		
    		SharedPreferences sp = SharedPreferencesHelper.getSharedPreferences(context);
        return sp.getBoolean("accepted_eula", false);
    }
    
    private static void setAcceptedEula(final Context context) {
    		
    		// The commit runs off the UI thread, so a hasAcceptedEula call made right after
    		// accepting may still read false.
    		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

			protected Void doInBackground(Void... params) {
				
				SharedPreferences sp = SharedPreferencesHelper.getSharedPreferences(context);
		        sp.edit().putBoolean("accepted_eula", true).commit();
		        
		        return null;
			}
			
		};
		asyncTask.execute();
    }

    
	public static void showEula(boolean isShownFromMenu, final Activity activity, final boolean finishWhenCompletedAccepted, final boolean finishWhenCompletedDeclined, final Intent sourceIntent, final Intent launchIntent) {
		// Only a dialog opened from the menu can be dismissed with back; a first-run dialog forces
		// accept or decline.
		final boolean eulaCancelable = isShownFromMenu;
			
		ScrollView scrollView = new ScrollView(activity);
		final TextView txtEulaContent = new TextView(activity);		
		txtEulaContent.setLinksClickable(false);	
		txtEulaContent.setPadding(12, 12, 12, 12);
		scrollView.addView(txtEulaContent);	
		
		String eulaFileName = "eula.txt";
		
		final String eulaContentExtended = General.getFileContentFromAssets(activity, eulaFileName);
		
		txtEulaContent.setText(Html.fromHtml(eulaContentExtended));
		// After the HTML is parsed, Linkify turns URLs, emails, phone numbers and map addresses
		// into links.
		Linkify.addLinks(txtEulaContent, Linkify.ALL); 
		// A tap resets the same HTML and makes the view unclickable, so later taps do nothing.
		txtEulaContent.setOnClickListener(
			new View.OnClickListener() {
				
				@Override
                public void onClick(View v) {
	                ((TextView) v).setText(Html.fromHtml(eulaContentExtended));
	                // Disable clicking after it initially showed content
	                v.setClickable(false);
                }
			}
		);
		
		AlertDialog.Builder eula = new AlertDialog.Builder(activity)
			.setTitle(R.string.eula_title)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setView(scrollView)
			.setCancelable(eulaCancelable);
		
		if(eulaCancelable){
			eula.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		} else {
		
			eula.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialogInterface, int i) {
	                /* User clicked OK so save to preferences that they don't need to see it again */
						setAcceptedEula(activity);
						
						dialogInterface.dismiss();
						eulaAccepted = true;
						
						// Called when first time EULA is accepted.
						
						Bundle extras = sourceIntent.getExtras();
						// Stays INVALID_APPWIDGET_ID when the source intent has no extras or no
						// widget id, so the caller always gets an id extra.
						int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
						if (extras != null) {
							mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 
									AppWidgetManager.INVALID_APPWIDGET_ID);
						}

						// Return the widget id to the caller
						Intent resultValue = new Intent();
						resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
						// The result is set before any finish below, so the caller receives it.
						activity.setResult(Activity.RESULT_OK, resultValue);
						
						if(launchIntent != null)
							activity.startActivity(launchIntent);
						
						if(finishWhenCompletedAccepted)
							activity.finish();
						
	            }
	        })
	        .setNegativeButton(R.string.eula_decline, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.cancel();
						eulaAccepted = false;
						
						
						// Called when EULA is declined
						if(finishWhenCompletedDeclined){
							activity.setResult(Activity.RESULT_CANCELED);
							activity.finish();
						}
							
					}
				});
		}
		
		eula.show();
	}

}
