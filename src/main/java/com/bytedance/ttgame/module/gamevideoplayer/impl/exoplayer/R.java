package com.bytedance.ttgame.module.gamevideoplayer.impl.exoplayer;

public final class R {
    private R() {
    }


    public static final class string {
        private string() {
        }

        public static int exo_download_completed = 2131755206;
        public static int exo_download_description = 2131755207;
        public static int exo_download_downloading = 2131755208;
        public static int exo_download_failed = 2131755209;
        public static int exo_download_notification_channel_name = 2131755210;
        public static int exo_download_paused = 2131755211;
        public static int exo_download_paused_for_network = 2131755212;
        public static int exo_download_paused_for_wifi = 2131755213;
        public static int exo_download_removing = 2131755214;
    }
}
