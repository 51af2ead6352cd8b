/*
 * Handles the three buttons of the rating prompt. Rating or declining sets the don't-show-again
 * flag to true and closes. Reminding later sets the flag to false, stores the current time under
 * the first-launch key and zeroes the launch and widget refresh counters.
 */
package com.pelnenix.blingboard;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

/**
 * Rating prompt. Each choice records its result in the "KEY_RATE_APP_SHARED_PREFERENCES" file,
 * opened with Context.MODE_PRIVATE.
 */
public class RateAppPopup extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rateapppopup);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void rateNowClick(View v) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("market://details?id=com.pelnenix.blingboard"));
        // The flag is written only after startActivity returns. If no app handles the market link,
        // nothing is saved and the popup stays open.
        try {
            startActivity(i);
        } catch (ActivityNotFoundException ex) {
            return;
        }
        SharedPreferences settings = getSharedPreferences("KEY_RATE_APP_SHARED_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("KEY_RATE_APP_SHARED_PREFERENCES_DONT_SHOW_AGAIN", true);
        editor.commit();
        finish();
    }

    /**
     * Same flag write as a successful rateNowClick, but without opening the store.
     */
    public void noThanksClick(View v) {
        SharedPreferences settings = getSharedPreferences("KEY_RATE_APP_SHARED_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("KEY_RATE_APP_SHARED_PREFERENCES_DONT_SHOW_AGAIN", true);
        editor.commit();
        finish();
    }

    public void remindMeLaterClick(View v) {
        SharedPreferences settings = getSharedPreferences("KEY_RATE_APP_SHARED_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Milliseconds since the epoch; this replaces any earlier first-launch time with now.
        long dateFirstLaunch = System.currentTimeMillis();
        editor.putLong("KEY_RATE_APP_SHARED_PREFERENCES_FIRST_LAUNCH", dateFirstLaunch);
        editor.putBoolean("KEY_RATE_APP_SHARED_PREFERENCES_DONT_SHOW_AGAIN", false);
        //reset launch and widget refresh counters
        editor.putInt("KEY_RATE_APP_SHARED_PREFERENCES_LAUNCH_COUNT", 0);
        // The launch count is written as an int and the refresh count as a long. SharedPreferences
        // throws ClassCastException if either is read back with a different typed getter.
        editor.putLong("KEY_RATE_APP_SHARED_PREFERENCES_WIDGET_REFRESH_COUNT", 0L);
        // commit is synchronous, so all four values are saved together before the activity
        // finishes.
        editor.commit();
        finish();
    }
}
