/*
 * Robolectric tests of the settings screen, which each test opens the way a user would, through
 * the main screen's Settings item. One test saves new values, then creates the service the main
 * screen had asked for, and proves with a real FTP login and upload that the server uses the saved
 * user, port and folder. The other tests run each failing check and the Cancel button and compare
 * the whole preference map before and after, so any stray write fails. tearDown destroys a service
 * left running, because the server's state is static and would otherwise carry over into the next
 * test.
 */
package com.miretec.WirelessDataCable;

import static com.miretec.WirelessDataCable.WirelessDataCableActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.miretec.ftp.FtpServerService;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConfigureActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set only by the test that starts the server; tearDown uses it only while a server is
	 * running.
	 */
	private ServiceController<FtpServerService> service;

	@After
	public void tearDown() {
		if(FtpServerService.isRunning()) {
			service.destroy();
		}
	}

	/** Opens the settings screen from the main screen's Settings item. */
	private static ConfigureActivity openSettings() {
		WirelessDataCableActivity main = Robolectric.buildActivity(WirelessDataCableActivity.class).setup().get();
		main.findViewById(R.id.nav_setting_ly).performClick();
		// The intent the main screen fired is reused, so the settings screen is built as the
		// system would start it.
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(ConfigureActivity.class, intent).setup().get();
	}

	private static void type(ConfigureActivity settings, int id, String text) {
		((EditText) settings.findViewById(id)).setText(text);
	}

	@Test
	public void savedSettingsServeTheNextStart() throws Exception {
		// WiFi is connected so that the main screen asks for the server when openSettings launches
		// it.
		Start.connectWifi();
		ConfigureActivity settings = openSettings();
		// These are the values present after the main screen has launched; the password field is
		// left untouched, and the login below with "admin" relies on that.
		assertEquals("admin", text(settings, R.id.config_username));
		assertEquals("2121", text(settings, R.id.config_portnum));
		assertEquals("/mnt/sdcard", text(settings, R.id.config_chroot));

		// A port the OS reported free, so the server can bind it.
		int port = FtpServerServiceTest.freePort();
		type(settings, R.id.config_username, "phone");
		type(settings, R.id.config_portnum, Integer.toString(port));
		type(settings, R.id.config_chroot, folder.getRoot().getPath());
		settings.findViewById(R.id.config_save).performClick();
		assertEquals(settings.getString(R.string.SettingSaved), ShadowToast.getTextOfLatestToast());
		assertTrue(settings.isFinishing());

		// The main screen asked for the service when it launched, but the service is only created
		// here, after the save, so startServer reads the new values.
		service = Start.startRequestedService();
		FTPClient client = FtpServerServiceTest.login(port, "phone", "admin");
		assertNotNull(client);
		assertTrue(client.storeFile("new.txt", new ByteArrayInputStream("x".getBytes())));
		client.disconnect();
		// The upload lands in the chosen folder, which shows that CHROOTDIR became the user's
		// home.
		assertTrue(new File(folder.getRoot(), "new.txt").isFile());
	}

	@Test
	public void eachFailingCheckShowsItsMessageAndSavesNothing() throws Exception {
		ConfigureActivity settings = openSettings();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		Map<String, ?> before = prefs.getAll();
		// Each row holds username, password, port, folder ("dir" means the temporary folder),
		// "wifi" to tick the WiFi box or anything else to clear it, and the expected message id as
		// text.
		String[][] cases = {
				{ "", "pw", "2121", "dir", "wifi", "" + R.string.username_validation_error },
				{ "user", "", "2121", "dir", "wifi", "" + R.string.password_validation_error },
				{ "user", "pw", "abc", "dir", "wifi", "" + R.string.port_validation_error },
				{ "user", "pw", "1023", "dir", "wifi", "" + R.string.port_validation_error },
				{ "user", "pw", "65536", "dir", "wifi", "" + R.string.port_validation_error },
				{ "user", "pw", "2121", "/no/such/folder", "wifi", "" + R.string.chrootDir_validation_error },
				{ "user", "pw", "2121", "dir", "none", "" + R.string.at_least_one_listener },
		};
		for(String[] c : cases) {
			type(settings, R.id.config_username, c[0]);
			type(settings, R.id.config_password, c[1]);
			type(settings, R.id.config_portnum, c[2]);
			type(settings, R.id.config_chroot, c[3].equals("dir") ? folder.getRoot().getPath() : c[3]);
			((CheckBox) settings.findViewById(R.id.config_wifi_checkbox)).setChecked(c[4].equals("wifi"));
			((CheckBox) settings.findViewById(R.id.config_net_checkbox)).setChecked(false);
			settings.findViewById(R.id.config_save).performClick();
			// The port text serves as the assertion message, so a failure names the row it came
			// from.
			assertEquals(c[2], settings.getString(Integer.parseInt(c[5])), ShadowToast.getTextOfLatestToast());
			// Comparing the whole map proves that no key changed, including those whose checks
			// passed before the failing one.
			assertEquals(before, prefs.getAll());
			// A failed check must keep the screen open.
			assertFalse(settings.isFinishing());
		}
	}

	@Test
	public void cancelClosesAndSavesNothing() {
		ConfigureActivity settings = openSettings();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		Map<String, ?> before = prefs.getAll();
		// Recording the toast count proves that Cancel shows no message, not even the saved
		// notice.
		int toasts = ShadowToast.shownToastCount();
		type(settings, R.id.config_username, "other");
		settings.findViewById(R.id.config_cancel).performClick();
		assertTrue(settings.isFinishing());
		assertEquals(before, prefs.getAll());
		assertEquals(toasts, ShadowToast.shownToastCount());
	}
}
