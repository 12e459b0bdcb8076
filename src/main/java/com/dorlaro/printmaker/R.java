package com.dorlaro.printmaker;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorAccent = 2131034159;
        public static int colorPrimary = 2131034160;
        public static int colorPrimaryDark = 2131034161;

        private color() {
        }
    }

    public static final class id {
        public static int btn_0 = 2131230826;
        public static int btn_1 = 2131230827;
        public static int btn_2 = 2131230828;
        public static int btn_3 = 2131230829;
        public static int btn_4 = 2131230830;
        public static int btn_cancel = 2131230831;
        public static int btn_scan = 2131230832;
        public static int imageView1 = 2131230959;
        public static int scrollView = 2131231125;
        public static int skinIcon = 2131231147;
        public static int tv_macaddr = 2131231232;
        public static int tv_name = 2131231233;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_scan_for_printers = 2131427356;
        public static int ble_device_list_item = 2131427357;
        public static int device_control_activity = 2131427374;
        public static int fivebuttonlayout = 2131427375;
        public static int halal_skin = 2131427376;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class string {
        public static int BlueToothConnectionDenied = 2131689472;
        public static int BlueToothConnectionGranted = 2131689473;
        public static int EXTRAS_BITMAPDATA = 2131689474;
        public static int EXTRAS_DEVICE_ADDRESS = 2131689475;
        public static int EXTRAS_DEVICE_NAME = 2131689476;
        public static int NEED_TO_SELECT_IMAGE = 2131689477;
        public static int PRINTER_CONNECTION_NEEDED = 2131689478;
        public static int app_name = 2131689507;
        public static int ble_not_supported = 2131689509;
        public static int connected = 2131689526;
        public static int connecting = 2131689527;
        public static int disconnected = 2131689529;
        public static int error_bluetooth_not_supported = 2131689531;
        public static int error_in_connecting_device = 2131689533;
        public static int label_data = 2131689540;
        public static int label_device_address = 2131689541;
        public static int label_state = 2131689542;
        public static int location_permission_denied = 2131689543;
        public static int location_permission_granted = 2131689544;
        public static int no_data = 2131689654;
        public static int title_devices = 2131689667;
        public static int unknown_characteristic = 2131689668;
        public static int unknown_device = 2131689669;
        public static int unknown_service = 2131689670;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131755019;

        private style() {
        }
    }

    public static final class drawable {
        public static int bluebutton = 2131165305;
        public static int default_image = 2131165314;
        public static int greybutton = 2131165320;
        public static int halal_logo = 2131165321;
        public static int widebluebutton = 2131165419;
        public static int widegreybutton = 2131165420;

        private drawable() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131099729;
        public static int activity_vertical_margin = 2131099730;
        public static int list_item_padding = 2131099809;
        public static int text_size_large = 2131100675;
        public static int text_size_medium = 2131100676;
        public static int text_size_small = 2131100677;
        public static int text_size_xsmall = 2131100678;

        private dimen() {
        }
    }
}
