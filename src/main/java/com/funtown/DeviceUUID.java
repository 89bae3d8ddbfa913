package com.funtown;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceUUID {

	// Made the first time and kept in the app's preferences, so every call gives the same UUID
	public static synchronized String getCurDeviceUUID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("device_uuid", Context.MODE_PRIVATE);
		String uuid = prefs.getString("uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString("uuid", uuid).commit();
		}
		return uuid;
	}
}
