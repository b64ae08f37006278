/*
 * Builds an in-memory copy of the address book from four ContactApi queries. Phone numbers and
 * email addresses are grouped into lists by contact id, and structured names are mapped by contact
 * id. Each row of the contacts query then becomes an Entry, joined with those maps through its id.
 * Iteration yields the entries in the order the contacts cursor returned them.
 */
package com.syrera.habar.contacts.device;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A snapshot of the address book: one entry per contact with its names, phone numbers and email
 * addresses.
 */
public class ContactList implements Iterable<ContactList.Entry> {

    /**
     * The phone numbers of each contact, by contact id.
     */
    public final Map<Long, List<String>> mPhoneMap;

    private final List<Entry> mContacts = new ArrayList<>();

    public ContactList(ContactApi api) {
        mPhoneMap = readValues(api.queryPhoneNumbers(), api.getColumnContactId(), api.getColumnPhoneNumber());
        Map<Long, List<String>> emails = readValues(api.queryEmailAddresses(), api.getColumnContactId(), api.getColumnEmailAddress());
        Map<Long, StructuredName> names = new HashMap<>();
        try (Cursor cursor = api.queryStructuredNames()) {
            // A null cursor reads as no rows, and try-with-resources closes each cursor even if
            // reading throws.
            while (cursor != null && cursor.moveToNext()) {
                // If a contact has several structured-name rows, the last one read wins, because
                // put replaces the earlier value.
                names.put(cursor.getLong(cursor.getColumnIndex(api.getColumnContactId())), new StructuredName(
                        cursor.getString(cursor.getColumnIndex(api.getColumnGivenName())),
                        cursor.getString(cursor.getColumnIndex(api.getColumnFamilyName()))));
            }
        }
        try (Cursor cursor = api.queryContacts()) {
            while (cursor != null && cursor.moveToNext()) {
                // The contacts query's own id column (getColumnId) is what gets matched against
                // the contact-id column of the other three queries.
                long id = cursor.getLong(cursor.getColumnIndex(api.getColumnId()));
                mContacts.add(new Entry(id, cursor.getString(cursor.getColumnIndex(api.getColumnDisplayName())),
                        names.get(id), mPhoneMap.get(id), emails.get(id)));
            }
        }
    }

    /**
     * Groups value rows by id and keeps cursor order within each group. For example, rows (7,a),
     * (7,b), (9,c) give {7=[a,b], 9=[c]}. It also closes the cursor it is given.
     */
    private static Map<Long, List<String>> readValues(Cursor query, String idColumn, String valueColumn) {
        Map<Long, List<String>> values = new HashMap<>();
        try (Cursor cursor = query) {
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex(idColumn));
                List<String> list = values.get(id);
                if (list == null) {
                    list = new ArrayList<>();
                    values.put(id, list);
                }
                list.add(cursor.getString(cursor.getColumnIndex(valueColumn)));
            }
        }
        return values;
    }

    @Override
    public Iterator<Entry> iterator() {
        return mContacts.iterator();
    }

    public static class Entry {
        public final long id;
        public final String displayName;
        /**
         * Null when the contact has no structured name; the lists are null when it has no entry.
         */
        public final StructuredName structuredName;
        public final List<String> phoneNumbers;
        public final List<String> emailAddresses;

        Entry(long id, String displayName, StructuredName structuredName, List<String> phoneNumbers, List<String> emailAddresses) {
            this.id = id;
            this.displayName = displayName;
            this.structuredName = structuredName;
            this.phoneNumbers = phoneNumbers;
            this.emailAddresses = emailAddresses;
        }
    }

    public static class StructuredName {
        public final String givenName;
        public final String familyName;

        StructuredName(String givenName, String familyName) {
            this.givenName = givenName;
            this.familyName = familyName;
        }
    }
}
