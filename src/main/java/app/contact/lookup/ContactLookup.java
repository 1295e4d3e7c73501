/*
 * Reads phone rows from the Android contacts provider and turns each into an Item keyed by contact
 * id and normalized number. queryContacts is the one query path. findContact resolves a number to
 * a contact id through the phone lookup URI, then reuses queryContacts for that id.
 * fillContactDetails gathers the ids of a range of a list into one detailed query and copies the
 * results onto the existing items. Photos need an extra query per row, so they are read only when
 * details are asked for.
 */
package app.contact.lookup;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.message.Item;
import app.query.Filter;
import app.settings.AppState;
import app.util.AppUtils;

/**
 * Reads phone contacts from the system contacts provider. Each Item is one phone number of a
 * contact: contactId, normalizedNumber, version (the raw contact version) and, once details are
 * loaded, phoneNumber (the number as stored), title (the name) and photo.
 */
public class ContactLookup {

    /**
     * Without withDetails only ids, normalized numbers and versions are read; with withDetails the
     * details too. includeIds, when set, limits the result to those contacts.
     */
    public static Collection<Item> queryContacts(final Filter filter) {
        final ContentResolver resolver = AppState.getAppContext().getContentResolver();
        final List<Item> items = new ArrayList<>();
        String selection = null;
        String[] selectionArgs = null;
        // A null includeIds adds no selection, so every phone row of every contact is read.
        if (filter.includeIds != null) {
            // One placeholder per id, with the ids bound as strings. For ids [7, 9] the selection
            // becomes "CONTACT_ID IN (?,?)" with args {"7", "9"}.
            final StringBuilder marks = new StringBuilder();
            selectionArgs = new String[filter.includeIds.size()];
            for (int i = 0; i < selectionArgs.length; i++) {
                marks.append(i == 0 ? "?" : ",?");
                selectionArgs[i] = String.valueOf(filter.includeIds.get(i));
            }
            selection = Phone.CONTACT_ID + " IN (" + marks + ")";
        }
        // The projection order fixes the indexes read below: 0 contact id, 1 number, 2 raw contact
        // version, 3 display name. Rows come back sorted by display name, which is also the order
        // of the returned items.
        final Cursor cursor = resolver.query(Phone.CONTENT_URI,
                new String[] { Phone.CONTACT_ID, Phone.NUMBER, ContactsContract.RawContacts.VERSION, Phone.DISPLAY_NAME },
                selection, selectionArgs, Phone.DISPLAY_NAME);
        if (cursor == null) {
            return items;
        }
        try {
            while (cursor.moveToNext()) {
                final String number = cursor.getString(1);
                // Every Item stands for one number, so rows without a number are skipped.
                if (number == null) {
                    continue;
                }
                final Item item = new Item();
                item.contactId = cursor.getLong(0);
                // The normalized number is set even without details, because findContact and
                // fillContactDetails match on it.
                item.normalizedNumber = AppUtils.normalizePhoneNumber(number);
                item.version = cursor.getInt(2);
                if (filter.withDetails) {
                    item.phoneNumber = number;
                    item.title = cursor.getString(3);
                    // One more provider query per row, paid only when details are requested.
                    item.photo = loadPhoto(resolver, item.contactId);
                }
                items.add(item);
            }
        } finally {
            // The finally block closes the cursor even when reading a row throws.
            cursor.close();
        }
        return items;
    }

    /**
     * The contact entry for a number, matched the way the phone app matches callers, or null.
     * withDetails also loads the stored number, name and photo.
     */
    public static Item findContact(final String number, final boolean withDetails) {
        // Null or blank numbers return null without any provider query.
        if (number == null || number.trim().isEmpty()) {
            return null;
        }
        // The PhoneLookup filter URI matches numbers the way caller matching does, ignoring
        // formatting. Only the first matching contact's _ID is used.
        final Cursor cursor = AppState.getAppContext().getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
        if (cursor == null) {
            return null;
        }
        final Filter filter = new Filter();
        try {
            // With no match the method returns null, and the finally block still closes the
            // cursor.
            if (!cursor.moveToFirst()) {
                return null;
            }
            filter.includeIds = new ArrayList<>();
            filter.includeIds.add(cursor.getLong(0));
        } finally {
            cursor.close();
        }
        // A contact can have several numbers, so all its phone rows are loaded. The row whose
        // normalized number equals the searched one wins. Searching by a work number returns the
        // work row even when the mobile row sorts first. With no equal row, the first row is
        // returned, or null when there are none.
        filter.withDetails = withDetails;
        final Collection<Item> items = queryContacts(filter);
        final String normalizedNumber = AppUtils.normalizePhoneNumber(number);
        for (final Item item : items) {
            if (item.normalizedNumber.equals(normalizedNumber)) {
                return item;
            }
        }
        return items.isEmpty() ? null : items.iterator().next();
    }

    /**
     * Loads the details of the count items from start on that are not loaded yet, and marks them
     * loaded (detailsLoaded). Null entries (ad slots) are skipped.
     */
    public static void fillContactDetails(final int start, final List<Item> items, final int count) {
        final Filter filter = new Filter();
        filter.withDetails = true;
        filter.includeIds = new ArrayList<>();
        // end is clamped to the list size and start is raised to 0 in both loops. A count of 0 or
        // a start past the end collects no ids, and the early return skips the query.
        final int end = Math.min(start + count, items.size());
        for (int i = Math.max(start, 0); i < end; i++) {
            final Item item = items.get(i);
            if (item != null && !item.detailsLoaded) {
                // The same id can appear more than once when one contact has several numbers in
                // range; that only repeats a value in the IN list.
                filter.includeIds.add(item.contactId);
            }
        }
        if (filter.includeIds.isEmpty()) {
            return;
        }
        // A single query covers the whole range instead of one query per item.
        final Collection<Item> details = queryContacts(filter);
        for (int i = Math.max(start, 0); i < end; i++) {
            final Item item = items.get(i);
            if (item == null || item.detailsLoaded) {
                continue;
            }
            for (final Item detail : details) {
                // Both contact id and normalized number must match, since the query returns one
                // row per number of each contact.
                if (detail.contactId.equals(item.contactId) && detail.normalizedNumber.equals(item.normalizedNumber)) {
                    item.phoneNumber = detail.phoneNumber;
                    item.title = detail.title;
                    item.photo = detail.photo;
                    item.version = detail.version;
                    break;
                }
            }
            // The item is marked loaded even when no row matched, for example a contact whose
            // number has changed. The check at the top then keeps it out of later queries.
            item.detailsLoaded = true;
        }
    }

    /**
     * Reads the photo blob from the contact's photo sub-directory; returns null when the cursor is
     * null or has no row.
     */
    private static byte[] loadPhoto(final ContentResolver resolver, final long contactId) {
        final Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
                ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        final Cursor cursor = resolver.query(photoUri, new String[] { ContactsContract.Contacts.Photo.PHOTO }, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        } finally {
            cursor.close();
        }
    }
}
