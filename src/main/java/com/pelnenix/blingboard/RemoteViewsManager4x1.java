/*
 * Builds the RemoteViews for the 4x1 home-screen widget: a clock, per-source badges for missed
 * calls, SMS, Gmail, Facebook and Twitter, a themed background, and tap targets that open
 * ListViewsTabsPager on the matching tab. populate is the entry point and runs the steps in a
 * fixed order. getRemoteViews inflates the layout, reads the connection flags from shared
 * preferences into the instance fields and hides the wrappers of disconnected services. setItems
 * then fills the counts from NotificationsManager using those flags, setClock writes the current
 * time and date, and setWidgetClickActions attaches the PendingIntents. Each step mutates and
 * returns the same RemoteViews object.
 */
package com.pelnenix.blingboard;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import com.pelnenix.blingboard.listsviews.ListViewsTabsPager;
import com.pelnenix.blingboard.utils.General;
import com.pelnenix.blingboard.utils.SharedPreferencesHelper;

import java.util.Date;

public class RemoteViewsManager4x1 {
    /**
     * Context used to read preferences, format the clock, build the layout and create the click
     * intents.
     */
    Context _context;
    /**
     * Source of the per-source item lists whose sizes become the badge counts.
     */
    NotificationsManager _notificationsManager;
    /**
     * These three flags are rewritten from shared preferences on each getRemoteViews call and are
     * read only by setItems. They stay false until getRemoteViews has run once, so calling
     * setItems first leaves the Gmail, Facebook and Twitter badges unset.
     */
    boolean isFacebookConnected = false;
    boolean isTwitterConnected = false;
    boolean isGmailConnected = false;

    /**
     * The NotificationsManager is obtained once here, so every later populate reads its counts
     * through the same reference.
     */
    public RemoteViewsManager4x1(Context context) {
        _context = context;
        _notificationsManager = NotificationsManager.getInstance(_context);
    }

    /**
     * One Date feeds both fields, so the time and date come from the same instant; the shown time
     * is only as fresh as the last populate call.
     */
    private RemoteViews setClock(RemoteViews remoteViews) {
        Date dateTime = new Date();
        String timeValue = General.getTimeString(_context, dateTime);
        String dateValue = General.getDateString(_context, dateTime, true);

        remoteViews.setTextViewText(R.id.txtClockTime, timeValue);
        remoteViews.setTextViewText(R.id.txtClockDate, dateValue);

        return remoteViews;
    }

    /**
     * For each source, a non-null, non-empty list sets its "on" icon, shows its light and writes
     * the list size as text. A null or empty list sets the "off" icon, hides the light and clears
     * the text. For example, three missed-call items give missed_call_on, a visible light and "3".
     * Missed calls and SMS are always handled, while Gmail, Facebook and Twitter are handled only
     * when their connected flag is set, matching the wrappers getRemoteViews has already hidden.
     */
    public RemoteViews setItems(RemoteViews remoteViews) {

        // get missed calls count
        if (_notificationsManager.getMissedCallsDetailsItems() != null
                && _notificationsManager.getMissedCallsDetailsItems().size() > 0) {
            remoteViews.setImageViewResource(R.id.imgOnOffMissedCalls,
                    R.drawable.missed_call_on);
            remoteViews.setViewVisibility(R.id.imgLightMissedCalls,
                    View.VISIBLE);
            remoteViews.setTextViewText(R.id.txtMissedCallCount, Integer
                    .toString(_notificationsManager
                            .getMissedCallsDetailsItems().size()));
        } else {
            remoteViews.setImageViewResource(R.id.imgOnOffMissedCalls,
                    R.drawable.missed_call_off);
            remoteViews.setViewVisibility(R.id.imgLightMissedCalls,
                    View.GONE);
            remoteViews.setTextViewText(R.id.txtMissedCallCount, "");
        }

        // get sms count
        if (_notificationsManager.getSmsDetailsItems() != null
                && _notificationsManager.getSmsDetailsItems().size() > 0) {
            remoteViews.setImageViewResource(R.id.imgOnOffSMS, R.drawable.sms_on);
            remoteViews.setViewVisibility(R.id.imgLightSMS, View.VISIBLE);
            remoteViews.setTextViewText(R.id.txtSMSCount,
                    Integer.toString(_notificationsManager.getSmsDetailsItems().size()));
        } else {
            remoteViews
                    .setImageViewResource(R.id.imgOnOffSMS, R.drawable.sms_off);
            remoteViews.setViewVisibility(R.id.imgLightSMS, View.GONE);
            remoteViews.setTextViewText(R.id.txtSMSCount, "");
        }

        // get gmail count
        if (isGmailConnected) {
            // Reached only when Gmail is connected; a disconnected Gmail leaves these three views
            // unset inside its GONE wrapper.
            if (_notificationsManager.getGmailFeedItems() != null
                    && _notificationsManager.getGmailFeedItems().size() > 0) {
                remoteViews.setImageViewResource(R.id.imgOnOffGmail,
                        R.drawable.gmail_on);
                remoteViews.setViewVisibility(R.id.imgLightGmail,
                        View.VISIBLE);
                remoteViews.setTextViewText(R.id.txtGmailCount,
                        Integer.toString(_notificationsManager.getGmailFeedItems().size()));
            } else {
                remoteViews.setImageViewResource(R.id.imgOnOffGmail,
                        R.drawable.gmail_off);
                remoteViews.setViewVisibility(R.id.imgLightGmail,
                        View.GONE);
                remoteViews.setTextViewText(R.id.txtGmailCount, "");
            }
        }

        // get facebook count
        if (isFacebookConnected) {
            if (_notificationsManager.getFacebookFeedItems() != null
                    && _notificationsManager.getFacebookFeedItems().size() > 0) {
                remoteViews.setImageViewResource(R.id.imgOnOffFacebook,
                        R.drawable.facebook_on);
                remoteViews.setViewVisibility(R.id.imgLightFacebook,
                        View.VISIBLE);
                remoteViews.setTextViewText(R.id.txtFacebookCount,
                        Integer.toString(_notificationsManager.getFacebookFeedItems().size()));
            } else {
                remoteViews.setImageViewResource(R.id.imgOnOffFacebook,
                        R.drawable.facebook_off);
                remoteViews.setViewVisibility(R.id.imgLightFacebook,
                        View.GONE);
                remoteViews.setTextViewText(R.id.txtFacebookCount, "");
            }

        }

        // get twitter count
        if (isTwitterConnected) {
            if (_notificationsManager.getTwitterFeedItems() != null
                    && _notificationsManager.getTwitterFeedItems().size() > 0) {
                remoteViews.setImageViewResource(R.id.imgOnOffTwitter,
                        R.drawable.twitter_on);
                remoteViews.setViewVisibility(R.id.imgLightTwitter,
                        View.VISIBLE);
                remoteViews.setTextViewText(R.id.txtTwitterCount,
                        Integer.toString(_notificationsManager.getTwitterFeedItems().size()));
            } else {
                remoteViews.setImageViewResource(R.id.imgOnOffTwitter,
                        R.drawable.twitter_off);
                remoteViews.setViewVisibility(R.id.imgLightTwitter,
                        View.GONE);
                remoteViews.setTextViewText(R.id.txtTwitterCount, "");
            }
        }

        return remoteViews;
    }

    /**
     * Builds five intents that differ only in their action and their KEY_INTENT_MESSAGE_SOURCE
     * extra, each naming one MessageSource so ListViewsTabsPager can open on that source. All five
     * PendingIntents use request code 0 and no flags. Android matches PendingIntents with
     * Intent.filterEquals, which compares the action but not the extras, so the distinct setAction
     * calls are what keep them separate. Without them, every wrapper would share the first
     * PendingIntent and open with its extra.
     */
    public RemoteViews setWidgetClickActions(RemoteViews remoteViews) {
        // missed calls click event
        Intent tabMissedCallsClickIntent = new Intent(
                _context, ListViewsTabsPager.class);
        tabMissedCallsClickIntent.putExtra("KEY_INTENT_MESSAGE_SOURCE",
                BlingBoardAppSettings.MessageSource.MissedCalls.toString());
        // Setting the action to the same value as the extra keeps this PendingIntent from being
        // treated as equal to the other four.
        tabMissedCallsClickIntent.setAction(BlingBoardAppSettings.MessageSource.MissedCalls.toString());

        PendingIntent tabMissedCallsClickPendingIntent = PendingIntent
                .getActivity(_context,
                        0, tabMissedCallsClickIntent, 0);
        // Click targets are attached even to wrappers that getRemoteViews hid; a GONE view simply
        // cannot be tapped.
        remoteViews.setOnClickPendingIntent(
                R.id.frmtabMissedCallsWrapper,
                tabMissedCallsClickPendingIntent);

        // SMS click event
        Intent tabSMSClickIntent = new Intent(_context,
                ListViewsTabsPager.class);
        tabSMSClickIntent.putExtra("KEY_INTENT_MESSAGE_SOURCE",
                BlingBoardAppSettings.MessageSource.SMS.toString());
        tabSMSClickIntent.setAction(BlingBoardAppSettings.MessageSource.SMS.toString());

        PendingIntent tabSMSClickPendingIntent = PendingIntent.getActivity(
                _context, 0, tabSMSClickIntent, 0);
        remoteViews.setOnClickPendingIntent(
                R.id.frmtabSMSWrapper, tabSMSClickPendingIntent);

        // Gmail click event
        Intent tabGmailClickIntent = new Intent(_context,
                ListViewsTabsPager.class);
        tabGmailClickIntent.putExtra("KEY_INTENT_MESSAGE_SOURCE",
                BlingBoardAppSettings.MessageSource.Gmail.toString());
        tabGmailClickIntent.setAction(BlingBoardAppSettings.MessageSource.Gmail.toString());

        PendingIntent tabGmailClickPendingIntent = PendingIntent
                .getActivity(_context, 0, tabGmailClickIntent, 0);
        remoteViews.setOnClickPendingIntent(
                R.id.frmtabGmailWrapper,
                tabGmailClickPendingIntent);

        // Facebook click event
        Intent tabFacebookClickIntent = new Intent(_context,
                ListViewsTabsPager.class);
        tabFacebookClickIntent.putExtra("KEY_INTENT_MESSAGE_SOURCE",
                BlingBoardAppSettings.MessageSource.Facebook.toString());
        tabFacebookClickIntent.setAction(BlingBoardAppSettings.MessageSource.Facebook.toString());

        PendingIntent tabFacebookClickPendingIntent = PendingIntent
                .getActivity(_context, 0,
                        tabFacebookClickIntent, 0);
        remoteViews.setOnClickPendingIntent(
                R.id.frmtabFacebookWrapper,
                tabFacebookClickPendingIntent);

        // Twitter click event
        Intent tabTwitterClickIntent = new Intent(_context,
                ListViewsTabsPager.class);
        tabTwitterClickIntent.putExtra("KEY_INTENT_MESSAGE_SOURCE",
                BlingBoardAppSettings.MessageSource.Twitter.toString());
        tabTwitterClickIntent.setAction(BlingBoardAppSettings.MessageSource.Twitter.toString());

        PendingIntent tabTwitterClickPendingIntent = PendingIntent
                .getActivity(_context, 0,
                        tabTwitterClickIntent, 0);
        remoteViews.setOnClickPendingIntent(
                R.id.frmtabTwitterWrapper,
                tabTwitterClickPendingIntent);

        return remoteViews;
    }

    /**
     * Creates a new RemoteViews from the 4x1 layout on each call, so nothing from an earlier
     * populate carries over. It also refreshes the connection fields that setItems reads
     * afterwards; a missing preference key counts as not connected.
     */
    public RemoteViews getRemoteViews() {
        // create the view container

        RemoteViews remoteViews = new RemoteViews(_context.getPackageName(),
                R.layout.blingboardwidget4x1main);

        // get shared preferences
        SharedPreferences settings = SharedPreferencesHelper.getSharedPreferences(_context);
        isFacebookConnected = settings.getBoolean("KEY_SHARED_PREFS_FACEBOOK_IS_CONNECTED", false);
        // The Twitter flag is read under the key "connected", not under a key shaped like the
        // other two services' keys.
        isTwitterConnected = settings.getBoolean("connected", false);
        isGmailConnected = settings.getBoolean("KEY_SHARED_PREFS_GMAIL_IS_CONNECTED", false);

        // hide or show icons
        if (isGmailConnected)
            remoteViews.setViewVisibility(R.id.frmtabGmailWrapper, View.VISIBLE);
        else
            remoteViews.setViewVisibility(R.id.frmtabGmailWrapper, View.GONE);

        if (isFacebookConnected)
            remoteViews.setViewVisibility(R.id.frmtabFacebookWrapper, View.VISIBLE);
        else
            remoteViews.setViewVisibility(R.id.frmtabFacebookWrapper, View.GONE);

        if (isTwitterConnected)
            remoteViews.setViewVisibility(R.id.frmtabTwitterWrapper, View.VISIBLE);
        else
            remoteViews.setViewVisibility(R.id.frmtabTwitterWrapper, View.GONE);

        // The same SharedPreferences instance is passed on, so the theme is read without fetching
        // the preferences again.
        return applyTheme(remoteViews, settings);
    }

    /**
     * Maps the stored theme index to a background drawable: 0 is bg_4x1, 1 black, 2 black
     * transparent, 3 blue, and 4 the second black transparent variant. A missing key reads as 0.
     * Any other value, such as 7 or -1, falls to the default branch and also gets bg_4x1.
     */
    private RemoteViews applyTheme(RemoteViews remoteViews, SharedPreferences settings) {
        // set theme
        int widgetTheme = settings.getInt("KEY_SHARED_PREFS_WIDGET_THEME_SELECTED", 0);

        switch (widgetTheme) {
            case 0:
                remoteViews.setImageViewResource(R.id.imgWidgetMainBackground, R.drawable.bg_4x1);
                break;

            case 1:
                remoteViews.setImageViewResource(R.id.imgWidgetMainBackground, R.drawable.bg_black_4x1);
                break;

            case 2:
                remoteViews.setImageViewResource(R.id.imgWidgetMainBackground, R.drawable.bg_black_transparent_4x1);
                break;

            case 3:
                remoteViews.setImageViewResource(R.id.imgWidgetMainBackground, R.drawable.bg_blue_4x1);
                break;

            case 4:
                remoteViews.setImageViewResource(R.id.imgWidgetMainBackground, R.drawable.bg_black_transparent2_4x1);
                break;

            default:
                remoteViews.setImageViewResource(R.id.imgWidgetMainBackground, R.drawable.bg_4x1);
                break;
        }
        return remoteViews;
    }

    /**
     * With updateData false the badges are not written at all, so the new RemoteViews shows the
     * layout's initial badge state rather than the previous counts. Only the clock, service
     * visibility, theme and click actions are refreshed in that case. This call order guarantees
     * that getRemoteViews sets the connection fields before setItems reads them.
     */
    public RemoteViews populate(boolean updateData) {
        // create the view container
        RemoteViews remoteViews = getRemoteViews();

        // Set data to widget
        if (updateData) {
            remoteViews = setItems(remoteViews);
        }
        remoteViews = setClock(remoteViews);

        // Set click actions for views in the 4x1 widget
        remoteViews = setWidgetClickActions(remoteViews);
        return remoteViews;
    }
}
