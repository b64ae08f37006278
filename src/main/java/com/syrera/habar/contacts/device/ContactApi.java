package com.syrera.habar.contacts.device;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

/**
 * Reads the device address book. The queries and column names depend on the platform's
 * contacts API; initContentResolver must be called before any query.
 */
public abstract class ContactApi {

    public static final ContactApi instance = new ContactApiSdk5();

    protected Context mContext;
    protected ContentResolver mResolver;

    public void initContext(Context context) {
        mContext = context;
    }

    public void initContentResolver(ContentResolver resolver) {
        mResolver = resolver;
    }

    public abstract Cursor queryContacts();

    public abstract Cursor queryPhoneNumbers();

    public abstract Cursor queryEmailAddresses();

    public abstract Cursor queryStructuredNames();

    public abstract Bitmap queryPhotoById(long id);

    public abstract String getColumnContactId();

    public abstract String getColumnDisplayName();

    public abstract String getColumnEmailAddress();

    public abstract String getColumnFamilyName();

    public abstract String getColumnGivenName();

    public abstract String getColumnId();

    public abstract String getColumnPhoneNumber();

    /**
     * The name the address book shows for the number; the number itself when no contact has it.
     */
    public String getContactDisplayNameByNumber(String number) {
        if (number == null) {
            return "";
        }
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = mResolver.query(uri, new String[]{PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return number;
    }
}
