package com.weldarex.d2link;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowSdkSandboxActivityAuthority.class)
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
		main._tabHost.getTabWidget().getChildTabViewAt(2).performClick();
		assertTrue(main.getCurrentActivity() instanceof FormList);
		assertEquals("Admin", ((TextView) ((android.view.ViewGroup) main._tabHost.getTabWidget().getChildTabViewAt(3)).getChildAt(1)).getText().toString());
	}
}
