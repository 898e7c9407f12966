package com.up.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in the manifest for BOOT_COMPLETED: runs the boot-time settings work.
 */
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		new SettingsReceiver(context).initSettings();
	}
}
