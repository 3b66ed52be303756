package com.bytedance.ttgame.module.gamevideoplayer.impl.nativeplayer;

public final class R {
    private R() {
    }


    public static final class drawable {
        private drawable() {
        }

        public static int gsdk_videoplayer_bg_fullscreen_mask_bottom = 2131165412;
        public static int gsdk_videoplayer_bg_fullscreen_mask_top = 2131165413;
        public static int gsdk_videoplayer_bg_seek_bar = 2131165414;
        public static int gsdk_videoplayer_bg_seek_thumb = 2131165415;
        public static int gsdk_videoplayer_ic_fullscreen_close = 2131165416;
        public static int gsdk_videoplayer_ic_fullscreen_pause = 2131165417;
        public static int gsdk_videoplayer_ic_fullscreen_play = 2131165418;
        public static int gsdk_videoplayer_ic_fullscreen_show_window = 2131165419;
        public static int gsdk_videoplayer_ic_loading = 2131165420;
        public static int gsdk_videoplayer_ic_window_close = 2131165421;
        public static int gsdk_videoplayer_ic_window_pause = 2131165422;
        public static int gsdk_videoplayer_ic_window_play = 2131165423;
        public static int gsdk_videoplayer_ic_window_show_fullscreen = 2131165424;
    }


    public static final class id {
        private id() {
        }

        public static int iv_change_type = 2131296941;
        public static int iv_close = 2131296942;
        public static int iv_play_pause = 2131297110;
        public static int layout_overlay = 2131297115;
        public static int progress = 2131297191;
        public static int seek_bar = 2131297223;
        public static int tv_duration_time = 2131297293;
        public static int tv_play_time = 2131297408;
    }


    public static final class layout {
        private layout() {
        }

        public static int gsdk_videoplayer_layout_floating_fullscreen = 2131493011;
        public static int gsdk_videoplayer_layout_floating_window = 2131493012;
    }
}
