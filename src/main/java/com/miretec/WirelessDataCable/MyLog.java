package com.miretec.WirelessDataCable;

import android.util.Log;

/** Writes the app's messages to android.util.Log under one tag. */
public class MyLog {
	protected String tag;

	public MyLog(String tag) {
		this.tag = tag;
	}

	/** This app keeps no log but android.util.Log, so every message goes
	 * there, whatever the flag says. */
	public void l(int level, String str, boolean sysOnly) {
		Log.println(level, tag, str);
	}

	public void l(int level, String str) {
		l(level, str, false);
	}

	public void i(String str) {
		l(Log.INFO, str);
	}
}
