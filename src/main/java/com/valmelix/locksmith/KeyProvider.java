package com.valmelix.locksmith;

/**
 * Holds the name KeyProvider.KeyManager some callers import; it is the one KeyManager.
 */
public final class KeyProvider {
    private KeyProvider() {
    }

    public static class KeyManager extends com.valmelix.locksmith.KeyManager {
        private KeyManager() {
        }
    }
}
