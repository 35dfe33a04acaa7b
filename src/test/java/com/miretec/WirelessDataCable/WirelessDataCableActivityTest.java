/*
 * Robolectric tests of the main screen alone: they launch it, fire its broadcasts, navigation
 * items and menu, and read the resulting texts, dialogs, toasts and intents. No service is created
 * here, so the tests check only that the screen asks for the service to start or stop, and the
 * texts it shows while no server runs. The static text helper is shared with the other test
 * classes.
 */
package com.miretec.WirelessDataCable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.miretec.ftp.FtpServerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WirelessDataCableActivityTest {
	private WirelessDataCableActivity launch() {
		return Robolectric.buildActivity(WirelessDataCableActivity.class).setup().get();
	}

	/**
	 * Returns the TextView's text as a String, so assertions compare plain strings rather than
	 * CharSequence values.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static WifiManager wifi() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	@Test
	public void launchWithWifiOnAsksForTheServer() {
		WirelessDataCableActivity activity = launch();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(FtpServerService.class.getName(), service.getComponent().getClassName());
		assertEquals(activity.getString(R.string.wifi_startserver), text(activity, R.id.ipText));
	}

	@Test
	public void launchWithWifiOffAsksForNothing() {
		// WiFi is turned off before launch, so the screen must not request the service.
		wifi().setWifiEnabled(false);
		WirelessDataCableActivity activity = launch();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals(activity.getString(R.string.wifi_startlink), text(activity, R.id.ipText));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.stopRow).getVisibility());
	}

	@Test
	public void batteryBroadcastShowsItsPercent() {
		WirelessDataCableActivity activity = launch();
		// A level of 45 on a scale of 90 is half, so the screen should show 50%.
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 90));
		// Idling delivers the broadcast to the screen's receiver.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("50%", text(activity, R.id.batteryTempText));
	}

	@Test
	public void wifiBroadcastRefreshesTheText() {
		WirelessDataCableActivity activity = launch();
		// WiFi is turned off after launch, so only the broadcast can bring the text up to date.
		wifi().setWifiEnabled(false);
		activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.wifi_startlink), text(activity, R.id.ipText));
	}

	@Test
	public void shareOpensAChooserAroundTheShareText() {
		WirelessDataCableActivity activity = launch();
		activity.findViewById(R.id.nav_share_ly).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(activity.getString(R.string.ShareText), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void helpShowsTheInstructions() {
		WirelessDataCableActivity activity = launch();
		activity.findViewById(R.id.nav_help_ly).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.instructions_text),
				shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void settingsOpensTheSettingsScreen() {
		WirelessDataCableActivity activity = launch();
		activity.findViewById(R.id.nav_setting_ly).performClick();
		assertEquals(ConfigureActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void feedbackItemAndMenuItemReachTheFeedbackAgent() {
		WirelessDataCableActivity activity = launch();
		String feedback = "The feedback service is not part of this build.";
		activity.findViewById(R.id.nav_user_ly).performClick();
		assertEquals(feedback, ShadowToast.getTextOfLatestToast());
		// Resetting clears the first toast, so the second assertion can pass only on a new toast
		// from the menu item.
		ShadowToast.reset();
		assertTrue(shadowOf(activity).clickMenuItem(0));
		assertEquals(feedback, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exitAndBackAskBeforeLeaving() {
		WirelessDataCableActivity activity = launch();
		activity.findViewById(R.id.nav_exit_ly).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.exitConfirm), shadowOf(dialog).getMessage().toString());
		// The negative button must dismiss the dialog without finishing the screen.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		// Back shows the same dialog again rather than closing the screen.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming asks Android to stop the service before the screen finishes.
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(FtpServerService.class.getName(), stopped.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
