package com.bytedance.hades.downloader;

public final class R {
    private R() {
    }


    public static final class color {
        private color() {
        }

        public static int download_notification_material_background_color = 2131034228;
        public static int download_notification_title_color = 2131034229;
    }


    public static final class drawable {
        private drawable() {
        }

        public static int download_action_new_bg = 2131165408;
        public static int download_progress_bar_horizontal_new = 2131165409;
    }


    public static final class id {
        private id() {
        }

        public static int download_action = 2131296821;
        public static int download_desc = 2131296822;
        public static int download_icon = 2131296823;
        public static int download_progress_new = 2131296824;
        public static int download_result = 2131296825;
        public static int download_root = 2131296826;
        public static int download_size = 2131296827;
        public static int download_status = 2131296828;
        public static int download_text = 2131296829;
    }


    public static final class layout {
        private layout() {
        }

        public static int download_notification_layout = 2131493009;
    }


    public static final class string {
        private string() {
        }

        public static int download_notification_complete = 2131755200;
        public static int download_notification_downloading = 2131755201;
        public static int download_notification_failed = 2131755202;
        public static int download_notification_paused = 2131755203;
        public static int download_notification_resume = 2131755204;
    }


    public static final class style {
        private style() {
        }

        public static int download_style_notification_text = 2131820938;
        public static int download_style_notification_title = 2131820939;
        public static int download_style_progress_bar_new = 2131820940;
    }
}
