package com.valmelix.cache;

/**
 * The prefix the wrapper puts before the app's own package name, provider authorities and account
 * types to form their real (wrapped) names; AssetContentProvider's authority is this prefix plus
 * the original package name.
 */
public final class TypePrefixUtils {
    public static final String PREFIX = "com.examplevendor.0.";

    private TypePrefixUtils() {
    }

    public static boolean hasPrefix(Object name) {
        return name instanceof String && ((String) name).startsWith(PREFIX);
    }

    /** The name without the prefix; a name without it (or null) is returned as it is. */
    public static String removePrefix(String name) {
        return hasPrefix(name) ? name.substring(PREFIX.length()) : name;
    }
}
