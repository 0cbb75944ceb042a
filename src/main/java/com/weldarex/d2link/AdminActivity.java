/*
 * Runs an admin preference screen with outbox, sent and log lists, an about dialog showing
 * communication, GPS and database details, and a settings screen that opens only after a password
 * is entered. One SettingsChangeListener receives every preference edit and every stored change.
 * Depending on the key, it opens the settings screen, sets the static D2LinkService.disableD2Link
 * flag, refreshes a list, or broadcasts "key=value" to the service, and it keeps widgets and the
 * running service in step with stored values. exportData gathers pending outbox messages,
 * acknowledgements, read receipts, positions and, optionally, the log into one XML file inside a
 * database transaction. State is shared through the static fields of D2LinkActivity and
 * D2LinkService, and setSettings must run in onCreate before onResume uses admin and about.
 */
package com.weldarex.d2link;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import com.weldarex.d2link.interfaces.OnAuthorizationListener;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Implements OnAuthorizationListener so that authorization results arrive through onResponse.
 */
public class AdminActivity extends PreferenceActivity implements
		OnAuthorizationListener {
	PreferenceScreen admin;
	PreferenceScreen settings;
	/**
	 * Static, so the text set in onResponse is still there when the confirm dialog is built or
	 * prepared.
	 */
	static String _alertMessage = "";
	ListExPreference sentList;
	DialogExPreference about;
	SettingsChangeListener settingChange;
	ListExPreference logList;
	/**
	 * Copies D2LinkActivity's static manager when the activity is instantiated, so that field must
	 * already be set; every catch block here logs through it.
	 */
	SQLManager _sqlMgr = D2LinkActivity._sqlMgr;
	SharedPreferences _sharedPreferences;
	/**
	 * entries and entryValues are replaced on each updateList call and hold only the most recently
	 * built list.
	 */
	private String[] entries;
	private String[] entryValues;
	static boolean _isRoot = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Exceptions are logged and not rethrown, so a failure in setSettings leaves the remaining
		// preferences without their listener.
		try {
			super.onCreate(savedInstanceState);
			this.addPreferencesFromResource(R.xml.settings);

			setSettings();
		} catch (Exception e) {
			_sqlMgr.addLog("AdminActivity:onCreate", e);
		}
	}

	/**
	 * The parent activity must be a D2LinkActivity, otherwise the cast throws ClassCastException.
	 */
	public void setCounts() {
		((D2LinkActivity) getParent()).setCounts();
	}

	/**
	 * Each findPreference result is used without a null check, so a key missing from
	 * R.xml.settings throws at that point and the catch skips every later preference.
	 */
	private void setSettings() {
		try {
			// Kept so that onResume and onBackPressed can return to the root screen after settings
			// has been shown.
			admin = this.getPreferenceScreen();
			settingChange = new SettingsChangeListener();

			// about
			about = (DialogExPreference) findPreference("dialog_about");

			_sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			// The listener is held in a field because SharedPreferences does not keep a strong
			// reference to registered listeners.
			_sharedPreferences
					.registerOnSharedPreferenceChangeListener(settingChange);

			// Settings
			EditTextPreference enableSettings = (EditTextPreference) this
					.findPreference("enable_settings");
			enableSettings.setOnPreferenceChangeListener(settingChange);
			Preference p;

			// Mobile Communications ID
			p = findPreference("MCID");
			p.setOnPreferenceChangeListener(settingChange);

			// Send Interval
			EditTextPreference sendInt = (EditTextPreference) findPreference("SendInterval");
			sendInt.setOnPreferenceChangeListener(settingChange);

			// GPS Interval
			EditTextPreference gpsInt = (EditTextPreference) findPreference("GPSInterval");
			gpsInt.setOnPreferenceChangeListener(settingChange);

			// GPS Read Frequency
			 EditTextPreference gpsFreq = (EditTextPreference)
			 findPreference("GPSReadFrequency");
			 gpsFreq.setOnPreferenceChangeListener(settingChange);

			// Use Bluetooth GPS
			CheckBoxPreference useBtGPS = (CheckBoxPreference) findPreference("UseBluetoothGPS");
			useBtGPS.setOnPreferenceChangeListener(settingChange);

			// Disable D2Link
			CheckBoxPreference disableD2Link = (CheckBoxPreference) findPreference("DisableD2Link");
			disableD2Link.setOnPreferenceChangeListener(settingChange);

			// Enable Read Receipts
			CheckBoxPreference enableRR = (CheckBoxPreference) findPreference("EnableReadReceipt");
			enableRR.setOnPreferenceChangeListener(settingChange);

			// Device Log
			CheckBoxPreference deviceLog = (CheckBoxPreference) findPreference("DeviceLog");
			deviceLog.setOnPreferenceChangeListener(settingChange);

			// Debugging
			CheckBoxPreference debugging = (CheckBoxPreference) findPreference("Debugging");
			debugging.setOnPreferenceChangeListener(settingChange);

			// Settings screen items
			settings = (PreferenceScreen) findPreference("settings_screen");
			EditTextPreference hostURL = (EditTextPreference) settings
					.findPreference("HostURL");

			// Hide host URL and Bluetooth GPS for the "Messages" build.
			if (getString(R.string.InboxDisplayName).equals("Messages")) {
				// hostURL and useBtGPS were found on the settings screen, so they are removed from
				// it and not from the root.
				settings.removePreference(hostURL);
				settings.removePreference(useBtGPS);
			}
			// Remove the settings screen from the admin screen. It is shown
			// once the password is verified.
			getPreferenceScreen().removePreference(settings);

			// Once settings_screen has been removed from the root, the settings field is the only
			// handle left for showing that screen again.
			sentList = (ListExPreference) findPreference("list_sent");
			sentList.setOnPreferenceChangeListener(settingChange);

			logList = (ListExPreference) findPreference("list_log");
			logList.setOnPreferenceChangeListener(settingChange);

			// Messages CleanUp
			EditTextPreference cleanUp = (EditTextPreference) findPreference("MessagesCleanUp");
			EditText et = cleanUp.getEditText();
			// Blocks typing a third character, so "30" can be entered but "120" cannot.
			et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
			cleanUp.setOnPreferenceChangeListener(settingChange);

		} catch (Exception e) {
			_sqlMgr.addLog("setSettings", e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resetting to admin means that coming back to this activity always leaves the settings
		// screen, and the password must be entered again.
		setPreferenceScreen(admin);
		updateAbout();

		updateLists();
	}

	/**
	 * Builds HTML for the about dialog. With no fix it reads "No Readings". Otherwise it adds the
	 * fix time, coordinates formatted to four decimals (43.123456 becomes 43.1235) and the speed
	 * in metres per second rounded to a whole number (12.6 becomes 13).
	 */
	private String formatAboutMessage() {
		String gpsDetails = "<b>GPS: </b> No Readings";

		if (D2LinkService.lastLocation != null) {
			NumberFormat formatter = new DecimalFormat("###.####");
			gpsDetails = "<br/><b>GPS: </b> " + "last read at "
					+ D2LinkService.getTime(D2LinkService.lastLocation.getTime()) + "<br/>"
					+ "Latitude: "
					+ formatter.format(D2LinkService.lastLocation.getLatitude()) + "<br/>"
					+ "Longitude: "
					+ formatter.format(D2LinkService.lastLocation.getLongitude()) + "<br/>"
					+ "Speed: " + Math.round((D2LinkService.lastLocation.getSpeed()));
		}

		String aboutMessage = D2LinkActivity.aboutMessage
				+ "<small><b>COMM: </b>" + D2LinkService.COMInfo + "<br/>"
				+ gpsDetails + "<br/>" + _sqlMgr.getDBInfo() + "<br/></small>";

		return aboutMessage;
	}

	/**
	 * Rebuilt on each resume and on each click, so the dialog shows current values and not those
	 * from creation time.
	 */
	public void updateAbout() {
		about.setDialogTitle(Html.fromHtml(D2LinkActivity.aboutTitle));
		about.setDialogMessage(Html.fromHtml(formatAboutMessage()));

	}

	public void updateLists() {
		updateList("list_outbox");
		updateList("list_sent");
		updateList("list_log");
		onContentChanged();
	}

	/**
	 * The type is chosen by where the word appears in the key, and it must come after a prefix:
	 * "list_outbox" finds "outbox" at index 5. Outbox uses the filter "status<3" and sent uses
	 * "status>2". If getList returns null, the list gets one blank entry and the title "Outbox
	 * (0)".
	 */
	public void updateList(String listName) {
		try {
			ArrayList<String[]> alist = null;
			ListExPreference list = (ListExPreference) findPreference(listName);
			String title = "";

			if (listName.indexOf("outbox") > 0) {
				alist = _sqlMgr.getList("status" + "<3");
				title = "Outbox";
			} else if (listName.indexOf("sent") > 0) {
				alist = _sqlMgr.getList("status" + ">2");
				title = "Sent";
			} else if (listName.indexOf("log") > 0) {
				alist = _sqlMgr.getLog();
				title = "Log";
			}

			entries = new String[] { "" };
			entryValues = new String[] { "" };
			int len = 0;
			if (alist != null) {
				len = alist.size();
				entries = new String[len];
				entryValues = new String[len];

				for (int i = 0; i < len; i++) {
					String[] row = alist.get(i);

					if (row.length < 3) {
						// Shows characters 4 to 13 of the first column. A shorter value throws,
						// and the silent catch leaves that list unchanged.
						entries[i] = "[" + row[0].substring(4, 14) + "]";
						entryValues[i] = row[1];
					} else {
						entries[i] = "[" + row[0].substring(4, 14) + "]";
						// Rows with three or more columns join columns 1 and 2, giving values such
						// as "x: y".
						entryValues[i] = row[1] + ": " + row[2];
					}
				}
			}

			list.setEntries(entries);
			list.setEntryValues(entryValues);
			title += " (" + len + ")";
			list.setTitle(title);
		} catch (Exception e) {
			// DO NOT LOG.
		}
	}

	/**
	 * The permission argument limits delivery to receivers that hold
	 * D2LinkService.PERMISSION_BROADCAST.
	 */
	private void updateSetting(String setting) {
		// Settings are passed to the service with a broadcast intent.
		try {
			Intent d2service = new Intent(D2LinkService.BROADCAST_UPDATE_SETTING);
			d2service.putExtra("Setting", setting);
			sendBroadcast(d2service, D2LinkService.PERMISSION_BROADCAST);
		} catch (Exception e) {
			_sqlMgr.addLog("updateSetting", e);
		}
	}

	/**
	 * Builds managed dialogs by id. Android reuses each dialog after its first creation, and an
	 * unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;

		switch (id) {
		case FormList.DIALOG_EXIT:
			// "Exit"
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Confirmation")
					.setMessage("Are you sure you want to exit D2Link?")
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									// Closes only this activity, after the user confirms.
									finish();
								}
							}).setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									dialog.dismiss();
								}
							}).create();

			break;
		case FormList.DIALOG_ERROR:
			// Invalid password
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Invalid Password!")
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create();

			break;
		case FormList.DIALOG_CONFIRM:
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Alert!")
					.setMessage(_alertMessage)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									dialog.dismiss();

								}
							}).create();
			break;

		default:
			dialog = null;
		}

		return dialog;
	}

	@Override
	public void onResponse(int returnCode, String errorMsg, String hostURL,
			long expiryDate) {
		// Only DIALOG_CONFIRM is acted on; all other return codes fall into the empty default.
		switch (returnCode) {
		case FormList.DIALOG_CONFIRM:
			// Must be set before showDialog, because the builder for DIALOG_CONFIRM reads it.
			_alertMessage = errorMsg;
			showDialog(FormList.DIALOG_CONFIRM);
			break;
		default:
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// DIALOG_CONFIRM is created once; each showing gets the current message.
		if (id == FormList.DIALOG_CONFIRM)
			((AlertDialog) dialog).setMessage(_alertMessage);
	}

	@Override
	public void onBackPressed() {

		// On the settings screen, Back returns to the root screen; anywhere else it asks for
		// confirmation before exiting.
		if (getPreferenceScreen().getKey().equalsIgnoreCase("settings_screen")) {
			setPreferenceScreen(admin);
		} else
			showDialog(FormList.DIALOG_EXIT);

	}

	public void showSettings() {
		// Opens settings directly, the same screen the password branch in onPreferenceChange
		// opens.
		setPreferenceScreen(settings);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		String preKey = preference.getKey();

		// Refreshes list or about contents before super opens them, so they show current data.
		if (preKey.startsWith("list_"))
			updateList(preference.getKey());
		else if (preKey.equals("dialog_about"))
			updateAbout();

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/**
	 * Writes one line per log row in the form "[c0][c1]:text". CR and LF inside the text become
	 * spaces, so ["a","b","x\ny"] gives "[a][b]:x y". Errors are swallowed and return the text
	 * built so far.
	 */
	public String getLog() {

		StringBuffer sb = new StringBuffer();
		try {

			ArrayList<String[]> log = _sqlMgr.getLog(0);
			if (log != null) {
				int size = log.size();
				for (int i = 0; i < size; i++) {
					String[] l = log.get(i);
					sb.append("[" + l[0] + "][" + l[1] + "]:");
					sb.append(l[2].replace('\r', ' ').replace('\n', ' '));
					sb.append("\r\n");
				}
			}
		} catch (Exception e) {
		}

		return sb.toString();
	}

	/**
	 * Writes one CSV line per position from columns 0 to 3. Column 5 is appended only when it
	 * holds a comma after its first character: {c0,c1,c2,c3,id,"a,b"} gives "c0,c1,c2,c3,a,b".
	 * Column 4 is the row id used for the status update.
	 */
	private String getPositions() {
		StringBuffer sb = new StringBuffer();

		try {
			String[][] ps = _sqlMgr.getPositions(0);
			if (ps != null) {
				int len = ps.length;
				for (int i = 0; i < len; i++) {
					sb.append(ps[i][0]);
					sb.append(",");
					sb.append(ps[i][1]);
					sb.append(",");
					sb.append(ps[i][2]);
					sb.append(",");
					sb.append(ps[i][3]);

					if ((ps[i][5] != null) && ps[i][5].indexOf(",") > 0) {
						sb.append(",");
						sb.append(ps[i][5]); // already comma separated
					}
					sb.append("\r\n");
					// Each row is marked with status 2 as it is appended, before exportData writes
					// the file; the mark is undone if the file is not written.
					_sqlMgr.updateStatus("positions", ps[i][4], 2); // 4:
																		// id
				}
			}
		} catch (Exception e) {
			_sqlMgr.addLog("getPositions", e);
		}
		return sb.toString();
	}

	/**
	 * type 1 gives acknowledgements and type 2 gives read receipts, as formatMessage calls it.
	 * Each row becomes "c0,c1", and column 1 is the key used to mark it with status 2.
	 */
	private String getAcks(int type) {
		StringBuffer sb = new StringBuffer();
		try {
			String[][] acks = _sqlMgr.getAcks(type, 0);

			if (acks != null) {
				int len = acks.length;
				for (int i = 0; i < len; i++) {
					sb.append(acks[i][0]);
					sb.append(",");
					sb.append(acks[i][1]);
					sb.append("\r\n");
					_sqlMgr.updateAckStatus(acks[i][1], type, 2);
				}
			}
		} catch (Exception e) {
		}

		return sb.toString();
	}

	private String formatMessage(String filename) {
		StringBuffer sb = new StringBuffer();

		try {
			String data = "";

			// The message id is the date-time string with its first six characters dropped.
			String dt = D2LinkService.getDTString(true, false).substring(6);
			String subject;
			String contenttype;

			if (filename.equals("log")) {
				data.trim();
				subject = "Log";
				contenttype = "Log";
				data = getLog();
			} else if (filename.equals("gps")) {
				subject = "GPS Location Report";
				contenttype = "Positions";
				data = getPositions();
			} else if (filename.equals("acks")) {
				subject = "Acknowledgements";
				contenttype = "Acknowledges";
				data = getAcks(1);
			} else if (filename.equals("rr")) {
				subject = "Read Receipts";
				contenttype = "ReadReceipts";
				data = getAcks(2);
			} else
				throw new Exception("Unknown filename:" + filename);

			// An empty section produces no envelope, so exportData adds nothing for it.
			if (data.length() > 0) {
				sb.append("<M MID=\"" + dt + "\">");
				sb.append("<S>" + subject + "</S>");
				sb.append("<From>");
				// Uses the Bluetooth GPS device name, HTML-encoded, only when that option is on
				// and the name is not empty; otherwise the MCID is written as it is.
				if (_sharedPreferences.getBoolean("UseBluetoothGPS", false)
						&& (D2LinkService.BluetoothGPSDeviceName.length() > 0))
					sb.append(TextUtils.htmlEncode(D2LinkService.BluetoothGPSDeviceName));
				else
					sb.append(D2LinkActivity.sMCID);
				sb.append("</From>");
				sb.append("<DT>" + D2LinkService.getDTString(false, true) + "</DT>");
				sb.append("<C ContentType=\"" + contenttype + "\">");
				// Log text can hold '<' or '&'; it is written as XML text.
				sb.append(TextUtils.htmlEncode(data));
				sb.append("</C></M>");
			}
		} catch (Exception e) {
			// Messages containing "due to exiting" are not logged. The buffer is cleared so a
			// half-built envelope is never returned, although rows already marked stay inside the
			// open transaction.
			if (e.getMessage() == null || e.getMessage().indexOf("due to exiting") < 0)
				_sqlMgr.addLog("formatMessage", filename + ":" + e);

			sb.delete(0, sb.length());
		}
		return sb.toString();
	}

	/**
	 * Appends each outbox item's Value unchanged and marks it with status 2 by its Key. An error
	 * part way through returns the items gathered up to that point.
	 */
	private String formatOutbox() {
		StringBuffer sb = new StringBuffer();
		try {
			D2LinkItem dOutbox = _sqlMgr.getOutboxMessages();

			for (D2LinkItem di : dOutbox.Children) {
				sb.append(di.Value);
				_sqlMgr.updateStatus("outbox", di.Key, 2);
			}
		} catch (Exception e) {
			_sqlMgr.addLog("formatOutbox", e);
		}
		return sb.toString();
	}

	/**
	 * Returns true only after the file has been written and closed.
	 */
	public boolean exportData() {

		boolean rc = false;
		StringBuffer data = new StringBuffer();
		FileOutputStream fos = null;

		// Sections are written in this order: outbox, acknowledgements, read receipts, positions,
		// then the log if device logging is on. Rows are marked exported as they are collected, in
		// one transaction that is kept only once the file is written.
		_sqlMgr.beginTransaction();
		String sOutMessages = formatOutbox();
		data.append(sOutMessages);

		data.append(this.formatMessage("acks"));
		data.append(this.formatMessage("rr"));

		data.append(this.formatMessage("gps"));

		if (D2LinkService.deviceLog)
			data.append(this.formatMessage("log"));

		// Wrap the messages in the root element.
		if (data.length() > 0) {
			// The root element is added only when some section produced text; with none, an empty
			// file is still written.
			data.insert(0, "<Ms>");
			data.append("</Ms>");
		}
		try {
			String dt = D2LinkService.getDTString(false, false);
			File downLoad = Environment.getExternalStorageDirectory();

			File dir = new File(downLoad.getAbsolutePath() + "/Download");
			dir.mkdirs();

			// Saved as d2link_<date-time>.xml in the Download folder of external storage; the
			// result of mkdirs is not checked.
			File file = new File(dir, "d2link_" + dt + ".xml");
			fos = new FileOutputStream(file);
			// getBytes uses the platform default charset.
			fos.write(data.toString().getBytes());

			fos.flush();
			fos.close();
			// Comes after close, so a failure on flush or close also leaves the transaction
			// unmarked.
			_sqlMgr.setTransactionSuccessful();
			rc = true;
		} catch (Exception e) {
			Log.d("STN", "Failed to write out file?" + e.getMessage());
		} finally {
			// The transaction begun before the try is ended on every path, including after the
			// catch.
			_sqlMgr.endTransaction();
			try {
				// Closes the stream when the write threw before the close inside the try.
				if (fos != null)
					fos.close();
			} catch (Exception e) {
			}
		}

		return rc;
	}

	/**
	 * onPreferenceChange runs before a value is stored and can reject it.
	 * onSharedPreferenceChanged runs after a value is stored and updates widgets and the service.
	 */
	class SettingsChangeListener implements Preference.OnPreferenceChangeListener,
			SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public boolean onPreferenceChange(Preference pref, Object newValue) {

			// true lets the new value be stored; only the password branch returns false.
			boolean ret = true;

			try {
				String prefKey = pref.getKey();

				// Settings
				if (prefKey.equals("enable_settings")) {
					String pwd = _sharedPreferences.getString("Password", "");
					// Returning false rejects the entered text so it is not stored. A match opens
					// the settings screen, and the text is not saved either, so the field opens
					// empty next time.
					ret = pwd.equals(newValue);

					if (ret)// Show settings
						setPreferenceScreen(settings);
					else
						// Password does not match
						showDialog(FormList.DIALOG_ERROR);
					ret = false;

				} else if (prefKey.equals("DisableD2Link")) {
					// The flag is set before the value is stored, so onSharedPreferenceChanged
					// then reads the new state when it stops or starts the service. This key is
					// never broadcast.
					D2LinkService.disableD2Link = (Boolean) newValue;
				} else if (prefKey.startsWith("list_")) {
					// Just update list here
					updateList(prefKey);
				} else {
					// While the app is disabled, changes are still stored but not sent. For
					// example, SendInterval set to 60 is sent as "SendInterval=60".
					if (!D2LinkService.disableD2Link)
						updateSetting(prefKey + "=" + newValue.toString());
				}
			} catch (Exception e) {
				_sqlMgr.addLog("onPreferenceChange", e);
			}
			return ret;
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences spref, String key) {
			EditTextPreference epref;
			CheckBoxPreference cpref;

			try {
				if (key.equals("SendInterval")) {
					epref = (EditTextPreference) findPreference(key);
					if (epref != null)
						epref.getEditText().setText(
								spref.getString(key, D2LinkService.sDefaultSendInterval));
				} else if (key.equals("GPSInterval")) {
					epref = (EditTextPreference) findPreference(key);
					if (epref != null)
						epref.getEditText().setText(
								spref.getString(key, D2LinkService.sDefaultGPSInterval));
				} else if (key.equals("GPSReadFrequency")) {
					epref = (EditTextPreference) findPreference(key);
					if (epref != null)
						epref.getEditText().setText(
								spref.getString(key, D2LinkService.sDefaultGPSReadFrequency));
				} else if (key.equals("ArrivalFormID")) {
					D2LinkService.arrivalFormID = spref.getString(key, "");

					epref = (EditTextPreference) findPreference(key);
					if (epref != null)
						epref.getEditText().setText(D2LinkService.arrivalFormID);
				} else if (key.equals("DisableD2Link")
						|| key.equals("EnableReadReceipt")
						|| key.equals("DeviceLog")
						|| key.equals("Debugging")
						|| key.equals("UseBluetoothGPS")) {

					cpref = (CheckBoxPreference) findPreference(key);
					if (cpref != null)
						cpref.setChecked(spref.getBoolean(key, false));

					// Uses the disableD2Link flag set in onPreferenceChange to stop or start the
					// service, with the parent activity as context.
					if (key.equals("DisableD2Link")) {
						if (D2LinkService.disableD2Link)
							stopService(new Intent(getParent(),
									D2LinkService.class));
						else
							startService(new Intent(getParent(),
									D2LinkService.class));
					}
				} else if (key.equals("HostURL")) {
					// Calling startService on a running service delivers a new start request,
					// which gives it the chance to read the new host URL.
					startService(new Intent(getParent(), D2LinkService.class));
				}
			} catch (Exception e) {
				_sqlMgr.addLog("onSharedPreferenceChanged", e);
			}

		}

	}
}
