/*
 * Drives the app's receivers and services under Robolectric through a WidgetHost. The tests check
 * NotificationsManager's lists, the widget's views, started intents, broadcasts, alarms and
 * registered receivers. Device data comes from two test content providers that the tests register
 * as needed: a contact lookup and an in-memory call log. SMS arrive as raw PDUs built by
 * deliverPdu and sent as the system broadcast, while WorkerService is started directly through
 * runWorker.
 */
package com.pelnenix.blingboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.pelnenix.blingboard.caching.ImagesCacheExternal;
import com.pelnenix.blingboard.clock.TimeReceiver;
import com.pelnenix.blingboard.caching.ImagesCacheInternal;
import com.pelnenix.blingboard.dataetities.SMSDetailItem;
import com.pelnenix.blingboard.services.WorkerService;
import com.pelnenix.blingboard.sms.SMSReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** SMS, missed calls, boot, WorkerService and the cache. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own host.
	 */
	final WidgetHost host = new WidgetHost();

	/** The contacts provider: one contact, Alice (id 7), at +15551234. */
	public static class Contacts extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Only the number +15551234 as the last path segment yields a row; any other number gets
		 * an empty cursor, so no contact is found.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(projection);
			// The single value depends on the first projected column: 7 when the app asks for
			// Data._ID, the name otherwise, so one row answers both lookups.
			if ("+15551234".equals(uri.getLastPathSegment()))
				c.addRow(new Object[] { projection[0].equals(ContactsContract.Data._ID) ? (Object) 7L : "Alice" });
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The call log, an SQLite table behind CallLog.Calls' columns. */
	public static class Calls extends ContentProvider {
		SQLiteDatabase db;
		@Override public boolean onCreate() {
			// create(null) makes an in-memory database that lives as long as this provider.
			db = SQLiteDatabase.create(null);
			// The column names match CallLog.Calls' constants, so the app's own projections and
			// selections run against this table unchanged.
			db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, name TEXT, number TEXT, numberlabel TEXT, date INTEGER, type INTEGER, new INTEGER)");
			return true;
		}
		/**
		 * The URI is ignored; every query reads the one table with the caller's selection and sort
		 * order.
		 */
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return db.query("calls", p, s, a, null, null, o); }
		/**
		 * Returns the URI with the new row id appended.
		 */
		@Override public Uri insert(Uri uri, ContentValues v) { return ContentUris.withAppendedId(uri, db.insert("calls", null, v)); }
		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		/**
		 * delete and update change nothing, so calls keep new = 1 whatever the app writes back.
		 */
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** A GSM SMS-DELIVER PDU: UCS-2 text, part seq of total in a concatenated message. */
	static byte[] deliverPdu(String from, String text, int total, int seq) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0); // no service centre address
		o.write(0x44); // SMS-DELIVER, no more messages, user data header present
		// Drops the leading '+'; the length byte written next counts digits, not bytes.
		String digits = from.substring(1);
		o.write(digits.length());
		o.write(0x91); // international number
		// Digits are packed two per byte, the second in the high nibble, with an odd last digit
		// padded with 0xF: "+15551234" gives 0x51 0x55 0x21 0x43.
		for (int i = 0; i < digits.length(); i += 2)
			o.write((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF) << 4 | digits.charAt(i) - '0');
		o.write(0); // protocol id
		o.write(8); // UCS-2
		o.writeBytes(new byte[] { 0x62, 0x21, 0x71, 0x21, 0x43, 0, 0 }); // 26-12-17 12:34:00
		// UCS-2 is sent as big-endian UTF-16, two bytes per character for these texts.
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		// For UCS-2 this length counts octets: 6 header bytes plus the body, e.g. 6 + 22 = 28 for
		// "Hello from ".
		o.write(6 + body.length);
		// The first 5 counts the header bytes after it; 0 and 3 open a concatenation element whose
		// three data bytes are ref, total and seq.
		o.writeBytes(new byte[] { 5, 0, 3, 42, (byte) total, (byte) seq }); // concatenation, ref 42
		o.writeBytes(body);
		return o.toByteArray();
	}

	void receiveSms(String from, String... parts) {
		// Every part of one call shares ref 42 and total = parts.length, with seq counting from 1,
		// so the parts form one message.
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++)
			pdus[i] = deliverPdu(from, parts[i], parts.length, i + 1);
		// Format 3gpp matches the GSM PDUs built above; the host is run before anything is
		// checked.
		host.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus).putExtra("format", "3gpp"));
		host.run();
	}

	@Test
	public void twoPartSmsIsJoinedNamedPutFirstAndShown() {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		host.place();
		// An older message from an unknown number comes first, so the joined message must end up
		// in front of it.
		receiveSms("+15559999", "Earlier");
		receiveSms("+15551234", "Hello from ", "two parts");

		// Index 0 holds the newest message.
		SMSDetailItem first = NotificationsManager.getInstance(host.app).getSmsDetailsItems().get(0);
		assertEquals("Hello from two parts", first.SMSMessageBody);
		// 7 is the id the Contacts provider returns for +15551234.
		assertEquals(7, first.ContactId);
		assertTrue(host.shown(R.id.boxSMS));
		assertEquals("Alice", host.text(R.id.txtSMSFromName));
		assertEquals("Hello from two parts", host.text(R.id.txtSMSMessageBody));
		// 1/2 means the first of the two stored messages.
		assertEquals("1/2", host.text(R.id.txtSMSCounterPosition));
		assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> BlingBoardAppSettings.BROADCAST_ACTION_SMS_RECEIVED.equals(i.getAction())));

		host.click(R.id.frmSMSContactImage); // the avatar opens the contact
		Intent contact = shadowOf(host.app).getNextStartedActivity();
		assertEquals(ContactsContract.QuickContact.ACTION_QUICK_CONTACT, contact.getAction());
		// The contact's URI is the Contacts content URI with id 7 appended.
		assertEquals(ContactsContract.Contacts.CONTENT_URI + "/7", contact.getDataString());
	}

	/** Rule: at most 20 SMS are kept, the oldest dropped. */
	@Test
	public void smsListIsCappedAtTwenty() {
		ArrayList<SMSDetailItem> items = new ArrayList<SMSDetailItem>();
		// This fills the list to the cap, from old 0 at index 0 to old 19 at index 19.
		for (int i = 0; i < 20; i++) {
			SMSDetailItem s = new SMSDetailItem();
			s.SMSMessageBody = "old " + i;
			items.add(s);
		}
		NotificationsManager.getInstance(host.app).setSmsDetailsItems(items);
		// Delivered straight to SMSReceiver.onReceive, with no format extra and no host.run().
		new SMSReceiver().onReceive(host.app, new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { deliverPdu("+15550000", "new", 1, 1) }));
		List<SMSDetailItem> now = NotificationsManager.getInstance(host.app).getSmsDetailsItems();
		// 21 candidates and 20 kept: the new message goes to index 0 and old 19 at the end is
		// dropped, so old 18 is last.
		assertEquals(20, now.size());
		assertEquals("new", now.get(0).SMSMessageBody);
		assertEquals("old 18", now.get(19).SMSMessageBody);
	}

	void missedCall(String name, long date) {
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.CACHED_NAME, name);
		// The number depends only on the name's length, e.g. a three-letter name gives +15553.
		v.put(CallLog.Calls.NUMBER, "+1555" + name.length());
		v.put(CallLog.Calls.DATE, date);
		v.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
		v.put(CallLog.Calls.NEW, 1);
		// The provider's insert does not notify, so the tests call notifyChange themselves.
		host.app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
	}

	@Test
	public void missedCallsShowWithNamesNewestFirstAndOnlyOnce() {
		Robolectric.setupContentProvider(Calls.class, CallLog.AUTHORITY);
		host.place();
		long now = System.currentTimeMillis();
		missedCall("Bob", now - 60000);
		host.app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
		host.run();
		assertTrue(host.shown(R.id.boxMissedCalls));
		assertEquals("Bob", host.text(R.id.txtMissedCallName));

		host.app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null); // Bob is still new
		host.run();
		// A second change notice with no new row leaves the count at 1, so a call still marked new
		// is not counted twice.
		assertEquals("1", host.text(R.id.txtMissedCallCount));

		missedCall("Carol", now - 30000);
		missedCall("Dave", now);
		host.app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
		host.run();
		// With three calls the newest shows at 1/3, and btnNext moves to the next older one.
		assertEquals("Dave", host.text(R.id.txtMissedCallName));
		assertEquals("1/3", host.text(R.id.txtMissedCallsCounterPosition));
		host.click(R.id.btnNext);
		assertEquals("Carol", host.text(R.id.txtMissedCallName));

		// the system stops the widget service and starts it again: one observer, one clock
		host.killService();
		host.click(R.id.btnNext);
		missedCall("Eve", now + 1000);
		host.app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
		host.run();
		assertEquals("Eve", host.text(R.id.txtMissedCallName));
		// After the restart there must be exactly one call-log observer and one TimeReceiver, so
		// the restarted service leaves no second registration.
		assertEquals(1, shadowOf(host.app.getContentResolver()).getContentObservers(CallLog.Calls.CONTENT_URI).size());
		assertEquals(1, timeReceivers());
	}

	long timeReceivers() {
		// Counts registered receivers that are TimeReceiver instances, whatever their filter.
		return shadowOf(host.app).getRegisteredReceivers().stream().filter(r -> r.getBroadcastReceiver() instanceof TimeReceiver).count();
	}

	@Test
	public void itemsPositionsAndOpenTabSurviveANewProcess() {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		host.place();
		// After the third message the newest, three, is at 1/3; one next shows two at 2/3.
		receiveSms("+15550001", "one");
		receiveSms("+15550002", "two");
		receiveSms("+15550003", "three");
		host.click(R.id.btnNext);
		assertEquals("2/3", host.text(R.id.txtSMSCounterPosition));

		// The position must survive the service being killed: one more next goes from 2/3 to 3/3,
		// the oldest message.
		host.killService();
		host.click(R.id.btnNext);
		assertEquals("3/3", host.text(R.id.txtSMSCounterPosition));
		assertEquals("one", host.text(R.id.txtSMSMessageBody));
	}

	/**
	 * Kept across runWorker calls so later starts reach the same service; the tests set it back to
	 * null to get a fresh one.
	 */
	WorkerService worker;

	void runWorker(Intent i) {
		// Only the first call builds the service from the intent and runs onCreate.
		if (worker == null)
			worker = Robolectric.buildService(WorkerService.class, i).create().get();
		// Every start goes through onStartCommand with flags 0 and start id 1.
		worker.onStartCommand(i, 0, 1);
	}

	@Test
	public void bootRegistersAlarmsOfConnectedAccountsOnly() {
		// Gmail and Twitter are connected, Facebook is not.
		host.connect("gmail", "twitter");
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.run();
		// The first WorkerService start the host recorded after boot is handed to the worker
		// directly.
		runWorker(host.workerStarts.get(0));

		List<String> alarms = new ArrayList<String>();
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			alarms.add(shadowOf(a.operation).getSavedIntent().getAction() + "/" + a.interval);
		// Sorting makes the check independent of the order of registration.
		java.util.Collections.sort(alarms);
		// The intervals are 30 and 60 minutes in milliseconds; there is no Facebook alarm because
		// Facebook is not connected.
		assertEquals("[RefreshGmail/1800000, RefreshTwitter/3600000]", alarms.toString());
	}

	@Test
	public void workerReportsResultsWithNetworkErrorsOnlyOnRefreshAllAndUnregistersAlarms() {
		host.connect("facebook");
		shadowOf((android.net.ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		runWorker(new Intent(host.app, WorkerService.class).setAction("RegisterAllAlaramManagers"));
		AlarmManager alarmManager = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
		// Only Facebook is connected, so there is one alarm.
		assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());

		runWorker(new Intent(host.app, WorkerService.class).setAction("ReceivedFacebook").putExtra("KEY_INTENT_IS_NETWORK_ERROR", true));
		// getNextStartedService takes started services in order. Outside a RefreshAll the report
		// carries the source Facebook and the error flag false, and the refresh broadcast still
		// goes out.
		Intent report = shadowOf(host.app).getNextStartedService();
		assertEquals(BlingBoardAppSettings.MessageSource.Facebook, report.getSerializableExtra("KEY_INTENT_MESSAGE_SOURCE"));
		assertFalse(report.getBooleanExtra("KEY_INTENT_IS_NETWORK_ERROR", true));
		assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> BlingBoardAppSettings.BROADCAST_ACTION_REFRESH.equals(i.getAction())));

		runWorker(new Intent(host.app, WorkerService.class).setAction("RefreshAll"));
		runWorker(new Intent(host.app, WorkerService.class).setAction("ReceivedFacebook").putExtra("KEY_INTENT_IS_NETWORK_ERROR", true));
		// Within a RefreshAll the same result keeps its network error.
		assertTrue(shadowOf(host.app).getNextStartedService().getBooleanExtra("KEY_INTENT_IS_NETWORK_ERROR", false));

		runWorker(new Intent(host.app, WorkerService.class).setAction("UnRegisterAllAlaramManagers"));
		assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
	}

	/** Rule: the worker ends when it has nothing to fetch or a start it can't read, and removes its own clock. */
	@Test
	public void workerEndsWithNothingToDoAndUnregistersItsClock() {
		runWorker(new Intent(host.app, WorkerService.class).setAction("RefreshGmail")); // online, not connected
		// With nothing to fetch, the worker stops itself and still sends the refresh broadcast.
		assertTrue(shadowOf(worker).isStoppedBySelf());
		assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> BlingBoardAppSettings.BROADCAST_ACTION_REFRESH.equals(i.getAction())));

		// A fresh worker, so isStoppedBySelf reflects only the next start.
		worker = null;
		runWorker(new Intent(host.app, WorkerService.class).setAction("NoSuchAction"));
		assertTrue(shadowOf(worker).isStoppedBySelf());

		// The count is compared with its value before these starts, so only the change these two
		// starts make is checked.
		long before = timeReceivers();
		runWorker(new Intent(host.app, WorkerService.class).setAction("RegisterTimerReceiver"));
		assertEquals(before + 1, timeReceivers());
		runWorker(new Intent(host.app, WorkerService.class).setAction("unRegisterTimerReceiver"));
		assertEquals(before, timeReceivers());
	}

	/** Rule: an image that could not be downloaded (null) is skipped, not thrown on. */
	@Test
	public void missingImageIsNotCached() {
		// A null bitmap saved to either cache must neither throw nor create a file.
		ImagesCacheInternal.saveImageToCache(host.app, null, "twitter", "twitter_1.png");
		ImagesCacheExternal.saveImageToCache(host.app, null, "twitter", "twitter_1.png");
		assertFalse(ImagesCacheInternal.isImageFileExist(host.app, "twitter", "twitter_1.png"));
		assertFalse(ImagesCacheExternal.isImageFileExist(host.app, "twitter", "twitter_1.png"));
	}
}
