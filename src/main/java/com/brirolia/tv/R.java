package com.brirolia.tv;

public final class R {
    private R() {
    }

    public static final class color {
        public static int bg = 2131099681;
        public static int card = 2131099692;
        public static int chip = 2131099697;
        public static int chip_line = 2131099698;
        public static int gear_fg = 2131099752;
        public static int gold = 2131099753;
        public static int gold_dim = 2131099754;
        public static int gold_fill = 2131099755;
        public static int gold_half = 2131099756;
        public static int gold_on_focus = 2131099757;
        public static int line = 2131099760;
        public static int muted = 2131100415;
        public static int name_on_focus = 2131100416;
        public static int on_gold = 2131100419;
        public static int on_gold_dim = 2131100420;
        public static int on_gold_mute = 2131100421;
        public static int scrim = 2131100432;
        public static int sub_on_focus = 2131100437;
        public static int tab_text_focus = 2131100444;
        public static int text = 2131100445;
        public static int text_soft = 2131100446;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_osd_circle = 2131230841;
        public static int fav_square = 2131230936;
        public static int focus_card_outline = 2131230937;
        public static int focus_gold_fill = 2131230938;
        public static int focus_gold_row = 2131230939;
        public static int gear_bg = 2131230940;
        public static int ic_gear = 2131230950;
        public static int ic_launcher_background = 2131230952;
        public static int ic_launcher_foreground = 2131230953;
        public static int ic_osd_ff = 2131230961;
        public static int ic_osd_pause = 2131230962;
        public static int ic_osd_play = 2131230963;
        public static int ic_osd_rewind = 2131230964;
        public static int pill_gold = 2131231039;
        public static int pill_gold_outline = 2131231040;
        public static int pill_gold_solid = 2131231041;
        public static int pill_off = 2131231042;
        public static int pill_outline = 2131231043;
        public static int poster_bg = 2131231044;
        public static int tab_focus_bg = 2131231045;

        private drawable() {
        }
    }

    public static final class id {
        public static int authBtns = 2131361869;
        public static int authCode = 2131361870;
        public static int authHint = 2131361871;
        public static int authStatus = 2131361872;
        public static int btnBack15 = 2131361884;
        public static int btnClear = 2131361885;
        public static int btnCopy = 2131361886;
        public static int btnFrom = 2131361887;
        public static int btnFull = 2131361888;
        public static int btnFwd15 = 2131361889;
        public static int btnGo = 2131361890;
        public static int btnPlayPause = 2131361891;
        public static int btnResume = 2131361892;
        public static int btnRetry = 2131361893;
        public static int btnStop = 2131361894;
        public static int btnTest = 2131361895;
        public static int centerPanel = 2131361901;
        public static int channels = 2131361906;
        public static int epGrid = 2131361966;
        public static int favRow = 2131362024;
        public static int fav_slot_0 = 2131362025;
        public static int fav_slot_1 = 2131362026;
        public static int fav_slot_2 = 2131362027;
        public static int fav_slot_3 = 2131362028;
        public static int gear = 2131362047;
        public static int lblBack15 = 2131362078;
        public static int lblFwd15 = 2131362079;
        public static int list = 2131362086;
        public static int modeLive = 2131362117;
        public static int modeVod = 2131362118;
        public static int name = 2131362150;
        public static int nodeStatus = 2131362160;
        public static int overlay = 2131362185;
        public static int playerView = 2131362198;
        public static int search = 2131362226;
        public static int seek = 2131362237;
        public static int status = 2131362270;
        public static int sub = 2131362273;
        public static int subText = 2131362274;
        public static int subUrl = 2131362275;
        public static int tabs = 2131362280;
        public static int title = 2131362312;
        public static int tools = 2131362316;
        public static int tvCur = 2131362331;
        public static int tvDur = 2131362332;
        public static int vodBar = 2131362346;
        public static int vodBlurb = 2131362347;
        public static int vodName = 2131362348;
        public static int vodPic = 2131362349;
        public static int vodPoster = 2131362350;
        public static int vodSub = 2131362351;
        public static int vodTitle = 2131362352;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_auth = 2131558428;
        public static int activity_favorites = 2131558429;
        public static int activity_main = 2131558430;
        public static int activity_node = 2131558431;
        public static int activity_player = 2131558432;
        public static int activity_vod_detail = 2131558433;
        public static int item_channel = 2131558462;
        public static int item_vod = 2131558463;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_TvApp = 2131886740;
        public static int Theme_TvApp_Player = 2131886741;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2132017152;

        private xml() {
        }
    }
}
