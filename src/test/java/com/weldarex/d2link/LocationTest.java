/*
 * Tests the location side of D2LinkService: GPS fixes simulated through Robolectric's
 * LocationManager shadow, geofence arrival and departure at a stop, and a vehicle unit reached
 * over USB. Each geofence test seeds forms and a stop, starts the service and feeds it timed fixes
 * with fix(). It then waits on AppHost for the messages the service sends to the dispatch host
 * under a per-run id. ShadowVehicleUnit replaces UsbDeviceConnection, so the USB commands the
 * service writes get scripted replies.
 */
package com.weldarex.d2link;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcelable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppHost.ShadowSdkSandboxActivityAuthority.class, LocationTest.ShadowVehicleUnit.class })
public class LocationTest {

	/** A vehicle unit on the USB bulk endpoints: each command read back is echoed with its reply. */
	@Implements(UsbDeviceConnection.class)
	public static class ShadowVehicleUnit extends ShadowUsbDeviceConnection {
		/**
		 * Maps command text to reply text, looked up after trimming. A command with no entry gets
		 * OK.
		 */
		static final Map<String, String> replies = new HashMap<String, String>();
		/**
		 * Holds the bytes still to be read on the IN endpoint: the echoed command line plus its
		 * reply, each ended by CRLF.
		 */
		private byte[] pending;

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			// A write replaces any unread bytes with the new echo and reply, and reports the whole
			// buffer as sent.
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				String command = new String(buffer, 0, length).trim();
				pending = (command + "\r\n" + replies.getOrDefault(command, "OK") + "\r\n").getBytes();
				return length;
			}
			if (pending == null || pending.length == 0) return -1;
			// Reads are chunked. For example, a 64-byte read of a 100-byte reply returns 64 and
			// keeps the last 36 for the next call.
			int n = Math.min(length, pending.length);
			System.arraycopy(pending, 0, buffer, 0, n);
			pending = java.util.Arrays.copyOfRange(pending, n, pending.length);
			return n;
		}
	}

	@Before
	public void setUp() throws Exception {
		AppHost.startDispatchHost();
		AppHost.resetStatics();
	}

	private D2LinkService startService() {
		return Robolectric.buildService(D2LinkService.class).create().startCommand(0, 1).get();
	}

	// Any exception from AppHost.received is taken as nothing received yet, so waitFor keeps
	// polling.
	private static boolean received(String mcid, String text) {
		try {
			return AppHost.received(mcid).contains(text);
		} catch (Exception e) {
			return false;
		}
	}

	private LocationManager lm;
	private long start;
	private SQLManager db;

	/** A fix at the given minute after start, north of the stop at 39.5,-119.8. */
	private void fix(int minute, double latitude) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(latitude);
		loc.setLongitude(-119.8);
		loc.setAccuracy(5);
		// Fixes are spaced by whole minutes in both wall-clock and elapsed-realtime form. That
		// lets minute-based delays pass between fixes while the test itself runs at once, and the
		// idle lets the service handle each fix in turn.
		loc.setTime(start + minute * 60000L);
		loc.setElapsedRealtimeNanos(minute * 60000000000L);
		shadowOf(lm).simulateLocation(loc);
		AppHost.idle();
	}

	/**
	 * Stop E9 at 39.5,-119.8 with a 0.5 mile geofence, automatic arrival and departure forms and a
	 * 1 minute delay; the service starts and fixes come from outside (minute 0), then inside (3).
	 */
	private D2LinkService arriveAtGeofencedStop(String mcid, String moreFields) {
		AppHost.authorize(mcid, "localhost:" + AppHost.PORT);
		// This SQLManager works on the same database the service reads, which is why the status
		// asserts below see the service's changes.
		db = new SQLManager(RuntimeEnvironment.getApplication());
		db.update("forms", "21-R", new String[] { "version", "folder", "name", "fields" },
				new String[] { "1", "Stops", "Arrived", "<C><F n=\"Note\" d=\"text\" v=\"at stop\"/></C>" }, true);
		db.update("forms", "22-R", new String[] { "version", "folder", "name", "fields" },
				new String[] { "1", "Stops", "Departed", "<C><F n=\"Note\" d=\"text\" v=\"left\"/></C>" }, true);
		// The stop starts at status 1. moreFields is appended inside its content, so a test can
		// add fields such as DepartureRadius.
		db.update("messages", "E9", new String[] { "type", "status", "wid", "wsort", "esort", "replyformid", "etext", "fields", "msgid" },
				new String[] { "2", "1", "WA9", "1", "1", "20-R", "Stop 9", "<C><F n=\"EventID\" v=\"E9\"/><F n=\"Latitude\" v=\"39.5\"/>"
						+ "<F n=\"Longitude\" v=\"-119.8\"/><F n=\"GeofenceRadius\" v=\"0.5\"/><F n=\"AutoArrivalFormID\" v=\"21-R\"/>"
						+ "<F n=\"AutoDepartureFormID\" v=\"22-R\"/><F n=\"DepartureDelayTime\" v=\"1\"/>" + moreFields + "</C>", "S9" }, true);
		lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		D2LinkService service = startService();
		start = System.currentTimeMillis();
		// A latitude 0.1 degree north is about 11 km out, well outside the 0.5 mile (about 0.8 km)
		// fence. 39.501 is about 110 m away, inside it.
		fix(0, 39.6);
		fix(3, 39.501);
		return service;
	}

	@Test
	public void locationsAreSentAndTheGeofenceArrivesAndDepartsAutomatically() throws Exception {
		String mcid = "L" + System.currentTimeMillis();
		D2LinkService service = arriveAtGeofencedStop(mcid, "");
		// Arrival is sent automatically with the inside fix's latitude, and it moves E9 to status
		// 2.
		assertTrue(AppHost.waitFor(() -> received(mcid, "Arrived (Auto)"), 30000));
		assertTrue(AppHost.received(mcid).contains("Latitude=\"39.501\""));
		assertEquals(2, db.getMessageStatus("E9"));
		Notification n = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.string.appName);
		assertEquals("Geofence - Auto Arrival", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		// 39.52 is about 2.2 km north, outside the fence. The fix at minute 9 comes after the 1
		// minute delay from the exit at minute 6, and the departure carries the minute 6 fix's
		// time.
		fix(6, 39.52);
		fix(9, 39.53);
		assertTrue(AppHost.waitFor(() -> received(mcid, "Departed (Auto)"), 30000));
		assertTrue(AppHost.received(mcid).contains("PositionTime=\"" + D2LinkService.getDTString(start + 6 * 60000L, false, true) + "\" Latitude=\"39.52\""));
		// What the next positions row carries: B to C to D, about 3.2 km.
		assertEquals(3220, service.RecordedDistance, 100);
		assertTrue(AppHost.waitFor(() -> received(mcid, ",39.501,-119.8,0"), 30000));
		service.onDestroy();
	}

	@Test
	public void arrivedVehicleStaysInRangeUntilPastTheOuterRadiusAndDepartsAfterTheDelay() throws Exception {
		String mcid = "R" + System.currentTimeMillis();
		D2LinkService service = arriveAtGeofencedStop(mcid, "<F n=\"DepartureRadius\" v=\"1\"/>");
		assertEquals(2, db.getMessageStatus("E9"));
		// 1.1 km out: past the inner 0.5 mile, inside the outer mile.
		fix(5, 39.51);
		fix(7, 39.51);
		assertEquals(2, db.getMessageStatus("E9"));
		// Out briefly, back for a long stay, then out again: the delay counts from the last exit.
		fix(8, 39.53);
		fix(9, 39.501);
		fix(30, 39.501);
		fix(31, 39.53);
		assertEquals(2, db.getMessageStatus("E9"));
		fix(33, 39.54);
		assertTrue(AppHost.waitFor(() -> received(mcid, "Departed (Auto)"), 30000));
		// The departure is stamped with the minute 31 fix, the last exit, and not the minute 8
		// one.
		assertTrue(AppHost.received(mcid).contains("PositionTime=\"" + D2LinkService.getDTString(start + 31 * 60000L, false, true) + "\" Latitude=\"39.53\""));
		service.onDestroy();
	}

	@Test
	public void vehicleUnitGivesDeviceIdAndLocation() throws Exception {
		AppHost.authorize("5551200", "localhost:1");
		// Replies are keyed by the exact command text, trimmed. The device id, queue size, date
		// and position replies here are what the asserts below expect back.
		ShadowVehicleUnit.replies.put("% btname", "WT4711");
		ShadowVehicleUnit.replies.put("queue size", "0");
		ShadowVehicleUnit.replies.put("status date", "DATE: 20261216120000");
		ShadowVehicleUnit.replies.put("status data", "LATITUDE:+39300000 LONGITUDE:-119480000 GROUNDSPEED:010090 ALTITUDE:1373 TRAVEL:1");
		UsbInterface intf = new UsbInterface(0, 0, "vu", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		// Endpoint address 0x01 has direction OUT and 0x81 has the IN bit set, so the shadow's
		// bulkTransfer can tell writes from reads.
		intf.setEndpoints(new Parcelable[] { new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration config = new UsbConfiguration(1, "c", 0, 0);
		config.setInterfaces(new Parcelable[] { intf });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1659, 1, 0, 0, 0, "WebTech", "VU", "1",
				new UsbConfiguration[] { config }, "1", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Stub() {
					public String getSerial(String packageName) {
						return "1";
					}
				});
		UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		shadowOf(usb).addOrUpdateUsbDevice(device, true);
		D2LinkService service = startService();
		// The wait ends once the service reports GPS_OK. By then it holds the unit's id and a
		// position taken from its status data reply.
		assertTrue(AppHost.waitFor(() -> D2LinkService.GPSStatus == D2LinkService.GPS_OK, 15000));
		assertEquals("WT4711", D2LinkService.wtDeviceID);
		assertEquals(39.5, D2LinkService.lastLocation.getLatitude(), 1e-6);
		assertEquals(-119.8, D2LinkService.lastLocation.getLongitude(), 1e-6);

		// A queued record becomes a stored position and a Log message with the unit's id.
		service.onUSBResult(new String[] { "queue fetch" }, new String[] { "L0L3,01,+39300000,-119480000,050,20261216120000" });
		assertEquals(1, D2LinkService._sqlMgr.getCount("positions", "date='20261216' AND time='120000' AND latitude='39.5' AND speed='31'"));
		String log = D2LinkService._sqlMgr.getOutboxMessages().Children.lastElement().Value;
		assertTrue(log, log.contains("WT4711!GPS!L0L3,01,"));
		// Each channel reply is counted afresh.
		Location gp = new Location(LocationManager.PASSIVE_PROVIDER);
		// The reply lists two U channels, so the check is that the second call still yields 2 and
		// not 4.
		WebTechParser.getInstance().getWTGPSNumberOfSatellite(gp, "CH1 U CH2 U CH3 S");
		WebTechParser.getInstance().getWTGPSNumberOfSatellite(gp, "CH1 U CH2 U CH3 S");
		assertEquals(2, gp.getExtras().getInt("satellites"));
		service.onDestroy();
	}
}
