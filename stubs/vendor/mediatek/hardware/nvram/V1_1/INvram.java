/*
 * Stand-in for the device's NVRAM HAL service (vendor.mediatek.hardware.nvram@1.1), which no
 * registry serves, with the members that this project calls. One service per process keeps each
 * record, by LID or by file name, in memory as the bytes last written to it; a record never written
 * reads as zero bytes. A read hands the record back as hex text, two characters a byte, followed by
 * one more character, which the callers drop before decoding.
 */
package vendor.mediatek.hardware.nvram.V1_1;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public interface INvram {
    /** Size of a record by LID that was never written; the product-info fields end at byte 41. */
    int LID_RECORD_SIZE = 64;

    interface readFileBylidCallback {
        void onValues(String data, int size, byte status);
    }

    interface writeFileBylidCallback {
        void onValues(int size, byte status);
    }

    String readFileByName(String filename, int size) throws RemoteException;

    void writeFileByNamevec(String filename, int size, ArrayList<Byte> data) throws RemoteException;

    void readFileBylid(int lid, short recNo, readFileBylidCallback callback) throws RemoteException;

    void writeFileBylid(int lid, short recNo, ArrayList<Byte> data, writeFileBylidCallback callback)
            throws RemoteException;

    static INvram getService() throws RemoteException {
        return Store.SERVICE;
    }

    final class Store implements INvram {
        private static final Store SERVICE = new Store();
        private final Map<String, byte[]> mRecords = new HashMap<>();

        private synchronized byte[] read(String key, int unwrittenSize) {
            byte[] record = mRecords.get(key);
            return record == null ? new byte[unwrittenSize] : record.clone();
        }

        private synchronized void write(String key, int size, ArrayList<Byte> data) {
            byte[] record = new byte[Math.min(size, data.size())];
            for (int i = 0; i < record.length; i++) {
                record[i] = data.get(i);
            }
            mRecords.put(key, record);
        }

        private static String toHex(byte[] record) {
            StringBuilder text = new StringBuilder();
            for (byte b : record) {
                text.append(String.format("%02X", b));
            }
            return text.append('\0').toString();
        }

        private static String lidKey(int lid, short recNo) {
            return "lid " + lid + " record " + recNo;
        }

        @Override
        public String readFileByName(String filename, int size) {
            return toHex(Arrays.copyOf(read(filename, size), size));
        }

        @Override
        public void writeFileByNamevec(String filename, int size, ArrayList<Byte> data) {
            write(filename, size, data);
        }

        @Override
        public void readFileBylid(int lid, short recNo, readFileBylidCallback callback) {
            byte[] record = read(lidKey(lid, recNo), LID_RECORD_SIZE);
            callback.onValues(toHex(record), record.length, (byte) 0);
        }

        @Override
        public void writeFileBylid(int lid, short recNo, ArrayList<Byte> data,
                writeFileBylidCallback callback) {
            write(lidKey(lid, recNo), data.size(), data);
            callback.onValues(data.size(), (byte) 0);
        }
    }
}
