/*
 * Checks under Robolectric that adding the home screen widget starts D2LinkService. Once the
 * service reports a send error, the widget should show the logo, the COM status and a GPS line,
 * and tapping the widget should open D2LinkActivity.
 */
package com.weldarex.d2link;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppHost.ShadowSdkSandboxActivityAuthority.class, AppHost.ShadowWidgetHost.class })
public class WidgetTest {
	@Test
	public void showsStatusAndOpensTheApp() throws Exception {
		AppHost.resetStatics();
		AppHost.authorize("5550900", "localhost:1");
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		// Creating the widget is what should start the service; the next lines read that started
		// intent.
		int id = widgets.createWidget(D2LinkWidget.class, R.layout.widget);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(D2LinkService.class.getName(), started.getComponent().getClassName());
		// Runs the service from the same intent the widget sent, with one start command and start
		// id 1.
		D2LinkService service = Robolectric.buildService(D2LinkService.class, started).create().startCommand(0, 1).get();
		// Waits up to 15000 ms; the COM line is compared with COMInfo as it stands after this
		// wait.
		assertTrue(AppHost.waitFor(() -> D2LinkService.COMInfo.startsWith("Send Error"), 15000));
		View view = widgets.getViewFor(id);
		assertEquals("D2Link", ((TextView) view.findViewById(R.id.widget_logo_TextView)).getText().toString());
		assertEquals("COM: " + D2LinkService.COMInfo, ((TextView) view.findViewById(R.id.widget_com_TextView)).getText().toString());
		assertTrue(((TextView) view.findViewById(R.id.widget_gps_TextView)).getText().toString().startsWith("GPS: "));
		view.findViewById(R.id.WidgetLinearLayout01).performClick();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(D2LinkActivity.class.getName(), opened.getComponent().getClassName());
		// Stops the service after the checks.
		service.onDestroy();
	}
}
