/*
 * Drives the app's boot handling by broadcasting BOOT_COMPLETED, then checks what it leaves in
 * Settings.Global, in system properties and in the product-info NVRAM record (LID 79, record 1).
 * Each test starts from an all-zero product-info record. boot() runs the main looper so that the
 * receiver has finished before any assertion.
 */
package com.up.settings;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import vendor.mediatek.hardware.nvram.V1_1.INvram;

/** Jobs 1 and 2: BOOT_COMPLETED, delivered through the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void clearRecord() throws Exception {
        SettingsReceiverTest.writeProinfo("", "", "");
    }

    /** Delivers BOOT_COMPLETED as Android does, to the receivers that the manifest registers. */
    static void boot() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcast delivery is queued on the main looper, so without idling it the receiver would
        // not have run yet.
        ShadowLooper.idleMainLooper();
    }

    private int bootTimes() {
        // A result of -1 means the key was never stored.
        return Settings.Global.getInt(mContext.getContentResolver(), "hcx_boot_times", -1);
    }

    private byte secureableByte() throws Exception {
        String[] record = new String[1];
        INvram.getService().readFileBylid(79, (short) 1, (data, size, status) -> record[0] = data);
        // The record comes back as hex text, two characters a byte, so characters 66 and 67 are
        // byte 33, the secureable field's first byte. ASCII '1' reads as "31", which parses to 49.
        return (byte) Integer.parseInt(record[0].substring(66, 68), 16);
    }

    @Test
    public void bootResetsErrorCountAndAppliesAtciUserMode() {
        Settings.Global.putInt(mContext.getContentResolver(), "error_msl_num", 3);
        SystemProperties.set("sys.usb.config", "mtp");
        SystemProperties.set("persist.vendor.radio.port_index", "2");
        boot();
        assertEquals(0, Settings.Global.getInt(mContext.getContentResolver(), "error_msl_num", -1));
        assertEquals("mtp", SystemProperties.get("sys.usb.config"));
        assertEquals("2", SystemProperties.get("persist.vendor.radio.port_index"));

        // With usermode at 1, boot switches the USB config to gs0gs3 and keeps the port index. At
        // 0, boot resets the index to "0".
        SystemProperties.set("persist.service.atci.usermode", "1");
        boot();
        assertEquals("gs0gs3", SystemProperties.get("sys.usb.config"));
        assertEquals("2", SystemProperties.get("persist.vendor.radio.port_index"));

        SystemProperties.set("persist.service.atci.usermode", "0");
        boot();
        assertEquals("0", SystemProperties.get("persist.vendor.radio.port_index"));
    }

    @Test
    public void fifthBootSetsSecureableFlag() throws Exception {
        // After each of the first four boots the stored count runs 2 through 5 while the flag
        // stays zero. The fifth boot keeps the count at 5 and sets the flag to '1'.
        for (int expected = 2; expected <= 5; expected++) {
            boot();
            assertEquals(expected, bootTimes());
            assertEquals(0, secureableByte());
        }
        boot();
        assertEquals(5, bootTimes());
        assertEquals('1', secureableByte());
    }
}
