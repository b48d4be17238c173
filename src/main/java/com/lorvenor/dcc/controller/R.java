package com.lorvenor.dcc.controller;

public final class R {

    public static final class color {
        public static int black = 0x7f050021;
        public static int button_text_color = 0x7f05002a;
        public static int byte_state_unconfirmed = 0x7f05002b;
        public static int byte_state_unknown = 0x7f05002c;
        public static int byte_state_valid = 0x7f05002d;
        public static int direction_btn = 0x7f050069;
        public static int function_btn = 0x7f05006e;
        public static int red = 0x7f0503c3;
        public static int splash_background = 0x7f0503ca;
        public static int splash_foreground = 0x7f0503cb;
        public static int white = 0x7f0503d4;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f0700aa;
        public static int ic_launcher_foreground = 0x7f0700ab;
        public static int ic_lightbulb = 0x7f0700ac;
        public static int ic_loco_filled = 0x7f0700ad;
        public static int ic_loco_outline = 0x7f0700ae;
        public static int ic_nav_loco = 0x7f0700b7;
        public static int ic_nav_switch = 0x7f0700b8;
        public static int ic_settings = 0x7f0700ba;
        public static int ic_splash_screen = 0x7f0700bb;
        public static int ic_switch_diverging_dir = 0x7f0700bc;
        public static int ic_switch_normal_dir = 0x7f0700bd;
        public static int ic_switch_outline = 0x7f0700be;
        public static int image_border = 0x7f0700c0;
        public static int kat_h0_721 = 0x7f0700c1;
        public static int kat_h0_742 = 0x7f0700c2;
        public static int kat_h0_751 = 0x7f0700c3;
        public static int slider_thumb = 0x7f070148;
        public static int slider_track = 0x7f070149;
        public static int triangle = 0x7f07014d;

        private drawable() {}
    }

    public static final class id {
        public static int accessoryLayout = 0x7f080031;
        public static int bottomNav = 0x7f080068;
        public static int buttonAddrDec = 0x7f08006d;
        public static int buttonAddrInc = 0x7f08006e;
        public static int buttonAddrRetrieve = 0x7f08006f;
        public static int buttonF0 = 0x7f080070;
        public static int buttonF1 = 0x7f080071;
        public static int buttonF2 = 0x7f080072;
        public static int buttonF3 = 0x7f080073;
        public static int buttonF4 = 0x7f080074;
        public static int buttonF5 = 0x7f080075;
        public static int buttonLeft = 0x7f080076;
        public static int buttonRefreshAll = 0x7f080078;
        public static int buttonRight = 0x7f080079;
        public static int buttonSettings = 0x7f08007a;
        public static int buttonSlowDown = 0x7f08007b;
        public static int buttonSpeedUp = 0x7f08007c;
        public static int buttonStop = 0x7f08007d;
        public static int containerMain = 0x7f080098;
        public static int containerOperation = 0x7f080099;
        public static int editBin = 0x7f0800ca;
        public static int editDec = 0x7f0800cb;
        public static int editHex = 0x7f0800cc;
        public static int editTextNumberDecimalAddr = 0x7f0800cd;
        public static int imageView = 0x7f080105;
        public static int locoLayout = 0x7f08011c;
        public static int main = 0x7f08011e;
        public static int mainRow = 0x7f08011f;
        public static int nav_accessory = 0x7f08015f;
        public static int nav_loco_1 = 0x7f080160;
        public static int nav_loco_2 = 0x7f080161;
        public static int nav_loco_3 = 0x7f080162;
        public static int progressOverlay = 0x7f0801a0;
        public static int recyclerView = 0x7f0801a7;
        public static int textDetail = 0x7f080202;
        public static int textIndex = 0x7f080204;
        public static int textViewAddress = 0x7f080209;
        public static int textViewAppState = 0x7f08020a;
        public static int textViewPom = 0x7f08020b;
        public static int textViewServiceMode = 0x7f08020c;
        public static int textViewSpeed = 0x7f08020d;
        public static int verticalSlider = 0x7f080231;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int fragment_accessory = 0x7f0b002d;
        public static int fragment_cv_table = 0x7f0b002e;
        public static int fragment_loco = 0x7f0b002f;
        public static int fragment_operation = 0x7f0b0030;
        public static int fragment_settings = 0x7f0b0031;
        public static int item_byte_row = 0x7f0b0034;

        private layout() {}
    }

    public static final class menu {
        public static int bottom_nav_menu = 0x7f0d0000;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;

        private mipmap() {}
    }

    public static final class string {
        public static int accessory_btn_label = 0x7f10001b;
        public static int accessory_menu_label = 0x7f10001c;
        public static int address_short_label = 0x7f10001d;
        public static int app_name = 0x7f10001f;
        public static int dialog_exit_cancel = 0x7f100049;
        public static int dialog_exit_confirm = 0x7f10004a;
        public static int dialog_exit_message = 0x7f10004b;
        public static int dialog_exit_title = 0x7f10004c;
        public static int function_button_text = 0x7f100052;
        public static int hello_blank_fragment = 0x7f100053;
        public static int notification_usb_connected = 0x7f1000d0;
        public static int notification_usb_name = 0x7f1000d1;
        public static int notification_usb_not_connected = 0x7f1000d2;
        public static int refresh_all_label = 0x7f1000d8;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_DCCController = 0x7f110058;
        public static int TextAppearance_MyApp_Button = 0x7f110296;
        public static int Theme_App_Starting = 0x7f11029a;
        public static int Theme_DCCController = 0x7f1102b1;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int device_filter = 0x7f130002;

        private xml() {}
    }

    private R() {}
}
