package com.miretec.ftp;

import android.content.Context;

/** The application context, for code that has none of its own. */
public class Globals {
	private static Context context = null;

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context context) {
		Globals.context = context;
	}
}
