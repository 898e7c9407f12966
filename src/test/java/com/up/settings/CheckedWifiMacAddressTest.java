/*
 * Checks that checkWifiMac, run directly or through the boot broadcast, overwrites the MAC bytes
 * of the Wi-Fi NVRAM record only for a matching IMEI and only when the stored MAC starts with 00.
 * The check runs on worker threads and keeps its outcome in a static flag. Each test therefore
 * resets the flag by reflection first, and joins the workers before reading the record back.
 */
package com.up.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;

import vendor.mediatek.hardware.nvram.V1_1.INvram;

/** Job 5: the Wi-Fi MAC listed for the IMEI, written into the Wi-Fi NVRAM record. */
@RunWith(RobolectricTestRunner.class)
public class CheckedWifiMacAddressTest {
    private static final String WIFI = "/mnt/vendor/nvdata/APCFG/APRDEB/WIFI";
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** checkWifiMac keeps its outcome statically, and the sandbox outlives one test: start clear. */
    @Before
    public void clearWrittenFlag() throws Exception {
        // The field is static, so setBoolean takes null for the instance.
        Field written = CheckedWifiMacAddress.class.getDeclaredField("mHasWriteMac");
        written.setAccessible(true);
        written.setBoolean(null, false);
    }

    private void setImei(String imei) {
        // Sets the IMEI of slot 0 on Robolectric's shadow TelephonyManager.
        shadowOf(mContext.getSystemService(TelephonyManager.class)).setImei(0, imei);
    }

    private static void writeWifi(String hex) throws Exception {
        ArrayList<Byte> data = new ArrayList<>();
        for (int i = 0; i < hex.length(); i += 2) {
            // Each pair of hex digits becomes one byte, so "0102030400AABBCCDDEE" writes a 10-byte
            // record.
            data.add((byte) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        INvram.getService().writeFileByNamevec(WIFI, data.size(), data);
    }

    private static String readWifi() throws Exception {
        // Ten bytes read back as 20 hex characters plus one trailing character, which substring
        // drops.
        return INvram.getService().readFileByName(WIFI, 10).substring(0, 20);
    }

    /** Waits for the worker threads that checkWifiMac starts. */
    private static void awaitWorkers() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matches threads whose class is nested in CheckedWifiMacAddress, and waits up to five
            // seconds for each one.
            if (thread.getClass().getName().startsWith(CheckedWifiMacAddress.class.getName() + "$")) {
                thread.join(5000);
            }
        }
    }

    @Test
    public void unlistedImeiWritesNothingAndBootWritesListedMac() throws Exception {
        writeWifi("0102030400AABBCCDDEE");
        // A 14-digit IMEI and an unlisted 15-digit IMEI both leave the record as written. The
        // 15-digit IMEI set next makes boot replace bytes 4 to 9 with BC319831047A and keep the
        // first four bytes.
        setImei("35849627002364");
        CheckedWifiMacAddress.checkWifiMac(mContext);
        awaitWorkers();
        setImei("123456789012345");
        CheckedWifiMacAddress.checkWifiMac(mContext);
        awaitWorkers();
        assertEquals("0102030400AABBCCDDEE", readWifi());

        setImei("358496270023649");
        BootTest.boot();
        awaitWorkers();
        assertEquals("01020304BC319831047A", readWifi());
    }

    @Test
    public void macNotStartingWith00IsLeftAloneAndEndsLaterChecks() throws Exception {
        // Byte 4 is 0x11 here, so the stored MAC does not start with 00 and stays. After that
        // outcome, even a record starting with 00 is not rewritten.
        writeWifi("0102030411AABBCCDDEE");
        setImei("358496270040015");
        CheckedWifiMacAddress.checkWifiMac(mContext);
        awaitWorkers();
        assertEquals("0102030411AABBCCDDEE", readWifi());

        writeWifi("0102030400AABBCCDDEE");
        CheckedWifiMacAddress.checkWifiMac(mContext);
        awaitWorkers();
        assertEquals("0102030400AABBCCDDEE", readWifi());
    }
}
