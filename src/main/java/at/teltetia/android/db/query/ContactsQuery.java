/*
 * Supplies the content URIs, column lists, selection and sort order for two contacts queries: the
 * device owner's profile row, and phone-number rows from the contacts provider. Each value is
 * computed once when the interface is initialized, and Utils.hasHoneycomb() picks the name,
 * thumbnail and sort columns.
 */
package at.teltetia.android.db.query;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import at.teltetia.android.util.Utils;

/**
 * query for contacts
 *
 */
public interface ContactsQuery {

    // user profile cursor
    public static final Uri USER_CONTACT_CONTENT_URI = ContactsContract.Profile.CONTENT_URI;
    public static final String[] USER_CONTACT_PROJECTION = { ContactsContract.Profile._ID, ContactsContract.Profile.DISPLAY_NAME,
	    ContactsContract.Profile.LOOKUP_KEY, ContactsContract.Profile.PHOTO_THUMBNAIL_URI, ContactsContract.Profile.IS_USER_PROFILE,
	    ContactsContract.Profile.HAS_PHONE_NUMBER };

    // contact cursor
    public static final Uri CONTENT_URI = Phone.CONTENT_URI;

    @SuppressLint("InlinedApi")
    public static final String SELECTION = buildSelection();

    /**
     * Yields "<name column><>'' AND <visible-group column>=1", which drops rows with an empty
     * name, and by SQL rules a NULL name as well.
     */
    private static String buildSelection() {
	StringBuilder builder = new StringBuilder();
	builder.append(Utils.hasHoneycomb() ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME);
	builder.append("<>'' AND ");
	builder.append(ContactsContract.Contacts.IN_VISIBLE_GROUP);
	builder.append("=1");
	return builder.toString();
    }

    @SuppressLint("InlinedApi")
    public static final String SORT_ORDER = Utils.hasHoneycomb() ? ContactsContract.Contacts.SORT_KEY_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME;

    /**
     * Eight columns at fixed positions 0 to 7. When the thumbnail column is not chosen, _ID fills
     * its slot so Phone.NUMBER stays at index 4. SORT_ORDER must stay declared above this array.
     */
    @SuppressLint("InlinedApi")
    public static final String[] PROJECTION = {

	    ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY,
	    Utils.hasHoneycomb() ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME,
	    Utils.hasHoneycomb() ? ContactsContract.Contacts.PHOTO_THUMBNAIL_URI : ContactsContract.Contacts._ID, Phone.NUMBER,
	    ContactsContract.Contacts.HAS_PHONE_NUMBER, Phone.TYPE,
	    SORT_ORDER,
	    };

}
