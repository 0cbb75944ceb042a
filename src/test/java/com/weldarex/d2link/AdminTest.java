package com.weldarex.d2link;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowSdkSandboxActivityAuthority.class)
public class AdminTest {

	/** Opens a preference's dialog and presses one of its buttons. */
	static void press(DialogPreference pref, int which) {
		ReflectionHelpers.callInstanceMethod(pref, "showDialog", ReflectionHelpers.ClassParameter.from(Bundle.class, null));
		AppHost.idle();
		((AlertDialog) pref.getDialog()).getButton(which).performClick();
		AppHost.idle();
	}

	/** What a preference does with a new value before it is stored. */
	static boolean change(Preference pref, Object value) {
		return pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
	}

	@Test
	public void aboutSettingsListsExportAndWipe() throws Exception {
		AppHost.authorize("5551000", "localhost:1");
		D2LinkActivity main = AppHost.startMain();
		SQLManager db = D2LinkActivity._sqlMgr;
		String[] cols = { "status", "type", "dtcreated", "subject", "message" };
		db.insert("outbox", cols, new String[] { "1", "1", "20261216101500000", "Pickup", "<M MID=\"1\"><S>Pickup</S></M>" });
		db.insert("outbox", cols, new String[] { "3", "1", "20261216100000000", "Drop", "<M MID=\"2\"><S>Drop</S></M>" });
		main._tabHost.setCurrentTab(3);
		AppHost.idle();
		AdminActivity admin = (AdminActivity) main.getCurrentActivity();

		if (db.getLog(0) != null) {
			for (String[] entry : db.getLog(0)) assertNotEquals("setSettings", entry[1]);
		}
		assertTrue(change(admin.findPreference("MessagesCleanUp"), "7"));
		AppHost.idle();
		assertEquals("7", D2LinkService.daysToKeep);

		String about = admin.about.getDialogMessage().toString();
		assertTrue(about, about.contains("Version " + D2LinkActivity.version) && about.contains("Inbox: 0 records"));
		assertEquals("Outbox (1)", admin.findPreference("list_outbox").getTitle().toString());
		assertEquals("Sent (1)", admin.findPreference("list_sent").getTitle().toString());
		assertTrue(admin.findPreference("list_log").getTitle().toString().startsWith("Log ("));

		press((DialogPreference) admin.findPreference("list_log"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, db.getCount("log", "1"));

		press((DialogPreference) admin.findPreference("dialog_export"), DialogInterface.BUTTON_POSITIVE);
		File[] exported = new File(Environment.getExternalStorageDirectory(), "Download").listFiles();
		assertEquals(1, exported.length);
		assertTrue(exported[0].getName().matches("d2link_\\d{14}\\.xml"));
		assertEquals("<Ms><M MID=\"1\"><S>Pickup</S></M></Ms>", new String(Files.readAllBytes(exported[0].toPath()), "UTF-8"));
		AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Done!", shadowOf(done).getMessage().toString());
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Preference password = admin.findPreference("enable_settings");
		assertFalse(change(password, "wrong"));
		assertEquals("Invalid Password!", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		assertFalse(change(password, ""));
		assertEquals("settings_screen", admin.getPreferenceScreen().getKey());

		assertTrue(change(admin.findPreference("SendInterval"), "5"));
		AppHost.idle();
		assertEquals(300000, D2LinkService.iSendInterval);

		press((DialogPreference) admin.findPreference("dialog_wipe"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, db.getCount("outbox", "1"));
		assertTrue(done.isShowing());

		CheckBoxPreference disable = (CheckBoxPreference) admin.findPreference("DisableD2Link");
		assertTrue(change(disable, true));
		disable.setChecked(true);
		assertEquals(D2LinkService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void exportThatCannotWriteKeepsTheRowsForTheNextExport() throws Exception {
		AppHost.authorize("5551001", "localhost:1");
		D2LinkActivity main = AppHost.startMain();
		SQLManager db = D2LinkActivity._sqlMgr;
		db.insert("outbox", new String[] { "status", "type", "dtcreated", "subject", "message" },
				new String[] { "1", "1", "20261216101500000", "Pickup", "<M MID=\"1\"><S>Pickup</S></M>" });
		db.addLog("Fuel", "below 10% & <falling>");
		D2LinkService.deviceLog = true;
		main._tabHost.setCurrentTab(3);
		AppHost.idle();
		AdminActivity admin = (AdminActivity) main.getCurrentActivity();
		File download = new File(Environment.getExternalStorageDirectory(), "Download");
		Files.write(download.toPath(), new byte[0]);

		press((DialogPreference) admin.findPreference("dialog_export"), DialogInterface.BUTTON_POSITIVE);
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Failed:", shadowOf(alert).getMessage().toString());
		assertEquals(1, db.getCount("outbox", "status=1"));
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertTrue(download.delete());
		press((DialogPreference) admin.findPreference("dialog_export"), DialogInterface.BUTTON_POSITIVE);
		// Robolectric prepares a managed dialog only when it is created, so the message is read here.
		assertEquals("Done!", AdminActivity._alertMessage);
		String exported = new String(Files.readAllBytes(download.listFiles()[0].toPath()), "UTF-8");
		assertTrue(exported, exported.startsWith("<Ms><M MID=\"1\"><S>Pickup</S></M>"));
		assertTrue(exported, exported.contains("[Fuel]:below 10% &amp; &lt;falling&gt;"));
	}
}
