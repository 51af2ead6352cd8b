/*
 * Persists notification data between runs using CachingHelper's serialized-object files. Each
 * source's list is stored in its own file: missed calls, SMS, Gmail, Facebook and Twitter. A
 * combined file, notificationsdata.txt, is deleted on every write but is still preferred on read
 * when it is present. Positions are cached separately in a single file, and every method logs
 * IOExceptions instead of throwing them.
 */
package com.pelnenix.blingboard.caching;

import android.content.Context;

import com.pelnenix.blingboard.dataetities.NotificationsData;
import com.pelnenix.blingboard.dataetities.NotificationsDataPositions;
import com.pelnenix.blingboard.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Caching mechanism for notification data items.
 */
public class CachingManager {

    /**
     * Caching data
     *
     * @param c                 Context
     * @param notificationsData notifications data to cache
     */
    public static void cacheNotificationsData(Context c, NotificationsData notificationsData) {
        try {
            // Removing the combined file first makes getNotificationsData take the per-list
            // branch, so the lists written below are what gets read back.
            if (CachingHelper.isCacheFileExist(c, "notificationsdata.txt")) {
                CachingHelper.deleteCacheFile(c, "notificationsdata.txt");
            }

            // A null argument writes nothing, so the per-list files from the previous call stay
            // and are read back next time.
            if (notificationsData != null) {
                if (notificationsData.missedCallsDetailsItems != null) {
                    CachingHelper.writeObject(c, notificationsData.missedCallsDetailsItems, "notificationsdatamissedcalls.txt");
                } else {
                    // A null list deletes its file, so on reading back that field is left as a new
                    // NotificationsData has it instead of showing stale items.
                    CachingHelper.deleteCacheFile(c, "notificationsdatamissedcalls.txt");
                }

                if (notificationsData.smsDetailsItems != null) {
                    CachingHelper.writeObject(c, notificationsData.smsDetailsItems, "notificationsdatasms.txt");
                } else {
                    CachingHelper.deleteCacheFile(c, "notificationsdatasms.txt");
                }

                if (notificationsData.gmailFeedItems != null) {
                    CachingHelper.writeObject(c, notificationsData.gmailFeedItems, "notificationsdatagmail.txt");
                } else {
                    CachingHelper.deleteCacheFile(c, "notificationsdatagmail.txt");
                }

                if (notificationsData.facebookFeedItems != null) {
                    CachingHelper.writeObject(c, notificationsData.facebookFeedItems, "notificationsdatafacebook.txt");
                } else {
                    CachingHelper.deleteCacheFile(c, "notificationsdatafacebook.txt");
                }

                if (notificationsData.twitterFeedItems != null) {
                    CachingHelper.writeObject(c, notificationsData.twitterFeedItems, "notificationsdatatwitter.txt");
                } else {
                    CachingHelper.deleteCacheFile(c, "notificationsdatatwitter.txt");
                }

            }
        } catch (IOException e) {
            Logger.getInstance(c).Log(e);
        }
    }

    /**
     * Reading cached notification data
     *
     * @param c Context
     * @return object notifications data
     */
    public static NotificationsData getNotificationsData(Context c) {

        try {
            // When the combined file is absent, which is always the case after
            // cacheNotificationsData has run, each list is read from its own file. A missing or
            // unreadable file makes readObject return null, and that field keeps the value a new
            // NotificationsData gives it. This branch always returns a non-null object, even when
            // no file exists.
            if (!CachingHelper.isCacheFileExist(c, "notificationsdata.txt")) {

                // read separately each item
                NotificationsData notificationsData = new NotificationsData();
                Object missedcallsData = CachingHelper.readObject(c, "notificationsdatamissedcalls.txt");
                if (missedcallsData != null)
                    notificationsData.missedCallsDetailsItems = (ArrayList) missedcallsData;

                Object smsData = CachingHelper.readObject(c, "notificationsdatasms.txt");
                if (smsData != null)
                    notificationsData.smsDetailsItems = (ArrayList) smsData;

                Object gmailData = CachingHelper.readObject(c, "notificationsdatagmail.txt");
                if (gmailData != null)
                    notificationsData.gmailFeedItems = (ArrayList) gmailData;

                Object facebookData = CachingHelper.readObject(c, "notificationsdatafacebook.txt");
                if (facebookData != null)
                    notificationsData.facebookFeedItems = (ArrayList) facebookData;

                Object twitterData = CachingHelper.readObject(c, "notificationsdatatwitter.txt");
                if (twitterData != null)
                    notificationsData.twitterFeedItems = (ArrayList) twitterData;

                return notificationsData;

            } else {
                // With the combined file present, its whole object is returned, or null if
                // readObject could not deserialize it.
                Object object = CachingHelper.readObject(c, "notificationsdata.txt");
                if (object != null) {
                    return (NotificationsData) object;
                }
            }
        } catch (IOException e) {
            Logger.getInstance(c).Log(e);
        }

        return null;
    }

    /**
     * Cache notification data positions
     *
     * @param c                         Context
     * @param notificationsDataPositions notification data positions to cache
     */
    public static void cacheNotificationsDataPositions(Context c, NotificationsDataPositions notificationsDataPositions) {
        try {
            // The positions object is serialized whole and replaces the file's contents; a null
            // argument is written as null and reads back as null.
            CachingHelper.writeObject(c, notificationsDataPositions, "notificationsdatapositions.txt");
        } catch (IOException e) {
            Logger.getInstance(c).Log(e, "cacheNotificationsDataPositions");
        }
    }

    /**
     * Read cached positions of notification data items
     *
     * @param c Context
     * @return object notification data items positions
     */
    public static NotificationsDataPositions getNotificationsDataPositions(Context c) {

        try {
            // Returns null both when the file does not exist and when it cannot be read.
            Object object = CachingHelper.readObject(c, "notificationsdatapositions.txt");
            if (object != null) {
                return (NotificationsDataPositions) object;
            }
        } catch (IOException e) {
            Logger.getInstance(c).Log(e);
        }

        return null;
    }

}
