/*
 * Tests the main screen of D2LinkActivity: its tab host, the exit prompt on Back, the unread badge
 * drawn on the inbox tab icon, and the disclaimer shown on a first start. Tabs are switched both
 * by index and by clicking tab views, and then the child activity in front is checked. Native
 * graphics mode is on, so real bitmaps can be compared.
 */
package com.weldarex.d2link;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowSdkSandboxActivityAuthority.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

	@Test
	public void showsTitleAndTabsAndSwitchesTabs() {
		AppHost.authorize("5550001", "localhost:1");
		D2LinkActivity main = AppHost.startMain();
		assertEquals("D2Link", ((TextView) main.findViewById(R.id.titlename)).getText().toString());
		assertTrue(main.getCurrentActivity() instanceof InboxList);
		main._tabHost.setCurrentTab(2);
		assertTrue(main.getCurrentActivity() instanceof FormList);
		main._tabHost.setCurrentTab(0);
		// Clicking the tab view itself must switch tabs too, not only setCurrentTab.
		main._tabHost.getTabWidget().getChildTabViewAt(2).performClick();
		assertTrue(main.getCurrentActivity() instanceof FormList);
		// The fourth tab's label sits at child 1 of its tab view.
		assertEquals("Admin", ((TextView) ((android.view.ViewGroup) main._tabHost.getTabWidget().getChildTabViewAt(3)).getChildAt(1)).getText().toString());

		// Moving through the Admin tab and back leaves the inbox in front before Back is pressed.
		main._tabHost.getTabWidget().getChildTabViewAt(0).performClick();
		main._tabHost.getTabWidget().getChildTabViewAt(3).performClick();
		main._tabHost.getTabWidget().getChildTabViewAt(0).performClick();
		// Robolectric's finish() does not hand on to the parent, as finishFromChild does on a device.
		Activity inbox = main.getCurrentActivity();
		// Cancel must come first, because after Ok the inbox is finishing.
		for (String button : new String[] { "Cancel", "Ok" }) {
			pressBack(main);
			AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertTrue(exit.isShowing());
			assertEquals("Are you sure you want to exit D2Link?", shadowOf(exit).getMessage().toString());
			exit.getButton(button.equals("Ok") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			AppHost.idle();
			assertEquals(button.equals("Ok"), inbox.isFinishing());
		}
	}

	private static void pressBack(D2LinkActivity main) {
		// Back is sent as a down event then an up event, and the prompt is checked after idling.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppHost.idle();
	}

	@Test
	public void drawsUnreadBadgeOnInboxIcon() {
		AppHost.authorize("5550001", "localhost:1");
		D2LinkActivity main = AppHost.startMain();
		// An unread inbox row (type 1, status 1) is written, then setCounts redraws the tab icons.
		D2LinkActivity._sqlMgr.update("messages", "m1", new String[] { "type", "status", "gid", "fields" },
				new String[] { "1", "1", "g", "" }, true);
		main.setCounts();
		AppHost.idle();
		ImageView icon = (ImageView) main._tabHost.getTabWidget().getChildTabViewAt(0).findViewById(R.id.icon);
		Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
		Bitmap plain = ((BitmapDrawable) main.getResources().getDrawable(R.drawable.inbox)).getBitmap();
		// The check is only that the icon differs from the plain inbox drawable, not how the badge
		// looks.
		assertFalse(shown.sameAs(plain));
	}

	@Test
	public void disclaimerAgreeStartsServiceAndDisagreeCloses() {
		// Only HostURL is set and IsAgreed is not, so the disclaimer opens on start.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("HostURL", "localhost:1").commit();
		D2LinkActivity main = AppHost.startMain();
		assertTrue(main._aboutDialog.isShowing());
		assertTrue(D2LinkActivity.aboutHtml.contains("Version: " + D2LinkActivity.version));
		assertTrue(D2LinkActivity.aboutHtml.contains("Weldarex"));
		main._aboutDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("IsAgreed", false));
		// Agreeing stores IsAgreed and starts D2LinkService, which is the next service start the
		// application recorded.
		assertEquals(D2LinkService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		main = AppHost.startMain();
		// Once the user has agreed, a later start shows no disclaimer.
		assertNull(main._aboutDialog);
		// An Ok on a later message does not start everything again.
		shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// With Bluetooth off and a null argument, doPrint reports the Nothing to print error.
		main.doPrint(null);
		AppHost.idle();
		assertEquals("Nothing to print.", D2LinkActivity._errorMessage);
		main._errorDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		// No further service start is recorded after the one that followed agreement.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		// Clearing IsAgreed brings the disclaimer back, and disagreeing finishes the activity.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("IsAgreed", false).commit();
		main = AppHost.startMain();
		main._aboutDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		assertTrue(main.isFinishing());
	}
}
