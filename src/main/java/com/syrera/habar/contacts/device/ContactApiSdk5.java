/*
 * Reads the device address book through the ContactsContract provider, using the content resolver
 * held in the inherited mResolver field. Contact ids and display names come from the Contacts
 * table. Phone numbers, email addresses and given and family names come from the Data table
 * filtered by MIME type, and each is returned as a raw Cursor for the caller to walk and close.
 * The getColumn methods give the column names to look up in those cursors, and queryPhotoById
 * decodes one contact's photo.
 */
package com.syrera.habar.contacts.device;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import java.io.InputStream;

/**
 * Implementation of Contact API for SDK >= 5
 */
public class ContactApiSdk5 extends ContactApi {

    @Override
    public Cursor queryContacts() {
        // Every query needs mResolver set beforehand, and failing here gives a clear message
        // instead of a NullPointerException.
        if (mResolver == null) {
            throw new IllegalStateException("Content resolver has not been initialized");
        }
        // A null selection returns every contact, and the rows come sorted by display name in
        // ascending order.
        String selection = null;
        String[] selectionArgs = null;

        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = new String[] {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME
        };
        String sortBy = ContactsContract.Contacts.DISPLAY_NAME + " ASC";
        return mResolver.query(uri, projection, selection, selectionArgs, sortBy);
    }

    @Override
    public Cursor queryPhoneNumbers() {
        if (mResolver == null) {
            throw new IllegalStateException("Content resolver has not been initialized");
        }
        // The Data table mixes rows of many kinds, so matching MIMETYPE keeps only phone rows; a
        // contact with two numbers yields two rows that share one CONTACT_ID.
        String selection = ContactsContract.Data.MIMETYPE + " = ?";
        String[] selectionArgs = new String[] {
                CommonDataKinds.Phone.CONTENT_ITEM_TYPE
        };

        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[] {
                CommonDataKinds.Phone.CONTACT_ID,
                CommonDataKinds.Phone.NUMBER
        };
        // No sort order is given, so the provider decides the row order.
        return mResolver.query(uri, projection, selection, selectionArgs, null);
    }

    @Override
    public Cursor queryEmailAddresses() {
        if (mResolver == null) {
            throw new IllegalStateException("Content resolver has not been initialized");
        }
        String selection = ContactsContract.Data.MIMETYPE + " = ?";
        String[] selectionArgs = new String[] {
                CommonDataKinds.Email.CONTENT_ITEM_TYPE
        };

        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[] {
                CommonDataKinds.Email.CONTACT_ID,
                CommonDataKinds.Email.DATA
        };
        return mResolver.query(uri, projection, selection, selectionArgs, null);
    }

    @Override
    public Cursor queryStructuredNames() {
        if (mResolver == null) {
            throw new IllegalStateException("Content resolver has not been initialized");
        }
        String selection = ContactsContract.Data.MIMETYPE + " = ?";
        String[] selectionArgs = new String[] {
                CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
        };

        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[] {
                CommonDataKinds.StructuredName.CONTACT_ID,
                CommonDataKinds.StructuredName.GIVEN_NAME,
                CommonDataKinds.StructuredName.FAMILY_NAME
        };
        return mResolver.query(uri, projection, selection, selectionArgs, null);
    }

    @Override
    public Bitmap queryPhotoById(long id) {
        // For id 42 this builds the Contacts URI ending in /42, which the photo lookup takes.
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI , id);
        InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(
                mResolver, uri);
        // A null stream means the contact has no photo, so null is returned without decoding.
        if (inputStream == null) {
            return null;
        }
        return BitmapFactory.decodeStream(inputStream);
    }

    /**
     * Phone, Email and StructuredName share the same contact_id column, so this name fits all
     * three Data cursors.
     */
    @Override
    public String getColumnContactId() {
        return CommonDataKinds.Phone.CONTACT_ID;
    }

    @Override
    public String getColumnDisplayName() {
        return ContactsContract.Contacts.DISPLAY_NAME;
    }

    /**
     * Email.DATA is the generic data column that holds the address itself in email rows.
     */
    @Override
    public String getColumnEmailAddress() {
        return CommonDataKinds.Email.DATA;
    }

    @Override
    public String getColumnFamilyName() {
        return CommonDataKinds.StructuredName.FAMILY_NAME;
    }

    @Override
    public String getColumnGivenName() {
        return CommonDataKinds.StructuredName.GIVEN_NAME;
    }

    @Override
    public String getColumnId() {
        return ContactsContract.Contacts._ID;
    }

    @Override
    public String getColumnPhoneNumber() {
        return CommonDataKinds.Phone.NUMBER;
    }
}
