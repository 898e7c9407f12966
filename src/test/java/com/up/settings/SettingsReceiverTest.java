/*
 * Checks that SettingsReceiver reads and writes the product-info fields of NVRAM record LID 79,
 * record 1. Types 1, 3 and 4 map to fields at byte offsets 0, 17 and 33, and each field reads up
 * to its first zero byte. Each test starts from an all-zero record built by writeProinfo, which
 * the boot tests also use.
 */
package com.up.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import vendor.mediatek.hardware.nvram.V1_1.INvram;

/** Jobs 3 and 4: product-info fields read and written through SettingsReceiver. */
@RunWith(RobolectricTestRunner.class)
public class SettingsReceiverTest {
    private final SettingsReceiver mReceiver = new SettingsReceiver(RuntimeEnvironment.getApplication());

    /** Writes the product-info record (LID 79) with the given text at the given offsets. */
    static void writeProinfo(String spc, String metaFlag, String secureable) throws Exception {
        // The record has 64 bytes and is zero outside the three copied strings, so empty strings
        // leave it all zero.
        byte[] record = new byte[INvram.LID_RECORD_SIZE];
        System.arraycopy(spc.getBytes(), 0, record, 0, spc.length());
        System.arraycopy(metaFlag.getBytes(), 0, record, 17, metaFlag.length());
        System.arraycopy(secureable.getBytes(), 0, record, 33, secureable.length());
        ArrayList<Byte> data = new ArrayList<>();
        for (byte b : record) {
            data.add(b);
        }
        // The size and status that the write reports are not checked.
        INvram.getService().writeFileBylid(79, (short) 1, data, (size, status) -> { });
    }

    @Before
    public void clearRecord() throws Exception {
        writeProinfo("", "", "");
    }

    @Test
    public void getProinfoReadsEachFieldToItsFirstZeroByte() throws Exception {
        writeProinfo("SPC0123456789ABC", "1", "0");
        assertEquals("SPC0123456789ABC", mReceiver.getProinfo(1));
        assertEquals("1", mReceiver.getProinfo(3));
        assertEquals("0", mReceiver.getProinfo(4));
    }

    @Test
    public void setProinfoWritesFieldThatReadsBack() {
        mReceiver.setProinfo(3, "1");
        assertEquals("1", mReceiver.getProinfo(3));
        assertEquals("", mReceiver.getProinfo(4));
        // hmWriteProinfo returns true here because the SPC field reads back as the value written.
        assertTrue(mReceiver.hmWriteProinfo(1, "246813"));
        assertEquals("246813", mReceiver.getProinfo(1));
    }

    @Test
    public void writeIsFalseWhenFieldDoesNotReadAsValue() throws Exception {
        writeProinfo("ABCDEF", "", "");
        // Writing "12" over "ABCDEF" replaces only the first two bytes and puts no zero after
        // them. The field then reads "12CDEF", so the write reports false.
        assertFalse(mReceiver.hmWriteProinfo(1, "12"));
        assertEquals("12CDEF", mReceiver.getProinfo(1));
    }

    @Test
    public void writeIsFalseForUnknownTypeOrValuePastRecord() throws Exception {
        writeProinfo("", "1", "");
        assertEquals("1", mReceiver.getProinfo(3));
        // Type 2 maps to no field, so a read gives null and a write gives false.
        assertNull(mReceiver.getProinfo(2));
        assertFalse(mReceiver.hmWriteProinfo(2, "1"));
        // 64 - 33 + 1 gives 32 characters, one more than the 31 bytes from offset 33 to the
        // record's end. The write fails and leaves the field empty.
        String tooLong = "1".repeat(INvram.LID_RECORD_SIZE - 33 + 1);
        assertFalse(mReceiver.hmWriteProinfo(4, tooLong));
        assertEquals("", mReceiver.getProinfo(4));
    }
}
