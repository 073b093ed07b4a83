/*
 * Stands in for ContentResolver, ContentProviderClient and AsyncQueryHandler calls, rewriting what
 * goes in before forwarding it: the URI through UriRewriter.rewriteUriDefault, ContentValues
 * through wrapValues, and selection strings through FPAccount.rewriteSelectionAccountTypes. Query,
 * insert, update, delete, bulk insert, batch, call and async methods first ask
 * StaticWrappers.isProviderAccessible about the authority; the type, file, canonicalize and
 * persistable-permission methods only rewrite the URI. The resolver and client forms of query,
 * insert, update and delete share the *Checked helpers, which expect exactly one of resolver or
 * provider to be non-null. Resolver wrappers turn RemoteException into an empty result, while
 * client wrappers let it propagate.
 */
package com.valmelix.transformer.wrapper;

import android.content.AsyncQueryHandler;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.valmelix.FPAccount;
import com.valmelix.UriRewriter;
import com.valmelix.logger.Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public final class ContentProviderWrappers {
	private static final String CONTENT_PROVIDER_TAG = "ContentProviderWrappers";

	private ContentProviderWrappers() {
		// this class is not supposed to be instantiated or extend

	}

	/**
	 * Returns null for null input. Contacts authorities get their values reshaped by
	 * ContactsContractWrappers first, then every surviving value set goes through
	 * FPAccount.migrateSyncAccountTypes. The authority passed must be the caller's original one,
	 * since the contacts test keys on it.
	 */
	public static ContentValues wrapValues(String authority, ContentValues values) {
		if (values == null) {
			return null;
		}
		if (UriRewriter.isContactsAuthority(authority)) {
			values = ContactsContractWrappers.wrapContactValues(values);
		}
		// The contacts step may yield null, so the account migration runs only on a real object; a
		// null result here drops the row in wrapValuesArray and reaches single-row insert or
		// update as null values.
		if (values != null) {
			values = FPAccount.migrateSyncAccountTypes(values);
		}
		return values;
	}

	/**
	 * Rows for which wrapValues returns null are dropped, so the result can be shorter than the
	 * input. For example, three rows where the contacts step nulls the middle one give an array of
	 * two. A null array gives null, while an empty array gives a zero-length array.
	 */
	public static ContentValues[] wrapValuesArray(String authority, ContentValues[] allValues) {
		if (allValues == null) {
			return null;
		}
		ArrayList<ContentValues> wrappedValues = new ArrayList<ContentValues>();

		for (ContentValues values : allValues) {
			ContentValues wrappedValue = wrapValues(authority, values);
			if (wrappedValue != null) {
				wrappedValues.add(wrappedValue);
			}
		}
		ContentValues[] result = new ContentValues[wrappedValues.size()];
		if (wrappedValues.size() > 0) {
			wrappedValues.toArray(result);
		}
		return result;
	}

	//
	// Private Common Code
	//

	@SuppressFBWarnings(value = { "NP_LOAD_OF_KNOWN_NULL_VALUE" }, justification = "Common code that will always have one parameter as null")
	private static int deleteChecked(ContentResolver resolver, ContentProviderClient provider, Uri uri, String selection, String[] selectionArgs)
			throws RemoteException {
		// Inaccessible authorities are split: "media" quietly reports zero rows deleted, and any
		// other authority throws IllegalArgumentException. A null uri fails here with
		// NullPointerException before anything is forwarded.
		if (!StaticWrappers.isProviderAccessible(uri.getAuthority())) {
			if ("media".equals(uri.getAuthority())) {
				return 0;
			} else {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}
		// The selection text is rewritten, and account types among selectionArgs are mapped in place.
		String safeSelection = selection == null ? null : FPAccount.rewriteSelectionAccountTypes(selection, selectionArgs);
		// Exactly one target is expected. The asserts only run with assertions enabled; otherwise
		// a non-null resolver wins over the provider, and both null falls through to 0.
		if (resolver != null) {
			assert provider == null;
			return resolver.delete(UriRewriter.rewriteUriDefault(uri), safeSelection, selectionArgs);
		} else if (provider != null) {
			assert resolver == null;
			return provider.delete(UriRewriter.rewriteUriDefault(uri), safeSelection, selectionArgs);
		}
		return 0;
	}

	@SuppressFBWarnings(value = { "NP_LOAD_OF_KNOWN_NULL_VALUE" }, justification = "Common code that will always have one parameter as null")
	public static Uri insertChecked(ContentResolver resolver, ContentProviderClient provider, Uri uri, ContentValues values) throws RemoteException {
		// Same gate as deleteChecked, except that the "media" case returns null, meaning no row
		// URI.
		if (!StaticWrappers.isProviderAccessible(uri.getAuthority())) {
			if ("media".equals(uri.getAuthority())) {
				return null;
			} else {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}
		// Values are wrapped using the authority of the incoming URI, before that URI is rewritten
		// for the call below.
		ContentValues safeValues = wrapValues(uri.getAuthority(), values);

		if (resolver != null) {
			assert provider == null;
			return resolver.insert(UriRewriter.rewriteUriDefault(uri), safeValues);
		} else if (provider != null) {
			assert resolver == null;
			return provider.insert(UriRewriter.rewriteUriDefault(uri), safeValues);
		}
		return null;
	}

	@SuppressFBWarnings(value = { "NP_LOAD_OF_KNOWN_NULL_VALUE" }, justification = "Common code that will always have one parameter as null")
	public static int updateChecked(ContentResolver resolver, ContentProviderClient provider, Uri uri, ContentValues values, String selection,
			String[] selectionArgs) throws RemoteException {
		// Same gate as deleteChecked; an inaccessible "media" authority reports 0 rows updated.
		if (!StaticWrappers.isProviderAccessible(uri.getAuthority())) {
			if ("media".equals(uri.getAuthority())) {
				return 0;
			} else {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}

		// Both the new values and the selection are rewritten, so the matched rows and the written
		// columns follow the same account-type mapping.
		ContentValues safeValues = wrapValues(uri.getAuthority(), values);
		String safeSelection = selection == null ? null : FPAccount.rewriteSelectionAccountTypes(selection, selectionArgs);
		if (resolver != null) {
			assert provider == null;
			return resolver.update(UriRewriter.rewriteUriDefault(uri), safeValues, safeSelection, selectionArgs);
		} else if (provider != null) {
			assert resolver == null;
			return provider.update(UriRewriter.rewriteUriDefault(uri), safeValues, safeSelection, selectionArgs);
		}
		return 0;
	}

	@SuppressFBWarnings(value = { "NP_LOAD_OF_KNOWN_NULL_VALUE" }, justification = "Common code that will always have one parameter as null")
	private static Cursor queryChecked(ContentResolver resolver, ContentProviderClient provider, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) throws RemoteException {

		// Unlike the write helpers, queries never throw for an inaccessible authority, "media" or
		// not. They log and return a MatrixCursor with no columns and no rows.
		if (!StaticWrappers.isProviderAccessible(uri.getAuthority())) {
			Logger.w(CONTENT_PROVIDER_TAG, "Provider is out of green zone, return empty cursor");

			return new MatrixCursor(new String[0]);
		}
		String safeSelection = selection == null ? null : FPAccount.rewriteSelectionAccountTypes(selection, selectionArgs);
		if (resolver != null) {
			assert provider == null;
			// The CancellationSignal overload exists from API 16 (JELLY_BEAN). On older releases
			// the signal is dropped and the query cannot be cancelled.
			return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN ? resolver.query(UriRewriter.rewriteUriDefault(uri), projection, safeSelection, selectionArgs,
					sortOrder, cancellationSignal) : resolver.query(UriRewriter.rewriteUriDefault(uri), projection, safeSelection, selectionArgs, sortOrder);
		} else if (provider != null) {
			assert resolver == null;
			return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN ? provider.query(UriRewriter.rewriteUriDefault(uri), projection, safeSelection, selectionArgs,
					sortOrder, cancellationSignal) : provider.query(UriRewriter.rewriteUriDefault(uri), projection, safeSelection, selectionArgs, sortOrder);
		}
		// Reached only when both resolver and provider are null.
		return null;
	}

	//
	// Content Resolver
	//
	public static Cursor queryResolver(ContentResolver resolver, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return queryResolverWithSignal(resolver, uri, projection, selection, selectionArgs, sortOrder, null);
	}

	public static Cursor queryResolverWithSignal(ContentResolver resolver, Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder, CancellationSignal cancellationSignal) {
		try {
			// A RemoteException becomes an empty zero-column cursor. IllegalArgumentException and
			// other runtime exceptions still reach the caller.
			return queryChecked(resolver, null, uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
		} catch (RemoteException e) {
			Logger.w(CONTENT_PROVIDER_TAG, "Return empty cursor, exception happened:", e);
			return new MatrixCursor(new String[0]);
		}
	}

	public static int deleteResolver(ContentResolver resolver, Uri uri, String selection, String[] selectionArgs) {
		try {
			// RemoteException maps to 0 rows. An inaccessible non-media authority still throws
			// IllegalArgumentException from deleteChecked.
			return deleteChecked(resolver, null, uri, selection, selectionArgs);
		} catch (RemoteException e) {
			return 0;
		}
	}

	public static Uri insertResolver(ContentResolver resolver, Uri uri, ContentValues values) {
		try {
			return insertChecked(resolver, null, uri, values);
		} catch (RemoteException e) {
			return null;
		}
	}

	public static int updateResolver(ContentResolver resolver, Uri uri, ContentValues values, String where, String[] selectionArgs) {
		try {
			return updateChecked(resolver, null, uri, values, where, selectionArgs);
		} catch (RemoteException e) {
			return 0;
		}
	}

	public static int bulkInsertResolver(ContentResolver resolver, Uri uri, ContentValues[] values) {
		// No "media" exemption here: every inaccessible authority throws. Dropped rows mean the
		// provider may see fewer rows than values.length, so the returned count can be smaller.
		if (!StaticWrappers.isProviderAccessible(uri.getAuthority())) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		ContentValues[] safeValues = wrapValuesArray(uri.getAuthority(), values);
		return resolver.bulkInsert(UriRewriter.rewriteUriDefault(uri), safeValues);
	}

	/**
	 * The authority string is mapped with mapProviderAuthority rather than through a URI. The
	 * operations list is forwarded unchanged, so the URIs, values and selections inside it are not
	 * rewritten here.
	 */
	public static ContentProviderResult[] applyBatchResolver(ContentResolver resolver, String authority, ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException, RemoteException {
		if (!StaticWrappers.isProviderAccessible(authority)) {
			throw new IllegalArgumentException("Unknown authority " + authority);
		}
		return resolver.applyBatch(UriRewriter.mapProviderAuthority(authority), operations);
	}

	/**
	 * No accessibility check. The provider's answer is passed back through
	 * UriRewriter.rewriteFileUri before it is returned; canonicalizeResolver and the two client
	 * forms below do the same.
	 */
	public static Uri uncanonicalizeResolver(ContentResolver resolver, Uri url) {
		return UriRewriter.rewriteFileUri(resolver.uncanonicalize(UriRewriter.rewriteUriDefault(url)));
	}

	public static Uri canonicalizeResolver(ContentResolver resolver, Uri url) {
		return UriRewriter.rewriteFileUri(resolver.canonicalize(UriRewriter.rewriteUriDefault(url)));
	}

	/**
	 * Only the URI is rewritten; modeFlags pass through unchanged and no accessibility check is
	 * made. The same holds for releasePersistableUri.
	 */
	public static void takePersistableUri(ContentResolver resolver, Uri uri, int modeFlags) {
		resolver.takePersistableUriPermission(UriRewriter.rewriteUriDefault(uri), modeFlags);
	}

	public static void releasePersistableUri(ContentResolver resolver, Uri uri, int modeFlags) {
		resolver.releasePersistableUriPermission(UriRewriter.rewriteUriDefault(uri), modeFlags);
	}

	/**
	 * Throws for any inaccessible authority. The method, arg and extras are forwarded unchanged.
	 */
	public static Bundle callResolver(ContentResolver resolver, Uri uri, String method, String arg, Bundle extras) {
		if (!StaticWrappers.isProviderAccessible(uri.getAuthority())) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return resolver.call(UriRewriter.rewriteUriDefault(uri), method, arg, extras);
	}

	//
	// Content Provider Client
	//
	public static String[] getStreamTypes(ContentProviderClient provider, Uri uri, String mimeTypeFilter) throws RemoteException {
		// The client type and file methods here only rewrite the URI, with no accessibility check,
		// and let RemoteException and FileNotFoundException propagate.
		return provider.getStreamTypes(UriRewriter.rewriteUriDefault(uri), mimeTypeFilter);
	}

	public static String getType(ContentProviderClient provider, Uri uri) throws RemoteException {
		return provider.getType(UriRewriter.rewriteUriDefault(uri));
	}

	public static ParcelFileDescriptor openFile(ContentProviderClient provider, Uri uri, String mode) throws RemoteException, FileNotFoundException {
		return provider.openFile(UriRewriter.rewriteUriDefault(uri), mode);
	}

	public static ParcelFileDescriptor openFileWithSignal(ContentProviderClient provider, Uri url, String mode, CancellationSignal signal)
			throws RemoteException, FileNotFoundException {
		return provider.openFile(UriRewriter.rewriteUriDefault(url), mode, signal);
	}

	public static AssetFileDescriptor openAssetFile(ContentProviderClient provider, Uri uri, String mode) throws RemoteException, FileNotFoundException {
		return provider.openAssetFile(UriRewriter.rewriteUriDefault(uri), mode);
	}

	public static AssetFileDescriptor openAssetFileWithSignal(ContentProviderClient provider, Uri url, String mode, CancellationSignal signal)
			throws RemoteException, FileNotFoundException {
		return provider.openAssetFile(UriRewriter.rewriteUriDefault(url), mode, signal);
	}

	public static AssetFileDescriptor openTypedAssetFile(ContentProviderClient provider, Uri uri, String mimeTypeFilter, Bundle opts) throws RemoteException,
			FileNotFoundException {
		return provider.openTypedAssetFileDescriptor(UriRewriter.rewriteUriDefault(uri), mimeTypeFilter, opts);
	}

	public static AssetFileDescriptor openTypedAssetFileWithSignal(ContentProviderClient provider, Uri url, String mimeType, Bundle opts,
			CancellationSignal signal) throws RemoteException, FileNotFoundException {
		return provider.openTypedAssetFileDescriptor(UriRewriter.rewriteUriDefault(url), mimeType, opts, signal);
	}

	public static Cursor queryClientWithSignal(ContentProviderClient provider, Uri url, String[] projection, String selection, String[] selectionArgs,
			String sortOrder, CancellationSignal cancellationSignal) throws RemoteException {
		// Unlike queryResolverWithSignal, a RemoteException propagates to the caller instead of
		// becoming an empty cursor.
		return queryChecked(null, provider, url, projection, selection, selectionArgs, sortOrder, cancellationSignal);
	}

	public static Cursor queryClient(ContentProviderClient provider, Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder)
			throws RemoteException {
		return queryClientWithSignal(provider, url, projection, selection, selectionArgs, sortOrder, null);
	}

	public static Uri insertClient(ContentProviderClient provider, Uri url, ContentValues initialValues) throws RemoteException {
		return insertChecked(null, provider, url, initialValues);
	}

	public static int bulkInsertClient(ContentProviderClient provider, Uri url, ContentValues[] initialValues) throws RemoteException {
		// Unlike bulkInsertResolver, an inaccessible authority returns 0 rather than throwing.
		if (!StaticWrappers.isProviderAccessible(url.getAuthority())) {
			return 0;
		}
		ContentValues[] safeValues = wrapValuesArray(url.getAuthority(), initialValues);
		return provider.bulkInsert(UriRewriter.rewriteUriDefault(url), safeValues);
	}

	public static int deleteClient(ContentProviderClient provider, Uri url, String where, String[] whereArgs) throws RemoteException {
		return deleteChecked(null, provider, url, where, whereArgs);
	}

	public static int updateClient(ContentProviderClient provider, Uri url, ContentValues values, String where, String[] whereArgs) throws RemoteException {
		return updateChecked(null, provider, url, values, where, whereArgs);
	}

	public static Uri canonicalizeClient(ContentProviderClient provider, Uri url) throws RemoteException {
		return UriRewriter.rewriteFileUri(provider.canonicalize(UriRewriter.rewriteUriDefault(url)));
	}

	public static Uri uncanonicalizeClient(ContentProviderClient provider, Uri url) throws RemoteException {
		return UriRewriter.rewriteFileUri(provider.uncanonicalize(UriRewriter.rewriteUriDefault(url)));
	}

	//
	// AsyncQueryHandler
	//

	public static void startQueryAsync(AsyncQueryHandler handler, int token, Object cookie, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String orderBy) {
		// An inaccessible authority returns without starting the operation, so the handler's
		// completion callback never fires for this token.
		if (!StaticWrappers.isProviderAccessible(uri.getAuthority())) {
			return;
		}
		String safeSelection = selection == null ? null : FPAccount.rewriteSelectionAccountTypes(selection, selectionArgs);
		handler.startQuery(token, cookie, UriRewriter.rewriteUriDefault(uri), projection, safeSelection, selectionArgs, orderBy);
	}

	public static void startInsertAsync(AsyncQueryHandler handler, int token, Object cookie, Uri uri, ContentValues initialValues) {
		if (!StaticWrappers.isProviderAccessible(uri.getAuthority())) {
			return;
		}
		// If wrapValues yields null, startInsert receives null values.
		ContentValues safeValues = wrapValues(uri.getAuthority(), initialValues);
		handler.startInsert(token, cookie, UriRewriter.rewriteUriDefault(uri), safeValues);
	}

	public static void startUpdateAsync(AsyncQueryHandler handler, int token, Object cookie, Uri uri, ContentValues values, String where, String[] selectionArgs) {
		if (!StaticWrappers.isProviderAccessible(uri.getAuthority())) {
			return;
		}
		ContentValues safeValues = wrapValues(uri.getAuthority(), values);
		String safeSelection = where == null ? null : FPAccount.rewriteSelectionAccountTypes(where, selectionArgs);
		handler.startUpdate(token, cookie, UriRewriter.rewriteUriDefault(uri), safeValues, safeSelection, selectionArgs);
	}

	public static void startDeleteAsync(AsyncQueryHandler handler, int token, Object cookie, Uri uri, String where, String[] selectionArgs) {
		if (!StaticWrappers.isProviderAccessible(uri.getAuthority())) {
			return;
		}
		String safeSelection = where == null ? null : FPAccount.rewriteSelectionAccountTypes(where, selectionArgs);
		handler.startDelete(token, cookie, UriRewriter.rewriteUriDefault(uri), safeSelection, selectionArgs);
	}
}
