/*
 * Reads the device contacts through ContentResolver queries on ContactsContract. It builds maps
 * from phone numbers and lowercased emails to raw contact ids, and it resolves display names from
 * a raw contact id, an email identity, a phone number or an app account SOURCE_ID. Name lookups
 * follow two steps: first find a contact id, then query Contacts for the name. Methods that return
 * a Cursor leave closing it to the caller, while the others close every cursor they open.
 */
package com.pritatix.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.ContactsContract;

import com.pritatix.model.Phone;

import java.util.Locale;

public class ContactUtils {

  /**
   * Collects every phone row of one contact id as a Phone entry holding a type label and a number
   * sanitized with the device country code.
   */
  private static Phone.List getPhoneNumbers(Context context, ContentResolver cr, String id) {
    Phone.List phones = new Phone.List();
    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
    while (pCur.moveToNext()) {
      // getTypeLabel turns the numeric TYPE into a localized label; "" is the label used for
      // custom types.
      String type = (String)ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(),
          pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)), "");
      String number = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
      // Now we have phone number and its type in loop
      phones.add(new Phone(type, PhoneUtils.sanitize(number, PhoneUtils.getCountryCode(context))));
    }
    pCur.close();
    return phones;
  }

  /**
   * Maps each phone number string, as stored, to the RAW_CONTACT_ID of its row; a null cursor
   * gives an empty map.
   */
  public static TwoWayMap<String, String> getAllPhoneNumbers(Context context) {
    TwoWayMap<String, String> contactsMap = new TwoWayMap<String, String>();
    Cursor phones = context.getContentResolver().query(
      ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
      new String[] { ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER },
      null, null, null);
    if (phones != null) {
      while (phones.moveToNext()) {
        String id = phones.getString(0);
        String phone = phones.getString(1);
        // Keys are raw numbers, not sanitized, so callers must compare against numbers in the same
        // format.
        contactsMap.put(phone, id);
      }
      phones.close();
    }
    return contactsMap;
  }

  public static TwoWayMap<String, String> getAllEmails(Context context) {
    TwoWayMap<String, String> contactsMap = new TwoWayMap<String, String>();
    Cursor emails = context.getContentResolver().query(
      ContactsContract.CommonDataKinds.Email.CONTENT_URI,
      new String[] { ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Email.ADDRESS },
      null, null, null);
    if (emails != null) {
      while (emails.moveToNext()) {
        // Skips rows where the id or the address is null.
        if (!emails.isNull(1) && !emails.isNull(0)) {
          String id = emails.getString(0);
          // Lowercases with the default locale so that emails differing only in case map to one
          // key.
          String email = emails.getString(1).toLowerCase(Locale.getDefault());
          contactsMap.put(email, id);
        }
      }
      emails.close();
    }
    return contactsMap;
  }

  /**
   * rawContactId is a raw contact _ID. It is resolved to its CONTACT_ID, which is used to query the
   * primary and alternative display names. Returns null when no raw
   * contact matches. Otherwise the cursor is on its first row, and the caller must close it.
   */
  public static Cursor getContactName(Context context, String rawContactId) {
    ContentResolver cr = context.getContentResolver();
    Cursor rawContacts = cr.query(ContactsContract.RawContacts.CONTENT_URI,
        new String[] { ContactsContract.RawContacts.CONTACT_ID }, ContactsContract.RawContacts._ID + "=?",
          new String[] { rawContactId }, null);
    String contactId = null;
    if (rawContacts != null) {
			if (rawContacts.moveToFirst())
				contactId = rawContacts.getString(0);
			rawContacts.close();
		}
    Cursor c = null;
    if (contactId != null) {
      c = cr.query(ContactsContract.Contacts.CONTENT_URI,
        new String[]{
          (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME),
          ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE
        },
        ContactsContract.Contacts._ID + "=?",
        new String[]{contactId},
        null
      );
      c.moveToFirst();
    }
    return c;
  }

  /**
   * Returns the display name of the first contact whose Identity row matches email, or null when
   * none matches.
   */
  public static String getContactNameFromEmail(ContentResolver cr, String email) {
    // Replaces null with "-" so the selection argument is never null.
    if (email == null) email = "-";
    Cursor rawContacts = cr.query(ContactsContract.Data.CONTENT_URI,
      new String[] { ContactsContract.CommonDataKinds.Identity.CONTACT_ID },
      ContactsContract.CommonDataKinds.Identity.IDENTITY + "=?",
      new String[] { email }, null);
    String contactId = null;
    if (rawContacts != null) {
      if (rawContacts.moveToFirst()) {
        contactId = rawContacts.getString(0);
      }
      rawContacts.close();
    }
    Cursor cursor = null;
    String contactName = null;
    if (contactId != null) {
      cursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
        new String[]{
          (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME)
        },
        ContactsContract.Contacts._ID + "=?",
        new String[] { contactId }, null);
      cursor.moveToFirst();
      contactName = cursor.getString(0);
      cursor.close();
    }
    return contactName;
  }

  /**
   * Returns the display name of the first PhoneLookup match for phone with a leading "+", or null
   * when nothing matches.
   */
  public static String getContactNameFromPhone(ContentResolver cr, String phone) {
    if (phone == null) phone = "-";
    // Example: phone "123" is looked up as the encoded "+123"; callers pass numbers without the
    // plus sign.
    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
      Uri.encode("+" + phone));
    Cursor rawContacts = cr.query(uri,
      new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
    String contactName = null;
    if (rawContacts != null) {
      if (rawContacts.moveToFirst())
        contactName = rawContacts.getString(0);
      rawContacts.close();
    }
    return contactName;
  }

  /**
   * Display name from structured-name rows of accounts of type com.pritatix.account whose SOURCE_ID
   * equals userId. Falls back to defaultName when userId is null or nothing matches.
   */
  public static String getContactName(ContentResolver cr, String userId, String defaultName) {
    if (userId != null) {
      final String[] PROJECTION = {
        ContactsContract.Data.DISPLAY_NAME
      };
      // Account type and mimetype are literal parts of the selection, and only userId is bound
      // through the "?" argument.
      final String SELECTION = ContactsContract.RawContacts.ACCOUNT_TYPE + "='com.pritatix.account' AND " +
        ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
        + "'" + " AND " + ContactsContract.RawContacts.SOURCE_ID + "=?";
      Cursor rawContacts = cr.query(ContactsContract.Data.CONTENT_URI,
        PROJECTION, SELECTION, new String[] { userId }, null);
      String contactName = null;
      if (rawContacts != null) {
        if (rawContacts.moveToFirst())
          contactName = rawContacts.getString(0);
        rawContacts.close();
      }
      return contactName != null ? contactName : defaultName;
    }
    return defaultName;
  }

  /**
   * Returns the PhoneLookup cursor of contact _IDs for "+" followed by phone; a null phone becomes
   * "-", and the caller must close the cursor.
   */
  public static Cursor getContactFromPhone(ContentResolver cr, String phone) {
    if (phone == null) phone = "-";
    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
      Uri.encode("+" + phone));
    return cr.query(uri, new String[]{ BaseColumns._ID },
      null, null, null);
  }

  /**
   * Returns a cursor of CONTACT_ID values for contacts whose email matches the encoded address;
   * the caller must close it.
   */
  public static Cursor getContactFromEmail(ContentResolver cr, String email) {
    Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,
      Uri.encode(email));
    return cr.query(uri,
      new String[]{ ContactsContract.CommonDataKinds.Email.CONTACT_ID }, null, null, null);
  }

}
