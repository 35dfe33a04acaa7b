/* Stand-in for the Umeng feedback SDK, which no registry here serves: it tells
 * the user that the feedback service is not part of this build. */
package com.umeng.fb;

import android.content.Context;
import android.widget.Toast;

public class FeedbackAgent {
	private final Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	public void startFeedbackActivity() {
		Toast.makeText(context, "The feedback service is not part of this build.", Toast.LENGTH_SHORT).show();
	}
}
