/*
 * Lets the user edit the FTP server's username, password, port, shared folder, which clients to
 * accept and whether to stay awake, all kept in the default shared preferences under the keys held
 * by WirelessDataCableActivity. onCreate fills the fields from those preferences and wires Save to
 * saveSettings and Cancel to finish. The port, WiFi, net and stay-awake defaults are the ones
 * FtpServerService also uses. saveSettings checks the inputs in a fixed order and writes every key
 * in one commit only when all of them pass, so the preferences never hold a half-saved set.
 */
package com.miretec.WirelessDataCable;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

/** Edits the server's settings; the server takes them when it next starts. */
public class ConfigureActivity extends Activity {
	/**
	 * Bound once in onCreate; saveSettings reads their contents at the moment Save is pressed.
	 */
	private EditText usernameText;
	private EditText passwordText;
	private EditText portNumberText;
	private EditText chrootDirText;
	private CheckBox wifiCheckBox;
	private CheckBox netCheckBox;
	private CheckBox awakeCheckBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.configure_activity);

		this.usernameText	= (EditText) this.findViewById(R.id.config_username);
		this.passwordText	= (EditText) this.findViewById(R.id.config_password);
		this.portNumberText	= (EditText) this.findViewById(R.id.config_portnum);
		this.chrootDirText	= (EditText) this.findViewById(R.id.config_chroot);
		this.wifiCheckBox	= (CheckBox) this.findViewById(R.id.config_wifi_checkbox);
		this.netCheckBox	= (CheckBox) this.findViewById(R.id.config_net_checkbox);
		this.awakeCheckBox	= (CheckBox) this.findViewById(R.id.config_awake_checkbox);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		this.usernameText.setText(settings.getString(WirelessDataCableActivity.USERNAME, ""));
		this.passwordText.setText(settings.getString(WirelessDataCableActivity.PASSWORD, ""));
		this.portNumberText.setText(settings.getString(WirelessDataCableActivity.PORTNUM,
				getString(R.string.portnumber_default)));
		this.chrootDirText.setText(settings.getString(WirelessDataCableActivity.CHROOTDIR, ""));
		this.wifiCheckBox.setChecked(settings.getBoolean(WirelessDataCableActivity.ACCEPT_WIFI, true));
		this.netCheckBox.setChecked(settings.getBoolean(WirelessDataCableActivity.ACCEPT_NET, false));
		this.awakeCheckBox.setChecked(settings.getBoolean(WirelessDataCableActivity.STAY_AWAKE, true));

		// A failed check keeps the screen open with the typed values; only a successful save
		// finishes it.
		this.findViewById(R.id.config_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveSettings();
			}
		});
		this.findViewById(R.id.config_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/** Saves all settings and closes, or shows the first check that fails and saves nothing. */
	void saveSettings() {
		String username = this.usernameText.getText().toString();
		String password = this.passwordText.getText().toString();
		String portNum = this.portNumberText.getText().toString();
		String chrootDir = this.chrootDirText.getText().toString();
		boolean allowWifi = this.wifiCheckBox.isChecked();
		boolean allowNet = this.netCheckBox.isChecked();

		// A port that is not a number becomes 0, which the range check below rejects, so "abc"
		// shows the port message instead of throwing.
		int port;
		try {
			port = Integer.parseInt(portNum);
		} catch(NumberFormatException e) {
			port = 0;
		}

		// The checks run in this order and only the first failure is shown; an empty username with
		// port "abc" shows only the username message.
		if(username.length() == 0) {
			showToast(R.string.username_validation_error);
		} else if(password.length() == 0) {
			showToast(R.string.password_validation_error);
		} else if(port < 1024 || port > 65535) {
			showToast(R.string.port_validation_error);
		} else if(!new File(chrootDir).isDirectory()) {
			showToast(R.string.chrootDir_validation_error);
		} else if(!allowWifi && !allowNet) {
			showToast(R.string.at_least_one_listener);
		} else {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putString(WirelessDataCableActivity.USERNAME, username);
			editor.putString(WirelessDataCableActivity.PASSWORD, password);
			// The port is stored as a string built from the parsed int, so "02121" is saved as
			// "2121"; the service reads it back with getString and Integer.parseInt.
			editor.putString(WirelessDataCableActivity.PORTNUM, Integer.toString(port));
			editor.putString(WirelessDataCableActivity.CHROOTDIR, chrootDir);
			editor.putBoolean(WirelessDataCableActivity.ACCEPT_WIFI, allowWifi);
			editor.putBoolean(WirelessDataCableActivity.ACCEPT_NET, allowNet);
			editor.putBoolean(WirelessDataCableActivity.STAY_AWAKE, this.awakeCheckBox.isChecked());
			// commit writes before it returns, so a server started right after this save reads the
			// new values.
			editor.commit();
			showToast(R.string.SettingSaved);
			finish();
		}
	}

	/**
	 * Shows a short message centred on the screen; it is used for every check failure and for the
	 * saved notice.
	 */
	private void showToast(int id) {
		Toast toast = Toast.makeText(this, id, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
