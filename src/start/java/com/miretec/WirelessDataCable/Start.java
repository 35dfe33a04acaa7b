package com.miretec.WirelessDataCable;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.miretec.ftp.FtpServerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Constructor;
import java.net.InetAddress;

/**
 * Starts the app under Robolectric, the Android host here, as a phone would:
 * WiFi connected at 127.0.0.1, the main screen launched, the service that it
 * asks for started, its address printed, then serving for the seconds given
 * as -Dseconds=N (60 by default) before it stops.
 * Run: mvn -q test -Dtest=Start -Dseconds=60
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/** Connects the device's WiFi at 127.0.0.1. */
	public static void connectWifi() throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		Constructor<WifiInfo> hidden = WifiInfo.class.getDeclaredConstructor();
		hidden.setAccessible(true);
		WifiInfo info = hidden.newInstance();
		((ShadowWifiInfo) Shadow.extract(info)).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wifi).setConnectionInfo(info);
	}

	/** The Android system's part: creates and starts the service that the app asked for. */
	public static ServiceController<FtpServerService> startRequestedService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		ServiceController<FtpServerService> service =
				Robolectric.buildService(FtpServerService.class, intent).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	@Test
	public void run() throws Exception {
		connectWifi();
		WirelessDataCableActivity activity = Robolectric.buildActivity(WirelessDataCableActivity.class).setup().get();
		ServiceController<FtpServerService> service = startRequestedService();
		System.out.println(((TextView) activity.findViewById(R.id.ipText)).getText());
		System.out.println(((TextView) activity.findViewById(R.id.startText)).getText());
		Thread.sleep(1000L * Integer.parseInt(System.getProperty("seconds", "60")));
		service.destroy();
		System.out.println("Server stopped");
	}
}
