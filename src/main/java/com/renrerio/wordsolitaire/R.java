package com.renrerio.wordsolitaire;

public final class R {
    private R() {
        // Prevent instantiation
    }

    // Color resources
    public static final class color {
        public static int staticSplashScreenBackgroundColor = 2131100703;

        private color() {
            // Prevent instantiation
        }
    }

    // Drawable resources
    public static final class drawable {
        public static int notification_icon_large = 2131231697;
        public static int notification_icon_small = 2131231698;
        public static int unity_static_splash = 2131231813;

        private drawable() {
            // Prevent instantiation
        }
    }

    // ID resources
    public static final class id {
        public static int unitySurfaceView = 2131363279;

        private id() {
            // Prevent instantiation
        }
    }

    // Mipmap resources
    public static final class mipmap {
        public static int app_icon = 2131755008;
        public static int app_icon_round = 2131755009;
        public static int ic_launcher_background = 2131755011;
        public static int ic_launcher_foreground = 2131755012;

        private mipmap() {
            // Prevent instantiation
        }
    }

    // Raw resources
    public static final class raw {
        public static int applovin_settings = 2131886081;

        private raw() {
            // Prevent instantiation
        }
    }

    // String resources
    public static final class string {
        public static int FreeformWindowOrientation_landscape = 2131951617;
        public static int FreeformWindowOrientation_portrait = 2131951618;
        public static int FreeformWindowSize_maximize = 2131951619;
        public static int FreeformWindowSize_phone = 2131951620;
        public static int FreeformWindowSize_tablet = 2131951621;
        public static int app_name = 2131951655;
        public static int game_view_content_description = 2131951903;

        private string() {
            // Prevent instantiation
        }
    }

    // Style resources
    public static final class style {
        public static int BaseUnityTheme = 2132017444;
        public static int UnityThemeSelector = 2132018026;
        public static int UnityThemeSelector_Translucent = 2132018027;

        private style() {
            // Prevent instantiation
        }
    }
}
