/*
 * Builds the home-screen widget's RemoteViews for missed calls, SMS, Gmail, Facebook and Twitter.
 * It fills each source's box with the current item's text, counters and contact picture, toggles
 * which tab, box and footer row are visible, and wires the clickable views to PendingIntents. The
 * tab state lives in the NotificationsManager: the item lists, a current position per source where
 * -1 means no current item, and the visible tab, which SwitchBox both reads and writes. SwitchBox
 * decides whether a tab opens with an item, opens empty or closes, and calls the set*Values,
 * selectTab* and deSelectTab* methods to do it, while showFooter and hideFooter swap the two
 * footer rows. populateWidgetFromCache replays SwitchBox for every source that has a current item
 * and then restores the tab that was visible. Every method changes the RemoteViews passed in and
 * returns it, and callers keep the returned value.
 */
package com.pelnenix.blingboard;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.pelnenix.blingboard.BlingBoardAppSettings.MessageSource;
import com.pelnenix.blingboard.BlingBoardAppSettings.WidgetClickActions;
import com.pelnenix.blingboard.BlingBoardAppSettings.WidgetServiceStartingSource;
import com.pelnenix.blingboard.caching.ImagesCache;
import com.pelnenix.blingboard.dataetities.FacebookFeedItem;
import com.pelnenix.blingboard.dataetities.GmailFeedItem;
import com.pelnenix.blingboard.dataetities.MissedCallDetailItem;
import com.pelnenix.blingboard.dataetities.SMSDetailItem;
import com.pelnenix.blingboard.dataetities.TwitterFeedItem;
import com.pelnenix.blingboard.facebook.FacebookPostType;
import com.pelnenix.blingboard.listsviews.ListViewsTabsPager;
import com.pelnenix.blingboard.services.BlingBoardWidgetService;
import com.pelnenix.blingboard.utils.ContactsHelper;
import com.pelnenix.blingboard.utils.General;
import com.pelnenix.blingboard.utils.Logger;

import java.util.Date;

/**
 * Keeps no tab or item state of its own beyond the two fields. Selection, positions and lists are
 * read from and written to the notifications manager, so calls made from different places see each
 * other's changes.
 */
public class RemoteViewsManager {

	/**
	 * Application context used for date and time formatting, contact photo lookup, the image cache
	 * and the logger.
	 */
	Context _context;
	/**
	 * Source of the item lists, current positions and visible tab. It is fetched once in the
	 * constructor and used by every method except the item checks in populateWidgetFromCache,
	 * which read the manager passed to that method.
	 */
	NotificationsManager _notificationsManager;

	/**
	 * The manager is obtained through NotificationsManager.getInstance with the same application
	 * context that is stored for formatting and lookups.
	 */
	public RemoteViewsManager(Context applicationContext) {
		this._context = applicationContext;
		_notificationsManager = NotificationsManager
				.getInstance(applicationContext);
	}

	/**
	 * Fills the missed-call box from one item: name, number, date and time, the total count, an
	 * n/total position and the contact photo or a default avatar. The count and the position come
	 * from the manager rather than from the item, so the manager's current position should already
	 * point at this item when it is called.
	 */
	public RemoteViews setMissedCallValues(RemoteViews updateViews,
			MissedCallDetailItem missedCallItem) {
		String displayName = missedCallItem.FromFullName;
		String missedCallNumber = missedCallItem.FromNumber;
		Bitmap contactImage = null;

		// Numbers "-1" and "-2" are shown as "Private Number". The replacement comes before the
		// name fallback, so a private call with an empty name shows "Private Number" in both the
		// name and the number field.
		if (missedCallNumber.equals("-1") || missedCallNumber.equals("-2"))
			missedCallNumber = "Private Number";

		if (TextUtils.isEmpty(displayName))
			displayName = missedCallNumber;

		// Date and time are formatted separately and joined with one space for the single date
		// field.
		String date = General.getDateString(_context,
				missedCallItem.ReceivedDate);
		String time = General.getTimeString(_context,
				missedCallItem.ReceivedDate);

		updateViews.setTextViewText(R.id.txtMissedCallName, displayName);
		updateViews.setTextViewText(R.id.txtMissedCallNumber, missedCallNumber);
		updateViews.setTextViewText(R.id.txtMissedCallDate, date + " " + time);

		// The count is the size of the whole missed-call list, not only of unread entries.
		updateViews.setTextViewText(R.id.txtMissedCallCount,
				Integer.toString(_notificationsManager
						.getMissedCallsDetailsItems().size()));

		// Positions are zero-based in the manager and shown plus one: position 0 in a list of 3
		// reads "1/3".
		updateViews.setTextViewText(R.id.txtMissedCallsCounterPosition,
				(_notificationsManager.getCurrentMissedCallItemPosition() + 1)
						+ "/"
						+ _notificationsManager.getMissedCallsDetailsItems()
								.size());

		// A contact URI is built from the item's ContactId, and the photo is looked up only when
		// that gives a URI. Any null on the way falls back to the avatar_no_pic drawable, so a
		// previous contact's picture is not left in the view.
		Uri personUri = ContactsHelper
				.getContactUri(missedCallItem.ContactId);

		if (personUri != null) {
			contactImage = ContactsHelper.getContactPhoto(_context, personUri);
		}

		if (contactImage != null)
			updateViews.setImageViewBitmap(R.id.imgMissedCallContact,
					contactImage);
		else
			updateViews.setImageViewResource(R.id.imgMissedCallContact,
					R.drawable.avatar_no_pic);

		return updateViews;
	}

	/**
	 * Fills the SMS box from one item, like the missed-call box, but it shortens the body and uses
	 * the display form of the date instead of separate date and time.
	 */
	public RemoteViews setSMSValues(RemoteViews updateViews,
			SMSDetailItem smsItem) {
		Bitmap contactImage = null;

		String date = General.getDateStringForDisplay(_context,
				smsItem.ReceivedDate);

		// A null body leaves the text empty instead of failing.
		String body = "";

		if (smsItem.SMSMessageBody != null) {
			// Bodies longer than 140 characters keep the first 140 plus "...": a 200-character
			// message becomes 143 characters. Newlines are replaced only afterwards, and this
			// leaves the length unchanged because each one becomes a single space.
			if (smsItem.SMSMessageBody.length() > 140) {
				body = smsItem.SMSMessageBody.substring(0, 140) + "...";
			} else {
				body = smsItem.SMSMessageBody;
			}
			// remove new lines
			body = body.replace("\n", " ");
		}

		updateViews.setTextViewText(R.id.txtSMSMessageBody, body);
		// Falls back to the sender's number only when the full name is null. An empty name is
		// shown as it is, unlike in the missed-call box, which also checks for empty.
		updateViews.setTextViewText(R.id.txtSMSFromName,
				smsItem.FromFullName == null ? smsItem.FromNumber
						: smsItem.FromFullName);
		updateViews
				.setTextViewText(R.id.txtSMSCount,
						Integer.toString(_notificationsManager
								.getSmsDetailsItems().size()));
		// Same n/total scheme as the other boxes: the stored position plus one over the SMS list
		// size.
		updateViews.setTextViewText(R.id.txtSMSCounterPosition,
				(_notificationsManager.getCurrentSMSItemPosition() + 1) + "/"
						+ _notificationsManager.getSmsDetailsItems().size());
		updateViews.setTextViewText(R.id.txtSMSDate, date);

		// Same photo lookup and avatar fallback as the missed-call box.
		Uri personUri = ContactsHelper
				.getContactUri(smsItem.ContactId);

		if (personUri != null) {
			contactImage = ContactsHelper.getContactPhoto(_context, personUri);
		}

		if (contactImage != null)
			updateViews.setImageViewBitmap(R.id.imgSMSContact, contactImage);
		else
			updateViews.setImageViewResource(R.id.imgSMSContact,
					R.drawable.avatar_no_pic);

		return updateViews;
	}

	/**
	 * Fills the Twitter box. The retweet line is shown only for retweets and set to GONE
	 * otherwise, so a view that is reused does not keep an earlier retweeter's label.
	 */
	public RemoteViews setTwitterValues(RemoteViews updateViews,
			TwitterFeedItem twitterFeedItem) {
		if (twitterFeedItem.IsRetweet) {
			updateViews.setTextViewText(R.id.txtTwitterRetweetdByNickName,
					twitterFeedItem.RetweetedByNickName);
			updateViews.setViewVisibility(R.id.txtTwitterRetweetedBy,
					View.VISIBLE);
		} else {
			updateViews.setViewVisibility(R.id.txtTwitterRetweetedBy,
					View.GONE);
		}

		// FeedContent is used without a null check, so every Twitter item needs it set. A null
		// throws here, before the body, names, counters and picture are written.
		String messageBody = twitterFeedItem.FeedContent;
		// remove new lines
		messageBody = messageBody.replace("\n", " ");

		updateViews.setTextViewText(R.id.txtTwitterMessageBody, messageBody);
		updateViews.setTextViewText(R.id.txtTwitterNickName,
				twitterFeedItem.UserNickName);
		updateViews.setTextViewText(R.id.txtTwitterDisplayName,
				twitterFeedItem.UserDisplayName);
		updateViews.setTextViewText(R.id.txtTwitterCount, Integer
				.toString(_notificationsManager.getTwitterFeedItems().size()));
		// Position plus one over the Twitter list size: the third of five tweets shows "3/5".
		updateViews.setTextViewText(R.id.txtTwitterCounterPosition,
				(_notificationsManager.getCurrentTwitterItemPosition() + 1)
						+ "/"
						+ _notificationsManager.getTwitterFeedItems().size());

		String receivedTime = General.getDateStringForDisplay(_context,
				twitterFeedItem.ReceivedDate);
		updateViews.setTextViewText(R.id.txtTwitterTime, receivedTime);

		// The profile picture is read from the image cache's "twitter" area by file name. When the
		// item has no file name the image view is left untouched and keeps its earlier bitmap, and
		// a cache miss shows the default avatar. Exceptions are logged and swallowed, so the text
		// set above still reaches the widget.
		try {
			if (twitterFeedItem.UserProfileImageFileName != null
					&& !twitterFeedItem.UserProfileImageFileName.equals("")) {
				Bitmap contactImage = ImagesCache.getImageFromCache(_context,
						"twitter", twitterFeedItem.UserProfileImageFileName);

				if (contactImage != null)
					updateViews.setImageViewBitmap(R.id.imgTwitterContact,
							contactImage);
				else
					updateViews.setImageViewResource(R.id.imgTwitterContact,
							R.drawable.avatar_no_pic);
			}
		} catch (Exception ex) {
			Logger.getInstance(_context).Log(ex);
		}

		return updateViews;
	}

	/**
	 * Status posts show only the text body, and the attachment sub-box is hidden.
	 */
	private RemoteViews setFacebookStatusValues(RemoteViews updateViews,
			FacebookFeedItem facebookFeedItem) {

		// A missing content counts as empty, so the story below can stand in for it.
		String feedContent = "";
		if (facebookFeedItem.FeedContent != null)
			feedContent = facebookFeedItem.FeedContent;

		// remove new lines
		feedContent = feedContent.replace("\n", " ");

		// After the newlines are replaced, content longer than 140 characters is cut to 140 plus
		// "...".
		if (feedContent.length() > 140)
			feedContent = feedContent.substring(0, 140) + "...";

		// When the content is empty and the post has a type, the Story text is shown instead. It
		// is used as it is, without the newline replacement or the 140-character limit that
		// content gets.
		if (feedContent != null && feedContent.equals("")
				&& facebookFeedItem.PostType != null)
			feedContent = facebookFeedItem.Story;

		updateViews.setTextViewText(R.id.txtFacebookMessageBody, feedContent);
		updateViews.setViewVisibility(R.id.facebookSubBoxAttachment, View.GONE);
		updateViews.setViewVisibility(R.id.txtFacebookMessageBody,
				View.VISIBLE);

		return updateViews;
	}

	/**
	 * Video posts show a shortened body and the attachment sub-box with the video icon, captioned
	 * with the attachment name. Attachment and its Name are used without checks, so a video item
	 * needs both; a failure is caught and logged by setFacebookValues.
	 */
	private RemoteViews setFacebookVideoValues(RemoteViews updateViews,
			FacebookFeedItem facebookFeedItem) {

		String feedContent = "";

		if (facebookFeedItem.FeedContent != null) {
			feedContent = facebookFeedItem.FeedContent;

			// remove new lines
			feedContent = feedContent.replace("\n", " ");

			// The body limit here is 35 characters, against 140 for status posts: a 50-character
			// text becomes 35 characters plus "...".
			if (feedContent.length() > 35)
				feedContent = feedContent.substring(0, 35) + "...";
		}

		updateViews.setImageViewResource(R.id.facebookSubBoxAttachmentImage,
				R.drawable.attachment_video);

		String title = facebookFeedItem.Attachment.Name;

		// Attachment titles keep 40 characters plus "...", so a 60-character title is shown as 43
		// characters.
		if (title.length() > 40)
			title = title.substring(0, 40) + "...";

		updateViews.setTextViewText(R.id.facebookSubBoxAttachmentText, title);

		// The body and the sub-box are made visible before the fallback below runs, so the
		// fallback can hide the body again when there is nothing to show.
		updateViews.setTextViewText(R.id.txtFacebookMessageBody, feedContent);
		updateViews.setViewVisibility(R.id.txtFacebookMessageBody,
				View.VISIBLE);
		updateViews
				.setViewVisibility(R.id.facebookSubBoxAttachment, View.VISIBLE);

		// if there is no feed content, show story
		if (feedContent.equals("")) {
			// With no content, a non-empty Story, cut to 35 characters, takes the body's place. If
			// Story is empty as well, the body is set to GONE and only the attachment shows. Story
			// must not be null at this point.
			if (!facebookFeedItem.Story.equals("")) {
				String story = facebookFeedItem.Story;

				if (story.length() > 35)
					story = story.substring(0, 35) + "...";

				updateViews.setTextViewText(R.id.txtFacebookMessageBody, story);
			} else {
				updateViews.setViewVisibility(R.id.txtFacebookMessageBody,
						View.GONE);
			}
		}

		return updateViews;
	}

	/**
	 * Same layout and fallback as the video case, but with the picture icon.
	 */
	private RemoteViews setFacebookPictureValues(RemoteViews updateViews,
			FacebookFeedItem facebookFeedItem) {

		String feedContent = "";

		if (facebookFeedItem.FeedContent != null) {
			feedContent = facebookFeedItem.FeedContent;

			// remove new lines
			feedContent = feedContent.replace("\n", " ");

			if (feedContent.length() > 35)
				feedContent = feedContent.substring(0, 35) + "...";
		}
		updateViews.setImageViewResource(R.id.facebookSubBoxAttachmentImage,
				R.drawable.attachment_picture);

		String title = facebookFeedItem.Attachment.Name;

		// An empty attachment name is replaced by the fixed caption "added a new photo". Longer
		// names are cut to 40 characters like the other attachment types.
		if (!title.equals("")) {
			if (title.length() > 40)
				title = title.substring(0, 40) + "...";
		} else {
			title = "added a new photo";
		}

		updateViews.setTextViewText(R.id.facebookSubBoxAttachmentText, title);

		updateViews.setTextViewText(R.id.txtFacebookMessageBody, feedContent);
		updateViews.setViewVisibility(R.id.txtFacebookMessageBody,
				View.VISIBLE);
		updateViews
				.setViewVisibility(R.id.facebookSubBoxAttachment, View.VISIBLE);

		// if there is no feed content, show story
		if (feedContent.equals("")) {
			if (!facebookFeedItem.Story.equals("")) {
				String story = facebookFeedItem.Story;

				if (story.length() > 35)
					story = story.substring(0, 35) + "...";

				updateViews.setTextViewText(R.id.txtFacebookMessageBody, story);
			} else {
				updateViews.setViewVisibility(R.id.txtFacebookMessageBody,
						View.GONE);
			}
		}

		return updateViews;
	}

	/**
	 * Same layout and Story fallback as the video case, but with the browser icon for shared
	 * links.
	 */
	private RemoteViews setFacebookLinkValues(RemoteViews updateViews,
			FacebookFeedItem facebookFeedItem) {

		String feedContent = "";

		if (facebookFeedItem.FeedContent != null) {
			feedContent = facebookFeedItem.FeedContent;

			// remove new lines
			feedContent = feedContent.replace("\n", " ");

			if (feedContent.length() > 35)
				feedContent = feedContent.substring(0, 35) + "...";
		}

		updateViews.setImageViewResource(R.id.facebookSubBoxAttachmentImage,
				R.drawable.attachment_browser);

		String title = facebookFeedItem.Attachment.Name;

		if (title.length() > 40)
			title = title.substring(0, 40) + "...";

		updateViews.setTextViewText(R.id.facebookSubBoxAttachmentText, title);

		updateViews.setTextViewText(R.id.txtFacebookMessageBody, feedContent);
		updateViews.setViewVisibility(R.id.txtFacebookMessageBody,
				View.VISIBLE);
		updateViews
				.setViewVisibility(R.id.facebookSubBoxAttachment, View.VISIBLE);

		// if there is no feed content, show story
		if (feedContent.equals("")) {
			if (!facebookFeedItem.Story.equals("")) {
				String story = facebookFeedItem.Story;

				if (story.length() > 35)
					story = story.substring(0, 35) + "...";

				updateViews.setTextViewText(R.id.txtFacebookMessageBody, story);
			} else {
				updateViews.setViewVisibility(R.id.txtFacebookMessageBody,
						View.GONE);
			}
		}

		return updateViews;
	}

	/**
	 * Check-ins show the check-in icon, with the attachment's Caption cut to 35 characters as the
	 * sub-box text. The body is always hidden, even though its text is still set. Name and Caption
	 * must both be non-null, because the length of each is measured.
	 */
	private RemoteViews setFacebookCheckInValues(RemoteViews updateViews,
			FacebookFeedItem facebookFeedItem) {

		String feedContent = "";

		if (facebookFeedItem.FeedContent != null) {
			feedContent = facebookFeedItem.FeedContent;

			// remove new lines
			feedContent = feedContent.replace("\n", " ");

			if (feedContent.length() > 35)
				feedContent = feedContent.substring(0, 35) + "...";
		}

		updateViews.setImageViewResource(R.id.facebookSubBoxAttachmentImage,
				R.drawable.attachment_check_in);

		String title = facebookFeedItem.Attachment.Name;
		String checkinstory = facebookFeedItem.Attachment.Caption;

		if (checkinstory.length() > 35)
			checkinstory = checkinstory.substring(0, 35) + "...";

		if (title.length() > 40)
			title = title.substring(0, 40) + "...";

		// The sub-box shows the shortened caption, not the title that was shortened just above.
		updateViews.setTextViewText(R.id.facebookSubBoxAttachmentText,
				checkinstory);

		updateViews.setTextViewText(R.id.txtFacebookMessageBody, feedContent);
		updateViews.setViewVisibility(R.id.txtFacebookMessageBody, View.GONE);
		updateViews
				.setViewVisibility(R.id.facebookSubBoxAttachment, View.VISIBLE);

		return updateViews;
	}

	/**
	 * Picks the layout for the post type and then sets the header fields that every type shares:
	 * name, counters, time and picture. The outer catch logs any exception, and a failure inside a
	 * type method skips the whole header update, so those views keep their earlier values.
	 */
	public RemoteViews setFacebookValues(RemoteViews updateViews,
			FacebookFeedItem facebookFeedItem) {

		try {
			FacebookPostType postType = General
					.getFacebookPostType(facebookFeedItem.PostType);

			// A type that matches no case leaves the body and attachment views as an earlier item
			// left them and goes on to the header.
			switch (postType) {
			case Video:
				updateViews = setFacebookVideoValues(updateViews,
						facebookFeedItem);
				break;
			case Picture:
				updateViews = setFacebookPictureValues(updateViews,
						facebookFeedItem);
				break;
			case Link:
				updateViews = setFacebookLinkValues(updateViews,
						facebookFeedItem);
				break;
			case Status:
				updateViews = setFacebookStatusValues(updateViews,
						facebookFeedItem);
				break;
			case CheckIn:
				updateViews = setFacebookCheckInValues(updateViews,
						facebookFeedItem);
				break;
			default:
				break;
			}

			String displayName = facebookFeedItem.UserDisplayName;

			// Names longer than 30 characters become 30 characters plus "...". When ToName is not
			// empty, the label is rebuilt from the full UserDisplayName as "Name > ToName", so the
			// 30-character cut is not applied in that case.
			if (displayName.length() > 30)
				displayName = displayName.substring(0, 30) + "...";

			if (facebookFeedItem.ToName != null
					&& facebookFeedItem.ToName.length() > 0)
				displayName = facebookFeedItem.UserDisplayName + " > "
						+ facebookFeedItem.ToName;

			updateViews.setTextViewText(R.id.txtFacebookDisplayName,
					displayName);
			updateViews.setTextViewText(R.id.txtFacebookCount, Integer
					.toString(_notificationsManager.getFacebookFeedItems()
							.size()));
			// Position plus one over the Facebook list size, as in the other boxes.
			updateViews.setTextViewText(R.id.txtFacebookCounterPosition,
					(_notificationsManager.getCurrentFacebookItemPosition() + 1)
							+ "/"
							+ _notificationsManager.getFacebookFeedItems()
									.size());

			String receivedTime = General.getDateStringForDisplay(_context,
					facebookFeedItem.ReceivedDate);
			updateViews.setTextViewText(R.id.txtFacebookTime, receivedTime);

			// Picture handling matches the Twitter box but reads from the cache's "facebook" area.
			// An item with no file name leaves the previous image in place.
			try {
				if (facebookFeedItem.UserProfileImageFileName != null
						&& !facebookFeedItem.UserProfileImageFileName
								.equals("")) {
					Bitmap contactImage = ImagesCache.getImageFromCache(
							_context, "facebook",
							facebookFeedItem.UserProfileImageFileName);

					if (contactImage != null)
						updateViews.setImageViewBitmap(R.id.imgFacebookContact,
								contactImage);
					else
						updateViews.setImageViewResource(
								R.id.imgFacebookContact,
								R.drawable.avatar_no_pic);
				}
			} catch (Exception ex) {
				Logger.getInstance(_context).Log(ex);
			}
		} catch (Exception ex) {
			Logger.getInstance(_context).Log(ex);
		}

		return updateViews;
	}

	/**
	 * Fills the Gmail box. Everything is inside one try, so a null subject or summary stops the
	 * update at that point and is only logged, with the views after it left as they were.
	 */
	public RemoteViews setGmailValues(RemoteViews updateViews,
			GmailFeedItem gmailFeedItem) {
		try {
			
			String gmailSubject = gmailFeedItem.MailSubject;

			// Subjects longer than 35 characters keep 35 characters plus " ..." with a leading
			// space, unlike the other boxes: a 50-character subject becomes 39 characters.
			if (gmailSubject.length() > 35)
				gmailSubject = gmailSubject.substring(0, 35) + " ...";

			// The summary is not shortened, only flattened to one line.
			String gmailFeedContent = gmailFeedItem.MailSummary;

			// remove new lines
			gmailFeedContent = gmailFeedContent.replace("\n", " ");

			String receivedTime = General.getDateStringForDisplay(_context,
					gmailFeedItem.ReceivedDate);

			Bitmap contactImage = null;
			updateViews.setTextViewText(R.id.txtGmailMessageSubject,
					gmailSubject);
			updateViews.setTextViewText(R.id.txtGmailMessageBody,
					gmailFeedContent);
			// The nickname field shows the sender's address, the display name the full name.
			updateViews.setTextViewText(R.id.txtGmailNickName,
					gmailFeedItem.FromEmailAddress);
			updateViews.setTextViewText(R.id.txtGmailDisplayName,
					gmailFeedItem.FromFullName);
			updateViews.setTextViewText(R.id.txtGmailTime, receivedTime);
			updateViews.setTextViewText(R.id.txtGmailCount, Integer
					.toString(_notificationsManager.getGmailFeedItems().size()));
			// Position plus one over the Gmail list size.
			updateViews.setTextViewText(R.id.txtGmailCounterPosition,
					(_notificationsManager.getCurrentGmailItemPosition() + 1)
							+ "/"
							+ _notificationsManager.getGmailFeedItems().size());

			// Same contact photo lookup and avatar fallback as the SMS box, based on the item's
			// ContactId.
			Uri personUri = ContactsHelper
					.getContactUri(gmailFeedItem.ContactId);

			if (personUri != null) {
				contactImage = ContactsHelper.getContactPhoto(_context,
						personUri);
			}

			if (contactImage != null)
				updateViews.setImageViewBitmap(R.id.imgGmailContact,
						contactImage);
			else
				updateViews.setImageViewResource(R.id.imgGmailContact,
						R.drawable.avatar_no_pic);
		} catch (Exception ex) {
			Logger.getInstance(_context).Log(ex);
		}

		return updateViews;
	}

	/**
	 * Empties the missed-call list and switches its tab off: box, tab frame and selection
	 * background hidden; off image and plain tab background shown. If this was the visible tab the
	 * footer rows are swapped first, but the visible tab recorded in the manager is not changed
	 * here.
	 */
	public RemoteViews clearMissedCalls(RemoteViews updateViews) {

		if (_notificationsManager.getCurrentVisibleTab() == MessageSource.MissedCalls)
			updateViews = hideFooter(updateViews);

		updateViews.setViewVisibility(R.id.boxMissedCalls, View.GONE);
		updateViews.setViewVisibility(R.id.frmtabMissedCaslls, View.GONE);
		updateViews.setViewVisibility(R.id.selectBackgroundMissedCalls,
				View.GONE);
		updateViews.setViewVisibility(R.id.imgOffMissedCalls, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgTabBGMissedCall, View.VISIBLE);

		_notificationsManager.clearMissedCallsDetailsItems();
		// -1 marks that there is no current item. SwitchBox turns it into 0 when the tab opens
		// again, and populateWidgetFromCache skips the source while it stays -1.
		_notificationsManager.setCurrentMissedCallItemPosition(-1);

		return updateViews;
	}

	/**
	 * Same steps as clearMissedCalls for the SMS tab, with the items cleared through the manager.
	 */
	public RemoteViews clearSMS(RemoteViews updateViews) {

		if (_notificationsManager.getCurrentVisibleTab() == MessageSource.SMS)
			updateViews = hideFooter(updateViews);

		updateViews.setViewVisibility(R.id.boxSMS, View.GONE);
		updateViews.setViewVisibility(R.id.selectBackgroundSMS, View.GONE);
		updateViews.setViewVisibility(R.id.frmtabSMS, View.GONE);
		updateViews.setViewVisibility(R.id.imgOffSMS, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgTabBGSMS, View.VISIBLE);

		_notificationsManager.clearSMSItems();

		return updateViews;
	}

	/**
	 * Same steps for the Gmail tab. It also hides the Gmail no-items box, so an empty tab does not
	 * stay open after clearing.
	 */
	public RemoteViews clearGmail(RemoteViews updateViews) {

		if (_notificationsManager.getCurrentVisibleTab() == MessageSource.Gmail)
			updateViews = hideFooter(updateViews);

		updateViews.setViewVisibility(R.id.boxGmail, View.GONE);
		updateViews.setViewVisibility(R.id.boxGmailNoItems, View.GONE);
		updateViews.setViewVisibility(R.id.selectBackgroundGmail, View.GONE);
		updateViews.setViewVisibility(R.id.imgTabBGGmail, View.VISIBLE);
		updateViews.setViewVisibility(R.id.frmtabGmail, View.GONE);
		updateViews.setViewVisibility(R.id.imgOffGmail, View.VISIBLE);

		_notificationsManager.clearGmailItems();

		return updateViews;
	}

	/**
	 * Same steps as clearMissedCalls for the Facebook tab.
	 */
	public RemoteViews clearFacebook(RemoteViews updateViews) {

		if (_notificationsManager.getCurrentVisibleTab() == MessageSource.Facebook)
			updateViews = hideFooter(updateViews);

		updateViews.setViewVisibility(R.id.boxFacebook, View.GONE);
		updateViews.setViewVisibility(R.id.selectBackgroundFacebook, View.GONE);
		updateViews.setViewVisibility(R.id.frmtabFacebook, View.GONE);
		updateViews.setViewVisibility(R.id.imgOffFacebook, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgTabBGFacebook, View.VISIBLE);

		_notificationsManager.clearFacebookItems();

		return updateViews;
	}

	/**
	 * Same steps as clearMissedCalls for the Twitter tab.
	 */
	public RemoteViews clearTwitter(RemoteViews updateViews) {

		if (_notificationsManager.getCurrentVisibleTab() == MessageSource.Twitter)
			updateViews = hideFooter(updateViews);

		updateViews.setViewVisibility(R.id.boxTwitter, View.GONE);
		updateViews.setViewVisibility(R.id.selectBackgroundTwitter, View.GONE);
		updateViews.setViewVisibility(R.id.frmtabTwitter, View.GONE);
		updateViews.setViewVisibility(R.id.imgOffTwitter, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgTabBGTwitter, View.VISIBLE);

		_notificationsManager.clearTwitterItems();

		return updateViews;
	}

	/**
	 * Handles opening or closing a tab. If source is not the visible tab, the footer buttons
	 * appear, source becomes the visible tab and its box is filled and selected. If source is
	 * already visible and the call did not come from the service, the tab closes: footer hidden,
	 * visible tab set to None, tab deselected. A repeat call from the service changes neither the
	 * footer nor the visible tab. The other four tabs are deselected in every case.
	 */
	public RemoteViews SwitchBox(MessageSource source, RemoteViews updateViews,
			WidgetServiceStartingSource serviceStartingSource) {

		// info about current selected tab
		MessageSource tempVisibleTabSource = _notificationsManager
				.getCurrentVisibleTab();

		/*
		 * in case the tab clicked is not the current selected one, we
		 * should display the bottom footer of buttons
		 */
		if (tempVisibleTabSource != source) {
			// The footer shown here is hidden again by the selectTab*NoItems methods when the
			// opened tab has no items.
			updateViews = showFooter(updateViews);
			// and ofcourse update notification manager for current visible tab
			_notificationsManager.setCurrentVisibleTab(source);
		} else {
			// in case user have clicked again on the same tab, menas user
			// clicked On it, we must hide the footer of bottom buttons
			if (serviceStartingSource != WidgetServiceStartingSource.Service) {
				// Closing sets the visible tab to None, so the next click on any tab, including
				// this one, counts as opening it.
				updateViews = hideFooter(updateViews);
				_notificationsManager
						.setCurrentVisibleTab(MessageSource.None);
			}
		}

		// Every case below compares against the tab that was visible on entry, which was read
		// before the manager was updated above.
		switch (source) {
		case SMS:
			// When the tab opens with items, a position of -1 is changed to 0 and stored: with 2
			// messages and no position, the first one is shown as "1/2". With no items, the empty
			// variant is selected, and it also hides both footer rows.
			if (tempVisibleTabSource != source) {
				if (_notificationsManager.isSMSItemsExists()) {

					int currentItemIndex = _notificationsManager
							.getCurrentSMSItemPosition();

					if (currentItemIndex == -1) {
						currentItemIndex = 0;
						_notificationsManager.setCurrentSMSItemPosition(0);
					}

					SMSDetailItem smsItem = _notificationsManager
							.getSmsDetailsItems().get(currentItemIndex);

					updateViews = setSMSValues(updateViews, smsItem);
					updateViews = selectTabSMS(updateViews);
				} else {
					updateViews = selectTabSMSNoItems(updateViews);
				}

			} else {
				if (serviceStartingSource != WidgetServiceStartingSource.Service)
					updateViews = deSelectTabSMS(updateViews);
			}
			// Deselecting updates each other tab's button, light and count from that tab's own
			// item list, so an unread cue appears only where items exist.
			updateViews = deSelectTabMissedCalls(updateViews);
			updateViews = deSelectTabGmail(updateViews);
			updateViews = deSelectTabFacebook(updateViews);
			updateViews = deSelectTabTwitter(updateViews);
			break;
		case MissedCalls:
			// Same open-or-close logic as the SMS case, applied to missed calls and their
			// position.
			if (tempVisibleTabSource != source) {
				// so if we switch to another tab and data exists on current tab
				// we should switch the box as well
				if (_notificationsManager.isMissedCallsItemsExists()) {

					int currentItemIndex = _notificationsManager
							.getCurrentMissedCallItemPosition();

					if (currentItemIndex == -1) {
						currentItemIndex = 0;
						_notificationsManager
								.setCurrentMissedCallItemPosition(0);
					}

					MissedCallDetailItem missedCallItem = _notificationsManager
							.getMissedCallsDetailsItems().get(currentItemIndex);

					// display appropriate values
					updateViews = setMissedCallValues(updateViews,
							missedCallItem);

					updateViews = selectTabMissedCalls(updateViews);
				} else {
					updateViews = selectTabMissedCallsNoItems(updateViews);
				}
			} else {
				if (serviceStartingSource != WidgetServiceStartingSource.Service)
					updateViews = deSelectTabMissedCalls(updateViews);
			}
			updateViews = deSelectTabSMS(updateViews);
			updateViews = deSelectTabGmail(updateViews);
			updateViews = deSelectTabFacebook(updateViews);
			updateViews = deSelectTabTwitter(updateViews);
			break;
		case Gmail:
			// Same open-or-close logic for Gmail. The box is filled by setGmailValues before the
			// tab is selected.
			if (tempVisibleTabSource != source) {
				// so if we switch to another tab and data exists on current tab
				// we should switch the box as well
				if (_notificationsManager.isGmailItemsExists()) {

					int currentItemIndex = _notificationsManager
							.getCurrentGmailItemPosition();

					if (currentItemIndex == -1) {
						currentItemIndex = 0;
						_notificationsManager.setCurrentGmailItemPosition(0);
					}

					GmailFeedItem gmailFeedItem = _notificationsManager
							.getGmailFeedItems().get(currentItemIndex);
					updateViews = setGmailValues(updateViews, gmailFeedItem);

					updateViews = selectTabGmail(updateViews);
				} else {
					updateViews = selectTabGmailNoItems(updateViews);
				}
			} else {
				if (serviceStartingSource != WidgetServiceStartingSource.Service)
					updateViews = deSelectTabGmail(updateViews);
			}
			updateViews = deSelectTabMissedCalls(updateViews);
			updateViews = deSelectTabSMS(updateViews);
			updateViews = deSelectTabFacebook(updateViews);
			updateViews = deSelectTabTwitter(updateViews);
			break;
		case Facebook:
			// Same open-or-close logic for Facebook. setFacebookValues picks the body layout from
			// the post type.
			if (tempVisibleTabSource != source) {
				// so if we switch to another tab and data exists on current tab
				// we should switch the box as well
				if (_notificationsManager.isFacebookItemsExists()) {

					int currentItemIndex = _notificationsManager
							.getCurrentFacebookItemPosition();

					if (currentItemIndex == -1) {
						currentItemIndex = 0;
						_notificationsManager
								.setCurrentFacebookItemPosition(0);
					}

					FacebookFeedItem facebookFeedItem = _notificationsManager
							.getFacebookFeedItems().get(currentItemIndex);
					updateViews = setFacebookValues(updateViews,
							facebookFeedItem);

					updateViews = selectTabFacebook(updateViews);
				} else {
					updateViews = selectTabFacebookNoItems(updateViews);
				}
			} else {
				if (serviceStartingSource != WidgetServiceStartingSource.Service)
					updateViews = deSelectTabFacebook(updateViews);
			}
			updateViews = deSelectTabSMS(updateViews);
			updateViews = deSelectTabGmail(updateViews);
			updateViews = deSelectTabMissedCalls(updateViews);
			updateViews = deSelectTabTwitter(updateViews);
			break;
		case Twitter:
			// Same open-or-close logic for Twitter.
			if (tempVisibleTabSource != source) {
				// so if we switch to another tab and data exists on current tab
				// we should switch the box as well
				if (_notificationsManager.isTwitterItemsExists()) {

					int currentItemIndex = _notificationsManager
							.getCurrentTwitterItemPosition();

					if (currentItemIndex == -1) {
						currentItemIndex = 0;
						_notificationsManager.setCurrentTwitterItemPosition(0);
					}

					TwitterFeedItem twitterFeedItem = _notificationsManager
							.getTwitterFeedItems().get(currentItemIndex);
					updateViews = setTwitterValues(updateViews,
							twitterFeedItem);
					updateViews = selectTabTwitter(updateViews);
				} else {
					updateViews = selectTabTwitterNoItems(updateViews);
				}
			} else {
				if (serviceStartingSource != WidgetServiceStartingSource.Service)
					updateViews = deSelectTabTwitter(updateViews);
			}
			updateViews = deSelectTabSMS(updateViews);
			updateViews = deSelectTabGmail(updateViews);
			updateViews = deSelectTabFacebook(updateViews);
			updateViews = deSelectTabMissedCalls(updateViews);
			break;
		// None, or any source not listed above, only hides the footer. No tab is deselected and
		// the visible tab is left as set above.
		default:
			updateViews = hideFooter(updateViews);
		}

		return updateViews;
	}

	/**
	 * Shows the SMS tab as selected with content: tab button, frame, box, selection background and
	 * reply button visible; off image, plain tab background, unread light and count hidden.
	 * deSelectTabSMS brings the light and count back when items exist.
	 */
	public RemoteViews selectTabSMS(RemoteViews updateViews) {
		updateViews.setViewVisibility(R.id.btnSMS, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgOffSMS, View.GONE);
		updateViews.setViewVisibility(R.id.frmtabSMS, View.VISIBLE);

		updateViews.setViewVisibility(R.id.boxSMS, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgTabBGSMS, View.GONE);
		updateViews.setViewVisibility(R.id.selectBackgroundSMS, View.VISIBLE);

		updateViews.setViewVisibility(R.id.btnReplySMS, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgLightSMS, View.GONE);
		updateViews.setViewVisibility(R.id.txtSMSCount, View.GONE);
		return updateViews;
	}

	/**
	 * Missed-call counterpart of selectTabSMS, using the missed-call reply button.
	 */
	public RemoteViews selectTabMissedCalls(RemoteViews updateViews) {
		updateViews.setViewVisibility(R.id.btnMissedCalls, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgOffMissedCalls, View.GONE);

		updateViews.setViewVisibility(R.id.boxMissedCalls, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgTabBGMissedCall, View.GONE);
		updateViews.setViewVisibility(R.id.selectBackgroundMissedCalls,
				View.VISIBLE);
		updateViews.setViewVisibility(R.id.frmtabMissedCaslls, View.VISIBLE);

		updateViews.setViewVisibility(R.id.btnReplyCall, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgLightMissedCalls, View.GONE);
		updateViews.setViewVisibility(R.id.txtMissedCallCount, View.GONE);
		return updateViews;
	}

	/**
	 * Gmail counterpart of selectTabSMS. It also hides the no-items box in case it was shown
	 * before.
	 */
	public RemoteViews selectTabGmail(RemoteViews updateViews) {
		updateViews.setViewVisibility(R.id.btnGmail, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgOffGmail, View.GONE);

		updateViews.setViewVisibility(R.id.boxGmail, View.VISIBLE);
		updateViews.setViewVisibility(R.id.boxGmailNoItems, View.GONE);
		updateViews.setViewVisibility(R.id.imgTabBGGmail, View.GONE);
		updateViews.setViewVisibility(R.id.selectBackgroundGmail, View.VISIBLE);
		updateViews.setViewVisibility(R.id.frmtabGmail, View.VISIBLE);

		updateViews.setViewVisibility(R.id.btnReplyGmail, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgLightGmail, View.GONE);
		updateViews.setViewVisibility(R.id.txtGmailCount, View.GONE);
		return updateViews;
	}

	/**
	 * Selects the SMS tab but shows the no-items box instead of the message box, then hides both
	 * footer rows. hideFooter makes the settings row visible and the next line hides it again, so
	 * swapping these two lines would leave the settings row showing.
	 */
	public RemoteViews selectTabSMSNoItems(RemoteViews updateViews) {
		updateViews.setViewVisibility(R.id.btnSMS, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgOffSMS, View.GONE);

		updateViews.setViewVisibility(R.id.boxSMS, View.GONE);
		updateViews.setViewVisibility(R.id.boxSMSNoItems, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgTabBGSMS, View.GONE);
		updateViews.setViewVisibility(R.id.selectBackgroundSMS, View.VISIBLE);
		updateViews.setViewVisibility(R.id.frmtabSMS, View.VISIBLE);

		updateViews.setViewVisibility(R.id.btnReplySMS, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgLightSMS, View.GONE);
		updateViews.setViewVisibility(R.id.txtSMSCount, View.GONE);

		updateViews = hideFooter(updateViews);
		updateViews.setViewVisibility(R.id.footerSettingsButtons, View.GONE);

		return updateViews;
	}

	/**
	 * Missed-call counterpart of selectTabSMSNoItems, ending with both footer rows hidden.
	 */
	public RemoteViews selectTabMissedCallsNoItems(RemoteViews updateViews) {
		updateViews.setViewVisibility(R.id.btnMissedCalls, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgOffMissedCalls, View.GONE);

		updateViews.setViewVisibility(R.id.boxMissedCalls, View.GONE);
		updateViews.setViewVisibility(R.id.boxMissedCallsNoItems, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgTabBGMissedCall, View.GONE);
		updateViews.setViewVisibility(R.id.selectBackgroundMissedCalls,
				View.VISIBLE);
		updateViews.setViewVisibility(R.id.frmtabMissedCaslls, View.VISIBLE);

		updateViews.setViewVisibility(R.id.btnReplyCall, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgLightMissedCalls, View.GONE);
		updateViews.setViewVisibility(R.id.txtMissedCallCount, View.GONE);

		updateViews = hideFooter(updateViews);
		updateViews.setViewVisibility(R.id.footerSettingsButtons, View.GONE);

		return updateViews;
	}

	/**
	 * Gmail counterpart of selectTabSMSNoItems, ending with both footer rows hidden.
	 */
	public RemoteViews selectTabGmailNoItems(RemoteViews updateViews) {
		updateViews.setViewVisibility(R.id.btnGmail, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgOffGmail, View.GONE);

		updateViews.setViewVisibility(R.id.boxGmail, View.GONE);
		updateViews.setViewVisibility(R.id.boxGmailNoItems, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgTabBGGmail, View.GONE);
		updateViews.setViewVisibility(R.id.selectBackgroundGmail, View.VISIBLE);
		updateViews.setViewVisibility(R.id.frmtabGmail, View.VISIBLE);

		updateViews.setViewVisibility(R.id.btnReplyGmail, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgLightGmail, View.GONE);
		updateViews.setViewVisibility(R.id.txtGmailCount, View.GONE);

		updateViews = hideFooter(updateViews);
		updateViews.setViewVisibility(R.id.footerSettingsButtons, View.GONE);

		return updateViews;
	}

	/**
	 * Twitter counterpart of selectTabSMSNoItems, ending with both footer rows hidden.
	 */
	public RemoteViews selectTabTwitterNoItems(RemoteViews updateViews) {
		updateViews.setViewVisibility(R.id.btnTwitter, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgOffTwitter, View.GONE);

		updateViews.setViewVisibility(R.id.boxTwitter, View.GONE);
		updateViews.setViewVisibility(R.id.boxTwitterNoItems, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgTabBGTwitter, View.GONE);
		updateViews.setViewVisibility(R.id.selectBackgroundTwitter,
				View.VISIBLE);
		updateViews.setViewVisibility(R.id.frmtabTwitter, View.VISIBLE);

		updateViews.setViewVisibility(R.id.btnReplyTwitter, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgLightTwitter, View.GONE);
		updateViews.setViewVisibility(R.id.txtTwitterCount, View.GONE);

		updateViews = hideFooter(updateViews);
		updateViews.setViewVisibility(R.id.footerSettingsButtons, View.GONE);

		return updateViews;
	}

	/**
	 * Facebook counterpart of selectTabSMSNoItems, ending with both footer rows hidden.
	 */
	public RemoteViews selectTabFacebookNoItems(RemoteViews updateViews) {
		updateViews.setViewVisibility(R.id.btnFacebook, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgOffFacebook, View.GONE);

		updateViews.setViewVisibility(R.id.boxFacebook, View.GONE);
		updateViews.setViewVisibility(R.id.boxFacebookNoItems, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgTabBGFacebook, View.GONE);
		updateViews.setViewVisibility(R.id.selectBackgroundFacebook,
				View.VISIBLE);
		updateViews.setViewVisibility(R.id.frmtabFacebook, View.VISIBLE);

		updateViews.setViewVisibility(R.id.btnReplyFacebook, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgLightFacebook, View.GONE);
		updateViews.setViewVisibility(R.id.txtFacebookCount, View.GONE);

		updateViews = hideFooter(updateViews);
		updateViews.setViewVisibility(R.id.footerSettingsButtons, View.GONE);

		return updateViews;
	}

	/**
	 * Facebook counterpart of selectTabSMS.
	 */
	public RemoteViews selectTabFacebook(RemoteViews updateViews) {
		updateViews.setViewVisibility(R.id.btnFacebook, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgOffFacebook, View.GONE);

		updateViews.setViewVisibility(R.id.boxFacebook, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgTabBGFacebook, View.GONE);
		updateViews.setViewVisibility(R.id.selectBackgroundFacebook,
				View.VISIBLE);
		updateViews.setViewVisibility(R.id.frmtabFacebook, View.VISIBLE);

		updateViews.setViewVisibility(R.id.btnReplyFacebook, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgLightFacebook, View.GONE);
		updateViews.setViewVisibility(R.id.txtFacebookCount, View.GONE);
		return updateViews;
	}

	/**
	 * Twitter counterpart of selectTabSMS.
	 */
	public RemoteViews selectTabTwitter(RemoteViews updateViews) {
		updateViews.setViewVisibility(R.id.btnTwitter, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgOffTwitter, View.GONE);

		updateViews.setViewVisibility(R.id.boxTwitter, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgTabBGTwitter, View.GONE);
		updateViews.setViewVisibility(R.id.selectBackgroundTwitter,
				View.VISIBLE);
		updateViews.setViewVisibility(R.id.frmtabTwitter, View.VISIBLE);

		updateViews.setViewVisibility(R.id.btnReplyTwitter, View.VISIBLE);
		updateViews.setViewVisibility(R.id.imgLightTwitter, View.GONE);
		updateViews.setViewVisibility(R.id.txtTwitterCount, View.GONE);
		return updateViews;
	}

	/**
	 * Gives the missed-call tab its unselected look. Both boxes, the selection background and the
	 * reply button are hidden in any case. With items, the button, light and count are shown as an
	 * unread cue. With none, the button is hidden and the off image shown, and clicks on the off
	 * image are wired to the same tab action.
	 */
	public RemoteViews deSelectTabMissedCalls(RemoteViews updateViews) {
		// deselect missed calls boxes
		updateViews.setViewVisibility(R.id.boxMissedCalls, View.GONE);
		updateViews.setViewVisibility(R.id.boxMissedCallsNoItems, View.GONE);
		updateViews.setViewVisibility(R.id.selectBackgroundMissedCalls,
				View.GONE);
		updateViews.setViewVisibility(R.id.imgTabBGMissedCall, View.VISIBLE);
		updateViews.setViewVisibility(R.id.btnReplyCall, View.GONE);

		if (_notificationsManager.isMissedCallsItemsExists()) {
			updateViews.setViewVisibility(R.id.btnMissedCalls, View.VISIBLE);
			updateViews
					.setViewVisibility(R.id.imgLightMissedCalls, View.VISIBLE);
			updateViews.setViewVisibility(R.id.txtMissedCallCount, View.VISIBLE);

		} else {
			updateViews.setViewVisibility(R.id.imgOffMissedCalls, View.VISIBLE);
			updateViews.setViewVisibility(R.id.btnMissedCalls, View.GONE);
		}

		return updateViews;
	}

	/**
	 * Twitter counterpart of deSelectTabMissedCalls, using the Twitter list to choose between the
	 * unread cue and the off image.
	 */
	public RemoteViews deSelectTabTwitter(RemoteViews updateViews) {
		// deselect twitter boxes
		updateViews.setViewVisibility(R.id.boxTwitter, View.GONE);
		updateViews.setViewVisibility(R.id.boxTwitterNoItems, View.GONE);
		updateViews.setViewVisibility(R.id.imgTabBGTwitter, View.VISIBLE);
		updateViews.setViewVisibility(R.id.selectBackgroundTwitter, View.GONE);
		updateViews.setViewVisibility(R.id.btnReplyTwitter, View.GONE);

		if (_notificationsManager.isTwitterItemsExists()) {
			updateViews.setViewVisibility(R.id.btnTwitter, View.VISIBLE);
			updateViews.setViewVisibility(R.id.imgLightTwitter, View.VISIBLE);
			updateViews.setViewVisibility(R.id.txtTwitterCount, View.VISIBLE);

		} else {
			updateViews.setViewVisibility(R.id.imgOffTwitter, View.VISIBLE);
			updateViews.setViewVisibility(R.id.btnTwitter, View.GONE);
		}

		return updateViews;
	}

	/**
	 * Facebook counterpart of deSelectTabMissedCalls.
	 */
	public RemoteViews deSelectTabFacebook(RemoteViews updateViews) {
		// deselect facebook boxes
		updateViews.setViewVisibility(R.id.boxFacebook, View.GONE);
		updateViews.setViewVisibility(R.id.boxFacebookNoItems, View.GONE);
		updateViews.setViewVisibility(R.id.selectBackgroundFacebook, View.GONE);
		updateViews.setViewVisibility(R.id.imgTabBGFacebook, View.VISIBLE);
		updateViews.setViewVisibility(R.id.btnReplyFacebook, View.GONE);

		if (_notificationsManager.isFacebookItemsExists()) {
			updateViews.setViewVisibility(R.id.btnFacebook, View.VISIBLE);
			updateViews.setViewVisibility(R.id.imgLightFacebook, View.VISIBLE);
			updateViews.setViewVisibility(R.id.txtFacebookCount, View.VISIBLE);
		} else {
			updateViews.setViewVisibility(R.id.imgOffFacebook, View.VISIBLE);
			updateViews.setViewVisibility(R.id.btnFacebook, View.GONE);
		}

		return updateViews;
	}

	/**
	 * Gmail counterpart of deSelectTabMissedCalls.
	 */
	public RemoteViews deSelectTabGmail(RemoteViews updateViews) {
		// deselect gmail boxes
		updateViews.setViewVisibility(R.id.boxGmail, View.GONE);
		updateViews.setViewVisibility(R.id.boxGmailNoItems, View.GONE);
		updateViews.setViewVisibility(R.id.imgTabBGGmail, View.VISIBLE);
		updateViews.setViewVisibility(R.id.selectBackgroundGmail, View.GONE);
		updateViews.setViewVisibility(R.id.btnReplyGmail, View.GONE);

		if (_notificationsManager.isGmailItemsExists()) {
			updateViews.setViewVisibility(R.id.btnGmail, View.VISIBLE);
			updateViews.setViewVisibility(R.id.imgLightGmail, View.VISIBLE);
			updateViews.setViewVisibility(R.id.txtGmailCount, View.VISIBLE);
		} else {
			updateViews.setViewVisibility(R.id.imgOffGmail, View.VISIBLE);
			updateViews.setViewVisibility(R.id.btnGmail, View.GONE);
		}

		return updateViews;
	}

	/**
	 * SMS counterpart of deSelectTabMissedCalls. In the empty branch it also hides the unread
	 * light explicitly.
	 */
	public RemoteViews deSelectTabSMS(RemoteViews updateViews) {
		// deselect SMS boxes
		updateViews.setViewVisibility(R.id.boxSMS, View.GONE);
		updateViews.setViewVisibility(R.id.boxSMSNoItems, View.GONE);
		updateViews.setViewVisibility(R.id.imgTabBGSMS, View.VISIBLE);
		updateViews.setViewVisibility(R.id.selectBackgroundSMS, View.GONE);
		updateViews.setViewVisibility(R.id.btnReplySMS, View.GONE);

		if (_notificationsManager.isSMSItemsExists()) {
			updateViews.setViewVisibility(R.id.btnSMS, View.VISIBLE);
			updateViews.setViewVisibility(R.id.imgLightSMS, View.VISIBLE);
			updateViews.setViewVisibility(R.id.txtSMSCount, View.VISIBLE);
		} else {
			updateViews.setViewVisibility(R.id.imgOffSMS, View.VISIBLE);
			updateViews.setViewVisibility(R.id.imgLightSMS, View.GONE);
			updateViews.setViewVisibility(R.id.btnSMS, View.GONE);
		}

		return updateViews;
	}

	/**
	 * The navigation footer and the settings footer are kept exclusive: showing the buttons row
	 * hides the settings row.
	 */
	public RemoteViews showFooter(RemoteViews updateViews) {
		updateViews.setViewVisibility(R.id.footerButtons, View.VISIBLE);
		updateViews
				.setViewVisibility(R.id.footerSettingsButtons, View.GONE);
		return updateViews;
	}

	/**
	 * Hiding the navigation footer brings the settings row back. Callers that want neither row
	 * hide the settings row afterwards, as the no-items selectors do.
	 */
	public RemoteViews hideFooter(RemoteViews updateViews) {
		updateViews.setViewVisibility(R.id.footerButtons, View.GONE);
		updateViews
				.setViewVisibility(R.id.footerSettingsButtons, View.VISIBLE);
		return updateViews;
	}

	public RemoteViews DeselectTab(MessageSource source,
			RemoteViews updateViews) {
		return updateViews;
	}

	/**
	 * Writes the current time and date. Both come from one Date, so they describe the same
	 * instant, and they are formatted with the context argument rather than the stored one.
	 */
	public RemoteViews setClock(RemoteViews updateViews, Context context) {
		Date now = new Date();
		String time = General.getTimeString(context, now);
		String date = General.getDateString(context, now, true);

		updateViews.setTextViewText(R.id.txtClockTime, time);
		updateViews.setTextViewText(R.id.txtClockDate, date);
		return updateViews;
	}

	/**
	 * Sets up the click actions of the widget's tabs, boxes and buttons
	 */
	public RemoteViews setWidgetClicksActions(RemoteViews updateViews,
			Context applicationContext) {
		// Each service intent targets BlingBoardWidgetService and differs only in its action.
		// PendingIntent.getService with request code 0 and flags 0 returns the existing
		// PendingIntent when the intents compare equal. The action is part of that comparison, so
		// the distinct actions are what keep the controls from sharing one PendingIntent.
		Intent tabMissedCallsIntent = new Intent(applicationContext,
				BlingBoardWidgetService.class);
		tabMissedCallsIntent
				.setAction(WidgetClickActions.TabMissedCaslls.toString());
		PendingIntent tabMissedCallsPendingIntent = PendingIntent.getService(
				applicationContext, 0, tabMissedCallsIntent, 0);
		// The tab frame and the off image get the same intent, so a tab can be clicked both when
		// it is lit and when it shows as off.
		updateViews.setOnClickPendingIntent(R.id.frmtabMissedCaslls,
				tabMissedCallsPendingIntent);
		updateViews.setOnClickPendingIntent(R.id.imgOffMissedCalls,
				tabMissedCallsPendingIntent);

		Intent tabSMSIntent = new Intent(applicationContext,
				BlingBoardWidgetService.class);
		tabSMSIntent.setAction(WidgetClickActions.TabSMS.toString());
		PendingIntent tabSMSPendingIntent = PendingIntent.getService(
				applicationContext, 0, tabSMSIntent, 0);
		updateViews.setOnClickPendingIntent(R.id.frmtabSMS,
				tabSMSPendingIntent);
		updateViews.setOnClickPendingIntent(R.id.imgOffSMS,
				tabSMSPendingIntent);

		Intent tabTwitterIntent = new Intent(applicationContext,
				BlingBoardWidgetService.class);
		tabTwitterIntent.setAction(WidgetClickActions.TabTwitter.toString());
		PendingIntent tabTwitterPendingIntent = PendingIntent.getService(
				applicationContext, 0, tabTwitterIntent, 0);
		updateViews.setOnClickPendingIntent(R.id.frmtabTwitter,
				tabTwitterPendingIntent);
		updateViews.setOnClickPendingIntent(R.id.imgOffTwitter,
				tabTwitterPendingIntent);

		Intent tabFacebookIntent = new Intent(applicationContext,
				BlingBoardWidgetService.class);
		tabFacebookIntent.setAction(WidgetClickActions.TabFacebook.toString());
		PendingIntent tabFacebookPendingIntent = PendingIntent.getService(
				applicationContext, 0, tabFacebookIntent, 0);
		updateViews.setOnClickPendingIntent(R.id.frmtabFacebook,
				tabFacebookPendingIntent);
		updateViews.setOnClickPendingIntent(R.id.imgOffFacebook,
				tabFacebookPendingIntent);

		Intent tabGmailIntent = new Intent(applicationContext,
				BlingBoardWidgetService.class);
		tabGmailIntent.setAction(WidgetClickActions.TabGmail.toString());
		PendingIntent tabGmailPendingIntent = PendingIntent.getService(
				applicationContext, 0, tabGmailIntent, 0);
		updateViews.setOnClickPendingIntent(R.id.frmtabGmail,
				tabGmailPendingIntent);
		updateViews.setOnClickPendingIntent(R.id.imgOffGmail,
				tabGmailPendingIntent);

		// setting next button pending intent
		Intent nextIntent = new Intent(applicationContext,
				BlingBoardWidgetService.class);
		nextIntent.setAction(WidgetClickActions.NextButton.toString());
		PendingIntent nextPendingIntent = PendingIntent.getService(
				applicationContext, 0, nextIntent, 0);
		// Next and previous are single buttons shared by all tabs. The click carries only the
		// action, not the tab it applies to.
		updateViews.setOnClickPendingIntent(R.id.btnNext, nextPendingIntent);

		// setting previous button pending intent
		Intent previousIntent = new Intent(applicationContext,
				BlingBoardWidgetService.class);
		previousIntent
				.setAction(WidgetClickActions.PreviousButton.toString());
		PendingIntent previousPendingIntent = PendingIntent.getService(
				applicationContext, 0, previousIntent, 0);
		updateViews.setOnClickPendingIntent(R.id.btnPrevious,
				previousPendingIntent);

		// setting clear button pending intent
		Intent clearButtonIntent = new Intent(applicationContext,
				BlingBoardWidgetService.class);
		clearButtonIntent.setAction(WidgetClickActions.ClearButton.toString());
		PendingIntent clearButtonPendingIntent = PendingIntent.getService(
				applicationContext, 0, clearButtonIntent, 0);
		// The global clear button has one action for all tabs, like next and previous.
		updateViews.setOnClickPendingIntent(R.id.btnGlobalClear,
				clearButtonPendingIntent);

		// setting reply button PendingIntent
		Intent replyMissedCallIntent = new Intent(applicationContext,
				ListViewsTabsPager.class);
		// Reply buttons open the ListViewsTabsPager activity with the source name as an extra.
		// Extras are ignored when PendingIntents are compared, so the source is also set as the
		// action. Without it the five reply intents would match, and with flags 0 all of them
		// would carry the first one's extra.
		replyMissedCallIntent.putExtra("KEY_INTENT_MESSAGE_SOURCE",
				BlingBoardAppSettings.MessageSource.MissedCalls.toString());
		replyMissedCallIntent
				.setAction(BlingBoardAppSettings.MessageSource.MissedCalls.toString());
		PendingIntent replyMissedCallPendingIntent = PendingIntent.getActivity(
				applicationContext, 0, replyMissedCallIntent, 0);
		updateViews.setOnClickPendingIntent(R.id.btnReplyCall,
				replyMissedCallPendingIntent);

		Intent replyIntentSMS = new Intent(applicationContext,
				ListViewsTabsPager.class);
		replyIntentSMS.putExtra("KEY_INTENT_MESSAGE_SOURCE",
				BlingBoardAppSettings.MessageSource.SMS.toString());
		replyIntentSMS
				.setAction(BlingBoardAppSettings.MessageSource.SMS.toString());
		PendingIntent replyPendingIntentSMS = PendingIntent.getActivity(
				applicationContext, 0, replyIntentSMS, 0);
		updateViews.setOnClickPendingIntent(R.id.btnReplySMS,
				replyPendingIntentSMS);

		Intent replyIntentGmail = new Intent(applicationContext,
				ListViewsTabsPager.class);
		replyIntentGmail.putExtra("KEY_INTENT_MESSAGE_SOURCE",
				BlingBoardAppSettings.MessageSource.Gmail.toString());
		replyIntentGmail.setAction(BlingBoardAppSettings.MessageSource.Gmail.toString());
		PendingIntent replyPendingIntentGmail = PendingIntent.getActivity(
				applicationContext, 0, replyIntentGmail, 0);
		updateViews.setOnClickPendingIntent(R.id.btnReplyGmail,
				replyPendingIntentGmail);

		Intent replyIntentFacebook = new Intent(applicationContext,
				ListViewsTabsPager.class);
		replyIntentFacebook.putExtra("KEY_INTENT_MESSAGE_SOURCE",
				BlingBoardAppSettings.MessageSource.Facebook.toString());
		replyIntentFacebook
				.setAction(BlingBoardAppSettings.MessageSource.Facebook.toString());
		PendingIntent replyPendingIntentFacebook = PendingIntent.getActivity(
				applicationContext, 0, replyIntentFacebook, 0);
		updateViews.setOnClickPendingIntent(R.id.btnReplyFacebook,
				replyPendingIntentFacebook);

		Intent replyIntentTwitter = new Intent(applicationContext,
				ListViewsTabsPager.class);
		replyIntentTwitter.putExtra("KEY_INTENT_MESSAGE_SOURCE",
				BlingBoardAppSettings.MessageSource.Twitter.toString());
		replyIntentTwitter
				.setAction(BlingBoardAppSettings.MessageSource.Twitter.toString());
		PendingIntent replyPendingIntentTwitter = PendingIntent.getActivity(
				applicationContext, 0, replyIntentTwitter, 0);
		updateViews.setOnClickPendingIntent(R.id.btnReplyTwitter,
				replyPendingIntentTwitter);

		Intent refreshButtonIntent = new Intent(applicationContext,
				BlingBoardWidgetService.class);
		// Refresh goes to the same service under its own action.
		refreshButtonIntent.setAction(WidgetClickActions.RefreshButton
				.toString());
		PendingIntent refreshButtonPendingIntent = PendingIntent.getService(
				applicationContext, 0, refreshButtonIntent, 0);
		updateViews.setOnClickPendingIntent(R.id.btnRefresh,
				refreshButtonPendingIntent);

		// setting Box click Pending Intent
		Intent boxClickIntent = new Intent(applicationContext,
				BlingBoardWidgetService.class);
		// One PendingIntent serves all ten boxes, with and without items, so a box click carries
		// no information about which box was pressed.
		boxClickIntent.setAction(WidgetClickActions.BoxClick.toString());
		PendingIntent boxClickPendingIntent = PendingIntent.getService(
				applicationContext, 0, boxClickIntent, 0);

		updateViews.setOnClickPendingIntent(R.id.boxMissedCalls,
				boxClickPendingIntent);
		updateViews.setOnClickPendingIntent(R.id.boxMissedCallsNoItems,
				boxClickPendingIntent);
		updateViews.setOnClickPendingIntent(R.id.boxSMS, boxClickPendingIntent);
		updateViews.setOnClickPendingIntent(R.id.boxSMSNoItems,
				boxClickPendingIntent);
		updateViews.setOnClickPendingIntent(R.id.boxGmail, boxClickPendingIntent);
		updateViews.setOnClickPendingIntent(R.id.boxGmailNoItems,
				boxClickPendingIntent);
		updateViews.setOnClickPendingIntent(R.id.boxFacebook,
				boxClickPendingIntent);
		updateViews.setOnClickPendingIntent(R.id.boxFacebookNoItems,
				boxClickPendingIntent);
		updateViews.setOnClickPendingIntent(R.id.boxTwitter,
				boxClickPendingIntent);
		updateViews.setOnClickPendingIntent(R.id.boxTwitterNoItems,
				boxClickPendingIntent);

		// setting profile image Click Pending Intent
		Intent profileImageClickIntent = new Intent(applicationContext,
				BlingBoardWidgetService.class);
		// One PendingIntent is shared by all five contact picture frames, in the same way as the
		// box clicks.
		profileImageClickIntent
				.setAction(WidgetClickActions.ProfilePictureClick.toString());
		PendingIntent profileImageClickPendingIntent = PendingIntent
				.getService(applicationContext, 0, profileImageClickIntent, 0);
		updateViews.setOnClickPendingIntent(R.id.frmMissedCallContactImage,
				profileImageClickPendingIntent);
		updateViews.setOnClickPendingIntent(R.id.frmSMSContactImage,
				profileImageClickPendingIntent);
		updateViews.setOnClickPendingIntent(R.id.frmGmailContactImage,
				profileImageClickPendingIntent);
		updateViews.setOnClickPendingIntent(R.id.frmFacebookContactImage,
				profileImageClickPendingIntent);
		updateViews.setOnClickPendingIntent(R.id.frmTwitterContactImage,
				profileImageClickPendingIntent);

		// setting clock pending intents
		Intent clockIntent = new Intent(applicationContext,
				BlingBoardWidgetService.class);
		clockIntent.setAction(WidgetClickActions.ClockClick.toString());
		PendingIntent clockPendingIntent = PendingIntent.getService(
				applicationContext, 0, clockIntent, 0);
		// The whole time area is a single click target with its own service action.
		updateViews.setOnClickPendingIntent(R.id.boxTime, clockPendingIntent);

		// setting settings pending intent
		Intent settingsIntent = new Intent(applicationContext,
				BlingBoardMain.class);
		// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from outside an activity context
		// such as a widget host.
		settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent settingsPendingIntent = PendingIntent.getActivity(
				applicationContext, 0, settingsIntent, 0);
		updateViews.setOnClickPendingIntent(R.id.btnWidgetGlobalSettings,
				settingsPendingIntent);

		return updateViews;
	}

	/**
	 * Rebuilds every tab when the widget is redrawn from cached data. For each source with items
	 * and a position other than -1, it fills the box, lets SwitchBox select it and deselects it
	 * again, so only its light and count remain. The item checks read the manager passed in, while
	 * SwitchBox and the final reset use the field's manager. At the end the tab that was visible
	 * is reopened.
	 */
	public RemoteViews populateWidgetFromCache(RemoteViews updatedViews,
			Context context, NotificationsManager notificationsManager,
			WidgetServiceStartingSource startingSource) {

		// info about current selected tab
		MessageSource tabWhichWasVisible = notificationsManager
				.getCurrentVisibleTab();

		// set its values
		if (notificationsManager.getSmsDetailsItems() != null
				&& notificationsManager.getSmsDetailsItems().size() > 0
				&& notificationsManager.getCurrentSMSItemPosition() != -1) {

			// The stored SMS position is used as an index as it is. The checks above only ensure
			// that the list is not empty and that the position is not -1.
			int index = notificationsManager.getCurrentSMSItemPosition();

			// Values are set directly here because SwitchBox fills a box only when the source
			// differs from the visible tab. When SMS was already visible, SwitchBox closes it or
			// keeps it without refilling it.
			SMSDetailItem smsItem = notificationsManager
					.getSmsDetailsItems().get(index);
			// first set SMS items
			updatedViews = setSMSValues(updatedViews, smsItem);
			// then switch boxes
			updatedViews = SwitchBox(MessageSource.SMS, updatedViews,
					startingSource);
			// and deselect this as selected tab
			updatedViews = deSelectTabSMS(updatedViews);
		}

		if (notificationsManager.getGmailFeedItems() != null
				&& notificationsManager.getGmailFeedItems().size() > 0
				&& notificationsManager.getCurrentGmailItemPosition() != -1) {

			int index = notificationsManager.getCurrentGmailItemPosition();

			// handles the case when the cached index is beyond the items
			// which are currently available
			if (index >= notificationsManager.getGmailFeedItems().size()) {
				notificationsManager.setCurrentGmailItemPosition(0);
				index = 0;
			}

			GmailFeedItem gmailFeedItem = notificationsManager
					.getGmailFeedItems().get(index);
			// first set Gmail items
			updatedViews = setGmailValues(updatedViews, gmailFeedItem);
			// then switch boxes
			updatedViews = SwitchBox(MessageSource.Gmail, updatedViews,
					startingSource);
			// and deselect this as selected tab
			updatedViews = deSelectTabGmail(updatedViews);
		}

		if (notificationsManager.getFacebookFeedItems() != null
				&& notificationsManager.getFacebookFeedItems().size() > 0
				&& notificationsManager.getCurrentFacebookItemPosition() != -1) {

			int index = notificationsManager.getCurrentFacebookItemPosition();

			// Same fill, switch and deselect sequence for Facebook, with the stored position used
			// as it is.
			FacebookFeedItem facebookFeedItem = notificationsManager
					.getFacebookFeedItems().get(index);
			// first set Facebook items
			updatedViews = setFacebookValues(updatedViews, facebookFeedItem);
			// then switch boxes
			updatedViews = SwitchBox(MessageSource.Facebook, updatedViews,
					startingSource);
			// and deselect this as selected tab
			updatedViews = deSelectTabFacebook(updatedViews);
		}

		if (notificationsManager.getMissedCallsDetailsItems() != null
				&& notificationsManager.getMissedCallsDetailsItems().size() > 0
				&& notificationsManager.getCurrentMissedCallItemPosition() != -1) {

			int index = notificationsManager.getCurrentMissedCallItemPosition();

			// Same sequence for missed calls. Each SwitchBox call here changes the visible tab, so
			// the order of these blocks decides which tab each later call compares against.
			MissedCallDetailItem missedCallItem = notificationsManager
					.getMissedCallsDetailsItems().get(index);
			// first set missed call items
			updatedViews = setMissedCallValues(updatedViews, missedCallItem);
			// then switch boxes
			updatedViews = SwitchBox(MessageSource.MissedCalls, updatedViews,
					startingSource);
			// and deselect this as selected tab
			updatedViews = deSelectTabMissedCalls(updatedViews);
		}

		if (notificationsManager.getTwitterFeedItems() != null
				&& notificationsManager.getTwitterFeedItems().size() > 0
				&& notificationsManager.getCurrentTwitterItemPosition() != -1) {

			int index = notificationsManager.getCurrentTwitterItemPosition();

			TwitterFeedItem twitterFeedItem = notificationsManager
					.getTwitterFeedItems().get(index);
			// Same sequence for Twitter, the last source replayed before the saved tab is
			// restored.
			updatedViews = setTwitterValues(updatedViews, twitterFeedItem);
			updatedViews = SwitchBox(MessageSource.Twitter, updatedViews,
					startingSource);
			updatedViews = deSelectTabTwitter(updatedViews);
		}

		// Clearing the visible tab first makes SwitchBox treat the saved tab as newly opened. It
		// is selected again with its footer, whatever the starting source.
		_notificationsManager.setCurrentVisibleTab(MessageSource.None);
		updatedViews = SwitchBox(tabWhichWasVisible, updatedViews,
				startingSource);
		// For None, SwitchBox's default branch has already hidden the footer, and this call does
		// it again.
		if (tabWhichWasVisible == MessageSource.None)
			updatedViews = hideFooter(updatedViews);

		return updatedViews;
	}
}
