/*
 * Fixed Android resource IDs for mipmaps, a drawable and strings, grouped by resource type in the
 * manner of a generated R class. Within each group the IDs run consecutively from that group's
 * base value. They must match the resources packaged with the app for lookups to resolve.
 */
package com.valmelix.transformer.generated;

public final class AppResources {
    public static final class Mipmaps {
        public static final int badge_144 = 2130771968;
        public static final int badge_192 = 2130771969;
        public static final int badge_48 = 2130771970;
        public static final int badge_72 = 2130771971;
        public static final int badge_96 = 2130771972;
        public static final int icon = 2130771973;
    }

    public static final class Drawables {
        public static final int main = 2130837504;
    }

    public static final class Strings {
        public static final int app_name = 2130903040;
        public static final int hello = 2130903041;
    }
}
