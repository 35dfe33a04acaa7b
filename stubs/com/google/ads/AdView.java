/* Stand-in for the AdMob SDK's banner view, which no registry here serves:
 * a view that the layout can hold and that never shows an ad. */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows no ad. */
	public void loadAd(AdRequest request) {
	}
}
