/*
 * Reads every phone entry's display name and number from the contacts provider, then sorts the
 * list with Collections.sort, which uses Contact's own ordering.
 */
package com.lorvetec.common.view.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 读取手机通讯录（需要 READ_CONTACTS 权限），按拼音首字母排序
 */
public class ContactProvider {

    public static ArrayList<Contact> queryContacts(Context context) {
        ArrayList<Contact> contacts = new ArrayList<>();
        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, null, null, null);
        // A null cursor yields an empty list instead of an error.
        if (cursor == null) {
            return contacts;
        }
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                String number = cursor.getString(1);
                // An entry without a name uses its number as the name, and entries with neither
                // are dropped. A contact with several numbers appears once per number, since the
                // phone table has one row per number.
                if (TextUtils.isEmpty(name)) {
                    name = number;
                }
                if (!TextUtils.isEmpty(name)) {
                    contacts.add(new Contact(name, number));
                }
            }
        } finally {
            // Closed in finally, so the cursor is released even if reading throws.
            cursor.close();
        }
        Collections.sort(contacts);
        return contacts;
    }
}
