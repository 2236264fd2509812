package com.MelriZo.Tenn;

public final class R {
    private R() {}

    public static final class id {
        public static final int unitySurfaceView = 0x7f0801ac;
        private id() {}
    }

    public static final class mipmap {
        public static final int app_icon = 0x7f0c0000;
        public static final int app_icon_round = 0x7f0c0001;
        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 0x7f0f001b;
        public static final int game_view_content_description = 0x7f0f003b;
        private string() {}
    }

    public static final class style {
        public static final int BaseUnityTheme = 0x7f1000e1;
        public static final int UnityThemeSelector = 0x7f100205;
        public static final int UnityThemeSelector_Translucent = 0x7f100206;
        private style() {}
    }
}
