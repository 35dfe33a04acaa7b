/* Stand-in for the Umeng update SDK, which no registry here serves: it never
 * finds an update. */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void update(Context context) {
	}
}
