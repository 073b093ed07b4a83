/*
 * Translates account types between the form the app code uses and the form handed to the
 * framework. Types going into AccountManager pass through UriRewriter.mapProviderAuthority. Types
 * coming back in results, or arriving in authenticator calls, pass through
 * UriRewriter.rewriteAuthority. Each static helper rebuilds the account or type, calls the
 * matching AccountManager method, and for account lists filters and converts them through
 * wrapAccounts, sometimes by wrapping the returned future. AccountAuthenticatorWrapper handles the
 * opposite direction, ContentValues and selection strings for contacts and sync tables get the
 * same mapping, and getAuthenticatorDescriptions merges authenticators whose types differ only by
 * a prefix.
 */
package com.valmelix;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.NetworkErrorException;
import android.accounts.OperationCanceledException;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.provider.ContactsContract;

import com.valmelix.cache.TypePrefixUtils;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.transformer.wrapper.DatabaseNameNormalizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * An Account whose constructor always passes the type through mapProviderAuthority, so every
 * FPAccount holds the mapped form of the type it was given.
 */
public class FPAccount extends Account {
	public FPAccount(String name, String type) {
		super(name, UriRewriter.mapProviderAuthority(type));
	}
	/**
	 * Reads the name, the type and the access id, the three strings Account writes. The type read
	 * back is mapped again by the constructor.
	 */
	public FPAccount(Parcel in) {
		this(in.readString(), in.readString());
		// The third string is read only to move the parcel position past it; its value is not
		// kept.
		in.readString();
	}
	public static void writeAccountToParcel(FPAccount account, Parcel dest, int flags) {
		// The account is written as a plain Account, after its already mapped type goes through
		// mapProviderAuthority once more.
		Account wrapped = wrapAccountOrNull(account);
		wrapped.writeToParcel(dest, flags);
	}
	public int hashCode() {
		return super.hashCode();
	}
	public boolean equals(Object other) {
	    if (other == this) {
	        return true;
	    }
	    if (other instanceof FPAccount) {
	        FPAccount otherAccount = (FPAccount)other;
	        // Names must match exactly; for types, either the stored types are equal or this type,
	        // rewritten back with rewriteAuthority, equals the other's stored type.
	        return this.name.equals(otherAccount.name) && (this.type.equals(otherAccount.type) || UriRewriter.rewriteAuthority(this.type).equals(otherAccount.type));
	    }
	    // Anything that is not an FPAccount falls back to Account.equals, which compares name and
	    // type as stored.
	    return super.equals(other);
	}
	public static AccountManagerFuture<Bundle> addAccountWithType(AccountManager manager, 
			final String accountType,
            final String authTokenType,
            final String[] requiredFeatures,
            final Bundle addAccountOptions,
            final Activity activity,
            AccountManagerCallback<Bundle> callback,
            Handler handler) {
		// The requested type is mapped on the way in, and the returned future rewrites
		// KEY_ACCOUNT_TYPE in its result bundle back with rewriteAuthority.
		return wrapBundleFuture(manager.addAccount(UriRewriter.mapProviderAuthority(accountType),
				authTokenType, requiredFeatures, addAccountOptions, activity, callback, handler));
	}
	public static boolean addAccountExplicitly(AccountManager manager, Account account, String password, Bundle extras) {
		// The account must not be null, because its fields are read before wrapAccountOrNull's
		// null check. The FPAccount constructor maps the type once, and wrapAccountOrNull maps
		// that result again into a plain Account, which is what reaches AccountManager; the
		// helpers below that call wrapAccountOrNull follow the same steps.
		Account wrapped = new FPAccount(account.name, account.type);
		return manager.addAccountExplicitly(wrapAccountOrNull(wrapped), password, extras);
	}
	public static String getAuthTokenBlocking(AccountManager manager, Account account, String authTokenType, boolean notifyAuthFailure)
            throws OperationCanceledException, AuthenticatorException, IOException {
		Account wrapped = new FPAccount(account.name, account.type);
		return manager.blockingGetAuthToken(wrapAccountOrNull(wrapped), authTokenType, notifyAuthFailure);
	}
	public static void clearAccountPassword(AccountManager manager, Account account) {
		Account wrapped = new FPAccount(account.name, account.type);
		manager.clearPassword(wrapAccountOrNull(wrapped));
	}
	public static AccountManagerFuture<Bundle> confirmAccountCredentials(AccountManager manager, Account account, Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback,
            Handler handler) {
		Account wrapped = new FPAccount(account.name, account.type);
		return manager.confirmCredentials(wrapAccountOrNull(wrapped), options, activity, callback, handler);
	}
    public static AccountManagerFuture<Bundle> editAccountProperties(AccountManager manager, String accountType,
    		Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
    	return manager.editProperties(UriRewriter.mapProviderAuthority(accountType), activity, callback, handler);
    }
    public static Account[] getAllAccounts(AccountManager manager) {
    	// All accounts on the device are filtered and rewritten by wrapAccounts, so accounts whose
    	// types do not pass its test are left out.
    	return wrapAccounts(manager.getAccounts());
    }
    public static Account[] getAccountsByType(AccountManager manager, String accountType) {
    	// Only the requested type is mapped; the returned accounts are filtered and their types
    	// rewritten back by wrapAccounts.
    	return wrapAccounts(manager.getAccountsByType(UriRewriter.mapProviderAuthority(accountType)));
    }
	public static AccountManagerFuture<Account[]> getAccountsByTypeAndFeatures(AccountManager manager,
				final String accountType,
				String[] features,
				AccountManagerCallback<Account[]> callback,
				Handler handler) {
		// The future is wrapped so that reading its result runs the array through wrapAccounts;
		// the callback is handed to AccountManager as given.
		return wrapAccountsFuture(manager.getAccountsByTypeAndFeatures(UriRewriter.mapProviderAuthority(accountType),
				features, callback, handler));
	}
	/**
	 * AccountManager.getAccountsByTypeForPackage exists only from API 18, so callers must be on
	 * that level or later.
	 */
	@TargetApi(18)
	public static Account[] getAccountsByTypeForPackage(AccountManager manager, String type,
			String packageName) {
		// Both the type and the package name pass through mapProviderAuthority before the lookup.
		return wrapAccounts(manager.getAccountsByTypeForPackage(UriRewriter.mapProviderAuthority(type),
				UriRewriter.mapProviderAuthority(packageName)));
	}
	public static AccountManagerFuture<Bundle> getAuthTokenWithActivity(AccountManager manager, Account account, String authTokenType,
            Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
		// Here the FPAccount itself is passed, without wrapAccountOrNull, so its type is mapped
		// exactly once; getAuthTokenWithFlag, getAuthTokenWithOptions, getPreviousName and
		// renameAccount do the same.
		return manager.getAuthToken(new FPAccount(account.name, account.type), authTokenType, options, activity, callback, handler);
	}
	public static AccountManagerFuture<Bundle> getAuthTokenWithFlag(AccountManager manager, Account account, String authTokenType,
            boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
		return manager.getAuthToken(new FPAccount(account.name, account.type), authTokenType, notifyAuthFailure, callback, handler);
	}
	public static AccountManagerFuture<Bundle> getAuthTokenWithOptions(AccountManager manager, Account account, String authTokenType,
            Bundle options, boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
		return manager.getAuthToken(new FPAccount(account.name, account.type), authTokenType, options, notifyAuthFailure, callback, handler);
	}
    public static AccountManagerFuture<Bundle> getAuthTokenByFeatures(AccountManager manager,
            final String accountType,
            final String authTokenType,
            final String[] features,
            final Activity activityForPrompting,
            final Bundle addAccountOptions,
            final Bundle authTokenOptions,
            AccountManagerCallback<Bundle> callback,
            Handler handler) {
    	// Only the account type is mapped; this future is returned as AccountManager gives it, so
    	// its result bundle is not rewritten.
    	return manager.getAuthTokenByFeatures(UriRewriter.mapProviderAuthority(accountType),
    			authTokenType, features, activityForPrompting, addAccountOptions,
    			authTokenOptions, callback, handler);
    }
	public static String getPassword(AccountManager manager, Account account) {
		Account wrapped = new FPAccount(account.name, account.type);
		return manager.getPassword(wrapAccountOrNull(wrapped));
	}
	public static String getPreviousName(AccountManager manager, Account account) {
		return manager.getPreviousName(new FPAccount(account.name, account.type));
	}
	public static String getUserData(AccountManager manager, Account account, String key) {
		Account wrapped = new FPAccount(account.name, account.type);
		return manager.getUserData(wrapAccountOrNull(wrapped), key);
	}
	public static AccountManagerFuture<Boolean> hasAccountFeatures(AccountManager manager, Account account, String[] features,
				AccountManagerCallback<Boolean> callback,
				Handler handler) {
		Account wrapped = new FPAccount(account.name, account.type);
		return manager.hasFeatures(wrapAccountOrNull(wrapped), features, callback, handler);
	}
	public static void invalidateAuthToken(AccountManager manager, String accountType, String authToken) {
		manager.invalidateAuthToken(UriRewriter.mapProviderAuthority(accountType), authToken);
	}
	public static Intent newChooseAccountIntent(Account selectedAccount,
			ArrayList<Account> allowableAccounts,
			String[] allowableAccountTypes,
			boolean alwaysPromptForAccount,
			String descriptionOverrideText,
			String addAccountAuthTokenType,
			String[] addAccountRequiredFeatures,
			Bundle addAccountOptions) {
		// A null list stays null so AccountManager sees no restriction; null entries inside a list
		// are kept as null at the same position.
		ArrayList<Account> newAccounts = null;
		if (allowableAccounts != null) {
			newAccounts = new ArrayList<Account>();
			for (Account account : allowableAccounts) {
				if (null == account) {
					newAccounts.add(null);
				}
				else {
					// Each allowed account becomes a plain Account with its type mapped once; the
					// selected account on the call below gets the same single mapping through the
					// FPAccount constructor.
					Account newObj = new Account(account.name, UriRewriter.mapProviderAuthority(account.type));
					newAccounts.add(newObj);
				}
			}
		}
		String[] newAccountTypes = null;
		if (allowableAccountTypes != null) {
			// The types go into a new array of the same length, one mapped type per index, so the
			// caller's array is not changed.
			newAccountTypes = new String[allowableAccountTypes.length];
			for (int ix = 0; ix < allowableAccountTypes.length; ix++) {
				newAccountTypes[ix] = UriRewriter.mapProviderAuthority(allowableAccountTypes[ix]);
			}
		}
		return AccountManager.newChooseAccountIntent((selectedAccount != null ? new FPAccount(selectedAccount.name, selectedAccount.type) : null), newAccounts, newAccountTypes,
				alwaysPromptForAccount, descriptionOverrideText, addAccountAuthTokenType, addAccountRequiredFeatures, addAccountOptions);
	}
	public static String peekAuthToken(AccountManager manager, Account account, String authTokenType) {
		Account wrapped = new FPAccount(account.name, account.type);
		return manager.peekAuthToken(wrapAccountOrNull(wrapped), authTokenType);
	}
	public static AccountManagerFuture<Boolean> removeAccountAsync(AccountManager manager, Account account,
			AccountManagerCallback<Boolean> callback, Handler handler) {
		Account wrapped = new FPAccount(account.name, account.type);
		return manager.removeAccount(wrapAccountOrNull(wrapped), callback, handler);
	}
	public static AccountManagerFuture<Account> renameAccount(AccountManager manager, Account account, String newName,
	            AccountManagerCallback<Account> callback, Handler handler) {
		return manager.renameAccount(new FPAccount(account.name, account.type), newName, callback, handler);
	}
	public static void setAuthToken(AccountManager manager, Account account, String authTokenType, String authToken) {
		Account wrapped = new FPAccount(account.name, account.type);
		manager.setAuthToken(wrapAccountOrNull(wrapped), authTokenType, authToken);
	}
	public static void setPassword(AccountManager manager, Account account, String password) {
		Account wrapped = new FPAccount(account.name, account.type);
		manager.setPassword(wrapAccountOrNull(wrapped), password);
	}
	public static void setUserData(AccountManager manager, Account account, String key, String value) {
		Account wrapped = new FPAccount(account.name, account.type);
		manager.setUserData(wrapAccountOrNull(wrapped), key, value);
	}
	public static AccountManagerFuture<Bundle> updateAccountCredentials(AccountManager manager, Account account,
            String authTokenType, Bundle options, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
		Account wrapped = new FPAccount(account.name, account.type);
		return manager.updateCredentials(wrapAccountOrNull(wrapped), authTokenType, options, activity, callback, handler);
	}
	/**
	 * Keeps an account only when rewriteAuthority returns a non-null type that either differs from
	 * the stored type or passes UriRewriter.isAllowedPackage; each kept account is rebuilt by
	 * wrapAccount. For example, a stored type T for which rewriteAuthority(T) returns T itself
	 * survives only if isAllowedPackage(T) is true. The input array must not be null; an empty
	 * array gives an empty result.
	 */
	private static Account[] wrapAccounts(Account[] accounts) {
		ArrayList<Account> arrayList = new ArrayList<Account>();
		for (int ix = 0; ix < accounts.length; ix++) {
			String auth = UriRewriter.rewriteAuthority(accounts[ix].type);
			if (auth != null && (!auth.equals(accounts[ix].type) || UriRewriter.isAllowedPackage(auth))) {
				arrayList.add(wrapAccount(accounts[ix]));
			}
		}
		Account[] results = new Account[arrayList.size()];
		// The result array is sized to the list, so toArray fills it in place and no new array is
		// made.
		arrayList.toArray(results);
		return results;
	}
	/**
	 * The type is rewritten back first, but the FPAccount branch then runs its constructor's
	 * mapProviderAuthority on that rewritten type. So the returned account's type depends on
	 * DatabaseNameNormalizer.shouldWrapAccounts: the mapped form when it is true, the rewritten
	 * form when it is false.
	 */
	public static Account wrapAccount(Account account) {
		if (DatabaseNameNormalizer.shouldWrapAccounts()) {
			return new FPAccount(account.name, UriRewriter.rewriteAuthority(account.type));
		}
		else {
			return new Account(account.name, UriRewriter.rewriteAuthority(account.type));
		}
	}
	public static ContentValues migrateSyncAccountTypes(ContentValues values) {
		// Both keys are mapped in place on the given object, and that same object is returned;
		// null input comes back as null, and an absent key is left alone.
		if (values != null && values.containsKey(ContactsContract.RawContacts.ACCOUNT_TYPE)) {
			values.put(ContactsContract.RawContacts.ACCOUNT_TYPE,
					UriRewriter.mapProviderAuthority(values.getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE)));
		}
		if (values != null && values.containsKey(SYNC_ACCOUNT_TYPE_KEY)) {
			values.put(SYNC_ACCOUNT_TYPE_KEY,
					UriRewriter.mapProviderAuthority(values.getAsString(SYNC_ACCOUNT_TYPE_KEY)));
		}
		return values;
	}
	/**
	 * This static class provides base functionality for
	 * hooking AccountAuthenticator operations: each framework call gets the types the app sees
	 * and is handed to the app's authenticator through the matching on... method.
	 *
	 */
	public static abstract class AccountAuthenticatorWrapper extends AbstractAccountAuthenticator {
		public AccountAuthenticatorWrapper(Context context) {
			super(context);
		}
		@Override
		public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response,
				Account account) throws NetworkErrorException {
			// While LockSmithWrapper reports a retire in progress, removal is allowed at once
			// without asking the subclass; KEY_BOOLEAN_RESULT set to true is the answer
			// AccountManager reads as allowed.
			if (LockSmithWrapper.isRetireInProgress()) {
				Bundle data = new Bundle();
				data.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
				return data;
			}
			else {
				return onGetAccountRemovalAllowed(response, account);
			}
		}
		/**
		 * Subclasses override this hook instead of getAccountRemovalAllowed, so the retire check
		 * above still runs first; by default it defers to AbstractAccountAuthenticator.
		 */
		public Bundle onGetAccountRemovalAllowed(AccountAuthenticatorResponse response,
				Account account) throws NetworkErrorException {
			return super.getAccountRemovalAllowed(response, account);
		}
		public abstract Bundle onAddAccount(AccountAuthenticatorResponse response, String accountType,
				String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException;
		public abstract Bundle onConfirmCredentials(AccountAuthenticatorResponse response, Account account,
				Bundle options) throws NetworkErrorException;
		public abstract Bundle onEditProperties(AccountAuthenticatorResponse response, String accountType);
		public abstract Bundle onGetAuthToken(AccountAuthenticatorResponse response, Account account,
				String authTokenType, Bundle options) throws NetworkErrorException;
		public abstract Bundle onHasFeatures(AccountAuthenticatorResponse response, Account account,
				String[] features) throws NetworkErrorException;
		public abstract Bundle onUpdateCredentials(AccountAuthenticatorResponse response, Account account,
				String authTokenType, Bundle loginOptions) throws NetworkErrorException;
		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response,
				String accountType, String authTokenType,
				String[] requiredFeatures, Bundle options)
				throws NetworkErrorException {
			// Calls that carry a bare type rewrite it with rewriteAuthority; calls that carry an
			// Account pass it through wrapAccount instead.
			String newAccountType = UriRewriter.rewriteAuthority(accountType);
			return onAddAccount(response, newAccountType, authTokenType, requiredFeatures, options);
		}
		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response,
				Account account,
				Bundle options) throws NetworkErrorException {
			Account newAccount = FPAccount.wrapAccount(account);
			return onConfirmCredentials(response, newAccount, options);
		}
		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response,
				String accountType) {
			String newAccountType = UriRewriter.rewriteAuthority(accountType);
			return onEditProperties(response, newAccountType);
		}
		@Override
		public Bundle getAuthToken(final AccountAuthenticatorResponse response,
				final Account account,
				final String authTokenType,
				final Bundle options
			) throws NetworkErrorException {
			Account newAccount = FPAccount.wrapAccount(account);
			// getAuthToken also rewrites the token type, whereas updateCredentials below passes
			// its token type on unchanged.
			String authTokenTypeName = UriRewriter.rewriteAuthority(authTokenType);
			return onGetAuthToken(response, newAccount, authTokenTypeName, options);
		}
		@Override
		public Bundle hasFeatures(
				final AccountAuthenticatorResponse response,
				final Account account,
				final String[] features
				) throws NetworkErrorException {
			Account newAccount = FPAccount.wrapAccount(account);
			return onHasFeatures(response, newAccount, features);
		}
		@Override
		public Bundle updateCredentials(final AccountAuthenticatorResponse response,
				final Account account,
				final String authTokenType,
				final Bundle loginOptions
			) throws NetworkErrorException {
			Account newAccount = FPAccount.wrapAccount(account);
			return onUpdateCredentials(response, newAccount, authTokenType, loginOptions);
		}
	}
	/**
	 * ContentValues and selection key mapped alongside RawContacts.ACCOUNT_TYPE by
	 * migrateSyncAccountTypes and rewriteSelectionAccountTypes.
	 */
	public static final String SYNC_ACCOUNT_TYPE_KEY = "_sync_account_type";
	/**
	 * Returns a view over the given future. Both getResult forms delegate to fetchResult, which
	 * reads the inner result and passes it through wrapAccounts, so each read builds a new array.
	 * cancel, isCancelled and isDone go straight to the inner future.
	 */
	private static AccountManagerFuture<Account[]> wrapAccountsFuture(
			AccountManagerFuture<Account[]> future) {
		// Copied to a final local so the anonymous class can capture it in its own field.
		final AccountManagerFuture<Account[]> heldFuture = future;
		return new AccountManagerFuture<Account[]>() {
			AccountManagerFuture<Account[]> future = heldFuture;
			public Account[] fetchResult(long timeout, TimeUnit unit) throws OperationCanceledException, IOException, AuthenticatorException {
				return wrapAccounts(future.getResult(timeout, unit));
			}
			public Account[] fetchResult() throws OperationCanceledException, IOException, AuthenticatorException {
				return wrapAccounts(future.getResult());
			}
			@Override
			public boolean cancel(boolean mayInterruptIfRunning) {
				return future.cancel(mayInterruptIfRunning);
			}

			@Override
			public Account[] getResult() throws OperationCanceledException,
					IOException, AuthenticatorException {
				return fetchResult();
			}

			@Override
			public Account[] getResult(long timeout, TimeUnit unit)
					throws OperationCanceledException, IOException,
					AuthenticatorException {
				return fetchResult(timeout, unit);
			}

			@Override
			public boolean isCancelled() {
				return future.isCancelled();
			}

			@Override
			public boolean isDone() {
				return future.isDone();
			}
		};
	}
	/**
	 * The anonymous future is raw, so getResult returns Object and the value reaches the caller as
	 * a Bundle through an unchecked conversion; hence the rawtypes suppression.
	 */
	@SuppressWarnings("rawtypes")
	private static AccountManagerFuture<Bundle> wrapBundleFuture(
			AccountManagerFuture<Bundle> future) {
		final AccountManagerFuture<Bundle> heldFuture = future;
		return new AccountManagerFuture() {
			AccountManagerFuture<Bundle> future = heldFuture;
			public Bundle fetchResult(long timeout, TimeUnit unit) throws OperationCanceledException, IOException, AuthenticatorException {
				return wrapBundle(future.getResult(timeout, unit));
			}
			public Bundle fetchResult() throws OperationCanceledException, IOException, AuthenticatorException {
				return wrapBundle(future.getResult());
			}
			private Bundle wrapBundle(Bundle bundle) {
				// Only KEY_ACCOUNT_TYPE is rewritten, and in the same bundle object; a null bundle
				// or one without that key is returned as it is.
				if (bundle != null && bundle.containsKey(AccountManager.KEY_ACCOUNT_TYPE)) {
					bundle.putString(AccountManager.KEY_ACCOUNT_TYPE,
					UriRewriter.rewriteAuthority(
						bundle.getString(AccountManager.KEY_ACCOUNT_TYPE)));
				}
				return bundle;
			}
			@Override
			public boolean cancel(boolean mayInterruptIfRunning) {
				return future.cancel(mayInterruptIfRunning);
			}

			@Override
			public Object getResult()
					throws OperationCanceledException, IOException,
					AuthenticatorException {
				return fetchResult();
			}

			@Override
			public Object getResult(long timeout, TimeUnit unit)
					throws OperationCanceledException, IOException,
					AuthenticatorException {
				return fetchResult(timeout, unit);
			}

			@Override
			public boolean isCancelled() {
				return future.isCancelled();
			}

			@Override
			public boolean isDone() {
				return future.isDone();
			}
		};
	}
	// Maps account types in a selection, either through its '?' arguments or its quoted literals.
	public static String rewriteSelectionAccountTypes(String selection, String[] selectionArgs) {
		// The selection must not be null. It is split on "and" or "or" surrounded by single
		// spaces, in all lower or all upper case, so mixed case such as "And" does not split.
		String[] selectionTokens = selection.split(" and | or | AND | OR ");
		// Replacements build up in newSelection, while token positions are always looked up in the
		// unchanged selection.
		String newSelection = selection;
		int tokenEnd = 0;
		for (String token : selectionTokens) {
			// The search starts where the previous token ended, so a token whose text appears more
			// than once is found at its own position.
			int tokenStart = selection.indexOf(token, tokenEnd);
			tokenEnd = tokenStart + token.length();
			String searchName = null;
			// "_sync_account_type" contains "account_type", so the sync key is tested first.
			if (token.contains(FPAccount.SYNC_ACCOUNT_TYPE_KEY)) {
				searchName = FPAccount.SYNC_ACCOUNT_TYPE_KEY;
			}
			else if (token.contains(ContactsContract.RawContacts.ACCOUNT_TYPE)) {
				searchName = ContactsContract.RawContacts.ACCOUNT_TYPE;
			}
			if (searchName != null) {
				String newPart = null;
				if (token.contains("?")) {
					// This finds the first '?' of this token. Counting the earlier '?' marks gives
					// its argument index. For "account_name = ? AND account_type = ?" that index is 1. The
					// caller's selectionArgs array is changed in place, so it must hold that
					// index.
					int placeHolderLoc = selection.indexOf("?", tokenStart);

					int argIx = 0;
					for (int charIx = 0; charIx < selection.length(); charIx++) {
						if (selection.charAt(charIx) == '?') {
							if (placeHolderLoc == charIx) {
								// selectionArgs may be null only if no matching token holds a '?';
								// here the mapped value replaces the argument in the caller's
								// array.
								selectionArgs[argIx] = UriRewriter.mapProviderAuthority(selectionArgs[argIx]);
								break;
							}
							argIx++;
						}
					}
				}
				else {
					String operator;
					// Only "!=", "<>", "=" or "like" in all lower or all upper case are recognised
					// as operators. A token without one, such as a null test or an IN list, stays
					// as it is.
					if (token.contains("!=")) {
						operator = "!=";
					}
					else if (token.contains("<>")) {
						operator = "<>";
					}
					else if (token.contains("=")) {
						operator = "=";
					}
					else {
						operator = token.contains("like") ? "like" : "LIKE";
					}
					String[] parts = token.split(operator, 2);
					// When the operator is not in the token, split gives one part, newPart is
					// empty, quoteEnd becomes -1 and the token is left alone.
					newPart = parts.length < 2 ? "" : parts[1].trim();
					// The first character of the right-hand side is taken as the quote, and the
					// literal ends at the next one. For example, "(account_type = 'x')" becomes
					// "(account_type = 'M')", where M is mapProviderAuthority("x"); the text
					// before the operator and after the literal stays.
					int quoteEnd = newPart.isEmpty() ? -1 : newPart.indexOf(newPart.charAt(0), 1);
					// Replacement happens only when the first character of the right-hand side
					// occurs again later; otherwise the token stays unchanged.
					if (quoteEnd > 0) {
						char quoteChar = newPart.charAt(0);
						String newAccountType = newPart.substring(1, quoteEnd);
						String encoded = UriRewriter.mapProviderAuthority(newAccountType);
						newPart = parts[0] + operator + ' ' + quoteChar + encoded + newPart.substring(quoteEnd);
						// String.replace changes every occurrence of this token's text in
						// newSelection, not only the one at this token's position.
						newSelection = newSelection.replace(token, newPart);
					}
				}
			}
		}
		return newSelection;
	}
	public static Account wrapAccountOrNull(Account account) {
		// A null account gives null; otherwise a new plain Account is built with the mapped type,
		// and the argument is left as it is.
		return (account != null ? new Account(account.name, UriRewriter.mapProviderAuthority(account.type)) : null);
	}
	/**
	 * Merges authenticators whose types become equal after TypePrefixUtils.removePrefix, keyed by
	 * that reduced type. A prefixed entry always replaces an earlier one with the same key, while
	 * an unprefixed entry is added only when the key is new. For example, "a" followed by a
	 * prefixed "a" keeps the prefixed one, and two prefixed entries keep the later one. The
	 * LinkedHashMap keeps each key at the position where it first appeared.
	 */
	public static android.accounts.AuthenticatorDescription[] getAuthenticatorDescriptions(AccountManager manager) {
		android.accounts.AuthenticatorDescription[] authTypes = manager.getAuthenticatorTypes();
		Map<String, android.accounts.AuthenticatorDescription> adMap = new LinkedHashMap<String, android.accounts.AuthenticatorDescription>(authTypes.length);
		for (android.accounts.AuthenticatorDescription ad : authTypes) {
			String reducedType = TypePrefixUtils.removePrefix(ad.type);
			if (!adMap.containsKey(reducedType) || TypePrefixUtils.hasPrefix(ad.type)) {
				adMap.put(reducedType, ad);
			}
		}
		android.accounts.AuthenticatorDescription[] normals = new android.accounts.AuthenticatorDescription[adMap.size()];
		normals = adMap.values().toArray(normals);
		return normals;
	}
}
