/*
 * Settings screen whose buttons open other screens or outside apps, plus a widget theme picker.
 * The picker reads the saved theme number, loads the label and value arrays from resources once,
 * and preselects the matching row in a single-choice dialog. A tap stores the chosen value, closes
 * the dialog and starts the widget service. Each other handler builds one intent and starts it,
 * and the back button finishes the activity.
 */
package com.pelnenix.blingboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.pelnenix.blingboard.services.BlingBoardWidgetService;
import com.pelnenix.blingboard.utils.ResourcesHelper;
import com.pelnenix.blingboard.utils.SharedPreferencesHelper;

public class GeneralSettings extends Activity
{
    /**
     * These arrays are parallel. Index i of the labels is the row shown and index i of the values
     * is what gets saved, so both resource arrays need the same order and length.
     */
    String[] widgetThemesLabels = null;
    String[] widgetThemesValues = null;
    String defaultThemeName = "Classic";
    String defaultThemeValue = "0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generalsettings);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void btnTutorialClick(View view) {
        Intent i = new Intent(getApplicationContext(), BlingBoardTutorial.class);
        startActivity(i);
    }

    public void btnHelpClick(View view){
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("http://www.blingapps.example/Android/BlingBoard/faq.html"));
        startActivity(i);
    }

    public void btnShareClick(View view){
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.pelnenix.blingboard");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out \"BlingBoard: Social Widget for Android\"");
        startActivity(Intent.createChooser(sharingIntent, "Share using"));
    }

    public void btnFeedbackClick(View view) {
        // Any exception while building or launching the feedback intent is caught and dropped, so
        // a failure leaves the screen unchanged and shows no message.
        try
        {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            // Set the subject of email
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "BlingBoard Feedback");
            // Set the content of email
            sendIntent.putExtra(Intent.EXTRA_TEXT, "");
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@blingapps.example"});
            sendIntent.setType("plain/text");
            startActivity(Intent.createChooser(sendIntent, "Send Feedback"));
        }
        catch (Exception ex){}
    }


    public void btnAboutClick(View view){
        Intent intent = new Intent(this, AboutBlingBoard.class);
        startActivity(intent);
    }

    public void btnActionBarBackClick(View view){
        finish();
    }

    /**
     * Reads resources only while either array is still null, so later calls on the same activity
     * reuse the loaded arrays.
     */
    public void initWidgetThemesFromResource() {
        if((widgetThemesLabels == null) || (widgetThemesValues == null))
        {
            Resources res = getResources();
            widgetThemesLabels = res.getStringArray(R.array.widget_themes_labels);
            widgetThemesValues = res.getStringArray(R.array.widget_themes_values);
        }
    }

    public void btnSelectThemeClick(View view){
        SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(getApplicationContext());
        // The theme is stored as an int. When the key is absent, the default "0" is parsed to 0.
        // It is turned back into a string below because the resource values are strings.
        int currentWidgetTheme = settings.getInt("KEY_SHARED_PREFS_WIDGET_THEME_SELECTED", Integer.parseInt(defaultThemeValue));
        initWidgetThemesFromResource();
        // For example, a saved 2 becomes "2"; if the values were "0","1","2", index 2 is
        // preselected.
        int widgetThemePosition = getWidgetThemePosition(widgetThemesValues,  Integer.toString(currentWidgetTheme));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String widgetThemePopupTitle = ResourcesHelper.getStringValue(getApplicationContext(), R.string.settings_general_select_theme_popup_title);
        builder.setTitle(widgetThemePopupTitle);

        // item is the tapped row index and picks the value at the same index. parseInt throws if
        // that value is not a decimal number.
        builder.setSingleChoiceItems(widgetThemesLabels, widgetThemePosition, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                //save selected theme
                SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("KEY_SHARED_PREFS_WIDGET_THEME_SELECTED", Integer.parseInt(widgetThemesValues[item]));
                // commit writes synchronously, so the new theme is stored before the dialog closes
                // and the service starts.
                editor.commit();

                //exit dialog
                dialog.dismiss();

                //update widget theme
                startWidgetServiceForThemeApply();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Exact string match by linear search. When nothing matches, it returns 0, so the first row is
     * preselected rather than none.
     */
    private int getWidgetThemePosition(String[] widgetThemesValues, String selectedWidgetThemeValue) {
        int i;
        for(i = 0; i < widgetThemesValues.length; i++)
        {
            String widgetThemeValue = widgetThemesValues[i];
            if(widgetThemeValue.equals(selectedWidgetThemeValue))
                return i;
        }
        return 0;
    }

    private void startWidgetServiceForThemeApply() {
        Intent iWidgetService = new Intent(getApplicationContext(), BlingBoardWidgetService.class);
        iWidgetService.putExtra("KEY_INTENT_WIDGET_SERVICE_IS_STARTED_FROM_WIDGET_ON_UPDATE",true);
        startService(iWidgetService);
    }
}
