/*
 * Robolectric tests of FtpServerService, driven through the main screen. setUp writes the
 * preferences directly with a free port and connects WiFi at 127.0.0.1. launchAndServe launches
 * the main screen and then plays the system's part by starting the service it asked for. Apache
 * Commons Net clients then log in, upload, list and download against the temporary folder.
 * stopRequestedService checks that the app asked for the stop before it destroys the service.
 * tearDown destroys a service still running, because its server is static and would hold the port
 * into the next test.
 */
package com.miretec.WirelessDataCable;

import static com.miretec.WirelessDataCable.WirelessDataCableActivityTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;

import com.miretec.ftp.FtpServerService;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FtpServerServiceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The port held by the current settings; replaced when a test saves new settings.
	 */
	private int port;
	private ServiceController<FtpServerService> service;

	/** Saves the settings that the app reads, as the settings screen would. */
	static int saveSettings(String username, File chrootDir, boolean allowWifi) throws IOException {
		int port = freePort();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(WirelessDataCableActivity.USERNAME, username)
				.putString(WirelessDataCableActivity.PASSWORD, "secret")
				.putString(WirelessDataCableActivity.PORTNUM, Integer.toString(port))
				.putString(WirelessDataCableActivity.CHROOTDIR, chrootDir.getPath())
				.putBoolean(WirelessDataCableActivity.ACCEPT_WIFI, allowWifi)
				.putBoolean(WirelessDataCableActivity.ACCEPT_NET, !allowWifi)
				.putBoolean(WirelessDataCableActivity.STAY_AWAKE, true)
				.commit();
		return port;
	}

	static int freePort() throws IOException {
		// Port 0 lets the OS pick a free port; the socket closes on return, so the server can then
		// bind that number.
		try(ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	static FTPClient login(int port, String username, String password) throws IOException {
		FTPClient client = new FTPClient();
		client.connect("127.0.0.1", port);
		// A refused login disconnects and returns null, which the tests assert on.
		if(!client.login(username, password)) {
			client.disconnect();
			return null;
		}
		// Passive mode has the client open the data connections to the server, and binary type
		// keeps bytes such as 255 unchanged.
		client.enterLocalPassiveMode();
		client.setFileType(FTP.BINARY_FILE_TYPE);
		return client;
	}

	@Before
	public void setUp() throws Exception {
		// Settings are saved before the screen launches, so the service reads them when it starts.
		port = saveSettings("user", folder.getRoot(), true);
		Start.connectWifi();
	}

	@After
	public void tearDown() {
		if(FtpServerService.isRunning()) {
			service.destroy();
		}
	}

	private WirelessDataCableActivity launchAndServe() {
		WirelessDataCableActivity activity = Robolectric.buildActivity(WirelessDataCableActivity.class).setup().get();
		service = Start.startRequestedService();
		return activity;
	}

	/** The Android system's part of stopService: asserts the app asked for it, then destroys the service. */
	private void stopRequestedService() {
		// Consuming the stop request proves the app asked Android to stop the service; the test
		// then destroys the service as the system would.
		assertEquals(FtpServerService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		// Idling runs the message that onDestroy posts, so the screen shows the new state before
		// the test checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchServesAndShowsTheAddress() {
		WirelessDataCableActivity activity = launchAndServe();
		assertTrue(FtpServerService.isRunning());
		assertEquals(activity.getString(R.string.ip_Text) + " ftp://127.0.0.1:" + port + "/", text(activity, R.id.ipText));
		assertEquals(activity.getString(R.string.main_layout_presstostart), text(activity, R.id.startText));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.startRow).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.stopRow).getVisibility());
	}

	@Test
	public void aServerThatCannotStartShowsAsStopped() throws Exception {
		// Holding the port makes the listener fail to bind, so startServer takes its failure path
		// and stops the service.
		try(ServerSocket taken = new ServerSocket(port)) {
			WirelessDataCableActivity activity = launchAndServe();
			assertFalse(FtpServerService.isRunning());
			assertEquals(View.GONE, activity.findViewById(R.id.startRow).getVisibility());
			assertEquals(View.VISIBLE, activity.findViewById(R.id.stopRow).getVisibility());
		}
	}

	@Test
	public void withoutAWifiAddressTheScreenSaysSo() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class))
				.setConnectionInfo(null);
		WirelessDataCableActivity activity = launchAndServe();
		assertEquals(activity.getString(R.string.wifi_error), text(activity, R.id.ipText));
		assertEquals(activity.getString(R.string.main_layout_presstostarterror), text(activity, R.id.startText));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.startRow).getVisibility());
	}

	@Test
	public void clientUploadsListsAndDownloadsInTheSharedFolder() throws Exception {
		launchAndServe();
		FTPClient client = login(port, "user", "secret");
		byte[] first = "first file".getBytes();
		assertTrue(client.storeFile("one.txt", new ByteArrayInputStream(first)));
		// The byte 255 checks that binary transfer keeps every byte as it is.
		assertTrue(client.storeFile("two.bin", new ByteArrayInputStream(new byte[] { 0, 1, 2, (byte) 255 })));
		String[] names = client.listNames();
		// Sorted because the order of the listing is not fixed.
		Arrays.sort(names);
		assertArrayEquals(new String[] { "one.txt", "two.bin" }, names);
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		assertTrue(client.retrieveFile("one.txt", back));
		assertArrayEquals(first, back.toByteArray());
		client.disconnect();
		// Reading from disk proves the server wrote into the home folder itself.
		assertArrayEquals(first, Files.readAllBytes(new File(folder.getRoot(), "one.txt").toPath()));
		assertTrue(new File(folder.getRoot(), "two.bin").isFile());
	}

	@Test
	public void wrongPasswordAndLocalClientsWithoutWifiAreRefused() throws Exception {
		launchAndServe();
		assertNull(login(port, "user", "wrong"));
		// Destroyed so that the next launch creates a new server; onStartCommand would otherwise
		// keep the running one.
		service.destroy();

		port = saveSettings("user", folder.getRoot(), false);
		launchAndServe();
		try(Socket socket = new Socket("127.0.0.1", port)) {
			// The timeout turns a server that keeps the connection open into a failure instead of
			// a hang; read returns -1 when the server closes it.
			socket.setSoTimeout(5000);
			assertEquals(-1, socket.getInputStream().read());
		}
	}

	@Test
	public void stopAndStartButtonsStopAndRestartTheServer() throws Exception {
		WirelessDataCableActivity activity = launchAndServe();
		// STAY_AWAKE is true in these settings, so the service took a wake lock, which onDestroy
		// must release.
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());

		// Clicking startTetherBtn asks for the stop, which stopRequestedService checks.
		activity.findViewById(R.id.startTetherBtn).performClick();
		stopRequestedService();

		assertFalse(FtpServerService.isRunning());
		assertFalse(wakeLock.isHeld());
		assertEquals(activity.getString(R.string.wifi_startserver), text(activity, R.id.ipText));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.stopRow).getVisibility());
		// Connecting must fail, which shows that the server released the port.
		try(Socket socket = new Socket("127.0.0.1", port)) {
			fail("port still open");
		} catch(IOException expected) {
		}

		activity.findViewById(R.id.stopTetherBtn).performClick();
		// peek leaves the start request queued for startRequestedService to consume.
		assertEquals(FtpServerService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getComponent().getClassName());
		service = Start.startRequestedService();
		assertTrue(FtpServerService.isRunning());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.startRow).getVisibility());
		// The restarted server uses the same saved port.
		assertEquals(activity.getString(R.string.ip_Text) + " ftp://127.0.0.1:" + port + "/", text(activity, R.id.ipText));
	}

	@Test
	public void exitYesStopsTheServer() throws Exception {
		WirelessDataCableActivity activity = launchAndServe();
		activity.findViewById(R.id.nav_exit_ly).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the dialog's click handling run before the stop request is checked.
		shadowOf(Looper.getMainLooper()).idle();
		stopRequestedService();
		assertFalse(FtpServerService.isRunning());
		assertTrue(activity.isFinishing());
	}
}
