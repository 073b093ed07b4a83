package com.valmelix.transformer.wrapper;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;

import com.valmelix.UriRewriter;

/** Rewrites the names inside values written to the contacts provider. */
public final class ContactsContractWrappers {
    private static final String[] URI_COLUMNS = {
            ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
            ContactsContract.Contacts.CUSTOM_RINGTONE };

    private ContactsContractWrappers() {
    }

    /**
     * Changes the values in place and returns them: the resource package gets the real package
     * name and content URIs the real authority. Null stays null.
     */
    public static ContentValues wrapContactValues(ContentValues values) {
        if (values == null) {
            return null;
        }
        if (values.containsKey(ContactsContract.Data.RES_PACKAGE)) {
            values.put(ContactsContract.Data.RES_PACKAGE,
                    UriRewriter.resolveResourceAuthority(values.getAsString(ContactsContract.Data.RES_PACKAGE)));
        }
        for (String column : URI_COLUMNS) {
            String uri = values.getAsString(column);
            if (uri != null) {
                values.put(column, UriRewriter.rewriteUriDefault(Uri.parse(uri)).toString());
            }
        }
        return values;
    }
}
