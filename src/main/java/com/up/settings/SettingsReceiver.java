/*
 * Runs boot-time setup and reads or writes fields of a product-info record in NVRAM. initSettings
 * resets a global error counter, adjusts USB or radio-port properties from the ATCI user-mode
 * property, counts boots toward setting the secureable flag, then checks the Wi-Fi MAC. Record
 * access goes through one INvram agent that is obtained on first use. Each read fetches the whole
 * record, caches its bytes in mProinfoData and returns a fixed slice for the requested type. Each
 * write patches that cached copy, writes all of it back, then reads again to confirm.
 */
package com.up.settings;

import android.content.Context;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

import com.android.internal.util.HexDump;

import java.util.ArrayList;

import vendor.mediatek.hardware.nvram.V1_1.INvram;

public class SettingsReceiver{
	/**
	 * Type codes that select a slice in both the read switch and the write switch; any other code
	 * reads as null and fails to write.
	 */
	private static final int HCX_PROINFO_TYPE_SPC = 1;
	private static final int HCX_PROINFO_TYPE_META_FLAG = 3;
	public static final int HCX_PROINFO_TYPE_SECUREABLE_FLAG = 4;

	private Context mContext;
	private final String TAG ="SettingsReceiver";
	private final int CFG_FILE_PRODUCT_INFO_TOTAL              = 1;
    private final int AP_CFG_CUSTOM_REEB_PRODUCT_INFO_LID        = 79;
    /**
     * Slices in the record are SPC at bytes 0 to 15, meta flag at 17 to 24, and secureable flag at
     * 33 to 40, since that slice reuses the 8-byte meta length.
     */
    private final int PRODUCT_INFO_SPC_START                     = 0;
    private final int PRODUCT_INFO_SPC_LEN                       = 16;
    private final int PRODUCT_INFO_META_FLAG_START               = 17;
    private final int PRODUCT_INFO_SECUREABLE_FLAG_START         = 33;
    public static final int SECUREABLE_BOOT_TIMES                = 5;
    private final int PRODUCT_INFO_META_FLAG_LEN                 = 8;
    private final String META_FLAG_ENABLE   = "1";
    private final String META_FLAG_DISABLE  = "0";
    private final int PRODUCT_INFO_META_FLAG                     = 1;
    /**
     * Set inside the read callback and returned once readFileBylid has finished, so the result
     * reaches the caller through this field.
     */
    private String mReadProinfo = null;
    /**
     * The last record read, shared by read and write; a write only patches what a preceding read
     * loaded.
     */
    private ArrayList<Byte> mProinfoData = new ArrayList<Byte>();
    private INvram mNvAgent = null;

	public SettingsReceiver(Context context){
		mContext=context;
	}
	public void initSettings(){
		Settings.Global.putInt(mContext.getContentResolver(), "error_msl_num", 0);
		// An unset property matches neither branch, so no property is changed.
		String atciUserMode = SystemProperties.get("persist.service.atci.usermode");
		if(atciUserMode.equals("1")){
			SystemProperties.set("sys.usb.config","gs0gs3");
		}else if(atciUserMode.equals("0")){
			SystemProperties.set("persist.vendor.radio.port_index","");
			SystemProperties.set("persist.vendor.radio.port_index","0");
		}
		// after enough boots, set the secureable flag; otherwise count this boot
		// An absent counter reads as 1 and is stored as 2. Once it reads 5, the flag is set on
		// every later call and the counter stops changing.
		int bootTimes = Settings.Global.getInt(mContext.getContentResolver(),"hcx_boot_times",1);
		if(bootTimes>= SECUREABLE_BOOT_TIMES) {
			String currentState=hmReadProinfo(HCX_PROINFO_TYPE_SECUREABLE_FLAG);
			if(!"1".equals(currentState)){
				hmWriteProinfo(HCX_PROINFO_TYPE_SECUREABLE_FLAG,"1");
			}
		}else{
			Settings.Global.putInt(mContext.getContentResolver(),"hcx_boot_times",bootTimes+1);
		}

		CheckedWifiMacAddress.checkWifiMac(mContext);
	}
	/**
	 * Thin public wrappers over the read and write methods below.
	 */
	public String getProinfo(int type){
		return hmReadProinfo(type);
	}
	public void setProinfo(int type,String value){
		hmWriteProinfo(type,value);
	}
	public String hmReadProinfo(final int type) {
		try {
			if (null == mNvAgent) {
				if (!initNvramAgent()) {
					return null;
				}
			}
			mNvAgent.readFileBylid(AP_CFG_CUSTOM_REEB_PRODUCT_INFO_LID,
				   (short) CFG_FILE_PRODUCT_INFO_TOTAL, new INvram.readFileBylidCallback() {
				@Override
				public void onValues(String values, int readsize, byte retval) {
					String origStr = values.substring(0, values.length() - 1);
					byte[] buffProinfo = HexDump.hexStringToByteArray(origStr);
					// Rebuilt on every read, so a following write patches the freshest bytes.
					mProinfoData.clear();
					for (byte buff : buffProinfo) {
						mProinfoData.add(Byte.valueOf(buff));
					}
					switch(type){
						case HCX_PROINFO_TYPE_SPC:
							mReadProinfo = HexDump.byteToString(buffProinfo,
								PRODUCT_INFO_SPC_START, PRODUCT_INFO_SPC_LEN);
							break;
						case HCX_PROINFO_TYPE_META_FLAG:
							mReadProinfo = HexDump.byteToString(buffProinfo,
								PRODUCT_INFO_META_FLAG_START, PRODUCT_INFO_META_FLAG_LEN);
							break;
						case HCX_PROINFO_TYPE_SECUREABLE_FLAG:
							mReadProinfo = HexDump.byteToString(buffProinfo,
								PRODUCT_INFO_SECUREABLE_FLAG_START, PRODUCT_INFO_META_FLAG_LEN);
							break;
						default:
							mReadProinfo = null;
							Log.e(TAG, "hcxReadProinfo, not support proinfo type: " + type);
							break;
					}
				}
			});
		} catch(Exception e) {
			Log.e(TAG, "read failed Exception e = " + e);
			return null;
		}
		return mReadProinfo;
	}

	public boolean hmWriteProinfo(int type, String setValue) {
		// Besides the early-return check, this read refreshes mProinfoData, which the write below
		// depends on.
		String readProinfo = hmReadProinfo(type);
		// proinfo already holds the value, return success
		if (setValue.equals(readProinfo)) {
			return true;
		}
		try {
			if (null == mNvAgent) {
				if (!initNvramAgent()) {
					return false;
				}
			}
			int index = -1;
			switch (type) {
				case HCX_PROINFO_TYPE_SPC:
					index = PRODUCT_INFO_SPC_START;
					break;
				case HCX_PROINFO_TYPE_META_FLAG:
					index = PRODUCT_INFO_META_FLAG_START;
					break;
				case HCX_PROINFO_TYPE_SECUREABLE_FLAG:
					index = PRODUCT_INFO_SECUREABLE_FLAG_START;
					break;
				default:
					break;
			}
			// For "1" this yields one byte, so only the first byte of the target slice changes;
			// for the secureable flag that is byte 33, and bytes 34 to 40 keep their old values.
			byte[] setBytes = setValue.getBytes();
			if (index == -1) {
				Log.e(TAG, "Index invalid");
				return false;
			}
			// Rejects a patch that would run past the cached record; writing one byte at offset 33
			// needs at least 34 bytes.
			if (mProinfoData.size() < index + setBytes.length) {
				Log.e(TAG, "proinfo data error");
				return false;
			}
			for (int i = 0; i < setBytes.length; i++) {
				mProinfoData.set(index + i, Byte.valueOf(setBytes[i]));
			}
			/* write the updated proinfo back to NVRAM */
			mNvAgent.writeFileBylid(AP_CFG_CUSTOM_REEB_PRODUCT_INFO_LID, (short) CFG_FILE_PRODUCT_INFO_TOTAL, mProinfoData,
				(int writesize, byte retval) -> {
			});

		} catch (RemoteException e) {
			Log.e(TAG, "write proinfo error: " + e.getMessage());
			return false;
		}
		// The write callback's result is ignored, so success is judged only by reading the slice
		// back and comparing it with setValue.
		readProinfo = hmReadProinfo(type);
		if (!setValue.equals(readProinfo)) {
			return false;
		}
		return true;
	}
	private boolean initNvramAgent() {
        try {
            // On failure mNvAgent stays null and false is returned, so the next read or write
            // tries to get the service again.
            mNvAgent = INvram.getService();
            if (null == mNvAgent) {
                Log.e(TAG, "INvram service is null");
                return false;
            }
        } catch(Exception e) {
            Log.e(TAG, "get INvram service Exception: " + e);
            return false;
        }
        return true;
    }

}
