/*
 * Looks up a WiFi MAC address for the device by its first IMEI in a built-in table, and writes it
 * into an NVRAM file through the vendor NVRAM HAL (INvram) when the stored MAC still begins with
 * "00". checkWifiMac is the entry point. It starts a worker thread that fetches the IMEI with
 * short retries and then calls tryToUpdateWifiMacAddress. That method reads the file as hex text,
 * checks the MAC bytes, asks getWifiMacFromRes for the table entry and writes back the first ten
 * bytes. The static flag mHasWriteMac records success so later calls return at once, and the
 * static lock keeps worker threads from running the read-modify-write at the same time.
 */
package com.up.settings;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.util.HexDump;

import java.util.ArrayList;

import vendor.mediatek.hardware.nvram.V1_1.INvram;

/**
 * All members are static, so the class holds no per-instance state; the context, the flag and the
 * lock are shared by every caller in the process.
 */
public class CheckedWifiMacAddress {
        /**
         * Log tag used for every message the class writes.
         */
        private static final String TAG = "CheckedWifiMacAddress";

        /**
         * Monitor that each worker thread holds around its whole IMEI lookup and NVRAM update, so
         * concurrent checkWifiMac calls run one after another instead of interleaving reads and
         * writes of the same file.
         */
        private static final Object mLock = new Object();

        /**
         * Only assigned from the result of tryToUpdateWifiMacAddress and never reset, so once it
         * is true every checkWifiMac call returns without starting a thread; after a failure it
         * stays false and a later call tries again.
         */
        private static boolean mHasWriteMac = false;
        /**
         * Path of the NVRAM file passed by name to the HAL for both the read and the write.
         */
        private static final String WIFI_MAC_FILENAME = "/mnt/vendor/nvdata/APCFG/APRDEB/WIFI";
        /**
         * Byte offset of the MAC within the file; in the hex string returned by the read, the MAC
         * starts at character 4 * 2 = 8.
         */
        private static final int WIFI_MAC_OFFSET = 4;
        /**
         * Number of MAC bytes; with the offset this gives the 10 bytes that are rewritten and the
         * 12 hex characters compared in the read string.
         */
        private static final int MAC_ADDRESS_DIGITS = 6;

        /**
         * Context saved by the latest checkWifiMac call and handed to tryToUpdateWifiMacAddress by
         * the worker thread.
         */
        private static Context mContext = null;
        /**
         * Number of table rows getWifiMacFromRes scans; it equals the 11 rows of
         * device_imei_wifi_mac, so raising it without adding a row would index past the end of the
         * array.
         */
        private static int devices_count = 11;

        /**
         * Lookup table of "IMEI,MAC" strings grouped in rows, each MAC being 12 hex characters (6
         * bytes) that are decoded straight into the NVRAM buffer. The last row is empty and is
         * skipped by the length check in getWifiMacFromRes, and when an IMEI appears more than
         * once the first entry in row order wins.
         */
        private static final String[][] device_imei_wifi_mac = {
                {
                "358496270023649,BC319831047A",
                "358496270023664,BC319831047B",
                "358496270023680,BC319831047C",
                "358496270023706,BC319831047D",
                "358496270023748,BC319831047F",
                "358496270023763,BC3198310480",
                "358496270023789,BC3198310481",
                "358496270023805,BC3198310482",
                "358496270023821,BC3198310483",
                "358496270023847,BC3198310484",
                "358496270023862,BC3198310485",
                "358496270023888,BC3198310486",
                "358496270023904,BC3198310487",
                "358496270023920,BC3198310488",
                "358496270023946,BC3198310489",
                "358496270023961,BC319831048A",
                "358496270023987,BC319831048B",
                "358496270024001,BC319831048C",
                "358496270024027,BC319831048D",
                "358496270024043,BC319831048E",
                "358496270024068,BC319831048F",
                "358496270024084,BC3198310490",
                "358496270024100,BC3198310491",
                "358496270024126,BC3198310492",
                "358496270024142,BC3198310493",
                "358496270024167,BC3198310494",
                "358496270024183,BC3198310495",
                "358496270024209,BC3198310496",
                "358496270024225,BC3198310497",
                "358496270024241,BC3198310498",
                "358496270024266,BC3198310499",
                "358496270024308,BC319831049B",
                "358496270024340,BC319831049D",
                "358496270024365,BC319831049E",
                "358496270024381,BC319831049F",
                "358496270024407,BC31983104A0",
                "358496270024423,BC31983104A1",
                "358496270024449,BC31983104A2",
                "358496270024464,BC31983104A3",
                "358496270024480,BC31983104A4",
                "358496270024506,BC31983104A5",
                "358496270024522,BC31983104A6",
                "358496270024548,BC31983104A7",
                "358496270024563,BC31983104A8",
                "358496270024589,BC31983104A9",
                "358496270024605,BC31983104AA",
                "358496270024621,BC31983104AB",
                "358496270024647,BC31983104AC",
                "358496270024662,BC31983104AD",
                "358496270024688,BC31983104AE"
                },
                {
                "358496270024704,BC31983104AF",
                "358496270024720,BC31983104B0",
                "358496270024746,BC31983104B1",
                "358496270024761,BC31983104B2",
                "358496270024787,BC31983104B3",
                "358496270024803,BC31983104B4",
                "358496270024829,BC31983104B5",
                "358496270024845,BC31983104B6",
                "358496270024860,BC31983104B7",
                "358496270024886,BC31983104B8",
                "358496270024902,BC31983104B9",
                "358496270024928,BC31983104BA",
                "358496270024944,BC31983104BB",
                "358496270024969,BC31983104BC",
                "358496270024985,BC31983104BD",
                "358496270025008,BC31983104BE",
                "358496270025024,BC31983104BF",
                "358496270025040,BC31983104C0",
                "358496270025065,BC31983104C1",
                "358496270025081,BC31983104C2",
                "358496270025107,BC31983104C3",
                "358496270025123,BC31983104C4",
                "358496270025149,BC31983104C5",
                "358496270025164,BC31983104C6",
                "358496270025180,BC31983104C7",
                "358496270025206,BC31983104C8",
                "358496270025222,BC31983104C9",
                "358496270025248,BC31983104CA",
                "358496270025263,BC31983104CB",
                "358496270025289,BC31983104CC",
                "358496270025305,BC31983104CD",
                "358496270025321,BC31983104CE",
                "358496270025347,BC31983104CF",
                "358496270025362,BC31983104D0",
                "358496270025388,BC31983104D1",
                "358496270025404,BC31983104D2",
                "358496270025420,BC31983104D3",
                "358496270025446,BC31983104D4",
                "358496270025461,BC31983104D5",
                "358496270025487,BC31983104D6",
                "358496270025503,BC31983104D7",
                "358496270025529,BC31983104D8",
                "358496270025545,BC31983104D9",
                "358496270025560,BC31983104DA",
                "358496270025586,BC31983104DB",
                "358496270025602,BC31983104DC",
                "358496270025628,BC31983104DD",
                "358496270025644,BC31983104DE",
                "358496270025669,BC31983104DF",
                "358496270025685,BC31983104E0"
                },
                {
                "358496270025701,BC31983104E1",
                "358496270025727,BC31983104E2",
                "358496270025743,BC31983104E3",
                "358496270025768,BC31983104E4",
                "358496270025784,BC31983104E5",
                "358496270025800,BC31983104E6",
                "358496270025826,BC31983104E7",
                "358496270025842,BC31983104E8",
                "358496270025867,BC31983104E9",
                "358496270025883,BC31983104EA",
                "358496270025909,BC31983104EB",
                "358496270025925,BC31983104EC",
                "358496270025941,BC31983104ED",
                "358496270025966,BC31983104EE",
                "358496270025982,BC31983104EF",
                "358496270026006,BC31983104F0",
                "358496270026022,BC31983104F1",
                "358496270026048,BC31983104F2",
                "358496270026063,BC31983104F3",
                "358496270026089,BC31983104F4",
                "358496270026105,BC31983104F5",
                "358496270026121,BC31983104F6",
                "358496270026147,BC31983104F7",
                "358496270026162,BC31983104F8",
                "358496270026188,BC31983104F9",
                "358496270026220,BC31983104FB",
                "358496270026246,BC31983104FC",
                "358496270026261,BC31983104FD",
                "358496270026287,BC31983104FE",
                "358496270026303,BC31983104FF",
                "358496270026345,BC3198310501",
                "358496270026360,BC3198310502",
                "358496270026386,BC3198310503",
                "358496270026402,BC3198310504",
                "358496270026428,BC3198310505",
                "358496270026444,BC3198310506",
                "358496270026469,BC3198310507",
                "358496270026501,BC3198310509",
                "358496270026527,BC319831050A",
                "358496270026543,BC319831050B",
                "358496270026568,BC319831050C",
                "358496270026584,BC319831050D",
                "358496270026600,BC319831050E",
                "358496270026626,BC319831050F",
                "358496270026642,BC3198310510",
                "358496270026667,BC3198310511",
                "358496270026683,BC3198310512",
                "358496270026709,BC3198310513",
                "358496270026725,BC3198310514",
                "358496270026741,BC3198310515",
                },
                {
                "358496270026766,BC3198310516",
                "358496270026782,BC3198310517",
                "358496270026808,BC3198310518",
                "358496270026824,BC3198310519",
                "358496270026840,BC319831051A",
                "358496270026865,BC319831051B",
                "358496270026881,BC319831051C",
                "358496270026907,BC319831051D",
                "358496270026923,BC319831051E",
                "358496270026949,BC319831051F",
                "358496270026964,BC3198310520",
                "358496270026980,BC3198310521",
                "358496270027004,BC3198310522",
                "358496270027020,BC3198310523",
                "358496270027046,BC3198310524",
                "358496270027061,BC3198310525",
                "358496270027087,BC3198310526",
                "358496270027103,BC3198310527",
                "358496270027129,BC3198310528",
                "358496270027145,BC3198310529",
                "358496270027160,BC319831052A",
                "358496270027186,BC319831052B",
                "358496270027202,BC319831052C",
                "358496270027228,BC319831052D",
                "358496270027244,BC319831052E",
                "358496270027269,BC319831052F",
                "358496270027285,BC3198310530",
                "358496270027301,BC3198310531",
                "358496270027327,BC3198310532",
                "358496270027343,BC3198310533",
                "358496270027368,BC3198310534",
                "358496270027384,BC3198310535",
                "358496270027400,BC3198310536",
                "358496270027426,BC3198310537",
                "358496270027442,BC3198310538",
                "358496270027467,BC3198310539",
                "358496270027483,BC319831053A",
                "358496270027509,BC319831053B",
                "358496270027525,BC319831053C",
                "358496270027541,BC319831053D",
                "358496270027566,BC319831053E",
                "358496270027582,BC319831053F",
                "358496270027608,BC3198310540",
                "358496270027624,BC3198310541",
                "358496270027640,BC3198310542",
                "358496270027665,BC3198310543",
                "358496270027681,BC3198310544",
                "358496270027707,BC3198310545",
                "358496270027723,BC3198310546",
                "358496270027749,BC3198310547"
                },
                {
                "358496270027764,BC3198310548",
                "358496270027780,BC3198310549",
                "358496270027806,BC319831054A",
                "358496270027822,BC319831054B",
                "358496270027848,BC319831054C",
                "358496270027863,BC319831054D",
                "358496270027889,BC319831054E",
                "358496270027905,BC319831054F",
                "358496270027921,BC3198310550",
                "358496270027947,BC3198310551",
                "358496270027962,BC3198310552",
                "358496270028002,BC3198310554",
                "358496270028028,BC3198310555",
                "358496270028044,BC3198310556",
                "358496270028069,BC3198310557",
                "358496270028085,BC3198310558",
                "358496270028101,BC3198310559",
                "358496270028143,BC319831055B",
                "358496270028168,BC319831055C",
                "358496270028184,BC319831055D",
                "358496270028200,BC319831055E",
                "358496270028226,BC319831055F",
                "358496270028242,BC3198310560",
                "358496270028267,BC3198310561",
                "358496270028283,BC3198310562",
                "358496270028309,BC3198310563",
                "358496270028325,BC3198310564",
                "358496270028341,BC3198310565",
                "358496270028366,BC3198310566",
                "358496270028382,BC3198310567",
                "358496270028408,BC3198310568",
                "358496270028424,BC3198310569",
                "358496270028440,BC319831056A",
                "358496270028465,BC319831056B",
                "358496270028481,BC319831056C",
                "358496270028507,BC319831056D",
                "358496270028523,BC319831056E",
                "358496270028549,BC319831056F",
                "358496270028564,BC3198310570",
                "358496270028580,BC3198310571",
                "358496270028606,BC3198310572",
                "358496270028622,BC3198310573",
                "358496270028648,BC3198310574",
                "358496270028663,BC3198310575",
                "358496270028689,BC3198310576",
                "358496270028705,BC3198310577",
                "358496270028721,BC3198310578",
                "358496270028747,BC3198310579",
                "358496270028762,BC319831057A",
                "358496270028788,BC319831057B"
                },
                {
                "358496270028804,BC319831057C",
                "358496270028820,BC319831057D",
                "358496270028846,BC319831057E",
                "358496270028861,BC319831057F",
                "358496270028887,BC3198310580",
                "358496270028903,BC3198310581",
                "358496270028929,BC3198310582",
                "358496270028945,BC3198310583",
                "358496270028960,BC3198310584",
                "358496270028986,BC3198310585",
                "358496270029000,BC3198310586",
                "358496270029026,BC3198310587",
                "358496270029042,BC3198310588",
                "358496270029067,BC3198310589",
                "358496270029083,BC319831058A",
                "358496270029109,BC319831058B",
                "358496270029125,BC319831058C",
                "358496270029141,BC319831058D",
                "358496270029166,BC319831058E",
                "358496270029182,BC319831058F",
                "358496270029208,BC3198310590",
                "358496270029224,BC3198310591",
                "358496270029240,BC3198310592",
                "358496270029265,BC3198310593",
                "358496270029281,BC3198310594",
                "358496270029307,BC3198310595",
                "358496270029323,BC3198310596",
                "358496270029349,BC3198310597",
                "358496270029364,BC3198310598",
                "358496270029380,BC3198310599",
                "358496270029406,BC319831059A",
                "358496270029422,BC319831059B",
                "358496270029448,BC319831059C",
                "358496270029463,BC319831059D",
                "358496270029489,BC319831059E",
                "358496270029505,BC319831059F",
                "358496270029521,BC31983105A0",
                "358496270029547,BC31983105A1",
                "358496270029562,BC31983105A2",
                "358496270029588,BC31983105A3",
                "358496270029604,BC31983105A4",
                "358496270029620,BC31983105A5",
                "358496270029646,BC31983105A6",
                "358496270029661,BC31983105A7",
                "358496270029687,BC31983105A8",
                "358496270029703,BC31983105A9",
                "358496270029729,BC31983105AA",
                "358496270029745,BC31983105AB",
                "358496270029760,BC31983105AC",
                "358496270029786,BC31983105AD"
                },
                {
                "358496270029802,BC31983105AE",
                "358496270029828,BC31983105AF",
                "358496270029844,BC31983105B0",
                "358496270029869,BC31983105B1",
                "358496270029885,BC31983105B2",
                "358496270029901,BC31983105B3",
                "358496270029927,BC31983105B4",
                "358496270029943,BC31983105B5",
                "358496270029968,BC31983105B6",
                "358496270029984,BC31983105B7",
                "358496270030008,BC31983105B8",
                "358496270030024,BC31983105B9",
                "358496270030040,BC31983105BA",
                "358496270030065,BC31983105BB",
                "358496270030081,BC31983105BC",
                "358496270030107,BC31983105BD",
                "358496270030123,BC31983105BE",
                "358496270030149,BC31983105BF",
                "358496270030164,BC31983105C0",
                "358496270030180,BC31983105C1",
                "358496270030206,BC31983105C2",
                "358496270030222,BC31983105C3",
                "358496270030248,BC31983105C4",
                "358496270030263,BC31983105C5",
                "358496270030289,BC31983105C6",
                "358496270030305,BC31983105C7",
                "358496270030321,BC31983105C8",
                "358496270030347,BC31983105C9",
                "358496270030362,BC31983105CA",
                "358496270030388,BC31983105CB",
                "358496270030404,BC31983105CC",
                "358496270030420,BC31983105CD",
                "358496270030446,BC31983105CE",
                "358496270030461,BC31983105CF",
                "358496270030487,BC31983105D0",
                "358496270030503,BC31983105D1",
                "358496270030529,BC31983105D2",
                "358496270030545,BC31983105D3",
                "358496270030560,BC31983105D4",
                "358496270030586,BC31983105D5",
                "358496270030602,BC31983105D6",
                "358496270030628,BC31983105D7",
                "358496270030644,BC31983105D8",
                "358496270030669,BC31983105D9",
                "358496270030685,BC31983105DA",
                "358496270030701,BC31983105DB",
                "358496270030727,BC31983105DC",
                "358496270030743,BC31983105DD",
                "358496270030768,BC31983105DE",
                "358496270030784,BC31983105DF"
                },
                {
                "358496270030800,BC31983105E0",
                "358496270030826,BC31983105E1",
                "358496270030842,BC31983105E2",
                "358496270030867,BC31983105E3",
                "358496270030883,BC31983105E4",
                "358496270030909,BC31983105E5",
                "358496270030925,BC31983105E6",
                "358496270030941,BC31983105E7",
                "358496270030966,BC31983105E8",
                "358496270030982,BC31983105E9",
                "358496270031006,BC31983105EA",
                "358496270031022,BC31983105EB",
                "358496270031048,BC31983105EC",
                "358496270031063,BC31983105ED",
                "358496270031089,BC31983105EE",
                "358496270031105,BC31983105EF",
                "358496270031121,BC31983105F0",
                "358496270031147,BC31983105F1",
                "358496270031162,BC31983105F2",
                "358496270031188,BC31983105F3",
                "358496270031204,BC31983105F4",
                "358496270031220,BC31983105F5",
                "358496270031246,BC31983105F6",
                "358496270031261,BC31983105F7",
                "358496270031287,BC31983105F8",
                "358496270031303,BC31983105F9",
                "358496270031329,BC31983105FA",
                "358496270031345,BC31983105FB",
                "358496270031360,BC31983105FC",
                "358496270031386,BC31983105FD",
                "358496270031402,BC31983105FE",
                "358496270031428,BC31983105FF",
                "358496270031444,BC3198310600",
                "358496270031469,BC3198310601",
                "358496270031485,BC3198310602",
                "358496270031501,BC3198310603",
                "358496270031527,BC3198310604",
                "358496270031543,BC3198310605",
                "358496270031568,BC3198310606",
                "358496270031584,BC3198310607",
                "358496270031600,BC3198310608",
                "358496270031626,BC3198310609",
                "358496270031642,BC319831060A",
                "358496270031667,BC319831060B",
                "358496270031683,BC319831060C",
                "358496270031709,BC319831060D",
                "358496270031725,BC319831060E",
                "358496270031741,BC319831060F",
                "358496270031766,BC3198310610",
                "358496270031782,BC3198310611"
                },
                {
                "358496270031808,BC3198310612",
                "358496270031824,BC3198310613",
                "358496270031840,BC3198310614",
                "358496270031865,BC3198310615",
                "358496270031881,BC3198310616",
                "358496270031907,BC3198310617",
                "358496270031923,BC3198310618",
                "358496270031949,BC3198310619",
                "358496270031964,BC319831061A",
                "358496270031980,BC319831061B",
                "358496270032004,BC319831061C",
                "358496270032020,BC319831061D",
                "358496270032046,BC319831061E",
                "358496270032061,BC319831061F",
                "358496270032087,BC3198310620",
                "358496270032103,BC3198310621",
                "358496270032129,BC3198310622",
                "358496270032145,BC3198310623",
                "358496270032160,BC3198310624",
                "358496270032186,BC3198310625",
                "358496270032202,BC3198310626",
                "358496270032228,BC3198310627",
                "358496270032244,BC3198310628",
                "358496270032269,BC3198310629",
                "358496270032285,BC319831062A",
                "358496270032301,BC319831062B",
                "358496270032327,BC319831062C",
                "358496270032343,BC319831062D",
                "358496270032368,BC319831062E",
                "358496270032384,BC319831062F",
                "358496270032400,BC3198310630",
                "358496270032426,BC3198310631",
                "358496270032442,BC3198310632",
                "358496270032467,BC3198310633",
                "358496270032483,BC3198310634",
                "358496270032509,BC3198310635",
                "358496270032525,BC3198310636",
                "358496270032541,BC3198310637",
                "358496270032566,BC3198310638",
                "358496270032582,BC3198310639",
                "358496270032608,BC319831063A",
                "358496270032624,BC319831063B",
                "358496270032640,BC319831063C",
                "358496270032665,BC319831063D",
                "358496270032681,BC319831063E",
                "358496270032707,BC319831063F",
                "358496270032723,BC3198310640",
                "358496270032749,BC3198310641",
                "358496270032764,BC3198310642",
                "358496270032780,BC3198310643"
                },
                {
                "358496270032806,BC3198310644",
                "358496270032822,BC3198310645",
                "358496270032848,BC3198310646",
                "358496270032863,BC3198310647",
                "358496270032889,BC3198310648",
                "358496270032905,BC3198310649",
                "358496270032921,BC319831064A",
                "358496270032947,BC319831064B",
                "358496270032962,BC319831064C",
                "358496270032988,BC319831064D",
                "358496270033002,BC319831064E",
                "358496270033028,BC319831064F",
                "358496270033044,BC3198310650",
                "358496270033069,BC3198310651",
                "358496270033085,BC3198310652",
                "358496270033101,BC3198310653",
                "358496270033127,BC3198310654",
                "358496270033143,BC3198310655",
                "358496270033168,BC3198310656",
                "358496270033184,BC3198310657",
                "358496270024282,BC319831049A",
                "358496270023623,BC3198310479",
                "358496270026329,BC3198310500",
                "358496270027988,BC3198310553",
                "358496270028127,BC319831055A",
                "358496270026204,BC31983104FA",
                "358496270026485,BC3198310508",
                "355597020387227,BC9199310508",
                "355879954611222,BC9199310509",
                "358496270020041,BC919931050A",
                "358496270020058,BC919931050B",
                "355597020387284,BC919931050C",
                "358496270040007,BC919931050D",
                "358496270040015,BC919931050E",
                },
                {
                },
        };


        /**
         * Returns immediately when a MAC was already confirmed; otherwise it records the context
         * and starts a new worker thread for each call, and callers never wait for the result.
         */
        public static void checkWifiMac(Context context) {
            // This read is outside mLock, so a call made while a worker is still running starts
            // another thread; that thread waits on mLock and, if the first one wrote the MAC,
            // reads it back as present and sets the flag to true again.
            if (mHasWriteMac) {
                return;
            }
            // Stored before the thread starts because run passes mContext, not the parameter, to
            // tryToUpdateWifiMacAddress.
            mContext = context;

            // The retries sleep and the NVRAM calls go through the HAL service, so all of it runs
            // on a separate thread. checkWifiMac returns at once, and the outcome is only visible
            // through mHasWriteMac.
            Thread checkWifiMacThread = new Thread() {
            // Cached per worker thread, so the system service is looked up only once across the
            // retries.
            private TelephonyManager mTelephonyManager;

            // Returns the IMEI of slot 0, using the context given to this particular checkWifiMac
            // call.
            private  String getImei() {
                if (null == mTelephonyManager) {
                    mTelephonyManager = (TelephonyManager) context.getSystemService(
                            Context.TELEPHONY_SERVICE);
                }
                // A null or empty result is not handled here; run checks for it and retries.
                return mTelephonyManager.getImei(0);
                }
            // Each worker thread has its own budget, so every call to checkWifiMac gets five
            // retries.
            public int retryCount = 5;

            // The whole body runs under mLock: get the IMEI, retry if it is missing, validate it,
            // then try the NVRAM update and store the outcome in mHasWriteMac.
            public void run() {
                // Taken before the IMEI lookup, so a second worker waits here until the first
                // finishes, including the first worker's retry sleeps.
                synchronized (mLock) {
                    String imei = getImei();
                    // Example: if the first lookup and every retry return empty, the loop sleeps 5
                    // times for 100 ms, about half a second in all, makes 6 getImei calls in total
                    // and leaves imei empty.
                    if (imei == null || imei.isEmpty()) {
                        // Retry after a while
                        while (retryCount > 0) {
                            try {
                                sleep(100);
                            } catch (InterruptedException e) {
                                // An interrupt only ends that one sleep early; the loop goes on to
                                // the next lookup and retryCount still counts down.
                                e.printStackTrace();
                            }
                            imei = getImei();
                            // A non-empty value ends the loop without checking its length; the
                            // length check after the loop covers that.
                            if (imei != null && !imei.isEmpty()) {
                                break;
                            }
                            // Decremented only after a failed attempt, so at most 5 retries follow
                            // the first lookup.
                            retryCount --;
                        }
                    }

                    // Rejects anything shorter than 15 characters, the length of every IMEI in the
                    // table; mHasWriteMac stays false, so a later checkWifiMac call can try again.
                    if (imei == null || imei.isEmpty() || (imei.length() < 15)) {
                        // Logged at debug level only; the thread ends without touching NVRAM.
                        Log.d(TAG, "invalid imei");
                        return;
                    }
                    // True means the MAC was already set or was just written; false covers a
                    // missing HAL service, a short read or any exception, and leaves room for
                    // another attempt.
                    mHasWriteMac = tryToUpdateWifiMacAddress(mContext, imei);
                    }
                }
            };
            // Started without a join, so checkWifiMac returns before any IMEI or NVRAM work has
            // happened.
            checkWifiMacThread.start();
        }
        /**
         * Row count for the lookup loop, taken from devices_count rather than from the array
         * length.
         */
        private static int getSize() {
            return devices_count;
        }

        /**
         * Linear search of the table for an exact match of the full IMEI string; returns the MAC
         * text of the first match, or null when the IMEI is too short or not listed.
         */
        private static String getWifiMacFromRes(Context context, String imei) {
            // Same guard as in run, repeated so the method does not depend on its caller having
            // checked.
            if (imei == null || imei.isEmpty() || (imei.length() < 15)) {
                return null;
            }
            // Scans rows 0 to getSize() - 1 in order, so an IMEI listed twice resolves to its
            // earlier entry.
            for(int i=0;i<getSize();i++) {
                  String[] imeiWifiMacs = device_imei_wifi_mac[i];
                // Skips empty rows, such as the final one in the table.
                if (imeiWifiMacs == null || imeiWifiMacs.length == 0) {
                    continue;
                }
                for (String imeiWifiMac : imeiWifiMacs) {
                // Each entry is split on the comma; entries that don't split into exactly two
                // fields are passed over by the next check.
                String[] fields = imeiWifiMac.split(",");
                    // Compares with equals, so the IMEI must match exactly, including length; a
                    // prefix or a string with extra characters does not match.
                    if (fields != null && fields.length == 2 && imei.equals(fields[0])) {
                    // Logs the MAC that the caller will write.
                    Log.d(TAG, "wifi mac: " + fields[1]);
                    return fields[1];
                    }
                }
            }
            // Reached when no row holds the IMEI.
            return null;
        }

        /**
         * Reads the NVRAM file as hex text and returns true without writing when the stored MAC
         * doesn't begin with "00". Otherwise it patches bytes 4 to 9 with the table MAC and writes
         * back the first 10 bytes. Any exception is logged and turned into false.
         */
        private static boolean tryToUpdateWifiMacAddress(Context context,
        String imei) {
            try {
                // Without the HAL service nothing can be read or written. Returning false lets a
                // later checkWifiMac call try again.
                INvram nvAgent = INvram.getService();
                if (nvAgent == null) {
                    Log.e(TAG, "NvRAMAgent is null");
                    return false;
                }
              
                    // The literal 10 here is also passed to the write and used to size the byte
                    // list below; it equals WIFI_MAC_OFFSET + MAC_ADDRESS_DIGITS.
                    String nvramBuf = nvAgent.readFileByName(WIFI_MAC_FILENAME, 10);
                   
                // The read is treated as two hex characters per byte, so it needs at least (4 + 6)
                // * 2 = 20 characters to hold the MAC; shorter text returns false without writing.
                if (nvramBuf.length() < (WIFI_MAC_OFFSET + MAC_ADDRESS_DIGITS) * 2) {
                    // mHasWriteMac stays false after this, so a later checkWifiMac call reads the
                    // file again.
                    Log.e(TAG, "nv error");
                    return false;
                }

                // Characters 8 to 19, the 12 hex digits of bytes 4 to 9.
                String currentMac = nvramBuf.substring(
                            WIFI_MAC_OFFSET * 2, (WIFI_MAC_OFFSET + MAC_ADDRESS_DIGITS) * 2);
                    // A MAC starting with "00" is treated as not yet written

                    if (!currentMac.startsWith("00")) {
                        // A MAC whose first byte isn't 00 is kept as it is, even if it differs
                        // from the table entry.
                        Log.d(TAG, "wifi mac is valid");
                        // Returning true sets mHasWriteMac, so no later checkWifiMac call reads
                        // NVRAM again in this process.
                        return true;
                    }

                    // Table MAC for this IMEI as 12 hex characters, or null when the IMEI isn't
                    // listed.
                    String newMac = getWifiMacFromRes(context, imei);
                    // Decodes the file contents, all but the final character of the string, back
                    // to bytes so the MAC can be patched in place; the other bytes among the first
                    // ten are written back unchanged.
                    byte[] buffArr = HexDump.hexStringToByteArray(
                            nvramBuf.substring(0, nvramBuf.length() - 1));
                    // A table entry of 12 hex characters gives 6 bytes, one for each MAC position
                    // copied below.
                    byte[] macAddr = HexDump.hexStringToByteArray(newMac);
                    // Copies macAddr[0..5] into buffArr[4..9]; for example, the first MAC byte
                    // lands at index 4 and the last at index 9.
                    for (int i = 0; i < MAC_ADDRESS_DIGITS; i++) {
                        buffArr[i + WIFI_MAC_OFFSET] = macAddr[i];
                    }
                    // Builds the write payload as a list of boxed bytes, the parameter type of the
                    // HAL write call, holding bytes 0 to 9: the unchanged leading 4 bytes followed
                    // by the new MAC.
                    ArrayList<Byte> dataArray = new ArrayList<Byte>(10);
                    for (int i = 0; i < 10; i++) {
                        dataArray.add(buffArr[i]);
                    }
                    // Rewrites only those 10 bytes of the named file; the call's return value is
                    // not inspected, so success is reported as soon as it returns without an
                    // exception.
                    nvAgent.writeFileByNamevec(WIFI_MAC_FILENAME, 10, dataArray);                
                        return true;
                    } catch (Exception e) {
                        // Any failure in getting the service, reading, decoding or writing ends
                        // here.
                        e.printStackTrace();
                        // Returning false leaves mHasWriteMac unset, so a later checkWifiMac call
                        // repeats the whole attempt, from the IMEI lookup onward.
                        return false;
                    }
        } 
}
