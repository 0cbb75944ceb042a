package com.weldarex.d2link;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowSdkSandboxActivityAuthority.class)
public class FormsTest {
	D2LinkActivity main;
	FormList forms;

	static void saveForm(String id, String folder, String name, String fields) {
		D2LinkActivity._sqlMgr.update("forms", id, new String[] { "version", "folder", "name", "fields" },
				new String[] { "1", folder, name, "<C ContentType=\"FormDefinitionUpdate\" FormID=\"" + id + "\">" + fields + "</C>" }, true);
	}

	static String outbox() {
		D2LinkItem out = D2LinkActivity._sqlMgr.getOutboxMessages();
		StringBuilder sb = new StringBuilder();
		for (D2LinkItem di : out.Children) sb.append(di.Value);
		return sb.toString();
	}

	@Before
	public void setUp() {
		AppHost.authorize("5550500", "localhost:1");
		main = AppHost.startMain();
		saveForm("7-R", "Delivery", "Pickup", "<F n=\"Name*\" d=\"text\" v=\"\"/><F n=\"Card\" d=\"luhn10\" l=\"16\" v=\"\"/>");
		saveForm("8-R", "", "Hidden form", "<F n=\"Note\" d=\"text\" v=\"\"/>");
		saveForm("9-R", "Delivery", "Proof & Sign", "<F n=\"Signature*\" d=\"signature\" v=\"\"/>");
		D2LinkActivity.hasZXing = true;
		main._tabHost.setCurrentTab(2);
		AppHost.idle();
		forms = (FormList) main.getCurrentActivity();
	}

	private void open(int group, int child) {
		forms.onChildClick(null, null, group, child, 0);
		AppHost.idle();
	}

	private void sendPickup(String name, String card) {
		open(0, 0);
		((EditBox) forms._ll.getChildAt(0)).setValue(name);
		((EditBox) forms._ll.getChildAt(1)).setValue(card);
		send();
	}

	private void send() {
		forms._replyDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
	}

	@Test
	public void listsFillsAndSendsAForm() {
		assertEquals(1, forms.mAdapter.getGroupCount());
		assertEquals(2, forms.mAdapter.getChildrenCount(0));
		forms.onOptionsItemSelected(new RoboMenuItem(R.id.itemAll));
		assertEquals(2, forms.mAdapter.getGroupCount());
		forms.onOptionsItemSelected(new RoboMenuItem(R.id.itemAll));

		open(0, 0);
		assertTrue(forms._replyDialog.isShowing());
		send();
		assertEquals(FormList.ENTRY_REQUIRED, FormList._errorTitle);
		assertEquals("Name* is required!", FormList._errorMessage);

		sendPickup("Bob", "4111111111111112");
		assertEquals("Card is invalid!\nPlease correct it.", FormList._errorMessage);

		sendPickup("Bob & Co", "4111111111111111");
		String out = outbox();
		assertTrue(out, out.contains("<C ContentType=\"FormMsg\" FormID=\"7-R\"><F n=\"Name*\" v=\"Bob &amp; Co\"></F><F n=\"Card\" v=\"4111111111111111\"></F></C>"));
	}

	@Test
	public void scannerResultFillsTheFocusedFieldAndKeepsTheOthers() {
		saveForm("6-R", "Load", "Load", "<F n=\"Driver\" d=\"text\" v=\"\"/><F n=\"Loaded\" d=\"y/n\" v=\"Yes,No\"/>"
				+ "<F n=\"Weight\" d=\"decimal\" v=\"\"/><F n=\"Phone\" d=\"phone\" v=\"\"/><F n=\"Code\" d=\"text\" v=\"\"/>");
		forms.updateList();
		open(1, 0);
		((EditBox) forms._ll.getChildAt(0)).setValue("Bob");
		((android.widget.RadioGroup) ((EditSelect) forms._ll.getChildAt(1))._container).check(1);
		((EditBox) forms._ll.getChildAt(2))._txtBox.setText("61.5");
		((EditBox) forms._ll.getChildAt(3))._txtBox.setText("555-0142");
		((EditBox) forms._ll.getChildAt(4))._txtBox.requestFocus();
		forms._replyDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppHost.idle();
		Intent scan = shadowOf(forms).getNextStartedActivityForResult().intent;
		assertEquals(D2LinkActivity.ZXingScanner, scan.getAction());
		AppHost.controller.pause().saveInstanceState(new Bundle());
		shadowOf(forms).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "ABC123"));
		AppHost.controller.resume();
		AppHost.idle();
		assertEquals("ABC123", ((EditBox) forms._ll.getChildAt(4)).getValue());
		send();
		String out = outbox();
		assertTrue(out, out.contains("<F n=\"Driver\" v=\"Bob\"></F><F n=\"Loaded\" v=\"N\"></F><F n=\"Weight\" v=\"61.5\"></F>"
				+ "<F n=\"Phone\" v=\"555-0142\"></F><F n=\"Code\" v=\"ABC123\"></F>"));
	}

	@Test
	public void choicesWithEmptyOptionsAnEmptyDateTimeAndThePositionAreSent() {
		saveForm("5-R", "Load", "Pack", "<F n=\"Size\" d=\"radio\" v=\"S,,M,L\"/><F n=\"Wrap\" d=\"checkbox\" v=\"Tape,,Box,Bag\"/>"
				+ "<F n=\"When\" d=\"datetime\" v=\"\"/>");
		forms.updateList();
		open(1, 0);
		android.widget.RadioGroup size = (android.widget.RadioGroup) ((EditSelect) forms._ll.getChildAt(0))._container;
		assertEquals(3, size.getChildCount());
		size.check(3);
		android.view.ViewGroup wrap = ((EditSelect) forms._ll.getChildAt(1))._container;
		assertEquals(3, wrap.getChildCount());
		((android.widget.CheckBox) wrap.getChildAt(2)).setChecked(true);
		assertTrue(forms._ll.getChildAt(2) instanceof DateTimePicker);
		android.location.Location here = new android.location.Location("gps");
		here.setLatitude(39.5);
		here.setLongitude(-119.8);
		D2LinkService.lastLocation = here;
		java.util.Locale locale = java.util.Locale.getDefault();
		java.util.Locale.setDefault(java.util.Locale.GERMANY);
		try {
			send();
		} finally {
			java.util.Locale.setDefault(locale);
		}
		String out = outbox();
		assertTrue(out, out.contains("<F n=\"Size\" v=\"3\"></F><F n=\"Wrap\" v=\"Bag\"></F><F n=\"When\" v=\""));
		assertTrue(out, out.contains("Latitude=\"39.5\" Longitude=\"-119.8\""));
	}

	@Test
	public void signatureFieldTakesStrokesFromThePad() {
		open(0, 1);
		send();
		assertEquals("Signature* is required!", FormList._errorMessage);

		open(0, 1);
		Signature field = (Signature) forms._ll.getChildAt(0);
		field._ivSign.performClick();
		AppHost.idle();
		assertTrue(forms._sigDialog.isShowing());
		SignatureView pad = forms._sg._ivSign;
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 30, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 40, 0));
		forms._sigDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals("10,20 30,40 50,40", field.getValue());

		field._ivSign.performClick();
		AppHost.idle();
		forms._sigDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppHost.idle();
		assertEquals("", field.getValue());
		assertEquals("", forms._sg.getValue());

		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 6, 7, 0));
		forms._sigDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		send();
		assertTrue(outbox().contains("<S>Proof &amp; Sign</S>"));
		assertTrue(outbox().contains("<F n=\"Signature*\" v=\"5,5 6,7\"></F>"));
	}
}
