/*
 * Exercises the inbox and schedule lists of the main screen. Rows are written straight into the
 * shared SQLManager, then the test acts as a user would through context menus, option items and
 * dialog buttons. Every action is followed by AppHost.idle(), so main-looper work such as opening
 * dialogs or writing status finishes before message status, ack rows, settings or the outbox are
 * checked. contextItem and click wrap that act-then-idle pattern. The last test checks
 * D2LinkItem.Sort with no activity at all.
 */
package com.weldarex.d2link;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowSdkSandboxActivityAuthority.class)
public class ListsTest {

	/** Long-presses a row and picks an entry of its context menu. */
	static void contextItem(FormList list, int group, int child, String title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		// A negative child selects the group header. Otherwise the packed value names one row: for
		// example (0, 1) is the second stop of the first group. It is the only position the list's
		// handler receives.
		long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
				: ExpandableListView.getPackedPositionForChild(group, child);
		list.onCreateContextMenu(menu, list._elView, new ExpandableListView.ExpandableListContextMenuInfo(null, packed, 0));
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Titles must match exactly. If none does, the loop ends and the test fails naming the
			// missing entry.
			if (item.getTitle().equals(title)) {
				list.onContextItemSelected(item);
				AppHost.idle();
				return;
			}
		}
		fail("no " + title);
	}

	/**
	 * getButton only finds a button once the dialog has been shown, so callers pass a showing
	 * dialog. The idle lets the button's listener work finish.
	 */
	static void click(android.app.AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		AppHost.idle();
	}

	@Test
	public void inboxReadsRepliesAndDeletes() {
		AppHost.authorize("5550600", "localhost:1");
		D2LinkActivity main = AppHost.startMain();
		SQLManager db = D2LinkActivity._sqlMgr;
		// Type 1 with status 1 makes T1 an unread inbox message. The row text asserted below
		// matches its htext column.
		db.update("messages", "T1", new String[] { "type", "status", "gid", "greplyformid", "replyformid", "gtext", "htext", "ptext", "fields" },
				new String[] { "1", "1", "2026-12-16", "", "0-R", "2026-12-16", "Hello", "Hello driver", "" }, true);
		D2LinkService.enableReadReceipt = true;
		InboxList inbox = (InboxList) main.getCurrentActivity();
		// The row was written after the screen started, so the list is re-read before groups are
		// counted.
		inbox.updateList();
		assertEquals(1, inbox.mAdapter.getGroupCount());
		assertEquals("Hello", ((D2LinkItem) inbox.mAdapter.getChild(0, 0)).Text);

		contextItem(inbox, 0, 0, "Read");
		// Read moves the status from 1 to 4 and, with read receipts switched on above, records one
		// type 2 ack for T1.
		assertEquals(4, db.getMessageStatus("T1"));
		assertEquals(1, db.getCount("acks", "type=2 AND id='T1'"));

		contextItem(inbox, 0, 0, "Reply");
		((EditText) inbox._ll.getChildAt(0)).setText("On my way");
		click(inbox._replyDialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(FormsTest.outbox().contains("<S>Text Message</S><C ContentType=\"Text\">On my way</C>"));
		// Sending the reply leaves T1 at status 3, with its body in the outbox as a text message.
		assertEquals(3, db.getMessageStatus("T1"));

		inbox.onOptionsItemSelected(new RoboMenuItem(R.id.inboxText));
		AppHost.idle();
		assertEquals("0: Text Message", inbox._replyTitle);
		assertTrue(inbox._replyDialog.isShowing());
		click(inbox._replyDialog, DialogInterface.BUTTON_NEGATIVE);

		// Delete only asks first. The newest dialog is that confirmation, and a where clause of 1
		// counts every row.
		contextItem(inbox, 0, 0, "Delete");
		click((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, db.getCount("messages", "1"));
	}

	/**
	 * Every stop shares work assignment WA1, so all of them land in one group, and esort is the
	 * stop's place in it. replyformid lists the stop's two reply forms in order, and fields holds
	 * its Schedule content.
	 */
	static void saveStop(String id, String esort, String fields) {
		D2LinkActivity._sqlMgr.update("messages", id,
				new String[] { "type", "status", "gid", "greplyformid", "replyformid", "wid", "wsort", "esort", "gtext", "htext", "etext", "ptext", "fields", "msgid" },
				new String[] { "2", "1", "", "", "10-R,11-R", "WA1", "1", esort, "2026-12-16", "Route 1", "Stop " + id, "Deliver", "<C ContentType=\"Schedule\">" + fields + "</C>", "S" + id }, true);
	}

	@Test
	public void schedulesTargetRepliesAndMaps() {
		AppHost.authorize("5550700", "localhost:1");
		android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("GPSInterval", "0").commit();
		D2LinkActivity main = AppHost.startMain();
		SQLManager db = D2LinkActivity._sqlMgr;
		FormsTest.saveForm("10-R", "Stops", "Arrived", "<F n=\"Note\" d=\"text\" v=\"\"/>");
		FormsTest.saveForm("11-R", "Stops", "Completed", "<F n=\"Note\" d=\"text\" v=\"\"/>");
		saveStop("E1", "1", "<F n=\"EventID\" v=\"E1\"/><F n=\"Address\" v=\"1 Main\"/><F n=\"City\" v=\"Reno\"/>");
		saveStop("E2", "2", "<F n=\"EventID\" v=\"E2\"/>");
		main._tabHost.setCurrentTab(1);
		AppHost.idle();
		ScheduleList schedules = (ScheduleList) main.getCurrentActivity();
		assertEquals(1, schedules.mAdapter.getGroupCount());
		assertEquals(2, schedules.mAdapter.getChildrenCount(0));
		// The first stop reads status 4 here, though it was saved with status 1.
		assertEquals(4, ((D2LinkItem) schedules.mAdapter.getChild(0, 0)).Status);

		contextItem(schedules, 0, 0, "Read");
		// Read on a stop may show the reply dialog or another dialog first. Whichever one is
		// showing gets its positive button pressed.
		click(schedules._replyDialog != null && schedules._replyDialog.isShowing() ? schedules._replyDialog
				: (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("10: Arrived", schedules._replyTitle);
		click(schedules._replyDialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, db.getMessageStatus("E1"));
		// The first reply form, 10-R, goes out with FormID 10-R1 and moves E1 to status 2.
		assertTrue(FormsTest.outbox().contains("FormID=\"10-R1\""));

		schedules._currentItem = (D2LinkItem) schedules.mAdapter.getChild(0, 0);
		// doReply acts on _currentItem, which is set by hand here. The second form in the stop's
		// list, 11-R, follows the first.
		schedules.doReply(false);
		AppHost.idle();
		assertEquals("11: Completed", schedules._replyTitle);
		click(schedules._replyDialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, db.getMessageStatus("E1"));
		// Without GPS the service still moves on to the next stop.
		assertEquals("E2", AppHost.service.nextStop.Key);

		contextItem(schedules, 0, 0, "Map");
		Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The map query joins the stop's Address and City. E2 has neither, so no activity starts
		// and an error title is set instead.
		assertEquals("geo:0,0?q=1 Main,Reno", map.getData().toString());
		contextItem(schedules, 0, 1, "Map");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("No Map", FormList._errorTitle);

		// A fresh start naming WA1 and E2 in its extras, followed by an update broadcast, opens
		// E2's reply dialog without any menu.
		main = AppHost.startMain(new Intent().putExtra("WorkAssignmentID", "WA1").putExtra("EventID", "E2"));
		schedules = (ScheduleList) main.getCurrentActivity();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(D2LinkActivity.BROADCAST_UPDATE_MESSAGE));
		AppHost.idle();
		click(schedules._replyDialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, D2LinkActivity._sqlMgr.getMessageStatus("E2"));
		// The notification's stop opens once, not on every return to the screen.
		main._tabHost.setCurrentTab(0);
		AppHost.controller.pause().resume();
		AppHost.idle();
		assertTrue(main.getCurrentActivity() instanceof InboxList);

		// With no last location, the schedule map cannot start and reports an error instead.
		D2LinkService.lastLocation = null;
		schedules.onOptionsItemSelected(new RoboMenuItem(R.id.scheduleMap));
		AppHost.idle();
		assertEquals("No GPS Location", FormList._errorTitle);

		db = D2LinkActivity._sqlMgr;
		db.update("messages", "T9", new String[] { "type", "status", "gid", "fields" }, new String[] { "1", "1", "g", "" }, true);
		db.update("settings", "T9", new String[] { "value" }, new String[] { "A,C" }, true);
		db.update("settings", "E1", new String[] { "value" }, new String[] { "B" }, true);
		// Clearing schedules deletes every type 2 row and the setting keyed by stop E1. The inbox
		// message T9 keeps its setting.
		schedules.onOptionsItemSelected(new RoboMenuItem(R.id.scheduleClear));
		AppHost.idle();
		click((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, db.getCount("messages", "type=2"));
		assertEquals("A,C", db.getSetting("T9"));
		assertNull(db.getSetting("E1"));
	}

	@Test
	public void childrenSortByKeyBothWays() throws Exception {
		D2LinkItem list = new D2LinkItem();
		for (String key : new String[] { "1", "5", "0", "3" }) {
			D2LinkItem child = new D2LinkItem();
			child.Key = key;
			list.Children.add(child);
		}
		// Keys 1, 5, 0 and 3 sort to 0135 ascending and 5310 descending, which join to 01355310.
		StringBuilder order = new StringBuilder();
		list.Sort(true);
		for (D2LinkItem child : list.Children) order.append(child.Key);
		list.Sort(false);
		for (D2LinkItem child : list.Children) order.append(child.Key);
		assertEquals("01355310", order.toString());
	}
}
