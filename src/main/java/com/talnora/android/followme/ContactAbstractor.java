/*
 * Wraps the Contacts provider for three jobs. A pick intent yields a contact URI. loadContact
 * resolves that URI to the contact's id and name, then reads one data row each for e-mail, phone
 * and organization through readData. saveContact turns a ContactInfo into one batch of provider
 * operations, a raw contact followed by its data rows, and applies it in a single call. The
 * singleton itself holds no state.
 */
package com.talnora.android.followme;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;

/**
 * Access to the device address book: pick a contact, read one, and add a new one.
 */
public class ContactAbstractor {

	private static ContactAbstractor instance;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized ContactAbstractor getInstance() {
		if (instance == null) {
			instance = new ContactAbstractor();
		}
		return instance;
	}

	/**
	 * The picker returns a contacts URI (".../contacts/<id>") as the result data.
	 */
	public Intent getPickContactIntent() {
		return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	}

	/**
	 * Reads the display name and the first e-mail address, phone number and organization of the
	 * contact. Values the contact lacks stay null.
	 */
	public ContactInfo loadContact(ContentResolver cr, Uri contactUri) {
		ContactInfo info = new ContactInfo();
		String contactId = null;
		// The query may return null when the provider is unavailable, and then the ContactInfo
		// comes back with every field null.
		Cursor c = cr.query(contactUri, new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					contactId = c.getString(0);
					info.setDisplayName(c.getString(1));
				}
			} finally {
				c.close();
			}
		}
		// Data rows are read only once the id is known; an unknown URI leaves the returned object
		// empty.
		if (contactId != null) {
			String[] email = readData(cr, contactId, Email.CONTENT_ITEM_TYPE, Email.ADDRESS);
			String[] phone = readData(cr, contactId, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER);
			// Both organization columns are read from the same row, so company and title always
			// come from one organization entry.
			String[] organization = readData(cr, contactId, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, Organization.TITLE);
			if (email != null) info.setEmailAddress(email[0]);
			if (phone != null) info.setPhoneNumber(phone[0]);
			if (organization != null) {
				info.company = organization[0];
				info.title = organization[1];
			}
		}
		return info;
	}

	private static String[] readData(ContentResolver cr, String contactId, String mimeType, String... columns) {
		// No sort order is given, so which row counts as first is up to the provider when a
		// contact has, say, two e-mail addresses.
		Cursor c = cr.query(Data.CONTENT_URI, columns, Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
				new String[] { contactId, mimeType }, null);
		if (c == null) {
			return null;
		}
		try {
			// No matching row returns null and the caller leaves the field unset. A matched row
			// can still hold null column values.
			if (!c.moveToFirst()) {
				return null;
			}
			String[] values = new String[columns.length];
			for (int i = 0; i < columns.length; i++) {
				values[i] = c.getString(i);
			}
			return values;
		} finally {
			c.close();
		}
	}

	/**
	 * Adds the contact as a new raw contact on the device. Empty values and the text "null" are
	 * left out.
	 */
	public void saveContact(Context ctx, ContactInfo info) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// A null account type and name make a raw contact that belongs to no account on the
		// device.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null)
				.build());
		// Each addData row back-references operation 0, so this raw contact insert must stay first
		// in ops.
		addData(ops, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, info.getDisplayName());
		addData(ops, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, info.getPhoneNumber(), Phone.TYPE, Phone.TYPE_WORK);
		addData(ops, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, info.getEmailAddress(), Email.TYPE, Email.TYPE_WORK);
		addData(ops, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, info.getCompany(), Organization.TITLE, info.getTitle(),
				Organization.TYPE, Organization.TYPE_WORK);
		try {
			// The batch is applied in one call. A failure is logged and reported silently, and the
			// caller is not told whether the contact was saved.
			ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			e.printStackTrace();
			FMApplication.handleSilentException(e);
		}
	}

	/**
	 * Adds one data row from column/value pairs. The row is skipped when none of its String values
	 * is usable.
	 */
	private static void addData(ArrayList<ContentProviderOperation> ops, String mimeType, Object... columnsAndValues) {
		// The back-reference fills RAW_CONTACT_ID with the id produced by operation 0 when the
		// batch runs.
		ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, mimeType);
		boolean hasValue = false;
		// columnsAndValues alternates column name and value, so it must have an even length: even
		// indexes are names and odd indexes are values.
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			Object value = columnsAndValues[i + 1];
			// Non-String values such as the TYPE constants are added but do not set hasValue. For
			// example, a phone number of "  " plus Phone.TYPE_WORK skips the number, leaves
			// hasValue false and drops the whole phone row.
			if (value instanceof String) {
				String text = (String) value;
				// Example: organization with company "" and title "Manager" skips the company,
				// keeps the title and type, and adds the row.
				if (text.trim().length() == 0 || "null".equals(text)) {
					continue;
				}
				hasValue = true;
			} else if (value == null) {
				continue;
			}
			b.withValue((String) columnsAndValues[i], value);
		}
		if (hasValue) {
			ops.add(b.build());
		}
	}
}
