/*
 * Looks up contacts by phone number through the ContactsContract PhoneLookup filter, and builds
 * contact and photo URIs from a contact id. The lookup methods swallow any exception and return a
 * sentinel: -1 for an id, null for a name or photo. The URI builders return null for -1, so a
 * failed id lookup passes straight through as a null URI.
 */
package com.pelnenix.blingboard.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;

public class ContactsHelper {
	
	
	public static long getContactIdFromNumber(Context context, String contactNumber) {
        // -1 means no match or a failed lookup, the same sentinel the URI builders test for.
        long id = -1;
        try {
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactNumber));
			Cursor c = context.getContentResolver().query(uri, new String[] {ContactsContract.Data._ID }, null, null, null);
			// Only the first row is read when several contacts share the number.
			if (c.moveToFirst()) {
			    id = c.getLong(c.getColumnIndex(ContactsContract.Data._ID));
			}      
			c.close();
        }
        catch( Exception e ) {
        	
        }
        return id;
	}
	
	public static String getContactNameByNumber(Context context, String contactNumber){
		
		String contactName = null;
		
		try{
			
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactNumber));
			Cursor c = context.getContentResolver().query(uri, new String[] { ContactsContract.Data.DISPLAY_NAME }, null, null, null);
			if (c.moveToFirst()) {
				// Stays null when no contact matches or the query throws.
				contactName = c.getString(c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
				
			}
			c.close();
        }
		catch( Exception e ) {
        	
        }
		
		return contactName;
	}
	
	public static Uri getContactPhotoUri(long contactId) {
		// Adds the photo directory under the contact's URI, giving a URI for that contact's photo.
		return contactId != -1 ? 
				Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
						ContactsContract.Contacts.Photo.CONTENT_DIRECTORY) : null;
	}
	
	public static Uri getContactUri(long contactId) {
		return contactId != -1 ? 
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId) : null;
	}
	
	public static Bitmap getContactPhoto(Context context, Uri contactUri) {
		try {
	        InputStream inputStream = ContactsContract.Contacts
	        	.openContactPhotoInputStream(context.getContentResolver(), contactUri);
	        // A null stream means the contact has no photo; the finally closes the stream even if
	        // decoding throws, and decodeStream itself may still return null.
	        if (inputStream != null) {
	            try {
	                return BitmapFactory.decodeStream(inputStream);
	            } finally {
	                inputStream.close();
	            }
	        }
		}
		catch(Exception e) {
			
		}
		return null;
	}

}
