/*
 * Tests how the account wrappers keep the app's account types apart on the device. FPAccount
 * stores accounts under a prefixed type and maps it back for the app, contact-provider selections
 * and values are rewritten to the prefixed type, and the authenticator wrapper hands the app's
 * authenticator unprefixed types. setUp derives the app's type from its package name and the
 * mapped type by adding TypePrefixUtils.PREFIX; tearDown clears the retire flag set by reflection
 * and resets the licence.
 */
package com.valmelix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Application;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Parcel;

import com.valmelix.cache.TypePrefixUtils;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.testing.GrantedLicence;
import com.valmelix.transformer.wrapper.ContentProviderWrappers;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StaticWrappersAccountTest {
    private Application app;
    private String type;
    private String mapped;
    private AccountManager am;

    /** The app's authenticator as the rewriter leaves it: its calls renamed to the wrapper's on... hooks. */
    static class AppAuthenticator extends FPAccount.AccountAuthenticatorWrapper {
        /**
         * The last account and type a hook received, so tests can check the mapping done before
         * the hook ran.
         */
        Account account;
        String accountType;
        AppAuthenticator(Application app) { super(app); }
        private Bundle result(boolean b) { Bundle r = new Bundle(); r.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, b); return r; }
        /**
         * Always refuses removal, so a true answer can only come from the wrapper itself.
         */
        @Override public Bundle onGetAccountRemovalAllowed(AccountAuthenticatorResponse r, Account a) { return result(false); }
        @Override public Bundle onAddAccount(AccountAuthenticatorResponse r, String t, String tt, String[] f, Bundle o) { accountType = t; return result(true); }
        @Override public Bundle onConfirmCredentials(AccountAuthenticatorResponse r, Account a, Bundle o) { account = a; return result(true); }
        @Override public Bundle onEditProperties(AccountAuthenticatorResponse r, String t) { accountType = t; return null; }
        @Override public Bundle onGetAuthToken(AccountAuthenticatorResponse r, Account a, String tt, Bundle o) { account = a; accountType = tt; return result(true); }
        @Override public Bundle onHasFeatures(AccountAuthenticatorResponse r, Account a, String[] f) { account = a; return result(true); }
        @Override public Bundle onUpdateCredentials(AccountAuthenticatorResponse r, Account a, String tt, Bundle o) { account = a; return result(true); }
        @Override public String getAuthTokenLabel(String tt) { return tt; }
    }

    @Before
    public void setUp() {
        app = GrantedLicence.grant(false);
        // For package "p" the type is "p.account" and the mapped type is PREFIX followed by
        // "p.account".
        type = app.getPackageName() + ".account";
        mapped = TypePrefixUtils.PREFIX + type;
        am = AccountManager.get(app);
    }

    @After
    public void tearDown() throws Exception {
        setRetire(false);
        GrantedLicence.reset();
    }

    /**
     * Sets the private static flag by reflection; the null target works because the field is
     * static.
     */
    private static void setRetire(boolean retire) throws Exception {
        Field f = LockSmithWrapper.class.getDeclaredField("retireInProgress");
        f.setAccessible(true);
        f.setBoolean(null, retire);
    }

    @Test
    public void accountsAreStoredUnderMappedTypesAndReadBackWithTheAppsTypes() {
        Account ann = new Account("ann", type);
        assertTrue(FPAccount.addAccountExplicitly(am, ann, "pw", null));
        // The device holds only the mapped type.
        assertArrayEquals(new Account[] {new Account("ann", mapped)}, am.getAccounts());
        shadowOf(am).addAccount(new Account("bob", "com.foreign"));
        shadowOf(am).addAccount(new Account("ls", "com.valmelix.locksmith"));
        // The foreign "bob" is hidden, the locksmith account is listed unchanged, and ann comes
        // back under the app's type.
        assertArrayEquals(new Account[] {ann, new Account("ls", "com.valmelix.locksmith")}, FPAccount.getAllAccounts(am));
        assertArrayEquals(new Account[] {ann}, FPAccount.getAccountsByType(am, type));
        // A lookup by either the app's type or the mapped type finds the same account.
        assertArrayEquals(new Account[] {ann}, FPAccount.getAccountsByType(am, mapped));
        FPAccount.setUserData(am, ann, "k", "v");
        assertEquals("v", FPAccount.getUserData(am, ann, "k"));
        assertEquals("pw", FPAccount.getPassword(am, ann));

        // the Parcel constructor reads all three strings Account writes
        Parcel p = Parcel.obtain();
        ann.writeToParcel(p, 0);
        // An int marker after the account: if the constructor read too few or too many strings,
        // the next read would not return 42.
        p.writeInt(42);
        p.setDataPosition(0);
        // Read straight from the parcel, the type stays in its mapped form.
        assertEquals(mapped, new FPAccount(p).type);
        assertEquals(42, p.readInt());
        p.recycle();
    }

    @Test
    public void contactSelectionsAndValuesGetMappedTypes() {
        String[] args = {"ann", type};
        // Placeholder selections keep their text; only the args array is changed, in place.
        assertEquals("account_name = ? AND account_type = ?", FPAccount.rewriteSelectionAccountTypes("account_name = ? AND account_type = ?", args));
        assertArrayEquals(new String[] {"ann", mapped}, args);
        args = new String[] {type, type};
        // Placeholders for both the sync column and the plain column are mapped.
        FPAccount.rewriteSelectionAccountTypes("_sync_account_type = ? AND account_type = ?", args);
        assertArrayEquals(new String[] {mapped, mapped}, args);
        // Quoted literals are rewritten in the returned text, and null args are allowed.
        assertEquals("account_type = '" + mapped + "' AND deleted = 0", FPAccount.rewriteSelectionAccountTypes("account_type = '" + type + "' AND deleted = 0", null));
        assertEquals("account_type != '" + mapped + "'", FPAccount.rewriteSelectionAccountTypes("account_type != '" + type + "'", null));
        // The lower-case "not like" inside parentheses is rewritten as well.
        assertEquals("deleted = 0 AND (account_type = '" + mapped + "' OR account_type not like '" + mapped + "')",
                FPAccount.rewriteSelectionAccountTypes("deleted = 0 AND (account_type = '" + type + "' OR account_type not like '" + type + "')", null));
        // IS NULL and the IN list stay as they are; only the quoted app type is replaced.
        assertEquals("account_type LIKE '" + mapped + "' OR account_type IS NULL OR account_type IN ('a')",
                FPAccount.rewriteSelectionAccountTypes("account_type LIKE '" + type + "' OR account_type IS NULL OR account_type IN ('a')", null));
        ContentValues v = new ContentValues();
        v.put("account_type", type);
        v.put("_sync_account_type", "com.foreign");
        v.put("photo_uri", "content://" + app.getPackageName() + ".files/p.jpg");
        // The null entry is dropped, which turns two inputs into one; the foreign type is kept,
        // and a content URI on the app's own authority gets the prefix.
        ContentValues[] wrapped = ContentProviderWrappers.wrapValuesArray("com.android.contacts", new ContentValues[] {v, null});
        assertEquals(1, wrapped.length);
        assertEquals(mapped, wrapped[0].getAsString("account_type"));
        assertEquals("com.foreign", wrapped[0].getAsString("_sync_account_type"));
        assertEquals("content://" + TypePrefixUtils.PREFIX + app.getPackageName() + ".files/p.jpg", wrapped[0].getAsString("photo_uri"));
    }

    @Test
    public void theAuthenticatorWrapperHandsTheAppsTypesToTheAppsAuthenticator() throws Exception {
        AppAuthenticator auth = new AppAuthenticator(app);
        // The mapping also covers types that extend the mapped one: mapped + ".token" arrives as
        // type + ".token".
        assertTrue(auth.getAuthToken(null, new Account("ann", mapped), mapped + ".token", null).getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertEquals(new Account("ann", type), auth.account);
        assertEquals(type + ".token", auth.accountType);
        auth.addAccount(null, mapped, null, null, null);
        assertEquals(type, auth.accountType);
        auth.hasFeatures(null, new Account("bob", mapped), null);
        assertEquals(new Account("bob", type), auth.account);
        auth.confirmCredentials(null, new Account("cy", mapped), null);
        assertEquals(new Account("cy", type), auth.account);
        auth.updateCredentials(null, new Account("di", mapped), null, null);
        assertEquals(new Account("di", type), auth.account);
        auth.editProperties(null, mapped);
        assertEquals(type, auth.accountType);
        // While no retire is in progress the app's refusal stands; once the flag is set, the
        // wrapper answers true whatever the app says.
        assertFalse(auth.getAccountRemovalAllowed(null, new Account("ann", mapped)).getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        setRetire(true);
        assertTrue(auth.getAccountRemovalAllowed(null, new Account("ann", mapped)).getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
    }

    @Test
    public void authenticatorTypesAreDeduplicatedWithThePrefixedOneWinning() {
        shadowOf(am).addAuthenticator(type);
        shadowOf(am).addAuthenticator("com.foreign");
        shadowOf(am).addAuthenticator(mapped);
        AuthenticatorDescription[] types = FPAccount.getAuthenticatorDescriptions(am);
        // The device lists both the app's type and its mapped form; one entry is kept, in first
        // place, with the mapped type.
        assertEquals(2, types.length);
        assertEquals(mapped, types[0].type);
        assertEquals("com.foreign", types[1].type);
    }
}
