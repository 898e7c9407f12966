package com.up.settings;

public final class R {

    public static final class integer {
        public static int config_devices_count = 0;
    }

    public static final class array {
        public static int device_imei_wifi_mac_0 = 0;
        public static int device_imei_wifi_mac_1 = 0;
        public static int device_imei_wifi_mac_10 = 0;
        public static int device_imei_wifi_mac_2 = 0;
        public static int device_imei_wifi_mac_3 = 0;
        public static int device_imei_wifi_mac_4 = 0;
        public static int device_imei_wifi_mac_5 = 0;
        public static int device_imei_wifi_mac_6 = 0;
        public static int device_imei_wifi_mac_7 = 0;
        public static int device_imei_wifi_mac_8 = 0;
        public static int device_imei_wifi_mac_9 = 0;
    }
}
