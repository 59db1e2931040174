/*
 * Reads the device contacts into lists of maps with "name" and "phone" keys. getContactInfo walks
 * all contact data rows grouped by raw contact, while loadPhoneContactData reads only phone rows,
 * one map per number. Both methods share the static list and contacter fields, and each call
 * replaces list with a new one, so a list already returned keeps its contents.
 */
package com.garrerex.androidworkweb.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class GetTelePhoneBook {
    private static ArrayList<HashMap<String, String>> list;
    private static HashMap<String, String> contacter;
    /**
     * The two index constants below are positions in this projection: 0 is the display name and 1
     * the number.
     */
    private static final String[] PHONES_PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Photo.PHOTO_ID,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID};
    private static final int PHONES_DISPLAY_NAME_INDEX = 0;
    private static final int PHONES_NUMBER_INDEX = 1;

    public static ArrayList<HashMap<String, String>> getContactInfo(Context mContext) throws Exception {
        list = new ArrayList<HashMap<String, String>>();
        Uri uri = ContactsContract.Data.CONTENT_URI;
        int oldrid = -1;
        ContentResolver resolver = mContext.getContentResolver();
        // Sorting by raw contact id puts all rows of one raw contact next to each other, which the
        // grouping below relies on.
        Cursor cursor = resolver.query(uri, null, null, null, ContactsContract.Data.RAW_CONTACT_ID);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                // A new map starts only when the raw id changes; e.g. rows with ids 5, 5, 7 give
                // two maps, and the first holds both rows of contact 5.
                if (oldrid != id) {
                    // 创建一个新的map存放联系人信息
                    contacter = new HashMap<String, String>();
                    list.add(contacter);
                    oldrid = id;
                }
                String lastname = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                String mobile = cursor
                        .getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                // Only a phone row holds the number in this column; other rows keep the phone.
                if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(
                        cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE)))) {
                    contacter.put("phone", mobile);
                }
                // Every row overwrites the name, so the map keeps the display name of the group's
                // last row.
                contacter.put("name", lastname);
            }

            cursor.close();
            return list;
        }

        // With no cursor this method returns null, whereas loadPhoneContactData returns an empty
        // list.
        return null;
    }

    public static ArrayList<HashMap<String, String>> loadPhoneContactData(Context context) {
        list = new ArrayList<HashMap<String, String>>();
        ContentResolver resolver = context.getContentResolver();
        Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PHONES_PROJECTION, null, null, null);
        if (phoneCursor != null) {
            while (phoneCursor.moveToNext()) {
                String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
                // Spaces are removed before the empty check, so a number made only of spaces is
                // skipped; e.g. "12 34" becomes "1234".
                phoneNumber = phoneNumber.replace(" ", "");
                if (TextUtils.isEmpty(phoneNumber)) {
                    continue;
                }
                String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
                // 把数据保存到map里面去
                contacter = new HashMap<String, String>();
                contacter.put("phone", phoneNumber);
                contacter.put("name", contactName);
                list.add(contacter);

            }// while
            phoneCursor.close();
        }
        return list;
    }
}
