package cz.jalvivia.pinpointmapy;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2131427328;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131099748;
        private drawable() {}
    }

    public static final class color {
        public static int launcher_background = 2130968628;
        private color() {}
    }
}
