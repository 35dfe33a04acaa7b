/*
 * Main screen of a Wi-Fi file-sharing app that starts and stops FtpServerService and shows the
 * address clients should connect to. onCreate writes default credentials if they are missing,
 * passes the handler to the service, and starts the service when Wi-Fi is already on. The UI is
 * redrawn by updateUi, which runs from onStart, onResume, Wi-Fi state broadcasts and message 0 on
 * the handler. Two table rows swap visibility: startTblRow is shown while the server runs, and
 * stopTblRow while it is stopped. The receivers registered in onResume are unregistered in
 * onPause, and the battery receiver feeds a percentage label.
 */
package com.miretec.WirelessDataCable;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.miretec.ftp.FtpServerService;
import com.miretec.ftp.Globals;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;

import java.net.InetAddress;

public class WirelessDataCableActivity extends Activity {
	private ImageView startBtn = null;
	private View.OnClickListener startBtnListener = null;
	private ImageView stopBtn = null;
	private View.OnClickListener stopBtnListener = null;
	private CompoundButton lockBtn = null;
	private CompoundButton.OnCheckedChangeListener lockBtnListener = null;
	private TableRow startTblRow = null;
	private TableRow stopTblRow = null;
	private TextView ipText = null;
	private TextView startTextView;
	
	/**
	 * Ids passed to showWaring to pick a toast; they differ from the dialog ids 1 to 4 below.
	 */
	static final int CANCLEWARING = 12;
	static final int SHAREWARING = 11;
	
	/**
	 * Logger tagged with the runtime class name.
	 */
	protected MyLog myLog = new MyLog(getClass().getName());

	public FeedbackAgent agent;
	
	private static final int CUSTOMALERTDIALOG = 5;
	
	/** Asks the user to confirm exiting. Confirming stops the server and
	   * finishes the activity. */
	private static final int EXITDIALOG = 1;
	/**
	 * Dialog ids; onCreateDialog builds a dialog only for EXITDIALOG and returns null for the
	 * others.
	 */
	private static final int LISTALERTDIALOG = 2;
	private static final int SINGLECHOICEALERTDIALOG = 3;
	private static final int PROGRESSTDIALOG = 4;
	
	public static final String MSG_TAG = "WirelessUSB -> MainActivity";
	/**
	 * Preference keys; onCreate writes the same keys as string literals, so the two must stay
	 * equal.
	 */
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String STAY_AWAKE = "stayAwake";
	public static final String ACCEPT_WIFI = "allowWifi";
	public static final String ACCEPT_NET = "allowNet";
	public static final String PORTNUM = "portNum";
	public static final String CHROOTDIR = "chrootDir";
	
	/**
	 * Flags for StartStopServer; any other value makes it do nothing.
	 */
	public static final int STARTSERVER = 101;
	public static final int STOPSERVER = 102;

	protected Context activityContext = this;

    /** variables for battery info  */
    private int intLevel;
    private int intScale;
    private TextView batteryText = null;    

    /**
     * Runs on the UI thread and is handed to FtpServerService in onCreate, so messages sent to it
     * can trigger a redraw.
     */
    public Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case 0:
                    // Dropping queued copies of message 0 folds several pending refresh requests
                    // into the single updateUi call below.
                    removeMessages(0);
                    updateUi();
                    break;               
                case 1:                    
                    // Message 1 only clears pending copies of itself and changes nothing on
                    // screen.
                    removeMessages(1);
                    break;
            }
        }
    };
    
    public void onBatteryInfoReceiver(int intLevel, int intScale)
    {
        // Turns the raw level into a percentage with integer division, for example level 45 with
        // scale 100 gives 45%, and level 3 with scale 4 gives 75%.
        int percent= (intLevel*100)/intScale;
        batteryText.setText(percent+"%");
    }

    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver()
    {
        @Override
       public void onReceive(Context context, Intent intent) {
          String action  = intent.getAction();
          if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
             intLevel = intent.getIntExtra("level", 0);
             // A missing scale extra defaults to 100, so the level is then treated as a percentage
             // already.
             intScale = intent.getIntExtra("scale", 100);
             Log.i("", "intLevel = "+intLevel);
             Log.i("", "intScale = "+intScale);
             onBatteryInfoReceiver(intLevel, intScale);
          }
       }
    };		

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.update(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		this.setContentView(R.layout.main_activity);
		
		// The global context is set only when it is not set yet, so an earlier value is kept.
		Context myContext = Globals.getContext();
		if(myContext == null) {
			myContext = this.getApplicationContext();
			if(myContext == null) {
				throw new NullPointerException("Null context!?!?!?");
			}
			Globals.setContext(myContext);
		}
		FtpServerService.setUiHandler(handler);
		
		// Defaults are written when either the username or the password is missing, and they
		// replace every key listed below.
		if(! requiredSettingsDefined() ) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("username", "admin");
			editor.putString("password", "admin");
			editor.putString("chrootDir", "/mnt/sdcard");
			editor.putBoolean("allowWifi", true);
			editor.putBoolean("allowNet", false);
			editor.putBoolean("stayAwake", true);
			editor.commit(); 
			/* 
			 * editor.commit() is an important call! Without it, the editors updates will be ignored!
			 */
		}
		
		this.startTblRow			= (TableRow) this.findViewById(R.id.startRow);
		this.stopTblRow			= (TableRow) this.findViewById(R.id.stopRow);
		this.ipText				= (TextView) this.findViewById(R.id.ipText);
		this.startBtn			= (ImageView) this.findViewById(R.id.startTetherBtn);
		this.stopBtn			= (ImageView) this.findViewById(R.id.stopTetherBtn);
		this.lockBtn			= (CompoundButton) this.findViewById(R.id.lockButton);
		
		this.startTextView          = (TextView) this.findViewById(R.id.startText);
        this.batteryText	        = (TextView) this.findViewById(R.id.batteryTempText);
        
		// startBtn sits in startTblRow, which is visible while the server runs, so pressing it
		// stops the server.
		this.startBtnListener = new View.OnClickListener() {
			public void onClick(View v) {
	    	    Log.d(WirelessDataCableActivity.MSG_TAG, "StartBtn pressed ...");
	    	    
	    	    StartStopServer(WirelessDataCableActivity.STOPSERVER);
			}
		};
		this.startBtn.setOnClickListener(this.startBtnListener);
		
		// stopBtn sits in stopTblRow, which is visible while the server is stopped, so pressing it
		// starts the server.
		this.stopBtnListener = new View.OnClickListener() {
			public void onClick(View v) {
	    	    Log.d(WirelessDataCableActivity.MSG_TAG, "StopBtn pressed ...");
	    	    
	    	    StartStopServer(WirelessDataCableActivity.STARTSERVER);
			}
		};
		this.stopBtn.setOnClickListener(this.stopBtnListener);
		
		// Assumes the server is stopped until the Wi-Fi check below or a later updateUi shows
		// otherwise.
		this.startTblRow.setVisibility(View.GONE);
		this.stopTblRow.setVisibility(View.VISIBLE);
		this.ipText.setText("");
		
		// The lock toggle only logs, and no state depends on it.
		this.lockBtnListener = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
	    	    Log.d(WirelessDataCableActivity.MSG_TAG, "LockBtn pressed ...");
			}
		};
		this.lockBtn.setOnCheckedChangeListener(this.lockBtnListener);
		
		/******************************************************************************************************/
		/*
		 * 初始化
		 */
		LinearLayout shareLL = (LinearLayout) findViewById(R.id.nav_share_ly);  
		shareLL.setOnClickListener(shareListener); 
		
		LinearLayout feedbackLL = (LinearLayout) findViewById(R.id.nav_user_ly);  
		feedbackLL.setOnClickListener(feedbackListener); 
		
		LinearLayout settingLL = (LinearLayout) findViewById(R.id.nav_setting_ly);  
		settingLL.setOnClickListener(setupListener); 
		
		LinearLayout instructionsLL = (LinearLayout) findViewById(R.id.nav_help_ly);  
		instructionsLL.setOnClickListener(instructionsListener); 
		
		LinearLayout exitLL = (LinearLayout) findViewById(R.id.nav_exit_ly);  
		exitLL.setOnClickListener(exitListener); 
		
		
		/******************************************************************************************************/
	    WifiManager wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
	    int wifiState = wifiMgr.getWifiState();
	    // With Wi-Fi enabled the server is started at launch if it is not already running; when
	    // Wi-Fi is disabled the label asks the user to connect, and other states, such as enabling
	    // or unknown, leave it blank.
	    switch(wifiState) {
	    case WifiManager.WIFI_STATE_ENABLED:
	    	this.ipText.setText(R.string.wifi_startserver);
	        Context context = getApplicationContext();
		    Intent intent = new Intent(context, FtpServerService.class);
		    
		    if(! FtpServerService.isRunning() ) {
		    	warnIfNoExternalStorage();
		    	context.startService(intent);
				this.startTblRow.setVisibility(View.VISIBLE);
				this.stopTblRow.setVisibility(View.GONE);
			    Log.d(MSG_TAG, "Start Server ..." );
		    }
	    	break;
	    case WifiManager.WIFI_STATE_DISABLED:
	    	this.ipText.setText(R.string.wifi_startlink);
	    	break;
	    default:
	    	this.ipText.setText("");
	    }	    
	    
	    //Admob
        AdView adView = (AdView)this.findViewById(R.id.adView);  
        // Loads a banner ad into the adView from the layout.
        adView.loadAd(new AdRequest());
	    
	    /* UMENG */
	    MobclickAgent.onError(this);
	    
	    /*UMENG FEEDBACK*/
	    agent = new FeedbackAgent(this);

	    // Also registered in onResume, and onPause unregisters it.
	    registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));


	}
	
	/** Gives a quick warning on startup if there is no external storage */
	private void warnIfNoExternalStorage() {					
			String storageState = Environment.getExternalStorageState();
			// Anything other than fully mounted, such as removed or read-only, triggers the
			// warning; the server is started anyway.
			if(!storageState.equals(Environment.MEDIA_MOUNTED)){
				myLog.i("Warning due to storage state " + storageState);
				Toast toast = Toast.makeText(this, R.string.storage_warning, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}						
	}
	
	void launchConfigureActivity() {
		// The configuration screen opens in every case, and the toast only adds a reason when
		// credentials are missing.
		if(! requiredSettingsDefined() ) {
			Toast toast = Toast.makeText(this, R.string.must_config, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show(); 
		}
		/* Launch service configuration activity */
		Intent intent = new Intent(activityContext, ConfigureActivity.class);
		this.startActivity(intent);
	}
	
	/* show warning toasts */
	void showWaring(int id) {
		// CUSTOMALERTDIALOG is reused here as a toast id for the saved-user message, and unknown
		// ids show nothing.
		switch (id) {
		case CANCLEWARING:
			Toast toast = Toast.makeText(this, R.string.strOperateCancel, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show(); 
			break;
		case SHAREWARING:
			toast = Toast.makeText(this, R.string.share_warning, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show(); 
			break;
		case CUSTOMALERTDIALOG:
			toast = Toast.makeText(this, R.string.strUserSaved, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show(); 
			break;			
		default:
			break;
		}
	}

    boolean requiredSettingsDefined() {
    	SharedPreferences settings = 
    		PreferenceManager.getDefaultSharedPreferences( this );
        String username = settings.getString( USERNAME, null );
        String password = settings.getString( PASSWORD, null );
        // Only the username and password are checked, and an empty string still counts as defined.
        boolean valid = null!=username && null!=password;
        return valid;
    }
   
    /**
     * Prefers the running server's settings and otherwise falls back to this activity's private
     * preferences, not the default shared preferences that onCreate writes.
     */
    SharedPreferences getSettings() {
    	SharedPreferences settings = FtpServerService.getSettings();
    	if(null==settings) {							//If running, the server has a copy
    		settings = getPreferences(MODE_PRIVATE); 	//If not running, activity loads copy
    	}
    	return settings;
    }
    
    public void updateUi() {
	    WifiManager wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
	    int wifiState = wifiMgr.getWifiState();
    	myLog.l(Log.DEBUG, "Updating UI", true);
    	// The running state is read from FtpServerService each time, so this method can be called
    	// repeatedly and from any of its callers.
    	if(FtpServerService.isRunning()) {
    		myLog.l(Log.DEBUG, "updateUi: server is running", true);
    		Log.d(MSG_TAG, "updateUi: server is running");
    		InetAddress address = FtpServerService.getLocalInetAddress();
    		if(null!=address) {
    			this.ipText.setText( getString(R.string.ip_Text)+" ftp://"+address.getHostAddress()
    					+":"+FtpServerService.getPort()+"/");
    	        this.startTextView.setText(R.string.main_layout_presstostart);
    			this.startTblRow.setVisibility(View.VISIBLE);
    			this.stopTblRow.setVisibility(View.GONE);
    			MobclickAgent.onEvent(this, "HasWIFI"); 
    		} else {
    			// Running without a local address shows the Wi-Fi error text but keeps the running
    			// row visible.
    			myLog.l(Log.VERBOSE, "Null address from getServerAddress()", true);
    			Log.d(MSG_TAG, "Null address from getServerAddress()");
    			this.ipText.setText(R.string.wifi_error);
    	        this.startTextView.setText(R.string.main_layout_presstostarterror);
    			this.startTblRow.setVisibility(View.VISIBLE);
    			this.stopTblRow.setVisibility(View.GONE);
    	        MobclickAgent.onEvent(this, "NoWIFI"); 
    		}
    	} else {
    		myLog.l(Log.DEBUG, "updateUi: server is not running", true);
    		Log.d(MSG_TAG, "updateUi: server is not running");
    		this.startTblRow.setVisibility(View.GONE);
    		this.stopTblRow.setVisibility(View.VISIBLE);
    		// Same Wi-Fi to label mapping as in onCreate, used while the server is stopped.
    		switch(wifiState) {
    	    case WifiManager.WIFI_STATE_ENABLED:
    	    	this.ipText.setText(R.string.wifi_startserver);
    	    	break;
    	    case WifiManager.WIFI_STATE_DISABLED:
    	    	this.ipText.setText(R.string.wifi_startlink);
    	    	break;
    	    default:
    	    	this.ipText.setText("");
    	    }	  
    	}
    }
    
    /**
     * Only changes the service and the row visibility; the address text is refreshed later by
     * updateUi.
     */
    public void StartStopServer(int flag) {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, FtpServerService.class);

        // A start request is ignored while the server already runs, so a second tap does not start
        // the service twice.
        if(!FtpServerService.isRunning() && flag == WirelessDataCableActivity.STARTSERVER) {
        	warnIfNoExternalStorage();
        	context.startService(intent);
    		this.startTblRow.setVisibility(View.VISIBLE);
    		this.stopTblRow.setVisibility(View.GONE);
    	    Log.d(MSG_TAG, "Start Server ..." );
        } else if(flag == WirelessDataCableActivity.STOPSERVER) {
        	context.stopService(intent);
    		this.startTblRow.setVisibility(View.GONE);
    		this.stopTblRow.setVisibility(View.VISIBLE);
    	    Log.d(MSG_TAG, "Stop Server ..." );
        }    	
    }
    
	@Override
	protected void onStart() {
		super.onStart();
		
		// Shows the current server state as soon as the activity becomes visible, before onResume
		// refreshes it again.
		this.updateUi();
	}

	public void onResume() {
		super.onResume();
		
		/* For UMENG */
		MobclickAgent.onResume(this);
		Context mContext = getApplicationContext();
		if (mContext != null){
			MobclickAgent.onEventBegin(mContext,"UseTime");  
		} 
		
		// Sends the user to configuration on every resume until both credentials exist.
		if(!requiredSettingsDefined() ) {
			this.launchConfigureActivity(); 
		}
        this.updateUi();
        myLog.l(Log.DEBUG, "Registered for wifi updates");
        // Paired with the unregister calls in onPause; each must happen once per resume and pause
        // cycle.
        registerReceiver(wifiReceiver,
                new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
	
    /**
     * Any Wi-Fi state change redraws the screen, which covers Wi-Fi turning on or off while the
     * server runs.
     */
    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
	    public void onReceive(Context ctx, Intent intent) {
	        myLog.l(Log.DEBUG, "Wifi status broadcast received");
	        updateUi();
	    }
    };
	
	@Override
	protected void onPause() {
		super.onPause();
		
		/* For UMENG:  */
		MobclickAgent.onPause(this);
		Context myContext = getApplicationContext();
		if (myContext != null){
			MobclickAgent.onEventEnd(myContext,"UseTime");
		}
		
	    myLog.l(Log.DEBUG, "Unregistered for wifi updates");
	    // Unregistering here stops redraws while the activity is paused; each receiver must have
	    // been registered in onResume.
	    unregisterReceiver(wifiReceiver);
	    unregisterReceiver(mBatInfoReceiver);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The feedback item has id 0, which onOptionsItemSelected matches.
		menu.add(0, 0, 0, "feedback"); 	
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {   
			// Item 0 is the feedback entry added in onCreateOptionsMenu and opens the same screen
			// as the feedback row.
			case 0:
				agent.startFeedbackActivity();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Shows the instructions in an alert with a single OK button that only closes it.
	 */
	View.OnClickListener instructionsListener = new View.OnClickListener() {
        public void onClick(View v) {
            AlertDialog dialog = new AlertDialog.Builder(activityContext).create();
            CharSequence text = getText(R.string.instructions_text);
            dialog.setMessage(text);
            dialog.setTitle(getText(R.string.instructions_label));
            dialog.setButton(getText(R.string.ok), ignoreDialogListener);
            dialog.show();	
		}
	};
	
    /**
     * Does nothing, because pressing an AlertDialog button already dismisses the dialog.
     */
    DialogInterface.OnClickListener ignoreDialogListener = new DialogInterface.OnClickListener() {
    	public void onClick( DialogInterface d, int i ) {
    		return;
    	}
    };	
    
    View.OnClickListener setupListener = new View.OnClickListener() {
        public void onClick(View v) {
        	launchConfigureActivity();
			
		}
	};
	
    /**
     * Asks before exiting, the same as pressing the back key.
     */
    View.OnClickListener exitListener = new View.OnClickListener() {
        public void onClick(View v) {
        	showDialog(EXITDIALOG);
		}
	};
	
    /* handle exit dialog  */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Only the first back event opens the dialog, so holding the key does not stack prompts.
    	if(keyCode == KeyEvent.KEYCODE_BACK
    			&& event.getRepeatCount() == 0) {
    		showDialog(EXITDIALOG);
    		// Consuming the event keeps the default back handling from finishing the activity
    		// without confirmation.
    		return true; //consume event!
    	}
    	return super.onKeyDown(keyCode, event);
    }	
    
    /**
     * Called by showDialog the first time an id is shown, and the dialog it returns is reused for
     * later showDialog calls with the same id.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

            switch(id)
            {
            case EXITDIALOG:
                builder.setMessage(R.string.exitConfirm);
                // Back cannot dismiss the prompt, so the user must pick yes or no.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.strYes, 
                            new DialogInterface.OnClickListener() {
                           @SuppressWarnings("deprecation")
			public void onClick(DialogInterface dialog, final int id) {
                        		// Stops the service before finishing, so leaving through this
                        		// dialog does not leave the server running.
                        		StartStopServer(STOPSERVER);
                        		finish();  
                           }
                });
                builder.setNegativeButton(R.string.strNO, 
                        new DialogInterface.OnClickListener() {
                        	@SuppressWarnings("deprecation")
        			public void onClick(DialogInterface dialog, final int id) {
                        		dialog.cancel();
                        	}
                });
                dialog = builder.create();
            	break;
            default:
            	dialog = null;
            }
        return dialog;
    }
    
    View.OnClickListener shareListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Plain-text share intent; the chooser is titled with the activity's title.
			Intent intent=new Intent(Intent.ACTION_SEND);  
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ShareSubject));
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.ShareText));
			// Marks the chooser launch as starting a new task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(intent, getTitle()));				
		}
	};
	
    /**
     * Opens the feedback screen from the navigation row, the same screen as menu item 0.
     */
    View.OnClickListener feedbackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			agent.startFeedbackActivity();
		}
	};
    
}
