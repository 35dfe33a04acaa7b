/*
 * Runs an Apache FtpServer with a single account whose home is the folder named in the settings;
 * onStartCommand starts it and onDestroy stops it. The server, the settings it started with, its
 * port and the UI handler are static. The main screen can therefore call isRunning, getSettings
 * and getPort without binding, and it is told of changes through a message to its handler.
 * startServer reads the preferences, builds the user and a listener whose session filter sorts
 * clients into local and remote, and records its state only after the server has started. If the
 * start fails, it logs the error and stops the service.
 */
package com.miretec.ftp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.miretec.WirelessDataCable.MyLog;
import com.miretec.WirelessDataCable.R;
import com.miretec.WirelessDataCable.WirelessDataCableActivity;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerConfigurationException;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Collections;

/** Serves the folder that the settings name over FTP, from start to stop. */
public class FtpServerService extends Service {
	/**
	 * Non-null only while a started server exists; onStartCommand checks it to avoid starting a
	 * second server.
	 */
	private static FtpServer server = null;
	private static SharedPreferences settings = null;
	private static int port = 0;
	private static Handler uiHandler = null;

	protected MyLog myLog = new MyLog(getClass().getName());
	/**
	 * Held only when STAY_AWAKE was set at start, and released in onDestroy.
	 */
	private PowerManager.WakeLock wakeLock = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// getLocalInetAddress is static and gets its WifiManager from the context stored here.
		Globals.setContext(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A repeated start command while the server runs does nothing; START_STICKY asks Android
		// to recreate the service if its process is killed.
		if(server == null) {
			startServer();
		}
		return START_STICKY;
	}

	private void startServer() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// ConfigureActivity stores only ports that it has parsed and range-checked, from 1024 to
		// 65535.
		int portNum = Integer.parseInt(prefs.getString(WirelessDataCableActivity.PORTNUM,
				getString(R.string.portnumber_default)));
		// Final so the session filter lambda can capture them; they stay fixed for this server's
		// lifetime, and a settings change takes effect only on the next start.
		final boolean allowWifi = prefs.getBoolean(WirelessDataCableActivity.ACCEPT_WIFI, true);
		final boolean allowNet = prefs.getBoolean(WirelessDataCableActivity.ACCEPT_NET, false);

		BaseUser user = new BaseUser();
		user.setName(prefs.getString(WirelessDataCableActivity.USERNAME, null));
		user.setPassword(prefs.getString(WirelessDataCableActivity.PASSWORD, null));
		user.setHomeDirectory(prefs.getString(WirelessDataCableActivity.CHROOTDIR, null));
		// The one account gets write permission, so clients can upload into the home folder as
		// well as read from it.
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));

		ListenerFactory listener = new ListenerFactory();
		listener.setPort(portNum);
		/* The local network (WiFi) and everything else (net) are allowed apart */
		listener.setSessionFilter(session -> {
			InetAddress remote = ((InetSocketAddress) session.getRemoteAddress()).getAddress();
			boolean local = remote.isSiteLocalAddress() || remote.isLinkLocalAddress()
					|| remote.isLoopbackAddress();
			return local ? allowWifi : allowNet;
		});

		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		try {
			UserManager users = new PropertiesUserManagerFactory().createUserManager();
			// The user is saved into the manager before the server is created, so it can log in as
			// soon as the server starts.
			users.save(user);
			factory.setUserManager(users);
			FtpServer ftpServer = factory.createServer();
			ftpServer.start();
			// Set only after start succeeds, so a failed start leaves isRunning false.
			server = ftpServer;
		} catch(FtpException | FtpServerConfigurationException e) {
			myLog.l(Log.ERROR, "FTP server did not start: " + e.getMessage());
			// stopSelf leads to onDestroy, which finds no server and only refreshes the screen;
			// that refresh replaces the updateUi call skipped by this return.
			stopSelf();
			return;
		}
		settings = prefs;
		port = portNum;
		if(prefs.getBoolean(WirelessDataCableActivity.STAY_AWAKE, true)) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			// A partial wake lock keeps the CPU running with the screen off, so transfers go on.
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WirelessDataCable:ftp");
			wakeLock.acquire();
		}
		myLog.i("FTP server listening on port " + port);
		// Tells the main screen to redraw now that isRunning, getPort and getSettings return the
		// new values.
		updateUi();
	}

	@Override
	public void onDestroy() {
		// Clearing settings makes getSettings return null once stopped; the wake lock below is
		// released whether or not a server was running.
		if(server != null) {
			server.stop();
			server = null;
			settings = null;
			myLog.i("FTP server stopped");
		}
		if(wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		// The refresh comes after the state is cleared, so the screen shows the server as stopped.
		updateUi();
		super.onDestroy();
	}

	/** The main screen hands in its handler, which refreshes it on message 0. */
	public static void setUiHandler(Handler handler) {
		uiHandler = handler;
	}

	/**
	 * Only message 0 is ever sent, and nothing is sent while no handler has been set.
	 */
	private static void updateUi() {
		if(uiHandler != null) {
			uiHandler.sendEmptyMessage(0);
		}
	}

	public static boolean isRunning() {
		// Checks isStopped as well as the field, so a server that has stopped counts as not
		// running even while still referenced.
		return server != null && !server.isStopped();
	}

	/** The settings the server runs with, null when it is stopped. */
	public static SharedPreferences getSettings() {
		return settings;
	}

	public static int getPort() {
		return port;
	}

	/** The phone's WiFi address, null when WiFi has none. */
	public static InetAddress getLocalInetAddress() {
		WifiManager wifiMgr = (WifiManager) Globals.getContext().getSystemService(Context.WIFI_SERVICE);
		int ip = wifiMgr.getConnectionInfo().getIpAddress();
		// WifiInfo reports 0 when there is no address.
		if(ip == 0) {
			return null;
		}
		/* WifiInfo gives the address with its first byte lowest */
		byte[] bytes = { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24) };
		try {
			return InetAddress.getByAddress(bytes);
		} catch(UnknownHostException e) {
			return null;
		}
	}
}
