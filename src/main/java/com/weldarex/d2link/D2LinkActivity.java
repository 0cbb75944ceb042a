/*
 * Runs the main tabbed screen. Startup passes through an authorization dialog, then a disclaimer,
 * before the background service is started, and a result from the authorization thread leads back
 * into the same path. A broadcast receiver refreshes whichever tab is showing and also follows
 * Bluetooth discovery while a print is running. Printing posts a task that sends a printer job
 * over a serial Bluetooth connection; its result comes back in onBluetoothResult, which may retry,
 * start discovery or report an error. Many fields are static and shared with the service and the
 * tab activities, including the SQLManager and the print and discovery state.
 */
package com.weldarex.d2link;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldarex.d2link.Activities.BTDiscoveryActivity;
import com.weldarex.d2link.interfaces.BluetoothResultListener;
import com.weldarex.d2link.interfaces.OnAuthorizationListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.polidea.customwidget.TheMissingTabActivity;
import pl.polidea.customwidget.TheMissingTabHost;

/**
 * Managed dialogs are chosen by id: 1 error, 6 disclaimer, 7 authorize, 8 progress. Each dialog is
 * built once in onCreateDialog, and its text is refreshed in onPrepareDialog each time it is
 * shown.
 */
public class D2LinkActivity extends TheMissingTabActivity implements
		 OnAuthorizationListener, BluetoothResultListener {

	/**
	 * Actions of the local broadcasts that mIntentReceiver listens for; the same action strings
	 * must be used by whatever sends them.
	 */
	public static final String BROADCAST_UPDATE_MESSAGE = "com.weldarex.d2link.D2LinkActivity.updateMessage";
	public static final String BROADCAST_UPDATE_EVENT = "com.weldarex.d2link.D2LinkActivity.updateEvent";
	/**
	 * Durations in milliseconds, for example ten days is 10 × 24 × 3600 × 1000 = 864000000.
	 */
	public static final long TEN_DAYS = 864000000L;
	public static final long ONE_DAY = 86400000L;
	public static final long ONE_HOUR = 3600000L;
	public static long lateArrivalTime = 0;
	protected static String sMCID= "";
	protected static String sAuthorizationDescription="";
	protected static String sAccountID = "";
	protected static String sAuthorizationCode = "";
	protected static boolean skipDisclaimer = false;
	protected static boolean demoMode = false;
	protected static boolean started = false;
	/**
	 * isAuthorized starts true, so the authorization dialog appears only when onCreate finds no
	 * saved HostURL in DRTrack mode.
	 */
	protected static boolean isAuthorized = true;
	protected static long expiryDate = 0L;
	protected static boolean foundBTDevice = false;
	public static String version;
	public static String aboutTitle;
	public static String aboutMessage;
	public static String aboutHtml;
	/**
	 * folderNameIDs, folderClasses and folderIconIDs are parallel arrays indexed by tab position,
	 * so they must keep the same length and order. addNumber reuses folderIconIDs by tab index,
	 * and onResume treats index 1 as the schedules tab.
	 */
	static int[] folderNameIDs = new int[] { R.string.InboxDisplayName,
			R.string.SchedulesDisplayName, R.string.FormsDisplayName, R.string.AdminDisplayName};
	static Class[] folderClasses = new Class[] { InboxList.class,
			ScheduleList.class, FormList.class, AdminActivity.class};
	static int[] folderIconIDs = { R.drawable.inbox, R.drawable.schedules,
			R.drawable.forms, R.drawable.admin };
	public static final int ABOUT_MESSAGE = 0;
	public static final int ABOUT_HTML = 1;
	/**
	 * The database manager shared by the tab activities and, through D2LinkService._sqlMgr, with
	 * the service. closeDB keeps it open while the service runs.
	 */
	protected static SQLManager _sqlMgr = null;
	public static String COMInfo = "";
	TheMissingTabHost _tabHost;
	AlertDialog _errorDialog;
	AlertDialog _authDialog;
	static String _errorTitle = "";
	static String _errorMessage = "";
	static String _progressMessage = "";
	ProgressDialog _progressDialog;
	AlertDialog _aboutDialog;
	WebView _wv;
	public static boolean hasZXing = false;
	public static String ZXingPackage = "com.google.zxing";
	public static String ZXingScanner = "com.google.zxing.client.android.SCAN";
	public static boolean hasCopilot = false;
	public static String CopilotPackage = "com.alk.copilot";
	IntentFilter _intentFilter;
	LinearLayout _ll;
	EditBox _ebAccountID;
	EditBox _ebAuthorizationCode;
	SharedPreferences _sharedPreferences;
	private NotificationManager _notificationManager;
	private static BluetoothAdapter _btAdapter = null;
	private static D2LinkItem _printItem = null;
	static boolean _isPrinting = false;
	static String _stringToPrinter = "";
	/**
	 * Discovery progress for printing: it is reset to NONE before a search, set to DONE when a
	 * matching device is found, and a DISCOVERING state stops printTask from connecting.
	 */
	static int discoveryState = BluetoothSPPConnection.STATE_DISCOVERY_NONE;
	Handler updateHandler = new Handler();
	/**
	 * Update actions go to the current tab's list, or else to the tab badges. The two Bluetooth
	 * actions are handled only while _isPrinting is set and only after registerMoreActions(true)
	 * has added them.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Activity act = getLocalActivityManager().getCurrentActivity();

			String action = intent.getAction();
			if (BROADCAST_UPDATE_MESSAGE.equals(action)) {
				if (act instanceof InboxList) {
					((InboxList) act).updateList();
				} else if (act instanceof ScheduleList) {
					((ScheduleList) act).updateList();
				} else if (act instanceof AdminActivity) {
					((AdminActivity) act).updateLists();
				} else
					setCounts();
			} else if (BROADCAST_UPDATE_EVENT.equals(action)) {
				if (act instanceof ScheduleList) {
					((ScheduleList) act).updateList();
				}
			} else if (_isPrinting && BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				if (_progressDialog != null) {
					_progressDialog.dismiss();
				}
				_isPrinting = false;
				registerMoreActions(false);
				if (discoveryState == BluetoothSPPConnection.STATE_DISCOVERY_NONE) {
					_errorTitle = "Bluetooth";
					_errorMessage = "Device is not found.";
					showDialog(1);
				}
			} else if (_isPrinting && BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String deviceName = device.getName();
				if (deviceName != null) {
					// The first device whose name starts with "XXR" becomes the service's device
					// and printing restarts with the pending item. The service is handed this
					// activity's SQLManager if it has none of its own yet.
					if (deviceName.startsWith("XXR")) {
						discoveryState = BluetoothSPPConnection.STATE_DISCOVERY_DONE;
						if (D2LinkService._sqlMgr == null)
							D2LinkService._sqlMgr = _sqlMgr;
						D2LinkService.setBTDevice(device);
						doPrint(_printItem);
					}
				}
			}
		}
	};
	
	/**
	 * Replaces the receiver's filter. The old registration is removed first so the receiver is
	 * never registered twice, and the two update actions are always kept.
	 */
	public void registerMoreActions(boolean addBluetooth) {
		if (_intentFilter != null) {
			unregisterReceiver(mIntentReceiver);
		}
		_intentFilter = new IntentFilter();
		_intentFilter.addAction(BROADCAST_UPDATE_EVENT);
		_intentFilter.addAction(BROADCAST_UPDATE_MESSAGE);
		if (addBluetooth) {
			_intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
			_intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		}
		registerReceiver(mIntentReceiver, _intentFilter);
	}
	
	public void onResume() {
		// Registration happens on every resume and is paired with the unregister in onPause. The
		// adapter is looked up once and then kept in the static field.
		registerReceiver(mIntentReceiver, _intentFilter);
		if (D2LinkActivity._btAdapter == null) {
			D2LinkActivity._btAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		
		super.onResume();
		try {
			// The notification is cancelled with the same id, R.string.appName, under which it was
			// posted. Badges are refreshed only once initialize has set the notification manager.
			if (_notificationManager != null) {
				_notificationManager.cancel(R.string.appName);
				setCounts();
			}
			// Extras from the launching intent select the schedules tab, and with an EventID they
			// expand that group and open the reply for the event. They are used once, not on every
			// resume. Any failure on the way is ignored.
			String wid = getIntent().getStringExtra("WorkAssignmentID");
			if (wid != null) {
				getIntent().removeExtra("WorkAssignmentID");
				 if (_aboutDialog != null)
					 _aboutDialog.cancel();
				_tabHost.setCurrentTab(1);
				String eid = getIntent().getStringExtra("EventID");
				if (eid != null) {
					ScheduleList sact = (ScheduleList)getCurrentActivity();
					// The launch keys are turned into list positions: WorkAssignmentID gives the
					// group and EventID gives the child inside it. The reply then opens for that
					// item as if it had been tapped.
					sact.groupPos = sact.mAdapter.getGroupPositionByKey(wid);
					sact._elView.expandGroup(sact.groupPos);
					sact.childPos = sact.mAdapter.getChildPositionByKey(sact.groupPos, eid);
					sact.itemType = ExpandableListView.PACKED_POSITION_TYPE_CHILD;
					sact._currentItem = (D2LinkItem)sact.mAdapter.getChild(sact.groupPos, sact.childPos);
					sact.doReply(false);
				}
			}
		} catch (Exception e) {
		}
	}
	
	public void onPause() {
		unregisterReceiver(mIntentReceiver);
		super.onPause();
	}
	
	public void onStop() {
		super.onStop();
	}
	
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * The database is closed only when the service is not running, because the service may be
	 * using the same SQLManager.
	 */
	void closeDB() {
		if (_sqlMgr != null && !isServiceRunning()) {
			_sqlMgr.close();
			_sqlMgr = null;
		}
	}
	
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saving started = true stops a recreated activity from running startD2Link again, which
		// would repeat the service start, the disclaimer and the demo reset.
		savedInstanceState.putBoolean("started", true);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		started = savedInstanceState.getBoolean("started", false);
	}

	/**
	 * Builds the print job and connects on updateHandler's thread. The activity is passed as the
	 * connection's listener, so the outcome comes back through onBluetoothResult.
	 */
	private Runnable printTask = new Runnable() {
		@Override
		public void run() {
			try {
				StringBuffer sb = new StringBuffer();
				// Fixed printer setup lines come first; every line ends with CR LF.
				sb.append("! U\r\n");
				sb.append("SETLP 7 0 10\r\n");
				sb.append("LMARGIN 50\r\n");
				sb.append("PAGE-WIDTH 720\r\n");
				sb.append("PREFEED 720\r\n");
				sb.append("POSTFEED 720\r\n");
				sb.append("PRINT\r\n");
				// The item text from parseString has every "!" and ";" replaced by a space before
				// it is appended to the job. Both characters are literal in a regular expression,
				// so replaceAll matches them as they are.
				sb.append(D2LinkService.parseString(_printItem.Value, 1, "\r\n").replaceAll("!", " ").replaceAll(";", " "));
				sb.append("\r\n");
				sb.append(" \r\n");
				sb.append(" \r\n");
				BluetoothDevice btDevice = null;
				// A saved printer setting gives a device by its address. Without one, btDevice
				// stays null and the connection is left to choose the device.
				if (getBTPrinter()) {
					btDevice = _btAdapter.getRemoteDevice(BluetoothPrinterDeviceAddress);
				} 
				BluetoothSPPConnection btServices = new BluetoothSPPConnection(btDevice, sb.toString(), D2LinkActivity.this);
				// The connection is made only when no discovery is running, and any active
				// discovery is cancelled first.
				if (discoveryState != BluetoothSPPConnection.STATE_DISCOVERY_DISCOVERING) {
					_btAdapter.cancelDiscovery();
					btServices.connect();
				}
			} catch (Exception e) {
				_sqlMgr.addLog("printTask", e);
			}
		}
	};

	/**
	 * Starts a printer search: the Bluetooth actions are added to the receiver, the state is reset
	 * to NONE and a progress dialog is shown while BTDiscoveryActivity runs.
	 */
	public void doBTDiscoveryIntent() {
		_isPrinting = true;
		registerMoreActions(true);
		discoveryState = BluetoothSPPConnection.STATE_DISCOVERY_NONE;
		_progressMessage = "Searching printer...";
		showDialog(8);
		Intent dialogIntent = new Intent(this, BTDiscoveryActivity.class);
		startActivity(dialogIntent);
	}
	
	public static String BluetoothPrinterDeviceName = "";
	public static String BluetoothPrinterDeviceAddress = "";
	
	// Reads the saved printer setting in the form "name@address".
	public static boolean getBTPrinter() {
		boolean retval = false;
		if (_sqlMgr != null) {
			String btPrinterInfo = _sqlMgr.getSetting("BTPrinterInfo");
			// The '@' must follow at least one character and split into exactly two non-empty
			// parts. For example "P1@A1" gives name P1 and address A1, while "@A1", "P1@" and
			// "a@b@c" all return false.
			if (btPrinterInfo != null && btPrinterInfo.indexOf('@') > 0) {
				String[] sa = btPrinterInfo.split("@");
				if (sa.length == 2 && sa[0].length() > 0 && sa[1].length() > 0) {
					BluetoothPrinterDeviceName = sa[0];
					BluetoothPrinterDeviceAddress = sa[1];
					retval = true;
				}
			}
		}
		return retval;
	}
	
	/**
	 * Stores the item in _printItem, which printTask reads, and posts the task. Errors go to a
	 * dialog or to the database log.
	 */
	public void doPrint(D2LinkItem d2linkItem) {
		try {
			if (_btAdapter == null) {
				_errorTitle = "Bluetooth";
				_errorMessage = "Bluetooth is not available.";
				showDialog(1);
			} else {
				// A disabled adapter is enabled first; with nothing to print no task is posted.
				if (!_btAdapter.isEnabled()) {
					_btAdapter.enable();
				}
				if (d2linkItem == null) {
					_errorTitle = "Print";
					_errorMessage = "Nothing to print.";
					showDialog(1);
					return;
				}
				_isPrinting = true;
				_printItem = d2linkItem;
				_progressMessage = "Printing...";
				showDialog(8);
				updateHandler.post(printTask);
			}
		} catch (Exception e) {
			_sqlMgr.addLog("doPrint", e);
		}
	}
	
	/**
	 * Turns a connection result into a retry, a discovery run or a message. The error dialog is
	 * shown only when _errorMessage ends up non-empty.
	 */
	@Override
	public void onBluetoothResult(int retval) {
		if (_progressDialog != null) {
			_progressDialog.dismiss();
		}
		_errorTitle = "Bluetooth";
		_errorMessage = "";
		if (_btAdapter == null) {
			_errorMessage = "Bluetooth is not supported";
		} else {
			switch (retval) {
			case BluetoothSPPConnection.BLUETOOTH_NOTPAIRED:
				// NOT PAIRED while printing posts printTask once more. _isPrinting is cleared
				// right after, so a second NOT PAIRED gives the message instead.
				if (_isPrinting)
					updateHandler.post(printTask);
				else
					_errorMessage = "Device is not paired.";
				_isPrinting = false;
				break;
			case BluetoothSPPConnection.BLUETOOTH_NOTFOUND:
				_errorMessage = "";
				// The saved address is always cleared here, so the length check below always
				// holds. Discovery starts only when printing is in progress and no search is
				// already running.
				if (BluetoothPrinterDeviceAddress.length() > 0)
					BluetoothPrinterDeviceAddress = "";
				if (_isPrinting && discoveryState != BluetoothSPPConnection.STATE_DISCOVERY_DISCOVERING && BluetoothPrinterDeviceAddress.length() == 0)
					updateHandler.post(new Runnable() {
						@Override
						public void run() {
							doBTDiscoveryIntent();
						}
					});
				else {
					_errorMessage = "Device is not found.";
					_isPrinting = false;
				}
				break;
			// Every other code is treated as a finished print.
			default:
				updateHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(D2LinkActivity.this, "Done!", Toast.LENGTH_SHORT).show();
					}
				});
				_isPrinting = false;
			}
		}
		if (_errorMessage.length() > 0)
		updateHandler.post(new Runnable() {
			@Override
			public void run() {
				showDialog(1);
			}
		});
	}

	/**
	 * Reads build mode flags from R.string.StartMode, then either shows the authorization dialog
	 * or starts the app, and finally builds the tabs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
				super.onCreate(savedInstanceState);
				// A restored bundle carries started = true, which keeps startD2Link from
				// repeating.
				started = savedInstanceState == null ? false : savedInstanceState
						.getBoolean("started", false);
				PackageInfo pi = this.getPackageManager().getPackageInfo(
						"com.weldarex.d2link", 0);
				version = pi.versionName + "." + pi.versionCode;
				aboutTitle = getString(R.string.HtmlTitle);
				String startMode = getString(R.string.StartMode);
				// Both flags are substring checks, so a value containing "Skip" and "Demo" sets
				// both. Saved authorization is read only when the value equals "DRTrack" exactly;
				// otherwise expiryDate stays 0.
				skipDisclaimer = startMode.indexOf("Skip") > -1;
				demoMode = startMode.indexOf("Demo") > -1;
				_sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(this);
				if (startMode.equals("DRTrack")) {
					isAuthorized = _sharedPreferences.getString("HostURL", "")
							.length() > 0;
					expiryDate = _sharedPreferences.getLong("ExpiryDate", 0L);
				}
				// Built after version and expiryDate are set, because both texts include them.
				aboutMessage = getAbout(ABOUT_MESSAGE);
				aboutHtml = getAbout(ABOUT_HTML);
				// Created before startD2Link, which uses it in demo mode.
				_sqlMgr = new SQLManager(this);
				sAccountID = _sharedPreferences.getString("AccountID", "");
				if (!isAuthorized) {
					sAuthorizationDescription = "Device is not authorized.\nPlease enter Account ID and Authorization Code below:";
					showDialog(7);
				} else if (expiryDate > 0 && (expiryDate - System.currentTimeMillis()) < 0) {
					sAuthorizationDescription = "Authorization Code is expired.\nPlease enter Account ID and Authorization Code below:";
					showDialog(7);
				} else {
					startD2Link();
				}
				// Runs on every path, including while the authorization dialog is open, so the
				// tabs exist behind it.
				initialize();
		} catch (Exception e) {
			Log.e("D2LinkActivity", e.getMessage());
		}
	}
	
	/**
	 * Runs once per activity. The service starts directly only with an accepted disclaimer and
	 * either no expiry or more than ten days left; otherwise the disclaimer is shown and its AGREE
	 * button starts the service.
	 */
	private void startD2Link() {
		try {
			if (!started) {
				boolean isAgreed = _sharedPreferences.getBoolean("IsAgreed", false);
				// For example, with IsAgreed true and an expiry five days away, the disclaimer is
				// shown again and aboutHtml carries the expiry warning.
				if (skipDisclaimer
						|| (isAgreed && (expiryDate == 0 || (expiryDate > 0 && (expiryDate - System.currentTimeMillis()) > TEN_DAYS))))
					startService();
				else
					showDialog(6);
				// Demo mode moves messages with status 2, 3 or 4 back to status 1 and deletes all
				// settings on each fresh start.
				if (demoMode) {
					_sqlMgr.updateAllStatus("messages", 2, 1);
					_sqlMgr.updateAllStatus("messages", 3, 1);
					_sqlMgr.updateAllStatus("messages", 4, 1);
					_sqlMgr.deleteAll("settings");
				}
				// Set even when only the disclaimer was shown.
				started = true;
			}
		} catch (Exception e) {
			Log.e("startD2Link", e.getMessage());
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		try {
			switch (id) {
			case 1: // error
				AlertDialog ad = (AlertDialog) dialog;
				ad.setTitle(_errorTitle);
				ad.setMessage(_errorMessage);
				break;
			case 7: // authorize
				// Only the Account ID is refilled from the saved value; the code field keeps what
				// was last typed.
				_ebAccountID.setValue(sAccountID);
				break;
			case 8:
				((ProgressDialog)dialog).setMessage(_progressMessage);
				break;
			}
		} catch (Exception e) {
			_sqlMgr.addLog("onPrepareDialog", e);
		}
	}
	
	@Override
	public void onResponse(int returnCode, String errorMsg, String hostURL, long expiryDate) {
		if (_progressDialog != null) {
			_progressDialog.dismiss();
		}
		// Return code 0 means success; any other value shows errorMsg under a title containing
		// "Error", so the error dialog's OK button reopens the authorization dialog.
		switch (returnCode) {
		case 0:
			sAccountID = _ebAccountID.getValue();
			sAuthorizationCode = _ebAuthorizationCode.getValue();
			// The service's host URL and expiry are updated only when the preferences commit
			// succeeds.
			if (_sharedPreferences.edit().putString("AccountID", sAccountID)
					.putString("AuthorizationCode", sAuthorizationCode)
					.putString("HostURL", hostURL)
					.putLong("ExpiryDate", expiryDate).commit()) {
				D2LinkService.sHostURL = hostURL;
				D2LinkService.expiryDate = expiryDate;
				String exdt = new Date(expiryDate).toString();
				_sqlMgr.addLog("Expiration Date", exdt);
			}
			_errorTitle = "Authorized";
			_errorMessage = "Authorized successfully!";
			break;
		default:
			_errorTitle = "Authorization Error";
			_errorMessage = errorMsg;
			break;
		}
		// On success the title "Authorized" lets the error dialog's OK button continue into
		// startD2Link.
		showDialog(1);
	}
	
	private void setTabs() {
		_tabHost = getTabHost();
		Resources res = getResources();
		// Each tab's content is an Intent that runs its folder activity inside the tab host.
		for (int i = 0; i < folderNameIDs.length; i++) {
			String title = getString(folderNameIDs[i]);
			_tabHost.addTab(_tabHost
					.newTabSpec(title)
					.setIndicator(title,
							res.getDrawable(folderIconIDs[i]))
					.setContent(new Intent(this, folderClasses[i])));
		}
	}
	
	private void initialize() throws Exception {
		// The custom title feature is requested before setTabs adds content, as the window
		// requires; setTitle then sets its layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		_notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		setTabs();
		setMCID();
		setTitle();
		_intentFilter = new IntentFilter();
		_intentFilter.addAction(BROADCAST_UPDATE_EVENT);
		_intentFilter.addAction(BROADCAST_UPDATE_MESSAGE);
		String scanner = getString(R.string.BarcodeScanner);
		// The scanner package is checked only when the scanner resource equals "ZXing"; the other
		// package is always checked.
		if (scanner.equals("ZXing")) {
			hasZXing = isPackageInstalled(D2LinkActivity.ZXingPackage);
		}
		hasCopilot = isPackageInstalled(D2LinkActivity.CopilotPackage);
	}

	public void setMCID() {
		try {
			if (_sharedPreferences == null) {
				_sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(this);
			}
			// Falls back to the service's MCID and then to the phone number. A number longer than
			// 10 characters drops its first character and keeps the next ten: "12345678901"
			// becomes "2345678901".
			sMCID = _sharedPreferences.getString("MCID", D2LinkService.sMCID);
			if (sMCID.trim().length() == 0) {
				TelephonyManager _tmgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
				String Line1Number = _tmgr.getLine1Number();
				if (Line1Number != null) {
					if (Line1Number.length() > 10)
						Line1Number = Line1Number.substring(1, 11);
					if (_sharedPreferences.edit().putString("MCID", Line1Number)
							.commit()) {
						sMCID = Line1Number;
						D2LinkService.sMCID = sMCID;
					}
				}
			}
		} catch (Exception e) {
			_sqlMgr.addLog("setMCID", e);
		}
	}

	public void sendNow() {
		try {
			Intent d2service = new Intent(D2LinkService.BROADCAST_SEND_NOW);
			d2service.putExtra("SendNow", true);
			// Sent with the service's permission, so only receivers that hold it get the send-now
			// request.
			this.sendBroadcast(d2service, D2LinkService.PERMISSION_BROADCAST);
		} catch (Exception e) {
			_sqlMgr.addLog("sendNow", e);
		}
	}

	private void startService() {
		startService(new Intent(this, D2LinkService.class));
		sendNow();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 1: // error
				_errorDialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(_errorTitle).setMessage(_errorMessage)
				.setPositiveButton("Ok", new OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						// A title containing "Error" reopens the authorization dialog; any other
						// title goes on to startD2Link, which does nothing once started is set.
						if (_errorTitle.indexOf("Error") > -1)
							_authDialog.show();
						else // disclaimer
							startD2Link();
					}
				}).create();
				return _errorDialog;
			case 6: // disclaimer
				_wv = new WebView(this);
				_wv.setVerticalScrollBarEnabled(false);
				// The disclaimer HTML is loaded as data with no base URL.
				_wv.loadDataWithBaseURL(null, aboutHtml, "text/html", "UTF-8", null);
				_aboutDialog = new AlertDialog.Builder(this)
						.setIcon(R.drawable.d2logo32).setTitle(Html.fromHtml(aboutTitle))
						.setView(_wv)
						.setPositiveButton("AGREE", new OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								// The answer is saved either way. DISAGREE also finishes the
								// activity, so the next launch shows the disclaimer again.
								_sharedPreferences.edit()
										.putBoolean("IsAgreed", true).commit();
								startService();
							}
						})
						.setNegativeButton("DISAGREE", new OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								_sharedPreferences.edit()
										.putBoolean("IsAgreed", false).commit();
								finish();
						}
					}).create();
				return _aboutDialog;
			case 7: // authorize
				_ll = new LinearLayout(this);
				_ll.setOrientation(LinearLayout.VERTICAL);
				TextView tv = new TextView(this);
				tv.setText(sAuthorizationDescription);
				tv.setTypeface(Typeface.DEFAULT_BOLD);
				tv.setPadding(10, 5, 10, 5);
				_ebAccountID = new EditBox(this, "Account ID:", "", 0, 20);
				_ebAuthorizationCode = new EditBox(this, "Authorization Code:", "", 0, 20);
				_ll.addView(tv);
				_ll.addView(_ebAccountID);
				_ll.addView(_ebAuthorizationCode);
				_authDialog = new AlertDialog.Builder(this)
						.setIcon(R.drawable.d2logo32).setTitle(Html.fromHtml(aboutTitle)).setView(_ll)
						.setPositiveButton("OK", new OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								dialog.dismiss();
								try {
									String authURL = getString(R.string.AuthorizationURL);
									String accountID = _ebAccountID.getValue();
									String authCode = _ebAuthorizationCode.getValue();
									// An empty Account ID gives an error whose OK button reopens
									// this dialog. Otherwise the authorization thread runs with
									// updateHandler, and its result arrives in onResponse.
									if (accountID.length() > 0) {
										_progressMessage = "authorizing...";
										showDialog(8);
										ConnectivityManager cmgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
										new D2LinkAuthorization(D2LinkActivity.this, updateHandler, cmgr
												, authURL, accountID, authCode).start();
									} else {
										_errorTitle = "Error!";
										_errorMessage = "Please enter the Account ID.";
										showDialog(1);
									}
								} catch (Exception e) {
									_errorTitle = "Error!";
									_errorMessage = "Error on creating D2LinkAuthorization: " + e.getMessage();
									showDialog(1);
								}
							}
						})
						.setNegativeButton("Cancel", new OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								dialog.dismiss();
							}
						})
						.create();
				return _authDialog;
			case 8: // progress
				_progressDialog = new ProgressDialog(this);
				_progressDialog.setMessage(_progressMessage);
				_progressDialog.setIndeterminate(true);
				// Cancelable, so the user can dismiss it before a print or authorization result
				// arrives.
				_progressDialog.setCancelable(true);
				return _progressDialog;
			default:
		}
		return null;
	}

	public static String getAboutMessage() {
		return aboutMessage;
	}

	public static String getAboutHtml() {
		return aboutHtml;
	}
	
	/**
	 * Builds the about text as HTML. ABOUT_HTML is the disclaimer page with a background colour;
	 * any other type gives the shorter text with the settings section.
	 */
	private String getAbout(int type) {
		StringBuffer sb = new StringBuffer();
		if (type == ABOUT_HTML) {
			sb.append("<html><body bgcolor='#ccccff'><center><big><p><b>Disclaimer: <br/><font color='#ff0000'>");
			sb.append(getString(R.string.Disclaimer));
			sb.append("</font></b></p></big><p>Version: " + version);
			sb.append("<br/>by " + getString(R.string.CompanyName));
			// An expiry less than ten days away, or already past, gets the bold warning; otherwise
			// a plain expiry line is added.
			if (expiryDate > 0) {
				if (expiryDate - System.currentTimeMillis() < D2LinkActivity.TEN_DAYS) {
					sb.append("<br/><big><p><b>Warning: Authorization will be expired on<br/>");
					sb.append(new Date(expiryDate).toString());
					sb.append("</b></p></big>");
				} else {
					sb.append("<br/>Expires on ");
					sb.append(new Date(expiryDate).toString());
				}
			}
			sb.append("</p></center><p><b>Support Contacts:</b>");
			// Support contacts are stored as one resource separated by ";", and each part goes on
			// its own line.
			String[] sa = getString(R.string.SupportContacts).split(";");
			for (int i = 0; i < sa.length; i++) {
				sb.append("<br/>");
				sb.append(sa[i]);
			}
			sb.append("<br/><b>Online Help:</b><br/>");
			sb.append(getString(R.string.OnlineHelp));
			sb.append("</p><small>");
			sb.append("</small></body></html>");
		} else {
			sb.append("<p><small>Version " + version);
			sb.append("<br/>by ");
			sb.append(getString(R.string.CompanyName));
			sb.append("</small></p>");
			if (expiryDate > 0) {
				if (expiryDate - System.currentTimeMillis() < D2LinkActivity.TEN_DAYS) {
					sb.append("<br/><big><p><b>Warning: Authorization will be expired on<br/>");
					sb.append(new Date(expiryDate).toString());
					sb.append("</b></p></big>");
				} else {
					sb.append("<br/>Expires on<br/>");
					sb.append(new Date(expiryDate).toString());
				}
			}
			sb.append("<p><b>Disclaimer: <font color='#ff0000'>");
			sb.append(getString(R.string.Disclaimer));
			sb.append("</font></b></p><p><small><b>Support Contacts:</b>");
			String[] sa = getString(R.string.SupportContacts).split(";");
			for (int i = 0; i < sa.length; i++) {
				sb.append("<br/>");
				sb.append(sa[i]);
			}
			sb.append("<br/><b>Online Help:</b><br/>");
			sb.append(getString(R.string.OnlineHelp));
			sb.append("<br/><b>Settings:</b><br/>");
			sb.append("Status Mutable: " + getString(R.string.MutableStatus) + "<br/>");
			sb.append("Sequential Schedules: " + getString(R.string.SequentialSchedules) + "<br/>");
			sb.append("</small></p>");
		}
		return sb.toString();
	}

	private void setTitle() {
		try {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.customtitle);
			TextView tv = (TextView) findViewById(R.id.titlename);
			tv.setText(Html.fromHtml(aboutTitle));
		} catch (Exception e) {
		}
	}
	
	/**
	 * Badge updates waiting for the UI thread; each entry is {tab index, count, colour}.
	 */
	ArrayList<int[]> updateCounts = new ArrayList<int[]>();
	
	/**
	 * Queues the update and posts a drain. When several calls come in before it runs, the first
	 * runnable draws them all and clears the list, so later runnables find nothing to do.
	 */
	public void setCount(int tabIndex, int count, int color) {
		updateCounts.add(new int[]{tabIndex, count, color});
		updateHandler.post(new Runnable(){
			@Override
			public void run() {
				for (int[] a : updateCounts) {
					addNumber(a[0], a[1], a[2]);
				}
				updateCounts.clear();
			}
			
			// Draws the count badge over the tab icon.
			private void addNumber(int updateTabIndex, int updateCount, int updateColor) {
				try {
					View v = _tabHost.getTabWidget().getChildTabViewAt(
							updateTabIndex);
					Bitmap bitmap = ((BitmapDrawable) getResources()
							.getDrawable(folderIconIDs[updateTabIndex]))
							.getBitmap();
					int w = bitmap.getWidth();
					int h = bitmap.getHeight();

					// The icon is copied onto a new bitmap so the badge never changes the shared
					// drawable. A count of 0 or less draws the plain icon, which removes an old
					// badge.
					Bitmap bmOverlay = Bitmap.createBitmap(w, h,
							Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bmOverlay);
					canvas.drawBitmap(bitmap, 0, 0, null);
					if (updateCount > 0) {
						Paint paint = new Paint();
						paint.setColor(updateColor);
						paint.setTextSize(12);
						paint.setTypeface(Typeface.DEFAULT_BOLD);
						paint.setFlags(Paint.ANTI_ALIAS_FLAG);
						paint.setTextAlign(Paint.Align.CENTER);
						int radius = 9;
						// The radius is 11 only for counts of 100 or more and 9 below that. The
						// text baseline is radius / 2 + radius in integer maths: 4 + 9 = 13, or 5
						// + 11 = 16.
						if (updateCount >= 10)
							if (updateCount >= 100)
								radius = 11;
						canvas.drawCircle(radius, radius, radius, paint);
						paint.setColor(Color.WHITE);
						canvas.drawText(String.valueOf(updateCount), radius,
								(radius / 2) + radius, paint);
					}
					// Failures while drawing, such as a tab index with no view, are ignored.
					ImageView iv = (ImageView) v.findViewById(R.id.icon);
					iv.setImageBitmap(bmOverlay);
				} catch (Exception e) {
				}
			}
		});
	}

	public void setCounts() {
		// Tab 0 counts type 1 messages with status 1 plus type 5 messages that have a non-empty
		// greplyformid, in green. Tab 1 shows the schedule count in blue.
		setCount(0, _sqlMgr.getCount("messages", "(type=1 AND status=1) OR (type=5 AND LENGTH(greplyformid)>0)"), 
				Color.rgb(0x0, 0x80, 0x0));
		setCount(1, _sqlMgr.getScheduleCount(), Color.rgb(0x0, 0x0, 0xa0));
	}
	
	private boolean isPackageInstalled(String packageName) {
		boolean ret = false;
		List<ApplicationInfo> packages = getPackageManager()
				.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo packageInfo : packages) {
			// A prefix match, so any installed package whose name starts with the given one
			// counts.
			if (packageInfo.packageName.startsWith(packageName)) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	private boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			// Matched by the service's fully qualified class name, so this string must follow any
			// rename of D2LinkService.
			if ("com.weldarex.d2link.D2LinkService".equals(service.service
					.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
