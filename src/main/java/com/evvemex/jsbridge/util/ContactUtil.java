package com.evvemex.jsbridge.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads contacts from the phone's contacts provider.
 */
public class ContactUtil {

    public static final String NAME = "name";
    public static final String PHONE = "phone";
    /**
     * The columns that contact(Cursor) reads.
     */
    public static final String[] PROJECTION = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER};

    /**
     * The phone row a contact picker returned, as {name, phone}; null when the row is gone.
     */
    public static Map<String, Object> getContactByUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(uri, PROJECTION, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            return contact(cursor);
        }
    }

    /**
     * The current row of a cursor over PROJECTION as {name, phone}.
     */
    public static Map<String, Object> contact(Cursor cursor) {
        Map<String, Object> map = new HashMap<>();
        map.put(NAME, cursor.getString(0));
        map.put(PHONE, cursor.getString(1));
        return map;
    }
}
