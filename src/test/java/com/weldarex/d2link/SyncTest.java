/*
 * Tests D2LinkService's exchange with the dispatch host run by AppHost. It covers sending the
 * outbox, saving queued messages and form definitions, acknowledgements, attachment upload, host
 * and network errors, and authorization refusal and expiry. Each service test authorizes under its
 * own id, builds and starts the service through Robolectric and seeds database rows. It then polls
 * static status such as COMInfo, or what the host received. setUp starts the host and resets
 * statics before every test.
 */
package com.weldarex.d2link;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowSdkSandboxActivityAuthority.class)
public class SyncTest {

	@Before
	public void setUp() throws Exception {
		AppHost.startDispatchHost();
		AppHost.resetStatics();
	}

	private D2LinkService startService(String mcid, String hostUrl) {
		// Authorization is stored first, because create() and startCommand() run the service's
		// onCreate and onStartCommand right away.
		AppHost.authorize(mcid, hostUrl);
		ServiceController<D2LinkService> sc = Robolectric.buildService(D2LinkService.class).create().startCommand(0, 1);
		return sc.get();
	}

	@Test
	public void sendsOutboxAndSavesWhatTheHostQueued() throws Exception {
		// A time-based id keeps this run's queued and received messages apart from any other
		// run's.
		String mcid = "S" + System.currentTimeMillis();
		AppHost.queue(mcid, "1.xml", "<M MID=\"T1\"><S>Hello</S><DT>2026-12-16T10:00:00</DT><C ContentType=\"Text\"><Text>Hello driver</Text></C></M>");
		// This message has no content part. Only T1 is counted among messages afterwards, so it
		// adds no row.
		AppHost.queue(mcid, "1a.xml", "<M MID=\"N1\"><S>No content</S><DT>2026-12-16T10:00:00</DT></M>");
		// A form definition update becomes a forms row keyed by FormID and named by FormName, not
		// a message.
		AppHost.queue(mcid, "2.xml", "<M MID=\"F1\"><S>Form</S><DT>2026-12-16T10:00:00</DT><C ContentType=\"FormDefinitionUpdate\" FormID=\"7-R\" Version=\"1\" Folder=\"Delivery\" FormName=\"Pickup\"><F n=\"Name*\" d=\"text\" v=\"\"/></C></M>");
		D2LinkService service = startService(mcid, "localhost:" + AppHost.PORT);
		SQLManager db = D2LinkService._sqlMgr;
		// The row is saved with status 1 and is expected at status 3 after the exchange.
		db.insert("outbox", new String[] { "status", "type", "dtcreated", "subject", "message" },
				new String[] { "1", "1", D2LinkService.getDTString(true, false), "Pickup",
						"<M MID=\"0000000001\"><S>Pickup</S><C ContentType=\"FormMsg\" FormID=\"7-R1\"><F n=\"Name*\" v=\"Bob\"></F></C></M>" });

		assertTrue(AppHost.waitFor(() -> D2LinkService.COMInfo.startsWith("OK at "), 15000));
		assertTrue(AppHost.received(mcid).contains("<F n=\"Name*\" v=\"Bob\"></F>"));
		assertEquals(1, db.getCount("messages", "id='T1' AND type=1 AND ptext='Hello driver'"));
		assertEquals(1, db.getCount("messages", "1"));
		assertEquals(1, db.getCount("forms", "id='7-R' AND name='Pickup'"));
		assertEquals(1, db.getCount("outbox", "status=3"));
		assertTrue(AppHost.waitFor(() -> {
			try {
				return AppHost.received(mcid).contains("ContentType=\"Acknowledges\"");
			} catch (Exception e) {
				return false;
			}
		}, 30000));
		String acks = AppHost.received(mcid);
		// The acknowledgement lists both delivered message ids, T1 and the form message F1, each
		// after a comma.
		assertTrue(acks.contains(",T1") && acks.contains(",F1"));
		assertTrue(AppHost.waitFor(() -> shadowOf(service.getSystemService(android.app.NotificationManager.class)).getNotification(R.string.appName) != null, 15000));
		service.onDestroy();
	}

	@Test
	public void reportsHostErrorAndSendError() throws Exception {
		// Port 0 lets the system pick a free port. Every request gets status 500 and no body,
		// which the service reports as Host Error.
		HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		failing.createContext("/", ex -> {
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		failing.start();
		D2LinkService service = startService("5550200", "localhost:" + failing.getAddress().getPort());
		assertTrue(AppHost.waitFor(() -> D2LinkService.COMInfo.startsWith("Host Error"), 15000));
		failing.stop(0);
		service.onDestroy();

		AppHost.resetStatics();
		// An https URL is kept as given with /default.aspx appended. Nothing listens on port 1, so
		// sending fails with Send Error.
		service = startService("5550201", "https://localhost:1");
		assertEquals("https://localhost:1/default.aspx", D2LinkService.sHostURL);
		assertTrue(AppHost.waitFor(() -> D2LinkService.COMInfo.startsWith("Send Error"), 15000));
		service.onDestroy();
	}

	@Test
	public void uploadsAttachmentsThenSyncsAgain() throws Exception {
		Uri u = Uri.parse("content://media/external/file/42");
		// This file URI points at no readable stream. Its settings row is cleared along with the
		// uploaded one, yet the toast counts only one upload.
		Uri gone = Uri.fromFile(new File("target/deleted.jpg"));
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(u, new ByteArrayInputStream("photo".getBytes()));
		String mcid = "A" + System.currentTimeMillis();
		AppHost.queue(mcid, "1.xml", "<M MID=\"T2\"><S>Hi</S><DT>2026-12-16T10:00:00</DT><C ContentType=\"Text\"><Text>After photos</Text></C></M>");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("DeviceLog", true).commit();
		D2LinkService service = startService(mcid, "localhost:" + AppHost.PORT);
		SQLManager db = D2LinkService._sqlMgr;
		db.addLog("Fuel", "below 10% & <falling>");
		// Attachments are queued as settings rows keyed att_ plus the URI's hashCode, each holding
		// the URI text.
		db.update("settings", "att_" + gone.hashCode(), new String[] { "value" }, new String[] { gone.toString() }, true);
		db.update("settings", "att_" + u.hashCode(), new String[] { "value" }, new String[] { u.toString() }, true);
		db.insert("outbox", new String[] { "status", "type", "dtcreated", "subject", "message" },
				new String[] { "1", "1", D2LinkService.getDTString(true, false), "Note", "<M MID=\"0000000002\"><S>Note</S></M>" });
		assertTrue(AppHost.waitFor(() -> "1 attachment uploaded!".equals(ShadowToast.getTextOfLatestToast()), 15000));
		// The host stores the upload under the same att_ key in this id's attachments folder.
		assertEquals("photo", new String(Files.readAllBytes(new File(AppHost.FOLDER, mcid + "/attachments/att_" + u.hashCode()).toPath())));
		assertEquals(0, db.getAttachments().size());
		// A second sync after the upload brings in T2.
		assertTrue(AppHost.waitFor(() -> db.getCount("messages", "id='T2'") == 1, 30000));
		assertTrue(AppHost.received(mcid).contains("<S>Note</S>"));
		// The DeviceLog entry reaches the host as [tag]:text, with &, < and > escaped as XML
		// entities.
		assertTrue(AppHost.received(mcid).contains("[Fuel]:below 10% &amp; &lt;falling&gt;"));
		service.onDestroy();
	}

	@Test
	public void authorizationIsRefusedAndAskedAgain() throws Exception {
		D2LinkActivity main = AppHost.startMain();
		assertTrue(main._authDialog.isShowing());
		// An empty Account ID is rejected inside the app, and Ok on the error reopens the
		// authorization dialog.
		main._ebAccountID.setValue("");
		main._authDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals("Please enter the Account ID.", D2LinkActivity._errorMessage);
		assertTrue(main._errorDialog.isShowing());
		main._errorDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertTrue(main._authDialog.isShowing());

		// A non-empty id goes to the host, which refuses this device. Ok on the Authorization
		// Error dialog likewise leads back to the authorization dialog.
		main._ebAccountID.setValue("ACME");
		main._authDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.waitFor(() -> "Authorization Error".equals(D2LinkActivity._errorTitle), 15000));
		assertTrue(D2LinkActivity._errorMessage.startsWith("This device is not authorized."));
		assertTrue(main._errorDialog.isShowing());
		main._errorDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertTrue(main._authDialog.isShowing());
	}

	@Test
	public void expiredAuthorizationStopsTheService() throws Exception {
		// An ExpiryDate one second in the past makes the stored authorization already expired when
		// the service starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong("ExpiryDate", System.currentTimeMillis() - 1000).commit();
		D2LinkService service = startService("5550400", "localhost:" + AppHost.PORT);
		// idleFor advances the looper by 4000 ms before the status and self-stop are checked.
		AppHost.idleFor(4000);
		assertEquals("Authorization expired.", D2LinkService.COMInfo);
		assertTrue(shadowOf(service).isStoppedBySelf());

		// A later start of the main screen asks for authorization again and explains that the code
		// has expired.
		D2LinkActivity main = AppHost.startMain();
		assertTrue(main._authDialog.isShowing());
		assertTrue(D2LinkActivity.sAuthorizationDescription.startsWith("Authorization Code is expired."));
	}
}
