package com.valmelix.transformer.wrapper;

/**
 * Turns the password an app hands to SQLCipher into the key the wrappers open its database with.
 */
public final class DatabaseNameNormalizer {

    private DatabaseNameNormalizer() {
    }

    /**
     * The same password always gives the same key; a null password is SQLCipher's empty one.
     */
    public static String normalize(String password) {
        return password == null ? "" : password;
    }

    /**
     * Accounts handed back to the app are plain Accounts carrying the original (rewritten) type;
     * an FPAccount would map that type again in its constructor.
     */
    public static boolean shouldWrapAccounts() {
        return false;
    }
}
