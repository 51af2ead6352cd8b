/*
 * Holds the notification lists for five message sources, along with each source's current item
 * position and the visible tab. Both objects are static and shared by every instance. Setters
 * write through to CachingManager: list changes save the whole data object, and position or tab
 * changes save the positions object. getInstance builds the singleton on first use or on a forced
 * reload, then loadFromCache replaces both objects from the cache or falls back to empty ones.
 */
package com.pelnenix.blingboard;

import android.content.Context;

import com.pelnenix.blingboard.caching.CachingManager;
import com.pelnenix.blingboard.dataetities.FacebookFeedItem;
import com.pelnenix.blingboard.dataetities.GmailFeedItem;
import com.pelnenix.blingboard.dataetities.MissedCallDetailItem;
import com.pelnenix.blingboard.dataetities.NotificationsData;
import com.pelnenix.blingboard.dataetities.NotificationsDataPositions;
import com.pelnenix.blingboard.dataetities.SMSDetailItem;
import com.pelnenix.blingboard.dataetities.TwitterFeedItem;
import com.pelnenix.blingboard.utils.Logger;

import java.util.ArrayList;

public class NotificationsManager
{
    /**
     * Static, so every NotificationsManager, including one kept from before a forced reload, sees
     * the same objects. The constructor and loadFromCache replace them.
     */
    private static NotificationsData notificationsData;
    private static NotificationsDataPositions notificationsDataPositions;

    /**
     * Used by every cache read and write. While null, updateCache and updatePositionsCache skip
     * writing without error.
     */
    static Context sourceContext;

    public static void setContext(Context context) {
        sourceContext = context;
    }

    public BlingBoardAppSettings.MessageSource getCurrentVisibleTab() {
        return notificationsDataPositions.currentVisibleTab;
    }

    public void setCurrentVisibleTab(BlingBoardAppSettings.MessageSource currentVisibleTab) {
        notificationsDataPositions.currentVisibleTab = currentVisibleTab;
        updatePositionsCache();
    }

    public boolean isMissedCallsItemsExists()
    {
     // Null-safe on the list only. It relies on notificationsData being non-null, which
     // loadFromCache ensures when getInstance builds the instance.
     return getMissedCallsDetailsItems() != null && getMissedCallsDetailsItems().size() > 0;
    }

    public boolean isSMSItemsExists()
    {
        return getSmsDetailsItems() != null && getSmsDetailsItems().size() > 0;
    }

    public boolean isGmailItemsExists()
    {
        return getGmailFeedItems() != null && getGmailFeedItems().size() > 0;
    }

    public boolean isFacebookItemsExists()
    {
        return getFacebookFeedItems() != null && getFacebookFeedItems().size() > 0;
    }

    public boolean isTwitterItemsExists()
    {
        return getTwitterFeedItems() != null && getTwitterFeedItems().size() > 0;
    }

    public int getCurrentMissedCallItemPosition() {
        return notificationsDataPositions.currentMissedCallItemPosition;
    }

    public void setCurrentMissedCallItemPosition(int currentMissedCallItemPosition) {
        notificationsDataPositions.currentMissedCallItemPosition = currentMissedCallItemPosition;
        updatePositionsCache();
    }

    public int getCurrentSMSItemPosition() {
        return notificationsDataPositions.currentSMSItemPosition;
    }

    public void setCurrentSMSItemPosition(int currentSMSItemPosition) {
        notificationsDataPositions.currentSMSItemPosition = currentSMSItemPosition;
        updatePositionsCache();
    }

    public int getCurrentTwitterItemPosition() {
        return notificationsDataPositions.currentTwitterItemPosition;
    }

    public void setCurrentTwitterItemPosition(int currentTwitterItemPosition) {
        notificationsDataPositions.currentTwitterItemPosition = currentTwitterItemPosition;
        updatePositionsCache();
    }

    public int getCurrentFacebookItemPosition() {
        return notificationsDataPositions.currentFacebookItemPosition;
    }

    public void setCurrentFacebookItemPosition(int currentFacebookItemPosition) {
        notificationsDataPositions.currentFacebookItemPosition = currentFacebookItemPosition;
        updatePositionsCache();
    }

    public int getCurrentGmailItemPosition() {
        return notificationsDataPositions.currentGmailItemPosition;
    }

    public void setCurrentGmailItemPosition(int currentGmailItemPosition) {
        notificationsDataPositions.currentGmailItemPosition = currentGmailItemPosition;
        updatePositionsCache();
    }

    public ArrayList<MissedCallDetailItem> getMissedCallsDetailsItems() {
        return notificationsData.missedCallsDetailsItems;
    }

    public void setMissedCallsDetailsItems(ArrayList<MissedCallDetailItem> missedCallsDetailsItems) {
        notificationsData.missedCallsDetailsItems = missedCallsDetailsItems;
        updateCache();
    }

    /**
     * Empties the list in place, so any caller still holding it also sees it empty. It then drops
     * the reference and resets the position to -1. The data cache is written twice and the
     * positions cache once. A null list makes this a no-op.
     */
    public void clearMissedCallsDetailsItems() {
        if((notificationsData != null) && (notificationsData.missedCallsDetailsItems != null)) {
            notificationsData.missedCallsDetailsItems.clear();
            setMissedCallsDetailsItems(null);
            setCurrentMissedCallItemPosition(-1);
            updateCache();
        }
    }

    /**
     * Same steps as clearMissedCallsDetailsItems; the three clear methods below follow the same
     * pattern.
     */
    public void clearSMSItems() {
        if((notificationsData != null) && (notificationsData.smsDetailsItems != null)) {
            notificationsData.smsDetailsItems.clear();
            setSmsDetailsItems(null);
            setCurrentSMSItemPosition(-1);
            updateCache();
        }
    }

    public void clearGmailItems() {
        if((notificationsData != null) && (notificationsData.gmailFeedItems != null)) {
            notificationsData.gmailFeedItems.clear();
            setGmailFeedItems(null);
            setCurrentGmailItemPosition(-1);
            updateCache();
        }
    }

    public void clearFacebookItems() {
        if((notificationsData != null) && (notificationsData.facebookFeedItems != null)) {
            notificationsData.facebookFeedItems.clear();
            setFacebookFeedItems(null);
            setCurrentFacebookItemPosition(-1);
            updateCache();
        }
    }

    public void clearTwitterItems() {
        if((notificationsData != null) && (notificationsData.twitterFeedItems != null)) {
            notificationsData.twitterFeedItems.clear();
            setTwitterFeedItems(null);
            setCurrentTwitterItemPosition(-1);
            updateCache();
        }
    }

    public ArrayList<TwitterFeedItem> getTwitterFeedItems() {
        return notificationsData.twitterFeedItems;
    }

    public void setTwitterFeedItems(ArrayList<TwitterFeedItem> twitterFeedItems) {
        notificationsData.twitterFeedItems = twitterFeedItems;
        updateCache();
    }

    public ArrayList<FacebookFeedItem> getFacebookFeedItems() {
        return notificationsData.facebookFeedItems;
    }

    public void setFacebookFeedItems(ArrayList<FacebookFeedItem> facebookFeedItems) {
        notificationsData.facebookFeedItems = facebookFeedItems;
        updateCache();
    }

    public ArrayList<SMSDetailItem> getSmsDetailsItems() {
        return notificationsData.smsDetailsItems;
    }

    public void setSmsDetailsItems(ArrayList<SMSDetailItem> smsDetailsItems) {
        notificationsData.smsDetailsItems = smsDetailsItems;
        updateCache();
    }

    public ArrayList<GmailFeedItem> getGmailFeedItems() {
        return notificationsData.gmailFeedItems;
    }

    public void setGmailFeedItems(ArrayList<GmailFeedItem> gmailFeedItems) {
        notificationsData.gmailFeedItems = gmailFeedItems;
        updateCache();
    }

    /**
     * Protected so instances come from getInstance. It resets the shared static objects to empty
     * ones, discarding what any earlier instance held in memory.
     */
    protected NotificationsManager()
    {
        notificationsData = new NotificationsData();
        notificationsDataPositions = new NotificationsDataPositions();
    }

    public static NotificationsManager instance = null;
    public static NotificationsManager getInstance(Context context)
    {
        return getInstance(context,false);
    }

    /**
     * Overwrites the static context on every call, even when the existing instance is returned, so
     * the latest caller's context is used for all later cache access.
     */
    public static NotificationsManager getInstance(Context context, boolean forceLoadFromCache)
    {
        sourceContext = context;
        return getInstance(forceLoadFromCache);
    }

    public static NotificationsManager getInstance(boolean forceLoadFromCache)
    {
        // A forced reload always builds a new instance and reloads. This loses in-memory state
        // that never reached the cache, such as changes made while sourceContext was null.
        if(instance == null || forceLoadFromCache) {
            instance = new NotificationsManager();
            loadFromCache();
        }

        return instance;
    }

    /**
     * Uses whatever context was set earlier. If none was set, the first call loads from the cache
     * with a null context.
     */
    public static NotificationsManager getInstance()

    {
        return getInstance(false);
    }

    public void updateCache()
    {
        try
        {
            if(sourceContext != null)
                CachingManager.cacheNotificationsData(sourceContext,notificationsData);
        }
        catch (Exception ex)
        {
            // Write failures are logged and swallowed, so callers never see them and the in-memory
            // value stays changed.
            Logger.getInstance(sourceContext).Log(ex);
        }
    }

    public void updatePositionsCache()
    {
        try
        {
            if(sourceContext != null)
                CachingManager.cacheNotificationsDataPositions(sourceContext,notificationsDataPositions);
        }
        catch (Exception ex)
        {
            Logger.getInstance(sourceContext).Log(ex);
        }
    }

    public static void loadFromCache()
    {
        try
        {
            // If this read throws, the next line is skipped and both fields keep their current
            // values, which are the constructor's empty objects when called from getInstance.
            notificationsData = CachingManager.getNotificationsData(sourceContext);
            notificationsDataPositions = CachingManager.getNotificationsDataPositions(sourceContext);
            Logger.getInstance(sourceContext).Log("Loaded From Cache");
        }
        catch (Exception ex)
        {
            Logger.getInstance(sourceContext).Log(ex, "Load From Cache");
        }
        // Guarantees both objects are non-null after loading, so getters and setters can
        // dereference them. A cache that returns null yields empty data and default positions.
        if(notificationsData == null)
            notificationsData = new NotificationsData();

        if(notificationsDataPositions == null)
            notificationsDataPositions = new NotificationsDataPositions();
    }
}
