/*
 * Runs as a long-lived Android service that trades XML message batches with a host, keeps incoming
 * forms, messages, schedules and settings in a local database, and records GPS fixes from the
 * platform, a Bluetooth receiver or a USB-attached unit. onCreate builds the shared pieces
 * (_sqlMgr, timerHandler, the widget views, preferences) and then starts UpdateTimer. Each tick
 * checks authorization and expiry, hands pending outbox rows, acks, positions and logs to the
 * Messenger, polls the external GPS source, records a position when due, and runs an hourly
 * cleanup. onReceived handles a reply: it parses it, moves the rows sent from status 2 to 3, or
 * back to 1 on failure, and refreshes the widget, notifications and activity. When schedules are
 * sequential, setDestination, setGeofence, destinationAlert and setStatus move the current stop
 * through its statuses and set the geofence on GeoInfo. Most state lives in static fields that the
 * receiver, the timer and the callbacks all share.
 */
package com.weldarex.d2link;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Xml;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.weldarex.d2link.Activities.BTDiscoveryActivity;
import com.weldarex.d2link.interfaces.BluetoothResultListener;
import com.weldarex.d2link.interfaces.OnAuthorizationListener;
import com.weldarex.d2link.interfaces.USBResultListener;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * Implements the three callback interfaces, so authorization replies, Bluetooth connection results
 * and USB command results all come back into this service.
 */
@SuppressLint("NewApi")
public class D2LinkService extends Service implements OnAuthorizationListener, BluetoothResultListener, USBResultListener {
	/**
	 * Group ids and work-assignment ids collected by saveSchedule since the last notice; doAlert
	 * turns their sizes into counts and clears them, and onCreate recreates both sets.
	 */
	protected static HashSet<String> _groups;
	protected static HashSet<String> _schedules;
	public static final String _tag = "D2LinkService: ";

	/**
	 * Values stored in COMStatus; setCOMStatus also handles 0, -1, -5, 20, 30, 40, 500 and 999,
	 * each with its own icon and text.
	 */
	public static final int COM_OFF = 1;
	public static final int COM_IN = 2;
	public static final int COM_ON = 3;
	/**
	 * Markers read by parseString: the display delimiter starts the shown part of a text, and the
	 * two mode markers pick the lines for each mode.
	 */
	public static final String DISPLAY_DELIMITER = "@DISPLAY@";
	public static final String SUM_MODE = "@D@";
	public static final String BOTH_MODE = "@B@";
	public static final String DELETE_TOKEN = "@DELETE@";
	public static final long ONE_MINUTE = 60 * 1000L;
	/**
	 * The timer normally ticks every 10 seconds; after COM_TIMEOUT (5 minutes) with no reply, a
	 * pending send no longer counts as busy.
	 */
	public static final long REGULAR_TIMER_INTERVAL = 10000L;
	public static final long COM_TIMEOUT = 5 * ONE_MINUTE;

	/**
	 * Codes 4 to 9 have no case in setCOMStatus, so they fall to its "Trying..." default.
	 */
	public static final int COM_RECV_ERROR = 4;
	public static final int COM_SEND_ERROR = 5;
	public static final int COM_HOST_ERROR = 6;
	public static final int COM_NO_HOST = 7;
	public static final int COM_RETRY = 8;
	public static final int COM_OTHER = 9;
	public static final int COM_UNKNOWN = 10;

	/**
	 * Action of the PendingIntent that checkWebTech passes to requestPermission; the user's answer
	 * comes back to mIntentReceiver under this action.
	 */
	public static final String ACTION_USB_PERMISSION = "com.weldarex.d2link.D2LinkService.usb";
	public static final String ACTION_USB_DETACH = "android.hardware.usb.action.USB_DEVICE_DETACHED";
	/**
	 * The three actions that the receiver accepts on _intentFilter, carrying a setting, a send-now
	 * flag or a destination reset.
	 */
	public static final String BROADCAST_UPDATE_SETTING = "com.weldarex.d2link.D2LinkService.updateSetting";
	public static final String BROADCAST_SET_DESTINATION = "com.weldarex.d2link.D2LinkService.setDestination";
	public static final String BROADCAST_SEND_NOW = "com.weldarex.d2link.D2LinkService.sendNow";
	// Held only by apps signed with the same key; the app's own actions are taken only from them.
	public static final String PERMISSION_BROADCAST = "com.weldarex.d2link.permission.BROADCAST";

	/**
	 * Keys that formatMessage uses to choose which table to report; ATTACHMENT_PREFIX instead
	 * marks a host reply that lists uploaded attachments.
	 */
	public static final String ACKS_PREFIX = "acks";
	public static final String READRECEIPT_PREFIX = "rr";
	public static final String GPS_PREFIX = "gps";
	public static final String LOG_PREFIX = "log";
	public static final String ATTACHMENT_PREFIX = "att_";
	public static final String ITEMLIST_PREFIX = "il_";
	public static final String CARRIAGE_RETURN = "\r\n";
	public static final String COLON = ":";
	public static final String COMMA = ",";
	public static final String EQUAL = "=";
	public static final String SEPARATOR = "|";
	public static final String STAR = "*";
	public static final String EMPTY_STRING = "";
	public static final String STRING_ZERO = "0";
	public static final String GROUP_DELIMITER = "~~";
	public static final String REPLY_EXTENSION = "-R";
	public static final String PREVIEW_TEXT = "PreviewText";
	public static final String GROUP_ID = "GroupID";
	public static final String GROUP_REPLY_TO_FORM_ID = "GroupReplyToFormID";
	public static final String GROUP_DISPLAY_TEXT = "GroupDisplayText";
	public static final String HEADER_DISPLAY_TEXT = "HeaderDisplayText";
	public static final String EVENT_DISPLAY_TEXT = "EventDisplayText";
	public static final String RECEIPT_FORM_ID = "ReceiptFormID";
	public static final String PERSIST_HOURS = "PersistsHours";
	public static final String Yes_No_Indicator = "YesNoIndicator";
	public static final int ITEMLIST_MODE_SINGLE = 0;
	public static final int ITEMLIST_MODE_MULTIPLE = 1;
	public static final int LISTITEM_HEIGHT = 64;
	public static final int LISTITEM_PADDING = 64;
	public static final int UPDATE_MESSAGES = 0;
	public static final int UPDATE_EVENT = 1;

	/**
	 * Widget views shared by the status setters, which change only this RemoteViews;
	 * updateWidgetView is what pushes it to the home screen.
	 */
	static RemoteViews updateViews;
	static ComponentName widget;
	static SharedPreferences _sharedPreferences;
	static BluetoothAdapter _btAdapter;
	protected static Spanned appTitle;
	protected static Location lastLocation;
	/**
	 * Parser that fills a Location or bus data from the text replies of the USB unit, used by
	 * onUSBResult.
	 */
	public static WebTechParser webTechParser = WebTechParser.getInstance();

	public static String batteryLevel = "";
	public static String versionName = "";
	/**
	 * True from the moment checkMessages hands a batch to the Messenger until onReceived runs or
	 * COM_TIMEOUT passes, so batches never overlap.
	 */
	public static boolean isBusy = false;
	/**
	 * GPS and send intervals are in milliseconds as produced by getInterval; iGPSReadFrequency
	 * divides the GPS interval into the polling period used by UpdateTimer.
	 */
	public static int iGPSInterval = 120000;
	public static int iGPSReadFrequency = 5;
	public static int iSendInterval = 120000;
	public static String arrivalFormID = "";
	public static boolean disableD2Link = false;
	public static boolean enableReadReceipt = false;
	public static boolean deviceLog = false;
	public static boolean debugging = false;
	/**
	 * Request for a send on the next timer tick, set by SendNow, the send-now broadcast and
	 * several save paths, and cleared by checkMessages.
	 */
	public static boolean sendNow = false;
	public static boolean stopBTGPS = false;
	/**
	 * When true, getDTString formats times in GMT rather than the device's zone.
	 */
	public static boolean useGMT = true;
	public static String wtDeviceID = "";
	public static boolean useWebTech = false;

	/**
	 * Vendor id that a USB device must report before setupUSBDevice is tried on it.
	 */
	public static final long VID = 1659L;
	/**
	 * Smallest gap between two scans of the USB device list in checkWebTech.
	 */
	private static long _checkUSBInterval = ONE_MINUTE;
	private static WebTechUSBConnection _wtDevice;
	private static UsbInterface _usbInterface;
	private static UsbDeviceConnection _usbDeviceConnection;
	private static UsbDevice _usbDevice;
	private static UsbManager _usbManager;
	private PendingIntent _usbPermissionIntent;
	private NotificationManager _notificationManager;
	private Handler timerHandler;

	/**
	 * Late-arrival time of the current stop as returned by getTime, which gives Long.MAX_VALUE
	 * when the stop has none or it cannot be parsed.
	 */
	public static long lateArrivalTime = Long.MAX_VALUE;
	/**
	 * Delay before the next timer tick; checkMessages drops it to 5000 after sending a FormMsg and
	 * then grows it back toward REGULAR_TIMER_INTERVAL.
	 */
	public static long timerInterval = REGULAR_TIMER_INTERVAL;

	/**
	 * Identity, authorization and host values mirrored from shared preferences by onCreate,
	 * loadSettings and the setting handlers.
	 */
	protected static String sMCID = "";
	protected static String sAuthorizationURL = "";
	protected static String sAccountID = "";
	protected static String sAuthorizationCode = "";
	protected static String sHostURL = "";
	/**
	 * Defaults are minutes as text, later turned into milliseconds by getInterval; onCreate
	 * replaces them for the special start modes.
	 */
	protected static String sDefaultSendInterval = "2";
	protected static String sDefaultGPSInterval = "2";
	protected static String sDefaultGPSReadFrequency = "5";
	protected static int MaxMessages = 20;
	protected static String daysToKeep = "30";
	/**
	 * When set, dbCleanUp returns at once without deleting anything.
	 */
	protected static boolean isFirstTime = false;
	/**
	 * Starts true; onCreate clears it only in the DRTrack start mode when no host URL has been
	 * saved, and the timer then stops the service.
	 */
	protected static boolean isAuthorized = true;
	protected static boolean isExpired = false;

	protected static Messenger _msgr = null;
	protected static SQLManager _sqlMgr = null;
	protected static GeoInfo _geoInfo = null;

	/**
	 * Expiry as epoch milliseconds, where 0 means no expiry is known; checkExpiryDate compares it
	 * with the clock on every tick.
	 */
	protected static long expiryDate = 0;
	/**
	 * lastSentTime is when the last batch went out, GPSUpdatedSysTime the wall-clock time of the
	 * newest fix, lastGPSRecordedTime when recordGPS last wrote a row, and lastCleanUpTime when
	 * dbCleanUp last ran.
	 */
	protected static long lastSentTime = 0;
	protected static long GPSUpdatedSysTime = 0;
	protected static long lastGPSRecordedTime = 0;
	protected static long lastCleanUpTime = 0;

	/**
	 * Counters and notice text built by the save methods and processData, then turned into a toast
	 * or a notification by doAlert.
	 */
	protected static String _noticeTitle = "";
	protected static String _noticeMessage = "";
	protected static int _messageCount = 0;
	protected static int _totalNumberOfMessages = 0;
	protected static int _numberOfForms = 0;
	protected static int _numberOfMessages = 0;
	protected static int _numberOfAttachmentsSent = 0;
	protected static boolean started = false;
	/**
	 * Set by updateLocation and cleared by the timer after recordGPS, so a turn or a fresh fix
	 * forces the next position row.
	 */
	protected static boolean changeCourse = false;
	protected static boolean newGPSReading = false;

	public static String COMInfo = "";
	public static String GPSInfo = "";
	/**
	 * Current status codes; the setters only touch the widget views when a code or its text
	 * changes.
	 */
	public static int COMStatus = COM_OFF;
	public static final int GPS_NA = 0;
	public static final int GPS_OK = 1;
	public static int GPSStatus = GPS_NA;
	public static String password = "";
	public static String Line1Number = ""; // mobile phone number
	/**
	 * Read from a resource in onCreate; setDestination does nothing at all unless this is true.
	 */
	public static boolean isSequential = false;
	public static boolean isStatusMutable = true;
	/**
	 * Name and address of the stored Bluetooth GPS, split out of the "name@address" setting by
	 * getBluetoothGPS.
	 */
	public static String BluetoothGPSDeviceName = "";
	public static String BluetoothGPSDeviceAddress = "";

	/**
	 * While this is DISCOVERING, checkBluetoothGPS skips connecting and a not-found result does
	 * not start another discovery.
	 */
	static int discoveryState = BluetoothSPPConnection.STATE_DISCOVERY_NONE;
	static String startMode = "";

	private static long _lastExtGPSCheckTime = 0;
	private static long _prevDiscoveryTime = 0;
	private static int _discoveryInterval = 0;
	public static final long DISCOVERY_TIMEOUT = 4 * 6 * 1000L;
	private static long _prevUSBCheckTime = 0;
	private static int _queueSize = 0;

	/**
	 * Minutes to wait between discoveries, used in order; after the fourth start the wait stays at
	 * the last value until a GPS device is found.
	 */
	private static int[] discoveryTimes = { 1, 2, 5, 10 };
	private static int discoveryTimesIndex = 0;
	private static boolean _useBluetoothGPS = false;

	IntentFilter _intentFilter;

	/**
	 * One receiver for the service's own actions and for the system's USB and Bluetooth actions;
	 * registerMoreActions registers it under two filters.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if (BROADCAST_UPDATE_SETTING.equals(action)) {
					String pref = intent.getStringExtra("Setting");
					// The key must be non-empty and the split must give exactly two parts, so
					// "SendInterval=5" is applied while "SendInterval=" or "a=b=c" is ignored.
					if (pref != null && pref.indexOf(EQUAL) > 0) {
						String[] sa = pref.split(EQUAL);
						if (sa.length == 2) {
							setSetting(sa[0], sa[1]);
						}
					}
				} else if (BROADCAST_SEND_NOW.equals(action)) {
					sendNow = intent.getBooleanExtra("SendNow", false);
				}
				else if (BROADCAST_SET_DESTINATION.equals(action)) {
					// Reloads the stored status of the current stop first, so that a call with
					// reset false acts on what the activity has just saved.
					if (nextStop != null) nextStop.Status = _sqlMgr.getMessageStatus(nextStop.Key);
					setDestination(intent.getBooleanExtra("Reset", false));
				}
				else if (_useBluetoothGPS && BluetoothDevice.ACTION_FOUND.equals(action)) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					String deviceName = device.getName();
					// Only a device whose name contains "GPS" is stored; it also resets the
					// discovery backoff and stops the running discovery.
					if (deviceName != null && deviceName.contains("GPS")) {
						setBTDevice(device);
						Toast.makeText(context, deviceName + " is found.", Toast.LENGTH_SHORT).show();
						discoveryTimesIndex = 0;
						discoveryState = BluetoothSPPConnection.STATE_DISCOVERY_DONE;
						if (_btAdapter != null) _btAdapter.cancelDiscovery();
					}
				}
				else if (_useBluetoothGPS && BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
					// Discovery has ended, so the Bluetooth actions are dropped from the filters
					// and the state allows connecting again.
					registerMoreActions(false);
					discoveryState = BluetoothSPPConnection.STATE_DISCOVERY_DONE;
				}
				else if (ACTION_USB_DETACH.equals(action)) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					String deviceName = device.getDeviceName();
					// Only the detach of the device this service has claimed matters; the
					// interface is released before the connection is closed.
					if (_usbDevice != null && deviceName.equals(_usbDevice.getDeviceName())) {
						if (_usbDeviceConnection != null) {
							if (_usbInterface != null) {
								_usbDeviceConnection.releaseInterface(_usbInterface);
								_usbInterface = null;
							}
							_usbDeviceConnection.close();
							_usbDevice = null;
							_usbDeviceConnection = null;
						}
						_wtDevice = null;
					}
				}
				else if (ACTION_USB_PERMISSION.equals(action)) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					// The device is set up only when the user granted permission and it reports
					// the expected vendor id.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null && device.getVendorId() == VID) {
							setupUSBDevice(device);
						}
					}
				}
			}
			catch (Exception ex) {
				// Any failure while handling a broadcast is logged and swallowed so the receiver
				// keeps working.
				_sqlMgr.addLog("onReceive", ex);
			}
		}

	};

	/**
	 * Stores a paired device as "name@address" in the settings table: names with "GPS" go to
	 * BTGPSInfo and names starting "XXR" go to BTPrinterInfo. Any other device is not stored and
	 * the result is false.
	 */
	public static boolean setBTDevice(BluetoothDevice device) {
		boolean ret = false;
		try {
			String btInfo = device.getName() + '@' + device.getAddress();
			String settingName = "";
			if (btInfo.contains("GPS")) {
				settingName = "BTGPSInfo";
			}
			else if (btInfo.startsWith("XXR")) {
				settingName = "BTPrinterInfo";
			}
			if (settingName.length() > 0) ret = _sqlMgr.update("settings", settingName, new String[] {
							"value"
					}, new String[] {
							btInfo
					}, true);
		}
		catch (Exception ex) {
			if (debugging) _sqlMgr.addLog("setBTDevice", ex);
		}
		return ret;
	}

	/**
	 * Starts Bluetooth discovery through BTDiscoveryActivity, first adding the Bluetooth actions
	 * to the receiver so that found devices and the end of discovery are seen.
	 */
	private void doBTDiscoveryIntent() {
		try {
			registerMoreActions(true);
			// Backoff trace from onCreate (interval 1, index 0): the first start sets the wait to
			// 1 minute, the next starts to 2, 5 and 10, and once the index reaches 4 it stays at
			// 10.
			if (discoveryTimesIndex < 4) _discoveryInterval = discoveryTimes[discoveryTimesIndex++];
			Intent dialogIntent = new Intent(this, BTDiscoveryActivity.class);
			dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The start time and the DISCOVERING state are set before the activity starts, so a
			// not-found result that arrives meanwhile does not start a second discovery.
			_prevDiscoveryTime = System.currentTimeMillis();
			discoveryState = BluetoothSPPConnection.STATE_DISCOVERY_DISCOVERING;
			startActivity(dialogIntent);
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Loads the stored "name@address" value and returns true only when it splits into exactly two
	 * non-empty parts; a name containing '@' makes it fail.
	 */
	private boolean getBluetoothGPS() {
		boolean ret = false;
		if (_sqlMgr != null) {
			String btGpsInfo = _sqlMgr.getSetting("BTGPSInfo");
			if (btGpsInfo != null && btGpsInfo.indexOf('@') > 0) {
				String[] sa = btGpsInfo.split("@");
				if (sa.length == 2 && sa[0].length() > 0 && sa[1].length() > 0) {
					BluetoothGPSDeviceName = sa[0];
					BluetoothGPSDeviceAddress = sa[1];
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Turns a Bluetooth connection result into a discovery state and a toast; a not-found result
	 * may start a new discovery once the current backoff wait has passed.
	 */
	@Override
	public void onBluetoothResult(int retval) {
		String msg = "Unknow return value";
		if (_btAdapter == null) {
			msg = "Bluetooth Services not available";
		}
		else {
			switch (retval) {
				case BluetoothSPPConnection.BLUETOOTH_DEFAULT:
					discoveryState = BluetoothSPPConnection.STATE_DISCOVERY_DONE;
					msg = BluetoothSPPConnection.MESSAGE_BLUETOOTH_READING;
					break;
				case BluetoothSPPConnection.BLUETOOTH_NOTPAIRED:
					discoveryState = BluetoothSPPConnection.STATE_DISCOVERY_DONE;
					msg = BluetoothSPPConnection.MESSAGE_BLUETOOTH_PAIRING;
					break;
				case BluetoothSPPConnection.BLUETOOTH_NOTFOUND:
					if (discoveryState == BluetoothSPPConnection.STATE_DISCOVERY_DISCOVERING) {
						msg = "Bluetooth is Busy, please try again later!";
					}
					else {
						// With a 2-minute wait and the last discovery 90 seconds ago, nothing
						// starts; after 121 seconds doBTDiscoveryIntent runs again.
						if (System.currentTimeMillis() - _prevDiscoveryTime > (_discoveryInterval * ONE_MINUTE)) {
							doBTDiscoveryIntent();
						}
						msg = BluetoothSPPConnection.MESSAGE_BLUETOOTH_NOTFOUND;
					}
					break;
				case BluetoothSPPConnection.BLUETOOTH_BUSY:
					discoveryState = BluetoothSPPConnection.STATE_DISCOVERY_DONE;
					msg = "";
					break; // normal case, no need to display.
				default:
					discoveryState = BluetoothSPPConnection.STATE_DISCOVERY_NONE;
					break;
			}
		}
		// The toast is posted through timerHandler, which was created in onCreate, so it is shown
		// on that handler's thread whatever thread reported the result.
		if (msg.length() > 0) timerHandler.post(new StatusUpdate(msg));
	}

	/**
	 * Runnable that shows one status message as a short toast on behalf of the service.
	 */
	class StatusUpdate implements Runnable {
		String _statusMessage = "";

		public StatusUpdate(String statusMessage) {
			_statusMessage = statusMessage;
		}

		public void run() {
			Toast.makeText(D2LinkService.this, _statusMessage, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns the first interface whose class is vendor-specific, or null when there is none or
	 * the lookup throws.
	 */
	private UsbInterface findInterface(UsbDevice device) {
		UsbInterface ret = null;
		try {
			// loop to find the vendor interface
			for (int i = 0; i < device.getInterfaceCount(); i++) {
				UsbInterface intf = device.getInterface(i);
				if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC) {
					ret = intf;
					break;
				}
			}
		}
		catch (Exception ex) {
		}
		return ret;
	}

	/**
	 * Opens the USB device, claims its vendor interface and wraps it in _wtDevice, then sends the
	 * first commands. Returns false and leaves _wtDevice null when the open or the claim fails.
	 */
	protected boolean setupUSBDevice(UsbDevice device) {
		boolean ret = false;
		try {
			UsbInterface intf = findInterface(device);
			UsbDeviceConnection connection = _usbManager.openDevice(device);
			// Cleared first, so a failed setup leaves no device from an earlier attempt in use.
			_wtDevice = null;
			if (connection != null && intf != null) {
				// Forced claim; when it fails the connection just opened is closed so it is not
				// leaked.
				if (connection.claimInterface(intf, true)) {
					_usbDevice = device;
					_usbDeviceConnection = connection;
					_usbInterface = intf;
					_wtDevice = new WebTechUSBConnection(_usbDeviceConnection, intf, this);
					// Their replies reach onUSBResult, which stores the unit's name in wtDeviceID
					// and its queue length in _queueSize.
					String[] cmds = {
							"% btname", "config", "status date", "status data", "queue size"
					};
					_wtDevice.execCommands(cmds);
					ret = true;
				}
				else {
					connection.close();
				}
			}
		}
		catch (Exception ex) {
			_sqlMgr.addLog("setupUSBDevice", ex);
		}
		return ret;
	}

	/**
	 * Turns one queued record from the USB unit into a Log outbox message and, for GPS records
	 * with a valid time, also a positions row. Records without a comma after the first character
	 * are dropped.
	 */
	public void createWTReport(String data) {
		try {
			StringBuffer sdata = new StringBuffer();
			StringBuffer sb = new StringBuffer();
			String dt = D2LinkService.getDTString(false, false);
			if (data.indexOf(COMMA) > 0) {
				sdata.append("[" + dt + "]");
				sdata.append(wtDeviceID);
				// The record prefix decides the tag written before the raw record in the log text.
				if (data.startsWith("J0")) {
					sdata.append("!BUS!");
				}
				else if (data.startsWith("L0")) {
					sdata.append("!GPS!");
				}
				else {
					sdata.append("!UNK!");
				}
				sdata.append(data);
				sdata.append(CARRIAGE_RETURN);
				// Trace with field 2 = "+4530123456": 45 + 30/60 + 123456/360000 = 45.84293; a
				// leading '-' flips the sign. Longitude is read the same way with three leading
				// digits.
				if (data.indexOf("L3,01") > 0) { // GPS data
					String[] sa = data.split(",");
					double lat = Double.parseDouble(sa[2].substring(1, 3)) + Double.parseDouble(sa[2].substring(3, 5)) / 60 + Double.parseDouble(sa[2].substring(5)) / 360000;
					if (sa[2].charAt(0) == '-') lat *= -1;
					double lon = Double.parseDouble(sa[3].substring(1, 4)) + Double.parseDouble(sa[3].substring(4, 6)) / 60 + Double.parseDouble(sa[3].substring(6)) / 360000;
					if (sa[3].charAt(0) == '-') lon *= -1;
					// The first three characters of field 4 are scaled and cut to an int, so "100"
					// gives 62.
					int spd = (int)(Double.parseDouble(sa[4].substring(0, 3)) * 0.62);
					// The 14-character time field is split into its first 8 and last 6 characters
					// for the date and time columns; an all-zero time means no valid fix, so no
					// row is written.
					if (sa[5].length() == 14 && !sa[5].equals("00000000000000")) {
						sb.append(sa[5]);
						sb.append("-00:00");
						sb.append(COMMA);
						sb.append(lat);
						sb.append(COMMA);
						sb.append(lon);
						sb.append(COMMA);
						sb.append(spd);
						sb.append(CARRIAGE_RETURN);
						// Stored as a position like any other fix, so it goes out with the next GPS report.
						_sqlMgr.insert("positions", new String[] { "status", "systime", "date", "time", "latitude", "longitude", "speed", "info" },
								new String[] { "1", String.valueOf(System.currentTimeMillis()), sa[5].substring(0, 8), sa[5].substring(8),
										String.valueOf(lat), String.valueOf(lon), String.valueOf(spd), "" });
					}
				}
			}
			if (sdata.length() > 0) {
				StringBuffer ssb = new StringBuffer();
				dt = D2LinkService.getDTString(false, true);
				// The message id is characters 4 to 13 of the 14-character time string plus
				// "-HH:00", that is, the part after the year.
				ssb.append("<M MID=\"" + dt.substring(4, 14) + "\">");
				ssb.append("<S>Log</S>");
				ssb.append("<From>" + sMCID + "</From>");
				ssb.append("<DT>" + dt + "</DT>");
				ssb.append("<C ContentType=\"Log\">");
				ssb.append(sdata);
				ssb.append("</C></M>");
				// Status 1 makes the row pending, so formatOutbox picks it up on the next send,
				// and sendNow asks for that send on the next tick.
				_sqlMgr.insert("outbox", new String[] { "status", "type", "dtcreated", "subject", "message" }, new String[] { "1", "1", D2LinkService.getDTString(true, false), "Log", ssb.toString() });
				dt = D2LinkService.getDTString(true, false);
				dt = dt.substring(6);
				sendNow = true;
			}
		}
		catch (Exception ex) {
			_sqlMgr.addLog("createWTReport", ex);
		}
	}

	/**
	 * Collects the replies to a batch of USB commands; position, date and satellite replies all
	 * fill one Location, and other commands update the unit's id, queue length or reports.
	 */
	@Override
	public void onUSBResult(String[] cmds, String[] rs) {
		try {
			// Time 0 and bearing start empty; only a fix whose bearing the parser left above zero
			// is passed to updateLocation.
			Location gp = new Location(LocationManager.PASSIVE_PROVIDER);
			gp.setTime(0);
			for (int i = 0; i < cmds.length; i++) {
				if (cmds[i].equals("status data")) {
					webTechParser.getWTGPSData(gp, rs[i]);
				}
				else if (cmds[i].equals("status date")) {
					webTechParser.getWTGPSDate(gp, rs[i]);
				}
				else if (cmds[i].equals("status channel")) {
					webTechParser.getWTGPSNumberOfSatellite(gp, rs[i]);
				}
				else if (cmds[i].equals("in 1") || cmds[i].equals("odometer") || cmds[i].startsWith("jbmon data")) {
					webTechParser.getWTJBusData(cmds[i], rs[i]);
				}
				else if (cmds[i].equals("% btname")) {
					wtDeviceID = rs[i];
				}
				else if (cmds[i].equals("queue size") && rs[i].length() > 0) {
					// A reply that is not a whole number throws here and ends the loop, so later
					// replies in the same batch are not handled.
					_queueSize = Integer.parseInt(rs[i]);
				}
				else if (cmds[i].equals("queue fetch") && rs[i].length() > 0) {
					createWTReport(rs[i]);
				}
				if (debugging) _sqlMgr.addLog(cmds[i], rs[i]);
			}
			if (gp.getBearing() > 0) {
				updateLocation(gp, null);
			}
		}
		catch (Exception ex) {
			_sqlMgr.addLog("onUSBResult", ex);
		}
	}

	/**
	 * Registers the receiver again from scratch: the service's own actions under
	 * PERMISSION_BROADCAST, and the USB detach and, if asked, Bluetooth discovery actions under a
	 * second filter.
	 */
	public void registerMoreActions(boolean addBluetooth) {
		try {
			// Unregistering first drops both earlier registrations, so a second call does not
			// deliver each broadcast twice.
			if (_intentFilter != null) this.unregisterReceiver(mIntentReceiver);
			_intentFilter = new IntentFilter();
			_intentFilter.addAction(BROADCAST_UPDATE_SETTING);
			_intentFilter.addAction(BROADCAST_SEND_NOW);
			_intentFilter.addAction(BROADCAST_SET_DESTINATION);
			IntentFilter systemFilter = new IntentFilter();
			// The USB actions are only wanted when the USB unit is in use.
			if (useWebTech) {
				_intentFilter.addAction(ACTION_USB_PERMISSION);
				systemFilter.addAction(ACTION_USB_DETACH);
			}
			if (addBluetooth) {
				systemFilter.addAction(BluetoothDevice.ACTION_FOUND);
				systemFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			}
			this.registerReceiver(mIntentReceiver, _intentFilter, PERMISSION_BROADCAST, null);
			// The system's USB and Bluetooth broadcasts come from senders without that permission.
			this.registerReceiver(mIntentReceiver, systemFilter);
		}
		catch (Exception ex) {
			_sqlMgr.addLog("registerMoreActions", ex);
		}
	}

	/**
	 * Sets up shared state and decides whether the service may run, then starts the timer.
	 * Settings, cleanup, battery level, the first stop and the receiver are only set up when
	 * authorized and not expired.
	 */
	@Override
	public void onCreate() {
		try {
			_discoveryInterval = discoveryTimes[0];
			discoveryTimesIndex = 0;
			isBusy = false;
			_groups = new HashSet<String>();
			_schedules = new HashSet<String>();
			appTitle = Html.fromHtml(getString(R.string.HtmlTitle));
			// Version text is the version name, a dot and the version code, for example "2.1" with
			// code 15 gives "2.1.15".
			PackageInfo pi = this.getPackageManager().getPackageInfo("com.weldarex.d2link", 0);
			versionName = pi.versionName + "." + pi.versionCode;
			isSequential = getString(R.string.SequentialSchedules).equalsIgnoreCase("yes");
			isStatusMutable = getString(R.string.MutableStatus).equalsIgnoreCase("yes");
			sAuthorizationURL = getString(R.string.AuthorizationURL);
			// Created before anything that can fail, since the catch blocks of the other methods
			// log through it; this method's own catch only prints.
			_sqlMgr = new SQLManager(this);
			_sqlMgr.deleteApk();
			timerHandler = new Handler();
			setUpdateViews();
			_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(D2LinkService.this);
			startMode = getString(R.string.StartMode);
			useWebTech = getString(R.string.UseWebTech).equals("Yes");
			// That start mode needs a saved host URL to count as authorized and uses other default
			// intervals; the "NoGPS" mode turns GPS off by default.
			if (startMode.equalsIgnoreCase("DRTrack")) {
				isAuthorized = _sharedPreferences.getString("HostURL", "").length() > 0;
				sDefaultSendInterval = "15";
				sDefaultGPSInterval = "1";
				sDefaultGPSReadFrequency = "3";
			}
			else if (startMode.equalsIgnoreCase("NoGPS")) {
				sDefaultGPSInterval = "0";
				sDefaultGPSReadFrequency = "0";
			}
			if (isAuthorized) {
				sAccountID = _sharedPreferences.getString("AccountID", "");
				sAuthorizationCode = _sharedPreferences.getString("AuthorizationCode", "");
				expiryDate = _sharedPreferences.getLong("ExpiryDate", 0L);
				// An expiry already in the past sets code -5 and skips the rest of the setup; the
				// first timer tick then sees the expiry and stops the service.
				if (expiryDate > 0 && expiryDate < System.currentTimeMillis()) {
					COMStatus = -5;
				}
				else {
					// Settings load before the cleanup because dbCleanUp reads daysToKeep for the
					// age of messages to drop.
					loadSettings();
					dbCleanUp();
					// Any start mode containing "Demo" returns messages in statuses 2, 3 and 4 to
					// status 1 and empties the settings table at each start.
					if (startMode.indexOf("Demo") > -1) {
						_sqlMgr.updateAllStatus("messages", 2, 1);
						_sqlMgr.updateAllStatus("messages", 3, 1);
						_sqlMgr.updateAllStatus("messages", 4, 1);
						_sqlMgr.deleteAll("settings");
					}
					setBatteryLevelReceiver();
					setDestination(true);
					_notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
					registerMoreActions(false);
					if (!started) _sqlMgr.addLog("D2LinkService", "started");
				}
			}
			else {
				COMStatus = 20;
			}
			// Posted in every case, so even an unauthorized or expired start gets one tick, which
			// logs the reason and stops the service.
			timerHandler.postDelayed(UpdateTimer, 3000);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Handles the result of an authorization request: each error code gets its own log title, and
	 * code 0 saves the new host URL and expiry.
	 */
	@Override
	public void onResponse(int returnCode, String errorMsg, String hostURL, long expDate) {
		String title = "";
		switch (returnCode) {
			case -999:
				title = "Authorization Unknown Error";
				break;
			case -2:
				title = "Authorization Send Error";
				break;
			case -3:
				title = "Authorization Receive Error";
				break;
			case -4:
				title = "Authorization JSON Error";
				break;
			case -5:
				title = "Authorization Result Error";
				break;
			case -6:
				title = "Authorization No Result Error";
				break;
			case 0:
				// The fields change only when the preferences were committed, so memory and
				// storage stay in step.
				if (_sharedPreferences.edit().putString("HostURL", hostURL).putLong("ExpiryDate", expDate).commit()) {
					sHostURL = hostURL;
					expiryDate = expDate;
					String exdt = new java.util.Date(expiryDate).toString();
					_sqlMgr.addLog("Expiration Date", exdt);
				}
				title = "Authorized";
				errorMsg = "Authorized successfully!";
				break;
			default:
				title = "Authorization Other Error";
				break;
		}
		_sqlMgr.addLog(title, errorMsg);
	}

	/**
	 * Copies preferences into the static fields, writing each missing interval default back first,
	 * and applies the send and GPS intervals.
	 */
	private void loadSettings() {
		try {
			sMCID = _sharedPreferences.getString("MCID", "");
			if (sMCID.length() == 0) {
				TelephonyManager _tmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				Line1Number = _tmgr.getLine1Number();
				if (Line1Number != null) {
					// A number longer than 10 characters keeps characters 2 to 11, so an
					// 11-character number loses its first character.
					if (Line1Number.length() > 10) Line1Number = Line1Number.substring(1, 11);
					if (_sharedPreferences.edit().putString("MCID", Line1Number).commit()) sMCID = Line1Number;
				}
			}
			String hostUrl = _sharedPreferences.getString("HostURL", sHostURL);
			// A missing host URL comes from a resource and is saved after setHostURL has added the
			// scheme and page.
			if (hostUrl.length() == 0) {
				setHostURL(getString(R.string.HostURL));
				_sharedPreferences.edit().putString("HostURL", sHostURL).commit();
			}
			else {
				setHostURL(hostUrl);
			}
			arrivalFormID = _sharedPreferences.getString("ArrivalFormID", "");
			String interval = _sharedPreferences.getString("SendInterval", "");
			if (interval.length() == 0) {
				// When the commit fails, interval stays empty and getInterval falls back to 2
				// minutes.
				if (_sharedPreferences.edit().putString("SendInterval", sDefaultSendInterval).commit()) interval = sDefaultSendInterval;
			}
			setSendInterval(interval);
			interval = _sharedPreferences.getString("GPSInterval", "");
			if (interval.length() == 0) {
				// An inbox named "Messages" turns GPS off by default.
				if (getString(R.string.InboxDisplayName).equals("Messages")) sDefaultGPSInterval = "0";
				if (_sharedPreferences.edit().putString("GPSInterval", sDefaultGPSInterval).commit()) interval = sDefaultGPSInterval;
			}
			setGPSInterval(interval);
			interval = _sharedPreferences.getString("GPSReadFrequency", "");
			if (interval.length() == 0) {
				if (_sharedPreferences.edit().putString("GPSReadFrequency", sDefaultGPSReadFrequency).commit()) interval = sDefaultGPSReadFrequency;
			}
			// A value that is not a whole number throws here, so the settings below keep their
			// earlier values.
			iGPSReadFrequency = Integer.parseInt(interval);
			_useBluetoothGPS = _sharedPreferences.getBoolean("UseBluetoothGPS", false);
			disableD2Link = _sharedPreferences.getBoolean("DisableD2Link", false);
			if (disableD2Link) COMStatus = -1;
			enableReadReceipt = _sharedPreferences.getBoolean("EnableReadReceipt", false);
			deviceLog = _sharedPreferences.getBoolean("DeviceLog", false);
			debugging = _sharedPreferences.getBoolean("Debugging", false);
			daysToKeep = _sharedPreferences.getString("MessagesCleanUp", "30");
			password = _sharedPreferences.getString("Password", "");
		}
		catch (Exception ex) {
			_sqlMgr.addLog("loadSettings", ex);
		}
	}

	/**
	 * Builds the widget views with a tap that opens D2LinkActivity, and the component name used to
	 * push them.
	 */
	private void setUpdateViews() {
		try {
			updateViews = new RemoteViews(this.getPackageName(), R.layout.widget);
			Intent d2Intent = new Intent(this, D2LinkActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, d2Intent, 0);
			updateViews.setOnClickPendingIntent(R.id.WidgetLinearLayout01, pendingIntent);
			widget = new ComponentName(this, D2LinkWidget.class);
		}
		catch (Exception ex) {
			_sqlMgr.addLog("setUpdateViews", ex);
		}
	}

	/**
	 * Runs on every start request: refreshes the widget texts from the current codes and reloads
	 * preferences, asking to be restarted if killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		setTitle();
		setCOMStatus(COMStatus);
		setGPSStatus(GPSStatus);
		loadSettings();
		return START_STICKY;
	}

	/**
	 * Applies one setting broadcast to memory only; the preferences are not written here.
	 */
	private void setSetting(String prefKey, String newValue) {
		try {
			if (prefKey.equals("MCID")) {
				sMCID = newValue;
			}
			else if (prefKey.equals("AccountID")) {
				sAccountID = newValue;
			}
			else if (prefKey.equals("ArrivalFormID")) {
				arrivalFormID = newValue;
			}
			else if (prefKey.equals("SendInterval")) {
				setSendInterval(newValue);
			}
			else if (prefKey.equals("GPSInterval")) {
				setGPSInterval(newValue);
			}
			else if (prefKey.equals("GPSReadFrequency")) {
				iGPSReadFrequency = Integer.parseInt(newValue);
			}
			else if (prefKey.equals("UseBluetoothGPS")) {
				// Switching GPS source restarts or stops the platform listener and resets the GPS
				// status to no readings.
				_useBluetoothGPS = Boolean.parseBoolean(newValue);
				setGPS(true);
				setGPSStatus(GPS_NA);
				updateWidgetView();
			}
			else if (prefKey.equals("DisableD2Link")) {
				disableD2Link = Boolean.parseBoolean(newValue);
			}
			else if (prefKey.equals("EnableReadReceipt")) {
				enableReadReceipt = Boolean.parseBoolean(newValue);
			}
			else if (prefKey.equals("DeviceLog")) {
				deviceLog = Boolean.parseBoolean(newValue);
			}
			else if (prefKey.equals("Debugging")) {
				debugging = Boolean.parseBoolean(newValue);
			}
			else if (prefKey.equals("HostURL")) {
				setHostURL(newValue);
			}
			else if (prefKey.equals("MessagesCleanUp")) {
				daysToKeep = newValue;
				// A new retention period is applied at once: messages that are not type 2 and
				// whose gtext is older than that many days are deleted.
				String where = "type <> 2 AND gtext < date(julianday('now') - ?)";
				_sqlMgr.deleteWhere("messages", where, new String[] { daysToKeep });
			}
		}
		catch (Exception ex) {
			_sqlMgr.addLog("setSetting", ex);
		}
	}

	/**
	 * Pushes updateViews only when at least one instance of the widget exists, rebuilding the
	 * views first if they are missing.
	 */
	private void updateWidgetView() {
		try {
			if (widget == null || updateViews == null) setUpdateViews();
			AppWidgetManager manager = AppWidgetManager.getInstance(D2LinkService.this);
			if (widget != null && updateViews != null && manager != null && manager.getAppWidgetIds(widget).length > 0) {
				manager.updateAppWidget(widget, updateViews);
			}
		}
		catch (Exception ex) {
			_sqlMgr.addLog("updateWidgetView", ex);
		}
	}

	/**
	 * Delete old items from the database: sent items, log entries and
	 * messages older than the days to keep.
	 */
	protected void dbCleanUp() {
		if (isFirstTime) return;
		try {
			// Rows with status above 2 (sent) whose yyyyMMdd date sorts before today's are removed
			// from the outbox, positions and acks.
			String where = "status>2 AND dtcreated < strftime('%Y%m%d','now')";
			_sqlMgr.deleteWhere("outbox", where, null);
			where = "status>2 AND date < strftime('%Y%m%d','now')";
			_sqlMgr.deleteWhere("positions", where, null);
			where = "status>2 AND dtcreated < strftime('%Y%m%d','now')";
			_sqlMgr.deleteWhere("acks", where, null);
			where = "dtcreated < strftime('%Y%m%d','now')";
			_sqlMgr.deleteWhere("log", where, null);
			where = "type <> 2 AND gtext < date(julianday('now') - ?)";
			_sqlMgr.deleteWhere("messages", where, new String[] { daysToKeep });
		}
		catch (Exception ex) {
			_sqlMgr.addLog("dbCleanUp", ex);
		}
		finally {
			// Set in finally, so a failing cleanup still waits an hour before the timer tries
			// again.
			lastCleanUpTime = System.currentTimeMillis();
		}
	}

	public void setHostURL(String hostUrl) {
		if (hostUrl.length() > 0) {
			if (hostUrl.indexOf("http://") < 0 && hostUrl.indexOf("https://") < 0) hostUrl = "http://" + hostUrl;
			sHostURL = hostUrl.indexOf("/default.aspx") > -1 ? hostUrl : hostUrl + "/default.aspx";
		}
	}

	/**
	 * A positive interval starts the Messenger once and requests a send so the new interval
	 * applies from the next tick; 0 only shows the disabled status.
	 */
	public void setSendInterval(String value) {
		try {
			iSendInterval = getInterval(value);
			if (iSendInterval > 0) {
				if (_msgr == null) {
					_msgr = new Messenger(D2LinkService.this, timerHandler);
					_msgr.start();
				}
				sendNow = true;
			}
			else if (iSendInterval == 0 && _msgr != null) {
				setCOMStatus(-1);
				updateWidgetView();
			}
		}
		catch (Exception ex) {
			_sqlMgr.addLog("setSendInterval", ex);
		}
	}

	/**
	 * The GPS listener is rebuilt every time the interval changes.
	 */
	public void setGPSInterval(String value) {
		iGPSInterval = getInterval(value);
		setGPS(true);
	}

	/**
	 * Always stops the current GeoInfo, then starts a new one only when enabled, the interval is
	 * positive and Bluetooth GPS is not in use; otherwise the GPS status shows no readings.
	 */
	private void setGPS(boolean enabled) {
		try {
			if (_geoInfo != null) {
				_geoInfo.quit();
				_geoInfo = null;
			}
			if (enabled && iGPSInterval > 0 && !_useBluetoothGPS) {
				_geoInfo = new GeoInfo(D2LinkService.this);
				_geoInfo.startListening();
				// A new listener gets the current stop's geofence right away.
				setDestination(true);
			}
			else {
				setGPSStatus(GPS_NA);
				updateWidgetView();
			}
		}
		catch (Exception ex) {
			_sqlMgr.addLog("setGPSInterval", ex);
		}
	}

	/**
	 * Turns minutes as text into milliseconds: "1.5" gives (int)(90.0) * 1000 = 90000, "" or "abc"
	 * give the 2-minute default 120000, and "0" gives 0.
	 */
	private int getInterval(String value) {
		int ret = 2 * 60 * 1000;
		try {
			if (value.length() > 0) ret = (int)(Double.parseDouble(value) * 60) * 1000;
		}
		catch (Exception ex) {

		}
		return ret;
	}

	/**
	 * Stops everything in order: the receiver, the widget status, the timer, the Messenger
	 * (waiting for it to end), GPS and the database; the shared references are cleared even if a
	 * step fails.
	 */
	@Override
	public void onDestroy() {
		try {
			if (_intentFilter != null) unregisterReceiver(mIntentReceiver);
			setCOMStatus(-1);
			updateWidgetView();
			if (timerHandler != null) timerHandler.removeCallbacks(UpdateTimer);
			if (_msgr != null) {
				_msgr.quit();
				try {
					// The wait makes sure the Messenger has finished before the database it may
					// use is closed below.
					_msgr.join();
				}
				catch (Exception e) {}
			}
			if (_geoInfo != null) _geoInfo.quit();
			if (_sqlMgr != null) _sqlMgr.close();
		}
		catch (Exception ex) {

		}
		finally {
			mIntentReceiver = null;
			timerHandler = null;
			_msgr = null;
			_geoInfo = null;
			_sqlMgr = null;
		}
		super.onDestroy();
	}

	/**
	 * Reads the battery level once from the battery-changed broadcast and stores it as text.
	 */
	private void setBatteryLevelReceiver() {
		try {
			BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					// Unregisters on the first delivery, so the level is read once per call.
					context.unregisterReceiver(this);
					int rawlevel = intent.getIntExtra("level", -1);
					int scale = intent.getIntExtra("scale", -1);
					int level = -1;
					if (rawlevel >= 0 && scale > 0) {
						// A raw level of 150 on a scale of 200 gives 75, stored as "75%"; missing
						// values give "-1%".
						level = (rawlevel * 100) / scale;
					}
					batteryLevel = level + "%";
				}
			};
			IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			registerReceiver(batteryLevelReceiver, batteryLevelFilter);
		}
		catch (Exception ex) {
			_sqlMgr.addLog("dbCleanUp", ex);
		}
	}

	/**
	 * Requests a send on the next timer tick.
	 */
	public void SendNow() {
		sendNow = true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void setTitle() {
		try {
			if (updateViews != null) updateViews.setTextViewText(R.id.widget_logo_TextView, appTitle);
		}
		catch (Exception ex) {
			_sqlMgr.addLog("setTitle", ex);
		}
	}

	/**
	 * Maps a COM code to a widget icon and a status line that ends " at HH:mm" with the last send
	 * time. Icon and text are only rewritten when they change.
	 */
	public void setCOMStatus(int status) {
		try {
			String info = " at " + getTime(lastSentTime);
			int iconId = 0;
			switch (status) {
				case 0:
					iconId = R.drawable.retry;
					info = "Trying..." + info;
					break;
				case COM_OFF:
					iconId = R.drawable.igoff;
					info = "Service disabled.";
					break;
				case 20:
					iconId = R.drawable.nohost;
					info = "Not authorized.";
					break;
				case COM_IN:
					iconId = R.drawable.lgconn;
					info = "OK" + info;
					break;
				case COM_ON:
					iconId = R.drawable.inconn;
					info = " Connecting" + info;
					break;
				case COM_UNKNOWN:
					iconId = R.drawable.igoff;
					info = "No Network" + info;
					break;
				case -1:
					iconId = R.drawable.igoff;
					info = "Service disabled.";
					break;
				case -5:
					iconId = R.drawable.igoff;
					info = "Authorization expired.";
					break;
				case 30:
					iconId = R.drawable.senderr;
					// Codes 30 and 40 read the error text from the Messenger, so they need one to
					// exist.
					info = _msgr.getErrorMessage() + info;
					break;
				case 40:
					iconId = R.drawable.recverr;
					info = _msgr.getErrorMessage() + info;
					break;
				case 500:
					iconId = R.drawable.hosterr;
					info = "Host Error" + info;
					break;
				case 999:
					iconId = R.drawable.hosterr;
					info = "Other Error" + info;
					break;
				default:
					iconId = R.drawable.retry;
					info = "Trying..." + info;
					break;
			}
			// COMStatus is updated here, so other code reads the new code even when the widget
			// views are missing.
			if (status != COMStatus) {
				COMStatus = status;
				if (updateViews != null) updateViews.setImageViewResource(R.id.widget_com_ImageView, iconId);
			}
			if (!info.equals(COMInfo)) {
				COMInfo = info;
				if (updateViews != null) updateViews.setTextViewText(R.id.widget_com_TextView, "COM: " + COMInfo);
			}
		}
		catch (Exception ex) {
			_sqlMgr.addLog("setCOMStatus", ex.getMessage());
		}
	}

	/**
	 * Shows "No Readings" with the retry icon, or the last fix as latitude,longitude and the time
	 * it was taken, with the satellite or Bluetooth icon.
	 */
	public void setGPSStatus(int status) {
		try {
			int iconId = R.drawable.sat;
			if (_useBluetoothGPS) iconId = R.drawable.bluetooth;
			String info;
			if (status == GPS_NA) {
				iconId = R.drawable.retry;
				info = "GPS: No Readings";
			}
			else {
				// At most three decimals, for example 45.842931 shows as 45.843.
				NumberFormat formatter = new DecimalFormat("###.###");
				info = "GPS: " + formatter.format(lastLocation.getLatitude()) + "," + formatter.format(lastLocation.getLongitude()) + " updated at " + getTime(lastLocation.getTime());
			}
			if (status != GPSStatus) {
				GPSStatus = status;
				if (updateViews != null) updateViews.setImageViewResource(R.id.widget_gps_ImageView, iconId);
			}
			if (!info.equals(GPSInfo)) {
				GPSInfo = info;
				if (updateViews != null) updateViews.setTextViewText(R.id.widget_gps_TextView, GPSInfo);
			}
		}
		catch (Exception ex) {
			_sqlMgr.addLog("setGPSStatus", ex.getMessage());
		}
	}

	/**
	 * Runs after a successful exchange and decides what the user sees: a toast for uploaded
	 * attachments or received updates, or a notification once the updates stop.
	 */
	private void doAlert() {
		String s = "";
		// Uploaded attachments get a toast and another send, which is how the rest of the queue
		// goes out.
		if (_numberOfAttachmentsSent > 0) {
			if (_numberOfAttachmentsSent == 1) {
				s = _numberOfAttachmentsSent + " attachment uploaded!";
			}
			else {
				s = _numberOfAttachmentsSent + " attachments uploaded!";
			}
			_numberOfAttachmentsSent = 0;
			SendNow();
			Toast.makeText(D2LinkService.this, s, Toast.LENGTH_SHORT).show();
		}
		else {
			String mult = " updates";
			// Trace: a round with 3 new items shows "3 updates", a following round with 2 shows "5
			// updates", and a round with none sends the notification and resets the total.
			if (_messageCount > 0) {
				_totalNumberOfMessages += _messageCount;
				s = _totalNumberOfMessages + mult;
				if (_numberOfForms > 0) {
					s += "\n" + _numberOfForms + (_numberOfForms > 1 ? " forms" : " form") + " updated";
					_numberOfForms = 0;
				}
				Toast.makeText(D2LinkService.this, s, Toast.LENGTH_SHORT).show();
			}
			else {
				// Nothing received and nothing pending at the regular pace means a quiet round;
				// its toast only appears when debugging.
				if (_totalNumberOfMessages == 0 && timerInterval == REGULAR_TIMER_INTERVAL) {
					s = "no " + mult;
					if (debugging) Toast.makeText(D2LinkService.this, s, Toast.LENGTH_SHORT).show();
				}
				else {
					// The notice lists send offers, then messages, then schedules, each with a
					// singular or plural word, and clears each counter it uses.
					if (!_groups.isEmpty()) {
						_noticeTitle = "Send Offer";
						_noticeMessage = _groups.size() + (_groups.size() > 1 ? " send offers" : " send offer");
						_groups.clear();
					}
					if (_numberOfMessages > 0) {
						if (_noticeTitle.length() > 0) _noticeTitle += ",";
						_noticeTitle += "Message";
						if (_noticeMessage.length() > 0) _noticeMessage += ", ";
						_noticeMessage += _numberOfMessages + (_numberOfMessages > 1 ? " messages" : " message");
						_numberOfMessages = 0;
					}
					if (!_schedules.isEmpty()) {
						if (_noticeTitle.length() > 0) _noticeTitle += ",";
						_noticeTitle += "Schedules";
						if (_noticeMessage.length() > 0) _noticeMessage += ", ";
						_noticeMessage += _schedules.size() + (_schedules.size() > 1 ? " schedules" : " schedule");
						_schedules.clear();
					}
					_totalNumberOfMessages = 0;
					// Only a non-empty notice is shown; the activity is also told to reload its
					// messages.
					if (_noticeTitle.length() > 0) {
						_noticeTitle += " Updates";
						_noticeMessage = "You have " + _noticeMessage;
						showNotification(_noticeTitle, _noticeMessage, true);
						updateUI(D2LinkActivity.BROADCAST_UPDATE_MESSAGE);
						_noticeMessage = "";
						_noticeTitle = "";
					}
				}
			}
		}
	}

	/**
	 * Shows one notification that opens D2LinkActivity; for prompts it also carries the current
	 * stop so the activity can open it.
	 */
	private void showNotification(String title, String message, boolean insistent) {
		int icon = R.drawable.d2logo24;
		try {
			long when = System.currentTimeMillis();
			
			CharSequence tickerText = message;
			CharSequence contentTitle = title;
			CharSequence contentText = message;

			Intent notificationIntent = new Intent(this, D2LinkActivity.class);
			// The PendingIntent to launch our activity if the user selects this notification
			int requestCode = 0;
			if (insistent && nextStop != null && nextStop.Parent != null) {
				notificationIntent.putExtra(WORK_ASSIGNMENT_ID, nextStop.Parent.Key);
				notificationIntent.putExtra(EVENT_ID, nextStop.Key);
				// A request code from the stop key gives each stop its own PendingIntent instead
				// of reusing the previous one's extras.
				requestCode = nextStop.Key.hashCode();
			}
			PendingIntent contentIntent = PendingIntent.getActivity(this,
					requestCode, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
			Notification notification = new Notification(icon, tickerText, when);
			notification.setLatestEventInfo(getApplicationContext(), contentTitle, contentText, contentIntent);
			notification.defaults = Notification.DEFAULT_ALL;
			// The same id is used for every notice, so each one replaces the last.
			_notificationManager.notify(R.string.appName, notification);
		}
		catch (Exception ex) {
			_sqlMgr.addLog("showNotification", ex);
		}
	}

	/**
	 * Broadcasts a bare action so open activities refresh.
	 */
	private void updateUI(String action) {
		try {
			Intent d2act = new Intent(action);
			this.sendBroadcast(d2act);
		}
		catch (Exception ex) {}
	}

	/**
	 * Accepts a new fix, flags a change of course, adds the distance travelled and refreshes the
	 * GPS status. The second argument is not read.
	 */
	public void updateLocation(Location lastKnown, Location maxSpeed) {
		try {
			if (lastLocation != null) {
				// The raw difference is used, so bearings 10 and 40 give 30 and flag a turn, and
				// 350 and 10 give 340 and also flag one.
				changeCourse = Math.abs(lastKnown.getBearing() - lastLocation.getBearing()) > MINIMUM_TURNING_ANGLE;
				float d = lastKnown.distanceTo(lastLocation);
				// Distance is only counted when it exceeds both accuracy radii together: with
				// accuracies 10 and 15, a 30 m move adds 30 and a 20 m move adds nothing.
				if (d > (lastKnown.getAccuracy() + lastLocation.getAccuracy())) RecordedDistance += d;
			}
			lastLocation = lastKnown;
			newGPSReading = true;
			GPSUpdatedSysTime = System.currentTimeMillis();
			setGPSStatus(GPS_OK);
			updateWidgetView();
		}
		catch (Exception ex) {
			_sqlMgr.addLog("updateLocation", ex);
		}
	}

	/**
	 * Order matters: the reply is parsed first, then the service is marked free, the sent rows are
	 * settled, and the alert runs only on success before the status is shown.
	 */
	public void onReceived(int returnCode, String data) {
		processData(data);
		isBusy = false;
		sentStatus(returnCode);
		if (returnCode == COM_IN) doAlert();
		setCOMStatus(returnCode);
		updateWidgetView();
		updateUI(D2LinkActivity.BROADCAST_UPDATE_MESSAGE);
	}

	/**
	 * Parses a host reply: an attachment list removes the uploaded attachment rows, and an XML
	 * batch is split into its M elements, each stored by its content type and acknowledged when
	 * saved.
	 */
	private void processData(String data) {
		try {
			_messageCount = 0;
			int pos = data.indexOf("</Ms>");
			// Anything after the closing "</Ms>" is dropped before parsing.
			if (pos > 0 && data.length() > pos + 5) data = data.substring(0, pos + 5);
			if (data.indexOf("<Ms />") > -1) return;
			// Such a reply is a comma-separated list of attachment ids; each is deleted from
			// settings and the count drives the upload toast.
			if (data.startsWith(ATTACHMENT_PREFIX)) {
				// confirmation of uploaded attachments
				String[] sa = data.split(COMMA);
				for (String s: sa) {
					String[] whereArgs = new String[1];
					whereArgs[0] = s;
					_sqlMgr.deleteWhere("settings", "id = ?", whereArgs);
				}
				_numberOfAttachmentsSent = sa.length;
				return;
			}
			if (data.indexOf("<Ms") >= 0) {
				ByteArrayInputStream bis = new ByteArrayInputStream(data.getBytes());
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				try {
					// Turns off DOCTYPE declarations where the parser supports that feature; a
					// parser without it simply throws and parsing goes on.
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				}
				catch (Exception ex) {
				}
				DocumentBuilder db = factory.newDocumentBuilder();
				Document dom = db.parse(bis);
				Element root = dom.getDocumentElement();
				NodeList forms = root.getElementsByTagName("M");
				Element c = null;
				boolean hasSchedules = false;
				for (int i = 0; i < forms.getLength(); i++) {
					Element m = (Element)forms.item(i);
					String msgId = m.getAttribute("MID");
					String subject = getNodeValue(m, "S");
					String dt = getNodeValue(m, "DT");
					// Keeps the date part before 'T'; a DT without 'T' makes substring throw,
					// which ends the whole batch in the outer catch.
					if (dt.length() > 0) dt = dt.substring(0, dt.indexOf('T'));
					NodeList nl = m.getElementsByTagName("C");
					// Only the first C element of each message is read.
					c = nl != null && nl.getLength() > 0 ? (Element)nl.item(0) : null;
					if (c != null) {
						String contentType = c.getAttribute("ContentType");
						boolean saved;
						if (contentType.equalsIgnoreCase("FormDefinitionUpdate")) {
							saved = saveForm(c);
						}
						else if (contentType.equalsIgnoreCase("Text")) {
							saved = saveMessage(c, msgId, subject, dt);
						}
						else if (contentType.equalsIgnoreCase("FormMsg")) {
							saved = saveMessage(c, msgId, subject, dt);
						}
						else if (contentType.equalsIgnoreCase("Schedule")) {
							saved = saveSchedule(c, msgId, dt);
							hasSchedules = true;
						}
						else if (contentType.equalsIgnoreCase("ChangeSetting")) {
							saved = changeSetting(c);
						}
						else if (contentType.equalsIgnoreCase("PasswordChange")) {
							saved = changePassword(c);
						}
						else if (contentType.equalsIgnoreCase("Status")) {
							saved = checkStatus(c);
						}
						else {
							saved = true;
						}
						if (saved) {
							// Type 1 makes this an acknowledgement, which formatMessage later
							// sends under ACKS_PREFIX.
							_sqlMgr.createAck(1, msgId, getDTString(false, true));
							_messageCount++;
						}
					}
				}
				// New schedules may change the next stop, so the destination is rebuilt, and any
				// acks produced are sent on the next tick.
				if (hasSchedules) setDestination(true);
				if (_messageCount > 0) SendNow();
			}
		}
		catch (Exception ex) {
			_sqlMgr.addLog("processData", ex);
		}
	}

	/**
	 * Settles the rows sent in the last batch: status 2 becomes 3 (sent) on success, or back to 1
	 * (pending) so they go again next time.
	 */
	public void sentStatus(int returnCode) {
		try {
			if (returnCode == COM_IN) {
				_sqlMgr.updateAllStatus("outbox", 2, 3);
				_sqlMgr.updateAllStatus("positions", 2, 3);
				_sqlMgr.updateAllStatus("acks", 2, 3);
				// Log rows up to the last one sent are deleted only after a successful send.
				if (deviceLog && _lastLogDT.length() > 0) {
					_sqlMgr.deleteWhere("log", "dtcreated<=?", new String[] { _lastLogDT });
					_lastLogDT = "";
				}
			}
			else {
				_sqlMgr.updateAllStatus("outbox", 2, 1);
				_sqlMgr.updateAllStatus("positions", 2, 1);
				_sqlMgr.updateAllStatus("acks", 2, 1);
			}
		}
		catch (Exception ex) {
			_sqlMgr.addLog("sentStatus", ex);
		}
	}

	/**
	 * Stores or deletes a form definition keyed by its FormID. Only ids containing "-R" after the
	 * first character are handled; others return false.
	 */
	private boolean saveForm(Element c) {
		boolean ret = false;
		try {
			String[] cols = { "version", "folder", "name", "fields" };
			String[] values = { "", "", "", "" };
			boolean bObsolete = c.getAttribute("Obsolete").equals("Y");
			String fid = c.getAttribute("FormID");
			// "F12-R3" gives pos 3, so id "F12-R" and version "3"; "F12-R" keeps the whole id and
			// takes the Version attribute.
			int pos = fid.indexOf(REPLY_EXTENSION);
			if (pos > 0) {
				String id = fid;
				values[0] = c.getAttribute("Version");
				// a version number may follow the reply extension in the form id
				if (pos + 2 < fid.length()) {
					id = fid.substring(0, pos + 2);
					values[0] = fid.substring(pos + 2);
				}
				values[1] = c.getAttribute("Folder");
				values[2] = c.getAttribute("FormName");
				values[3] = getXml(c);
				if (bObsolete) {
					ret = _sqlMgr.delete("forms", id);
				}
				else {
					ret = _sqlMgr.update("forms", id, cols, values, true);
				}
				if (ret) _numberOfForms++;
			}
		}
		catch (Exception ex) {
			_sqlMgr.addLog("saveForm", ex);
		}
		return ret;
	}

	/**
	 * Text of the first element with that name, or "" when there is none.
	 */
	private String getNodeValue(Element e, String nodeName) {
		return getNodeValue(e, nodeName, "");
	}

	/**
	 * Joins the values of all child nodes of the first match onto defaultValue; if there is no
	 * match the lookup throws and defaultValue is returned.
	 */
	private String getNodeValue(Element e, String nodeName, String defaultValue) {
		String ret = defaultValue;
		try {
			NodeList nl = e.getElementsByTagName(nodeName);
			if (nl != null) {
				NodeList vnl = nl.item(0).getChildNodes();
				int len = vnl.getLength();
				for (int i = 0; i < len; i++) {
					ret += vnl.item(i).getNodeValue();
				}
			}
		}
		catch (Exception ex) {
		}
		return ret;
	}

	/**
	 * Stores or deletes a text or form message keyed by its message id, and counts it for the
	 * notice.
	 */
	private boolean saveMessage(Element c, String msgId, String subject, String dt) {
		boolean ret = false;
		try {
			String[] cols = { "type", "status", "gid", "greplyformid", "replyformid", "gtext", "htext", "ptext", "fields" };
			// Type 1, status 1 and reply form "0-R" are defaults; both the group id and the group
			// text start as the message date.
			String[] values = { "1", "1", "", "", "0-R", "", "", "", "" };
			values[6] = subject;
			values[2] = dt;
			values[5] = dt;
			boolean isObsolete = false;
			String rfid = c.getAttribute("ReplyFormID");
			if (rfid.length() > 0) values[4] = rfid;
			if (c.getAttribute("Obsolete").equalsIgnoreCase("Yes")) isObsolete = true;
			// Text messages keep their body as preview text; form messages keep the whole C
			// element and take preview, group and display text from their F fields.
			if (c.getAttribute("ContentType").equalsIgnoreCase("text")) {
				values[7] = getNodeValue(c, "Text");
			}
			else {
				values[8] = getXml(c);
				NodeList fn = c.getElementsByTagName("F");
				int size = fn.getLength();
				for (int i = 0; i < size; i++) {
					Element f = (Element)fn.item(i);
					String fname = f.getAttribute("n");
					String fvalue = f.getAttribute("v");
					if (fname.equalsIgnoreCase(PREVIEW_TEXT)) {
						values[7] = fvalue;
					}
					else if (fname.equalsIgnoreCase(GROUP_ID)) {
						values[2] = fvalue;
					}
					else if (fname.equalsIgnoreCase(GROUP_REPLY_TO_FORM_ID)) {
						values[3] = fvalue;
					}
					else if (fname.equalsIgnoreCase(GROUP_DISPLAY_TEXT)) {
						values[5] = fvalue;
					}
				}
			}
			if (isObsolete) {
				ret = _sqlMgr.delete("messages", msgId);
			}
			else {
				ret = _sqlMgr.update("messages", msgId, cols, values, true);
			}
			if (ret) _numberOfMessages++;
		}
		catch (Exception ex) {
			_sqlMgr.addLog("saveMessage", ex);
		}
		return ret;
	}

	/**
	 * Stores, updates or deletes one schedule row built from the F fields of a C element, and
	 * records the group or work assignment for the notice.
	 */
	private boolean saveSchedule(Element c, String msgId, String dt) {
		boolean ret = false;
		try {
			String id = "";
			Hashtable<String, String> values = new Hashtable<String, String>();
			values.put("type", "2");
			values.put("status", "1");
			values.put("gid", "");
			values.put("greplyformid", "");
			values.put("replyformid", "0-R");
			values.put("wid", "");
			values.put("wsort", "");
			values.put("esort", "");
			// Group display text is added after the date, so "2.0" and "Route A" give "<date>
			// Route A".
			values.put("gtext", dt);
			values.put("htext", "");
			values.put("etext", "");
			values.put("ptext", "");
			values.put("fields", "");
			values.put("msgid", msgId);
			String rfid = c.getAttribute("ReplyFormID");
			if (rfid.length() > 0) values.put("replyformid", rfid);
			values.put("fields", getXml(c));
			boolean isObsolete = false;
			boolean isLastEvent = false;
			boolean showInSendOffer = false;
			boolean hasTrackList = false;
			NodeList fn = c.getElementsByTagName("F");
			int size = fn.getLength();
			for (int i = 0; i < size; i++) {
				Element f = (Element)fn.item(i);
				String fname = f.getAttribute("n");
				String fvalue = f.getAttribute("v");
				if (fname.equalsIgnoreCase(PREVIEW_TEXT)) {
					values.put("ptext", fvalue);
				}
				else if (fname.equalsIgnoreCase(GROUP_ID)) {
					values.put("gid", fvalue);
				}
				else if (fname.equalsIgnoreCase(GROUP_REPLY_TO_FORM_ID)) {
					// A reply form equal to "-R" alone is not kept.
					if (fvalue != null && !fvalue.equals(REPLY_EXTENSION)) values.put("greplyformid", fvalue);
				}
				else if (fname.equalsIgnoreCase(WORK_ASSIGNMENT_ID)) {
					values.put("wid", fvalue);
				}
				else if (fname.equalsIgnoreCase(EVENT_ID) || fname.equalsIgnoreCase(STOP_NUMBER)) {
					id = fvalue;
				}
				else if (fname.equalsIgnoreCase(EVENT_SORT) || fname.equalsIgnoreCase(STOP_SEQUENCE)) {
					values.put("esort", fvalue);
				}
				else if (fname.equalsIgnoreCase(EVENT_STATUS) || fname.equalsIgnoreCase(STOP_STATUS)) {
					values.put("status", fvalue);
				}
				else if (fname.equalsIgnoreCase(GROUP_DISPLAY_TEXT)) {
					fvalue = values.get("gtext") + " " + fvalue;
					values.put("gtext", fvalue);
				}
				else if (fname.equalsIgnoreCase(HEADER_DISPLAY_TEXT)) {
					// isObsolete holds the result of the last header or event text seen; the scan
					// stops early only when the id the delete needs is already known.
					isObsolete = fvalue.equalsIgnoreCase(DELETE_TOKEN);
					values.put("htext", fvalue);
					if (isObsolete && values.get("wid").length() > 0) break;
				}
				else if (fname.equalsIgnoreCase(EVENT_DISPLAY_TEXT)) {
					isObsolete = fvalue.equalsIgnoreCase(DELETE_TOKEN);
					values.put("etext", fvalue);
					if (isObsolete && id.length() > 0) break;
				}
				else if (fname.equalsIgnoreCase(WORK_ASSIGNMENT_SORT)) {
					values.put("wsort", fvalue);
				}
				else if (fname.equalsIgnoreCase(LAST_EVENT)) {
					isLastEvent = fvalue.equalsIgnoreCase("Y");
				}
				else if (fname.equalsIgnoreCase(SHOW_IN_SEND_OFFER)) {
					showInSendOffer = fvalue.equalsIgnoreCase("Y");
				}
				else if (fname.equalsIgnoreCase(ENABLE_GPS)) {
					setGPS(fvalue.toUpperCase().startsWith("Y"));
				}
				// Fields typed single or multiple update the stored track list; hasTrackList keeps
				// the result of the last such field.
				try {
					String dataType = f.getAttribute("d");
					if (dataType != null && (dataType.equalsIgnoreCase("single") || dataType.equalsIgnoreCase("multiple") || dataType.equalsIgnoreCase("multiplechecked"))) {
						hasTrackList = updateTrackList(id, fname, fvalue);
					}
				}
				catch (Exception ex) {
				}
			}
			if (isObsolete) {
				String[] whereArgs = new String[1];
				whereArgs[0] = values.get("wid");
				// a deleted header removes the whole work assignment
				if (values.get("htext").equalsIgnoreCase(DELETE_TOKEN)) {
					ret = _sqlMgr.deleteWhere("messages", "wid=?", whereArgs);
					return ret;
				}
				whereArgs[0] = id;
				// Deleting one event removes its track list from settings and its row from
				// messages; the result is that of the second delete.
				ret = _sqlMgr.deleteWhere("settings", "id=?", whereArgs);
				ret = _sqlMgr.deleteWhere("messages", "id=?", whereArgs);
				return ret;
			}
			// Rows with a group id become type 6 and count as send offers, losing their group
			// reply form unless they are shown in the offer; other rows count their work
			// assignment.
			if (values.get("gid") != null && values.get("gid").length() > 0) {
				values.put("type", String.valueOf(6));
				if (!_groups.contains(values.get("gid"))) _groups.add(values.get("gid"));
				if (!showInSendOffer) values.put("greplyformid", "");
			}
			else if (!_schedules.contains(values.get("wid"))) {
				_schedules.add(values.get("wid"));
			}
			// With immutable status, an existing row keeps its stored status, except that a
			// completed row whose track list changed is reopened.
			int status = _sqlMgr.getMessageStatus(id);
			if (status > -1 && !isStatusMutable) {
				if (hasTrackList && status == D2LinkItem.STATUS_COMPLETE) {
					values.put("status", String.valueOf(D2LinkItem.STATUS_REOPEN));
				}
				else {
					values.remove("status");
				}
			}
			// The Hashtable is turned into matching column and value arrays through one key
			// enumeration, so each value stays with its column.
			String[] cols = new String[values.size()];
			String[] vs = new String[values.size()];
			Enumeration<String> en = values.keys();
			for (int i = 0; i < values.size(); i++) {
				cols[i] = en.nextElement();
				vs[i] = values.get(cols[i]);
			}
			ret = _sqlMgr.update("messages", id, cols, vs, true);
			// The last event of a known group changes the whole group to type 5.
			if (_groups.contains(values.get("gid")) && isLastEvent) _sqlMgr.updateGroupType(values.get("gid"), 5);
			return ret;
		}
		catch (Exception ex) {
			_sqlMgr.addLog("saveSchedule", ex);
		}
		return ret;
	}

	/**
	 * Merges a new list value for one field into the track list stored in settings under the event
	 * id, and returns whether the new value adds anything to the original.
	 */
	private boolean updateTrackList(String id, String fName, String fValue) {
		boolean updated = false;
		try {
			String current = _sqlMgr.getSetting(id);
			if (current != null) {
				D2LinkItem di = new D2LinkItem();
				String fieldsXML = _sqlMgr.getFieldsXML("messages", id);
				di.setFields(fieldsXML);
				String original = "";
				for (int i = 0; i < di.Children.size(); i++) {
					D2LinkItem f = di.Children.elementAt(i);
					if (f.Key.equals(fName)) {
						original = f.Value;
						break;
					}
				}
				// updated is true when FormList.getList(0, new, original) gives non-blank text;
				// the stored list is getList applied first with the original value and then with
				// the new one.
				updated = FormList.getList(0, fValue, original).trim().length() > 0;
				String processed = FormList.getList(0, original, current);
				current = FormList.getList(0, fValue, processed);
				_sqlMgr.update("settings", id, new String[] { "value" }, new String[] { current }, true);
			}
		}
		catch (Exception ex) {
			_sqlMgr.addLog("updateTrackList", ex);
		}
		return updated;
	}

	/**
	 * Applies one "Name=Value" setting sent by the host, saving it to preferences and to memory;
	 * the result is the commit result, so the message is acked even when the name is unknown.
	 */
	private boolean changeSetting(Element c) {
		boolean ret = false;
		try {
			String setting = c.getAttribute("Setting");
			if (setting != null) {
				String[] sa = setting.split(EQUAL);
				if (sa.length > 1) {
					SharedPreferences.Editor ed = _sharedPreferences.edit();
					if (sa[0].equalsIgnoreCase("SendInterval")) {
						try {
							double v = Double.parseDouble(sa[1]);
							// Numbers are stored in their double form, so "2" becomes "2.0"; a
							// value that is not a number changes nothing.
							ed.putString("SendInterval", String.valueOf(v));
							setSendInterval(String.valueOf(v));
						}
						catch (Exception ex) {
						}
					}
					else if (sa[0].equalsIgnoreCase("GPSInterval")) {
						try {
							double v = Double.parseDouble(sa[1]);
							ed.putString("GPSInterval", String.valueOf(v));
							setGPSInterval(String.valueOf(v));
						}
						catch (Exception ex) {
						}
					}
					else if (sa[0].equalsIgnoreCase("GPSReadFrequency")) {
						try {
							int v = (int)Double.parseDouble(sa[1]);
							ed.putString("GPSReadFrequency", String.valueOf(v));
							iGPSReadFrequency = v;
						}
						catch (Exception ex) {
						}
					}
					else if (sa[0].equalsIgnoreCase("ArrivalFormID")) {
						arrivalFormID = sa[1];
						ed.putString("ArrivalFormID", arrivalFormID);
					}
					else if (sa[0].equalsIgnoreCase("DisableD2Link")) {
						disableD2Link = sa[1].equalsIgnoreCase("yes");
						ed.putBoolean("DisableD2Link", disableD2Link);
					}
					else if (sa[0].equalsIgnoreCase("EnableReadReceipt")) {
						enableReadReceipt = sa[1].equalsIgnoreCase("yes");
						ed.putBoolean("EnableReadReceipt", enableReadReceipt);
					}
					else if (sa[0].equalsIgnoreCase("DeviceLog")) {
						deviceLog = sa[1].equalsIgnoreCase("on");
						ed.putBoolean("DeviceLog", deviceLog);
					}
					else if (sa[0].equalsIgnoreCase("Debugging")) {
						debugging = sa[1].equalsIgnoreCase("on");
						ed.putBoolean("Debugging", debugging);
					}
					else if (sa[0].equalsIgnoreCase("AccountID")) {
						sAccountID = sa[1];
						ed.putString("AccountID", sAccountID);
					}
					else if (sa[0].equalsIgnoreCase("UseBluetoothGPS")) {
						_useBluetoothGPS = sa[1].equalsIgnoreCase("yes");
						ed.putBoolean("UseBluetoothGPS", _useBluetoothGPS);
					}
					ret = ed.commit();
				}
			}
		}
		catch (Exception ex) {
			_sqlMgr.addLog("changeSetting", ex);
		}
		return ret;
	}

	/**
	 * Saves the password sent by the host and reports success even when the commit fails.
	 */
	private boolean changePassword(Element c) {
		boolean ret = false;
		try {
			String newPwd = c.getAttribute("NewPassword");
			if (newPwd != null) _sharedPreferences.edit().putString("Password", newPwd).commit();
			ret = true;
		}
		catch (Exception ex) {
			_sqlMgr.addLog("changePassword", ex);
		}
		return ret;
	}

	private boolean checkStatus(Element c) {
		return false;
	}

	/**
	 * The service's main loop, run on timerHandler and posted again after each run while the
	 * service may keep running.
	 */
	private Runnable UpdateTimer = new Runnable() {

		// One tick: stop when unauthorized, disabled or expired, free a stuck send, send when due,
		// poll external GPS, record a position and clean up hourly.
		@Override
		synchronized public void run() {
			try {
				if (!isAuthorized) {
					_sqlMgr.addLog("UpdateTimer", "Device is not authorized.");
					stopSelf();
					return;
				}
				if (disableD2Link) {
					_sqlMgr.addLog("UpdateTimer", "Service is disabled.");
					stopSelf();
					return;
				}
				long dt = System.currentTimeMillis();

				isExpired = checkExpiryDate(dt); 
				if (isExpired) {
					_sqlMgr.addLog("UpdateTimer", "Authorization is expired.");
					stopSelf();
					return;
				}
				// A send with no reply for more than COM_TIMEOUT (5 minutes) no longer blocks new
				// sends.
				if (isBusy) {
					if (dt - lastSentTime > COM_TIMEOUT) isBusy = false;
				}
				checkMessages(dt);
				// Polling period = GPS interval / read frequency, at least
				// GeoInfo.GPS_MINIMUM_TIME; for 120000 and 5 that is 24000 ms. A zero in either
				// value turns GPS work off and avoids dividing by zero.
				if (iGPSInterval * iGPSReadFrequency > 0) {
					long minGPSInterval = iGPSInterval / iGPSReadFrequency;
					minGPSInterval = Math.max(GeoInfo.GPS_MINIMUM_TIME, minGPSInterval);
					if (dt - _lastExtGPSCheckTime > minGPSInterval) {
						_lastExtGPSCheckTime = dt;
						if (_useBluetoothGPS) {
							checkBluetoothGPS();
						}
						else if (useWebTech) {
							checkWebTech();
						}
					}
					// A new fix is written once the GPS interval has passed or the course has
					// changed.
					if (newGPSReading && (lastGPSRecordedTime + iGPSInterval < dt || changeCourse)) {
						recordGPS();
						lastGPSRecordedTime = dt;
						changeCourse = false;
						newGPSReading = false;
					}
				}
				// Cleanup runs at most once an hour.
				if (lastCleanUpTime + ONE_MINUTE * 60 < dt) {
					dbCleanUp();
				}
			}
			catch (Exception ex) {
				_sqlMgr.addLog("UpdateTimer", ex);
			}
			finally {
				// Rescheduling only while allowed to run, so the stop paths above also end the
				// loop.
				if (isAuthorized && !disableD2Link && !isExpired) {
					if (timerHandler == null) timerHandler = new Handler();
					if (!timerHandler.postAtTime(this, SystemClock.uptimeMillis() + timerInterval)) {
						_sqlMgr.addLog("UpdateTimer", "Error putting task in queue.");
					}
				}
			}
		}

		// Sends the next batch when one is due and the network is up: attachments first, otherwise
		// the outbox, acks, read receipts, positions and, if enabled, the log, all in one <Ms>
		// document.
		void checkMessages(long dt) {
			try {
				int status = COM_OFF;
				ArrayList<String> attachments = _sqlMgr.getAttachments();
				if (iSendInterval > 0) {
					// A send is due on request, when attachments wait, when the interval has
					// passed, or while the timer runs faster than normal; sendNow is cleared even
					// if no network is found.
					if (!isBusy && (sendNow || attachments.size() > 0 || dt > lastSentTime + iSendInterval || timerInterval < REGULAR_TIMER_INTERVAL)) {
						sendNow = false;
						// Trace after a FormMsg send: 5000 grows to 7000, then 9800, then 13720
						// capped at 10000, with a send on each of those ticks while the service is
						// free.
						timerInterval = Math.min((timerInterval * 7) / 5, REGULAR_TIMER_INTERVAL); // extend the timer interval
						ConnectivityManager cmgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo nf = null;
						if (cmgr != null) nf = cmgr.getActiveNetworkInfo();
						if (nf != null && nf.isAvailable()) {
							if (_msgr == null) {
								_msgr = new Messenger(D2LinkService.this, timerHandler);
								_msgr.start();
							}
							StringBuffer data;
							// Attachments are sent alone; the other data waits for a round with no
							// attachments.
							if (attachments.size() > 0) {
								if (_msgr != null) _msgr.setAttachments(attachments, null);
							}
							else {
								data = new StringBuffer();
								String sOutMessages = formatOutbox();
								data.append(sOutMessages);
								if (sOutMessages.indexOf("ContentType=\"FormMsg\"") > 0) timerInterval = 5000;
								data.append(formatMessage(ACKS_PREFIX));
								data.append(formatMessage(READRECEIPT_PREFIX));
								data.append(formatMessage(GPS_PREFIX));
								if (deviceLog) data.append(formatMessage(LOG_PREFIX));
								// An empty batch is not wrapped, but it is still handed to the
								// Messenger and sent.
								if (data.length() > 0) {
									data.insert(0, "<Ms>");
									data.append("</Ms>");
								}
								if (_msgr != null) _msgr.setData(data.toString());
							}
							if (_msgr == null) throw new Exception("No Messenger.");
							_msgr.go();
							isBusy = true;
							lastSentTime = dt;
							status = COM_ON;
						}
						else {
							status = COM_UNKNOWN;
						}
						setCOMStatus(status);
						updateWidgetView();
					}
				}
			}
			catch (Exception ex) {
				_sqlMgr.addLog("checkMessages", ex);
			}
		}
		
		// Writes the last fix as a pending positions row: date and time from the fix time,
		// coordinates to five decimals, speed in whole units, and extra info in the DRTrack start
		// mode.
		void recordGPS()
		{
			if (lastLocation != null) {
				try {
					String[] cols = { "status", "systime", "date", "time", "latitude", "longitude", "speed", "info" };
					String[] values = { "1", "", "", "", "", "", "", "" };
					values[1] = String.valueOf(GPSUpdatedSysTime);
					values[2] = D2LinkService.getDTString(lastLocation.getTime(), false, false);
					// The 14-character time string is split into its first 8 characters (date) and
					// last 6 (time).
					values[3] = values[2].substring(8);
					values[2] = values[2].substring(0, 8);
					// US symbols make the decimal mark a dot in every locale, since the report
					// separates fields with commas.
					NumberFormat formatter = new DecimalFormat("###.#####", new DecimalFormatSymbols(Locale.US));
					values[4] = formatter.format(lastLocation.getLatitude());
					values[5] = formatter.format(lastLocation.getLongitude());
					int spd = Math.round(GeoInfo.MPS_TO_MPH * lastLocation.getSpeed());
					values[6] = String.valueOf(spd);
					String s = "";
					// In that start mode the info column holds "bearing,distance", and the
					// distance then starts from 0 again.
					if (startMode.equals("DRTrack")) {
						s = String.valueOf(lastLocation.getBearing()) + COMMA + String.valueOf(RecordedDistance);
						RecordedDistance = 0;
					}
					values[7] = s;
					_sqlMgr.insert("positions", cols, values);
				}
				catch (Exception e) {
					_sqlMgr.addLog("recordGPS", e);
				}
			}
		}

		// Returns true once the expiry has passed. Within 24 hours of it, or within 10 days, it
		// starts a new authorization request when the stored expiry falls exactly on an hour or a
		// day boundary.
		boolean checkExpiryDate(long dt) {
			if (expiryDate > 0) {
				if ((expiryDate - dt) < 0) {
					_sqlMgr.addLog("UpdateTimer", "Authorization is expired.");
					return true;
				}
				if ((expiryDate - dt) < ONE_MINUTE * 60 * 24) { // less than 24 hours
					// The test looks only at expiryDate, not at the clock, so it gives the same
					// answer on every tick of the window.
					if ((expiryDate % (ONE_MINUTE * 60)) == 0) {
						if (sAccountID.length() > 0) {
							try {
								ConnectivityManager cmgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
								(new D2LinkAuthorization(D2LinkService.this, timerHandler, cmgr, sAuthorizationURL, sAccountID, sAuthorizationCode)).start();
							}
							catch (Exception ex) {
							}
						}
					}
				} else if ((expiryDate - dt) < ONE_MINUTE * 60 * 24 * 10) { // less than 10 days
					if ((expiryDate % (ONE_MINUTE * 60 * 24)) == 0) {
						try {
							ConnectivityManager cmgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
							(new D2LinkAuthorization(D2LinkService.this, timerHandler, cmgr, sAuthorizationURL, sAccountID, sAuthorizationCode)).start();
						}
						catch (Exception ex) {
						}
					}
				}
			}
			return false;
		}

		// Turns Bluetooth on if needed, looks up the stored GPS device, and tries to connect
		// unless a discovery is running; the result comes back through onBluetoothResult.
		synchronized private void checkBluetoothGPS() {
			try {
				if (_btAdapter == null) _btAdapter = BluetoothAdapter.getDefaultAdapter();
				if (_btAdapter != null) {
					if (!_btAdapter.isEnabled()) _btAdapter.enable();
					BluetoothDevice btDevice = null;
					if (getBluetoothGPS()) {
						btDevice = _btAdapter.getRemoteDevice(BluetoothGPSDeviceAddress);
					}
					BluetoothSPPConnection btServices = new BluetoothSPPConnection(btDevice, null, D2LinkService.this);
					if (discoveryState != BluetoothSPPConnection.STATE_DISCOVERY_DISCOVERING) {
						_btAdapter.cancelDiscovery();
						btServices.connect();
					}
				}
			}
			catch (Exception ex) {
				_sqlMgr.addLog("checkBluetoothGPS", ex);
			}
		}

		// On API 12 and later, polls the claimed USB unit, or when none is claimed looks for one
		// at most once a minute and asks for permission or sets it up.
		private void checkWebTech() {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					if (_wtDevice != null) {
						ArrayList<String> cmds = new ArrayList<String>();
						cmds.add("status date");
						cmds.add("status data");
						// Fetches and drops at most 10 queued records per tick: with _queueSize 25
						// that is 2 + 20 + 1 = 23 commands, and the queue is sized again at the
						// end.
						if (_queueSize > 0) {
							int cnt = Math.min(_queueSize, 10);
							for (int i = 0; i < cnt; i++) {
								cmds.add("queue fetch");
								cmds.add("queue drop");
							}
							_queueSize = 0;
						}
						cmds.add("queue size");
						_wtDevice.execCommands(cmds.toArray(new String[cmds.size()]));
					}
					else {
						if (_usbManager == null) _usbManager = (UsbManager)getSystemService(Context.USB_SERVICE);
						if (System.currentTimeMillis() - _prevUSBCheckTime > _checkUSBInterval) {
							_prevUSBCheckTime = System.currentTimeMillis();
							HashMap<String, UsbDevice> devices = _usbManager.getDeviceList();
							for (UsbDevice device : devices.values()) {
								// Only the first device with the expected vendor id is handled;
								// without permission the request goes out and setup waits for the
								// permission broadcast.
								if (device != null && device.getVendorId() == VID) {
									if (!_usbManager.hasPermission(device)) {
										_usbPermissionIntent = PendingIntent.getBroadcast(D2LinkService.this, 0, new Intent(ACTION_USB_PERMISSION), 0);
										_usbManager.requestPermission(device, _usbPermissionIntent);
										break;
									}
									else {
										setupUSBDevice(device);
										break;
									}
								}
							}
						}
					}
				}
			}
			catch (Exception ex) {
				_sqlMgr.addLog("checkWebTech", ex);
			}
		}
	};

	/**
	 * Parses the first 12 characters as yyyyMMddHHmm in GMT with seconds set to 0; null, shorter
	 * text or bad digits give Long.MAX_VALUE.
	 */
	public static long getTime(String s) {
		long ret = Long.MAX_VALUE;
		if (s != null) {
			try {
				if (s.length() > 11) {
					Calendar cal = Calendar.getInstance();
					cal.setTimeZone(TimeZone.getTimeZone("GMT"));
					int yyyy = (int)Double.parseDouble(s.substring(0, 4));
					int MM = (int)Double.parseDouble(s.substring(4, 6));
					int dd = (int)Double.parseDouble(s.substring(6, 8));
					int hh = (int)Double.parseDouble(s.substring(8, 10));
					int mm = (int)Double.parseDouble(s.substring(10, 12));
					cal.set(Calendar.YEAR, yyyy);
					cal.set(Calendar.MONTH, MM - 1);
					cal.set(Calendar.DAY_OF_MONTH, dd);
					cal.set(Calendar.HOUR_OF_DAY, hh);
					cal.set(Calendar.MINUTE, mm);
					cal.set(Calendar.SECOND, 0);
					ret = cal.getTime().getTime();
				}
			}
			catch (Exception e) {
				ret = Long.MAX_VALUE;
				if (debugging) _sqlMgr.addLog("getTime", "invalid time: " + s);
			}
		}
		return ret;
	}

	/**
	 * Local time of day as "HH:mm", so 9:05 gives "09:05".
	 */
	public static String getTime(long dt) {
		StringBuffer sb = new StringBuffer();
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(dt);
			int t = cal.get(Calendar.HOUR_OF_DAY);
			sb.append(t < 10 ? "0" + String.valueOf(t) : String.valueOf(t));
			sb.append(":");
			t = cal.get(Calendar.MINUTE);
			sb.append(t < 10 ? "0" + String.valueOf(t) : String.valueOf(t));
		}
		catch (Exception ex) {
			_sqlMgr.addLog("getTime", ex);
		}
		return sb.toString();
	}

	public static String getDTXML() {
		return getDTXML(System.currentTimeMillis());
	}
	
	public static String getDTXML(long mdt) {
		return DateFormat.format("yyyy-MM-ddTHH:mm:ss.S", mdt).toString();
	}

	/**
	 * Formats a time as yyyyMMddHHmmss (14 characters), plus 3 zero-padded milliseconds and then
	 * "-HH:00" when asked; the zone is GMT while useGMT is set.
	 */
	public static String getDTString(long mdt, boolean withMilliSecond, boolean withOffset) {
		StringBuffer sb = new StringBuffer();
		try {
			Calendar cal;
			if (useGMT) {
				cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			}
			else {
				cal = Calendar.getInstance();
			}
			cal.setTime(new Date(mdt));
			int yyyy = cal.get(Calendar.YEAR);
			int MM = cal.get(Calendar.MONTH) + 1;
			int dd = cal.get(Calendar.DATE);

			int hh = cal.get(Calendar.HOUR_OF_DAY);
			int mm = cal.get(Calendar.MINUTE);
			int ss = cal.get(Calendar.SECOND);
			sb.append(String.valueOf(yyyy)); 
			if (MM < 10) sb.append("0");
			sb.append(String.valueOf(MM));
			if (dd < 10) sb.append("0");
			sb.append(String.valueOf(dd));
			if (hh < 10) sb.append("0");
			sb.append(String.valueOf(hh));
			if (mm < 10) sb.append("0");
			sb.append(String.valueOf(mm));
			if (ss < 10) sb.append("0");
			sb.append(String.valueOf(ss));
			if (withMilliSecond) {
				int ms = cal.get(Calendar.MILLISECOND);
				if (ms < 100) {
					sb.append("0");
					if (ms < 10) sb.append("0");
				}
				sb.append(String.valueOf(ms));
			}
			if (withOffset) {
				// The raw offset is negated and written after a '-', so GMT gives "-00:00".
				int offset = cal.getTimeZone().getRawOffset() / 3600000 * -1;
				sb.append("-");
				if (offset < 10) sb.append("0");
				sb.append(String.valueOf(offset) + ":00");
			}
		}
		catch (Exception ex) {
			_sqlMgr.addLog("getDTString", ex);
		}
		return sb.toString();
	}

	public static String getDTString(boolean withMilliSecond, boolean withOffset) {
		long mdt = System.currentTimeMillis();
		return getDTString(mdt, withMilliSecond, withOffset);
	}

	/**
	 * Builds one <M> message for acks, read receipts, positions or the log from the rows now
	 * pending; returns "" when there are none or when building fails.
	 */
	private String formatMessage(String filename) {
		StringBuffer sb = new StringBuffer();
		try {
			String data = "";
			String subject;
			String contenttype;
			String dt = D2LinkService.getDTString(true, false);
			// The message id is the 17-character time from the day onward, that is, ddHHmmss plus
			// milliseconds (11 characters).
			dt = dt.substring(6);
			if (filename.equals(LOG_PREFIX)) {
				data.trim();
				subject = "Log";
				contenttype = "Log";
				data = getLog();
			}
			else if (filename.equals(GPS_PREFIX)) {
				subject = "GPS Location Report";
				contenttype = "Positions";
				data = getPositions();
			}
			else if (filename.equals(ACKS_PREFIX)) {
				subject = "Acknowledgements";
				contenttype = "Acknowledges";
				data = getAcks(1);
			}
			else if (filename.equals(READRECEIPT_PREFIX)) {
				subject = "Read Receipts";
				contenttype = "ReadReceipts";
				data = getAcks(2);
			}
			else {
				throw new Exception("Unknown filename:" + filename);
			}
			if (data.length() > 0) {
				sb.append("<M MID=\"" + dt + "\">");
				sb.append("<S>" + subject + "</S>");
				sb.append("<From>");
				if (_useBluetoothGPS && BluetoothGPSDeviceName.length() > 0) {
					sb.append(TextUtils.htmlEncode(BluetoothGPSDeviceName)); // set it to device name for BT GPS
				}
				else {
					sb.append(sMCID);
				}
				sb.append("</From>");
				sb.append("<DT>" + D2LinkService.getDTString(false, true) + "</DT>");
				sb.append("<C ContentType=\"" + contenttype + "\">");
				// Log text can hold '<' or '&'; it is sent as XML text.
				sb.append(TextUtils.htmlEncode(data));
				sb.append("</C></M>");
			}
		}
		catch (Exception e) {
			if (e.getMessage().indexOf("due to exiting") < 0) _sqlMgr.addLog("formatMessage", filename + ":" + e);
			// A failed message is dropped whole so no half-built XML joins the batch.
			sb.delete(0, sb.length());
		}
		return sb.toString();
	}

	/**
	 * Joins the stored outbox messages, which are already full <M> elements, and marks each row as
	 * being sent (status 2).
	 */
	private String formatOutbox() {
		StringBuffer sb = new StringBuffer();
		try {
			D2LinkItem dOutbox = _sqlMgr.getOutboxMessages();
			for (D2LinkItem di: dOutbox.Children) {
				sb.append(di.Value);
				_sqlMgr.updateStatus("outbox", di.Key, 2);
			}
		}
		catch (Exception ex) {
			_sqlMgr.addLog("formatOutbox", ex);
		}
		return sb.toString();
	}

	/**
	 * Same as the three-argument form with "\n" between lines.
	 */
	public static String parseString(String s, int mode) {
		return parseString(s, mode, "\n");
	}
	/**
	 * Picks the lines of a text for one display mode. Lines marked both-mode always show, mode
	 * above 1 shows only summary-marked lines, and other modes show only unmarked lines, with the
	 * markers removed.
	 */
	public static String parseString(String s, int mode, String linefeed) {
		StringBuffer sb = new StringBuffer();
		try {
			String cs = "\r\n";
			boolean skip = false;
			// If the text has a display delimiter anywhere, lines are hidden until the first line
			// containing it, and that line itself is not shown.
			if (s.indexOf(DISPLAY_DELIMITER) > -1) skip = true;
			// Written escapes "\r" and "\n" become real line breaks and a doubly escaped ampersand
			// is reduced once, before splitting on CRLF.
			s = s.replaceAll("\\\\r", "\r").replaceAll("\\\\n", "\n").replaceAll("&amp;amp;", "&amp;");
			String[] sa = s.split(cs);
			for (String a: sa) {
				if (a.length() > 0) {
					if (a.indexOf(DISPLAY_DELIMITER) > -1) {
						skip = false;
					}
					else if (!skip) {
						if (a.indexOf(BOTH_MODE) > -1) {
							a = a.replace(BOTH_MODE, "");
							sb.append(a.trim() + linefeed);
						}
						else if (mode > 1) {
							// Trace for "a\r\n@D@b": mode 1 gives "a\n", and mode 2 gives "b\n".
							if (a.indexOf(SUM_MODE) > -1) {
								a = a.replace(SUM_MODE, "");
								sb.append(a.trim() + linefeed);
							}
						}
						else {
							if (a.indexOf(SUM_MODE) < 0) sb.append(a.trim() + linefeed);
						}
					}
				}
				else {
					// Empty lines are kept as line feeds, even inside the hidden part.
					sb.append(linefeed);
				}
			}
		}
		catch (Exception ex) {
		}
		return sb.toString();
	}
	
	/**
	 * One CRLF line per pending position: the first four columns, plus the sixth only when it
	 * holds a comma, each row marked as being sent.
	 */
	private String getPositions() {
		StringBuffer sb = new StringBuffer();
		try {
			String[][] ps = _sqlMgr.getPositions();
			if (ps != null) {
				int len = ps.length;
				for (int i = 0; i < len; i++) {
					sb.append(ps[i][0]);
					sb.append(COMMA);
					sb.append(ps[i][1]);
					sb.append(COMMA);
					sb.append(ps[i][2]);
					sb.append(COMMA);
					sb.append(ps[i][3]);
					if (ps[i][5] != null && ps[i][5].indexOf(COMMA) > 0) {
						sb.append(COMMA);
						sb.append(ps[i][5]);
					}
					sb.append(CARRIAGE_RETURN);
					_sqlMgr.updateStatus("positions", ps[i][4], 2);
				}
			}
		}
		catch (Exception ex) {
			_sqlMgr.addLog("getPositions", ex);
		}
		return sb.toString();
	}

	/**
	 * One "first,second" CRLF line per pending ack of the type, each marked as being sent; any
	 * failure just ends the list.
	 */
	private String getAcks(int type) {
		StringBuffer sb = new StringBuffer();
		try {
			String[][] acks = _sqlMgr.getAcks(type);
			if (acks != null) {
				int len = acks.length;
				for (int i = 0; i < len; i++) {
					sb.append(acks[i][0]);
					sb.append(COMMA);
					sb.append(acks[i][1]);
					sb.append(CARRIAGE_RETURN);
					_sqlMgr.updateAckStatus(acks[i][1], type, 2);
				}
			}
		}
		catch (Exception ex) {
		}
		return sb.toString();
	}

	/**
	 * Time of the newest log entry put in the last batch; sentStatus deletes entries up to it
	 * after a successful send and then clears it.
	 */
	String _lastLogDT = "";

	/**
	 * One line per log entry, "[time][source]:text", with line breaks in the text turned into
	 * spaces so each entry stays on one line.
	 */
	public String getLog() {
		StringBuffer sb = new StringBuffer();
		try {
			ArrayList<String[]> log = _sqlMgr.getLog();
			if (log != null) {
				int size = log.size();
				for (int i = 0; i < size; i++) {
					String[] a = log.get(i);
					_lastLogDT = a[0];
					sb.append("[" + a[0] + "][" + a[1] + "]:");
					sb.append(a[2].replace('\r', ' ').replace('\n', ' '));
					sb.append(CARRIAGE_RETURN);
				}
			}
		}
		catch (Exception ex) {
		}
		return sb.toString();
	}

	/**
	 * Writes an element and everything under it back out as an XML string with a UTF-8
	 * declaration; null gives "".
	 */
	private String getXml(Element elm) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		if (elm != null) {
			try {
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", true);
				Element2String(elm, serializer);
				serializer.endDocument();
			}
			catch (Exception e) {
				_sqlMgr.addLog("getXml", e);
			}
		}
		return writer.toString();
	}

	/**
	 * Only text nodes and elements are expected; any other child node makes the cast throw, and
	 * the rest of this element is skipped after logging.
	 */
	private void Element2String(Element elm, XmlSerializer serializer) {
		try {
			if (elm != null) {
				String nodeName = elm.getNodeName();
				serializer.startTag("", nodeName);
				attributes2String(elm, serializer);
				NodeList nl = elm.getChildNodes();
				int len = nl.getLength();
				for (int i = 0; i < len; i++) {
					Node celm = nl.item(i);
					if (celm.getNodeType() == Node.TEXT_NODE) {
						serializer.text(celm.getNodeValue());
					}
					else {
						Element2String((Element)celm, serializer);
					}
				}
				serializer.endTag("", nodeName);
			}
		}
		catch (Exception ex) {
			_sqlMgr.addLog("Element2String", ex);
		}
	}

	private void attributes2String(Element elm, XmlSerializer serializer) {
		try {
			NamedNodeMap attrs = elm.getAttributes();
			int len = attrs.getLength();
			for (int i = 0; i < len; i++) {
				Node n = attrs.item(i);
				serializer.attribute("", n.getNodeName(), n.getNodeValue());
			}
		}
		catch (Exception ex) {
			_sqlMgr.addLog("attributes2String", ex);
		}
	}

	/**
	 * Degrees of bearing change above which updateLocation flags a change of course.
	 */
	public static final float MINIMUM_TURNING_ANGLE = 20f;
	/**
	 * Metres travelled since the last DRTrack position row.
	 */
	protected float RecordedDistance = 0;
	/**
	 * The stop the driver is heading for, when schedules are sequential; null when there is none.
	 */
	D2LinkItem nextStop = null;

	/**
	 * Picks the current stop and sets up GeoInfo for its status. A completed or incomplete stop
	 * moves on to the next one, and when the next one is at the same place it may be completed or
	 * marked arrived at once.
	 */
	public void setDestination(boolean reset) {
		if (isSequential) {
			try {
				if (reset) nextStop = null;
				if (nextStop == null) nextStop = _sqlMgr.getNextStop();
				if (_geoInfo != null) _geoInfo.setLastAlertTime(0);
				if (nextStop != null) {
					// The geofence is rebuilt only for a fresh pick or a new stop, so an arrived
					// stop keeps its arrival state.
					if (reset || nextStop.Status == D2LinkItem.STATUS_NEW) setGeofence();
					switch (nextStop.Status) {
						case D2LinkItem.STATUS_NEW:
							if (isSequential || (_geoInfo != null && _geoInfo.InRangeRadius > 0)) {
								nextStop.Status = D2LinkItem.STATUS_OPEN;
							}
							break;
						case D2LinkItem.STATUS_ARRIVED:
							if (_geoInfo != null) _geoInfo.setArrived(true);
							break;
						case D2LinkItem.STATUS_COMPLETE:
							if (_geoInfo != null) {
								_geoInfo.setArrived(true);
								_geoInfo.AutoArrivalFormID = "";
								_geoInfo.DepartureDelayTime = 0;
							}
							if (_geoInfo != null) _geoInfo.SameDestination = IsSameStop();
							if (_geoInfo != null && _geoInfo.SameDestination) _geoInfo.AutoDepartureFormID = "";
							// The next stop is picked only when no auto-departure form is pending;
							// a pending one keeps this stop until destinationAlert handles the
							// departure.
							if (_geoInfo == null || _geoInfo.AutoDepartureFormID.indexOf("-R") < 0) {
								setDestination(true);
								if (_geoInfo != null && _geoInfo.SameDestination) {
									// At the same place, a stop with an auto-arrival form, or
									// whose alert setting is neither A nor D, is advanced through
									// setStatus; otherwise it is only marked arrived.
									if (_geoInfo.AutoArrivalFormID.indexOf("-R") > 0 || (!_geoInfo.AlertFor.startsWith("A") && !_geoInfo.AlertFor.startsWith("D"))) {
										setStatus();
									}
									else if (_geoInfo.AlertFor.startsWith("A") || _geoInfo.AlertFor.startsWith("D") || _geoInfo.AlertFor.startsWith("N")) {
										_geoInfo.setArrived(true);
										_geoInfo.AutoArrivalFormID = "";
										_geoInfo.DepartureDelayTime = 0;
									}
								}
							}
							break;
						case D2LinkItem.STATUS_INCOMPLETE:
							setDestination(true);
							break;
					}
				}
				else {
					// With no stop left, the geofence is cleared to zero.
					if (_geoInfo != null) {
						_geoInfo.setDestination(0, 0, 0, 0);
						_geoInfo.setArrived(false);
					}
				}
			}
			catch (Exception ex) {
				_sqlMgr.addLog("setDestination", ex);
			}
		}
	}

	/**
	 * Copies the stop's geofence fields into GeoInfo after resetting every field to its default,
	 * and reads the late-arrival time.
	 */
	private void setGeofence() {
		if (nextStop != null) {
			String s;
			try {
				promptForArrival = true;
				s = nextStop.NameValues.get(PROMPT_FOR_ARRIVAL);
				// An alert setting starting with A, D or N turns off the arrival prompt.
				if (s != null && (s.startsWith("A") || s.startsWith("D") || s.startsWith("N"))) promptForArrival = false;
				if (_geoInfo != null) {
					_geoInfo.setArrived(false);
					_geoInfo.InRangeRadius = 0;
					_geoInfo.AlertFor = "";
					_geoInfo.AutoArrivalFormID = "";
					_geoInfo.AutoDepartureFormID = "";
					_geoInfo.isNoPrompt = false;
					_geoInfo.OutOfRangeRadius = 0;
					// A stop without its own departure delay waits 30 minutes.
					_geoInfo.DepartureDelayTime = 30 * ONE_MINUTE; //30 minutes default
					double lat = 0;
					double lon = 0;
					s = nextStop.NameValues.get(LATITUDE);
					if (s != null && s.length() > 0) {
						try {
							lat = Double.parseDouble(s);
						}
						catch (Exception e) {
						}
					}
					s = nextStop.NameValues.get(LONGITUDE);
					if (s != null && s.length() > 0) {
						try {
							lon = Double.parseDouble(s);
						}
						catch (Exception e) {
						}
					}
					s = nextStop.NameValues.get(PROMPT_FOR_ARRIVAL);
					if (s != null && s.length() > 0) _geoInfo.AlertFor = nextStop.NameValues.get(PROMPT_FOR_ARRIVAL);
					s = nextStop.NameValues.get(NO_PROMPT_GEOFENCING);
					_geoInfo.isNoPrompt = s != null && s.length() > 0 && s.startsWith("Y");
					s = nextStop.NameValues.get(AUTO_ARRIVAL_FORM_ID);
					if (s != null && s.length() > 0) {
						_geoInfo.AutoArrivalFormID = s;
					}
					s = nextStop.NameValues.get(AUTO_DEPARTURE_FORM_ID);
					if (s != null && s.length() > 0) {
						_geoInfo.AutoDepartureFormID = s;
					}
					float inRadius = 0;
					s = nextStop.NameValues.get(GEOFENCE_RADIUS);
					if (s != null && s.length() > 0) {
						try {
							inRadius = Float.parseFloat(s);
						}
						catch (Exception fe) {
						}
					}
					// The departure radius falls back to the arrival radius.
					float outRadius = inRadius;
					s = nextStop.NameValues.get(DEPARTURE_RADIUS);
					if (s != null && s.length() > 0) {
						try {
							outRadius = Float.parseFloat(s);
						}
						catch (Exception fe) {
						}
					}
					s = nextStop.NameValues.get(DEPARTURE_DELAY_TIME);
					if (s != null && s.length() > 0) {
						try {
							// The delay is given in minutes, so "1.5" gives 90000 ms; text that is
							// not a number gives the 30-minute default.
							_geoInfo.DepartureDelayTime = ONE_MINUTE * Double.parseDouble(s);
						}
						catch (Exception fe) {
							_geoInfo.DepartureDelayTime = 30 * ONE_MINUTE;  //30 minutes
						}
					}
					_geoInfo.setDestination(lat, lon, inRadius, outRadius);
				}
				lateArrivalTime = getTime(nextStop.NameValues.get(LATE_ARRIVAL_TIME));
			}
			catch (Exception e) {
				if (debugging) _sqlMgr.addLog("setGeofence", e);
			}
		}
	}

	/**
	 * Field names read from a stop's name-value pairs and from schedule F fields.
	 */
	public static final String PROMPT_FOR_ARRIVAL = "PromptForArrival";
	public static final String NO_PROMPT_GEOFENCING = "NoPromptGeofencing";
	public static final String AUTO_ARRIVAL_FORM_ID = "AutoArrivalFormID";
	public static final String AUTO_DEPARTURE_FORM_ID = "AutoDepartureFormID";
	public static final String ENABLE_GPS = "EnableGPS";
	public static final String LATITUDE = "Latitude";
	public static final String LONGITUDE = "Longitude";
	public static final String EVENT_SORT = "EventSort";
	public static final String STOP_SEQUENCE = "StopSequence";
	public static final String EVENT_STATUS = "EventStatus";
	public static final String STOP_STATUS = "StopStatus";
	public static final String WORK_ASSIGNMENT_SORT = "WorkAssignmentSort";
	public static final String GEOFENCE_RADIUS = "GeofenceRadius";
	public static final String DEPARTURE_RADIUS = "DepartureRadius";
	public static final String DEPARTURE_DELAY_TIME = "DepartureDelayTime";
	public static final String LATE_ARRIVAL_TIME = "LateArrivalTime";
	public static final String EVENT_ID = "EventID";
	public static final String STOP_NUMBER = "StopNumber";
	public static final String WORK_ASSIGNMENT_ID = "WorkAssignmentID";
	public static final String LAST_EVENT = "LastEventYN";
	public static final String SHOW_IN_SEND_OFFER = "ShowInSendOfferYN";
	public static final String WT_DEVICE_ID = "WTDeviceID";
	boolean promptForArrival = true;

	/**
	 * Alert kinds passed to destinationAlert.
	 */
	public static final int GEOFENCE_PROMPT_ARRIVAL = 1;
	public static final int GEOFENCE_AUTO_ARRIVAL = 2;
	public static final int GEOFENCE_AUTO_DEPARTURE = 3;
	public static final int GEOFENCE_PROMPT_REPLY = 4;

	/**
	 * Handles a geofence event for the current stop: prompts only notify, while auto arrival and
	 * auto departure record the stop's reply form, advance its status, request a send and then
	 * notify.
	 */
	public void destinationAlert(int alertMode) {
		try {
			if (alertMode > 0 && nextStop != null) {
				String alertTitle = "Geofence - ";
				String alertText = nextStop.Text;
				boolean isAuto = false;
				String replyFormId = nextStop.replyFormID;
				Location loc = null;
				_isAutoDeparture = false;
				switch (alertMode) {
					case GEOFENCE_PROMPT_REPLY:
						alertTitle += "Data";
						alertText = "Please reply to " + alertText;
						break;
					case GEOFENCE_PROMPT_ARRIVAL:
						alertTitle += "Arrival";
						alertText = "Please reply to " + alertText;
						break;
					case GEOFENCE_AUTO_ARRIVAL:
						alertTitle += "Auto Arrival";
						alertText = "You are arriving " + alertText;
						replyFormId = _geoInfo.AutoArrivalFormID;
						isAuto = true;
						break;
					case GEOFENCE_AUTO_DEPARTURE:
						alertTitle += "Auto Departure";
						alertText = "You are departing " + alertText;
						replyFormId = _geoInfo.AutoDepartureFormID;
						// The departure form is used once; clearing it lets setDestination move on
						// to the next stop.
						_geoInfo.AutoDepartureFormID = "";
						loc = _geoInfo.DepartureLocation;
						_isAutoDeparture = true;
						isAuto = true;
						break;
				}
				if (isAuto) {
					FormList._sqlMgr = _sqlMgr;
					FormList.setMessageItem(nextStop);
					D2LinkItem form = _sqlMgr.getForm(replyFormId);
					String fieldsXML = _sqlMgr.getFieldsXML("forms", form.Key);
					// The form's fields are filled from the stop's values before the reply is
					// recorded.
					form.setFields(fieldsXML, nextStop.NameValues);
					FormList.recordMessage(null, form, true, loc);
					setStatus();
					SendNow();
					updateUI(D2LinkActivity.BROADCAST_UPDATE_EVENT);
				}
				// Only prompts are insistent, so only they carry the stop in the notification.
				showNotification(alertTitle, alertText, !isAuto);
			}
		}
		catch (Exception e) {
			_sqlMgr.addLog("destinationAlert", e);
		}
	}

	/**
	 * True when the stop picked next lies less than 160.9344 m from the current destination;
	 * missing or zero coordinates, or no GeoInfo, give false.
	 */
	private boolean IsSameStop() {
		boolean ret = false;
		try {
			D2LinkItem dStop = _sqlMgr.getNextStop();
			if (dStop != null) {
				double lat = 0;
				double lon = 0;
				String s = dStop.NameValues.get(LATITUDE);
				if (s != null && s.length() > 0) {
					try {
						lat = Double.parseDouble(s);
					}
					catch (Exception e) {
					}
				}
				s = dStop.NameValues.get(LONGITUDE);
				if (s != null && s.length() > 0) {
					try {
						lon = Double.parseDouble(s);
					}
					catch (Exception e) {
					}
				}
				if (_geoInfo != null) {
					if (lat != 0 && lon != 0) {
						float d = _geoInfo.distanceToDestination(lat, lon);
						ret = (d > -1 && d < 160.9344F);
					}
				}
			}
		}
		catch (Exception e) {
			_sqlMgr.addLog("IsSameStop", e);
		}
		return ret;
	}

	/**
	 * Set by an auto departure so that setStatus marks an arrived stop incomplete rather than
	 * complete.
	 */
	boolean _isAutoDeparture = false;

	/**
	 * Moves the current stop one status on: arrived becomes complete, or incomplete after an auto
	 * departure; open becomes complete for alert A or D, else arrived; incomplete becomes
	 * complete.
	 */
	private void setStatus() {
		boolean toBeCompleted = _geoInfo.AlertFor.equals("A") || _geoInfo.AlertFor.equals("D");
		switch (nextStop.Status) {
			case D2LinkItem.STATUS_ARRIVED: // arrival alert
				if (_isAutoDeparture) {
					nextStop.Status = D2LinkItem.STATUS_INCOMPLETE;
					_isAutoDeparture = false;
				}
				else {
					nextStop.Status = D2LinkItem.STATUS_COMPLETE;
				}
				break;
			case D2LinkItem.STATUS_COMPLETE: // completed already
				break;
			case D2LinkItem.STATUS_OPEN: // 2 prompts for arrival/completion
				if (toBeCompleted) {
					nextStop.Status = D2LinkItem.STATUS_COMPLETE;
				}
				else {
					nextStop.Status = D2LinkItem.STATUS_ARRIVED;
				}
				break;
			case D2LinkItem.STATUS_INCOMPLETE: // auto departure
				nextStop.Status = D2LinkItem.STATUS_COMPLETE;
				break;
			default:
				// Any other status first picks the stop again when sequential and then applies the
				// same A or D rule as an open stop.
				if (isSequential) setDestination(true);
				if (toBeCompleted) {
					nextStop.Status = D2LinkItem.STATUS_COMPLETE;
				}
				else {
					nextStop.Status = D2LinkItem.STATUS_ARRIVED;
				}
		}
		// The new status is saved before setDestination runs, since setDestination may read the
		// stop again from the database.
		_sqlMgr.updateStatus("messages", nextStop.Key, nextStop.Status);
		setDestination(false);
	}
}
