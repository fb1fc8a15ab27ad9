/*
 * Holds integer constants in two nested classes, and none of it runs. styleable pairs each int
 * array with index constants that point into it. id lists plain integer identifiers that have no
 * index relation to each other.
 */
package android.support.a;

public final class a {

    public static final class styleable {
        /**
         * Each FontFamily_ constant is a position from 0 to 5 in the FontFamily array below, so
         * FontFamily[FontFamily_fontProviderQuery] is its sixth entry.
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        /**
         * The order of entries must stay aligned with the index constants above. Reordering the
         * array without updating them would make each lookup return a different value.
         */
        public static final int[] FontFamily = {
                2130837619, 2130837620,
                2130837621, 2130837622,
                2130837623, 2130837624
        };
        /**
         * These indexes do not follow declaration order: android_fontWeight is 1 and
         * android_fontStyle is 2. Always look entries up by constant, never by position in this
         * list.
         */
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        /**
         * The six values are ascending, and the first three lie in a different numeric range from
         * the last three.
         */
        public static final int[] FontFamilyFont = {
                16844082, 16844083, 16844095,
                2130837617, 2130837625, 2130837626
        };
    }

    /**
     * Two groups of identifiers, each ascending on its own; the second group is lower than the
     * first and is not merged into its order.
     */
    public static final class id {

        public static final int icon = 2131165318;
        public static final int icon_group = 2131165319;
        public static final int info = 2131165361;
        public static final int italic = 2131165362;
        public static final int line1 = 2131165391;
        public static final int line3 = 2131165392;
        public static final int normal = 2131165401;
        public static final int notification_background = 2131165402;
        public static final int notification_main_column = 2131165403;
        public static final int notification_main_column_container = 2131165404;
        public static final int right_icon = 2131165410;
        public static final int right_side = 2131165411;
        public static final int tag_transition_group = 2131165440;
        public static final int text = 2131165441;
        public static final int text2 = 2131165442;
        public static final int time = 2131165445;
        public static final int title = 2131165446;

        public static final int action_container = 2131165197;
        public static final int action_divider = 2131165199;
        public static final int action_image = 2131165200;
        public static final int action_text = 2131165206;
        public static final int actions = 2131165207;
        public static final int async = 2131165213;
        public static final int blocking = 2131165216;
        public static final int chronometer = 2131165289;
        public static final int forever = 2131165314;
    }

}
