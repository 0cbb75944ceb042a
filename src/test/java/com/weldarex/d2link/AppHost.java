package com.weldarex.d2link;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.time.Duration;

import dispatch.DispatchHost;

/** Robolectric as the app's host: starts D2LinkActivity the way the launcher does. */
public final class AppHost {
	public static final int PORT = 8080;
	public static final File FOLDER = new File("target/host");

	/** Lets LocalActivityManager start a tab's activity under SDK 35. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class ShadowSdkSandboxActivityAuthority {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	/** The home screen's widget host: pushes to a provider reach each widget bound to it. */
	@Implements(android.appwidget.AppWidgetManager.class)
	public static class ShadowWidgetHost extends org.robolectric.shadows.ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(android.content.ComponentName provider, android.widget.RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	public static ActivityController<D2LinkActivity> controller;
	/** The service the activity started, created as the system would. */
	public static D2LinkService service;

	private AppHost() {
	}

	public static void startDispatchHost() throws Exception {
		DispatchHost.start(PORT, FOLDER);
	}

	/** The state an authorization and an agreed disclaimer leave behind. */
	public static void authorize(String mcid, String hostUrl) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("HostURL", hostUrl).putString("MCID", mcid).putBoolean("IsAgreed", true).commit();
	}

	/** Static state a fresh process would not carry over from an earlier test. */
	public static void resetStatics() {
		if (D2LinkService._msgr != null) D2LinkService._msgr.quit();
		D2LinkService._msgr = null;
		if (D2LinkService._sqlMgr != null) D2LinkService._sqlMgr.close();
		D2LinkService._sqlMgr = null;
		D2LinkService._geoInfo = null;
		D2LinkService.lastLocation = null;
		D2LinkService.COMInfo = "";
		D2LinkService.COMStatus = 1;
		D2LinkService.GPSInfo = "";
		D2LinkService.GPSStatus = D2LinkService.GPS_NA;
		D2LinkService.sMCID = "";
		D2LinkService.sHostURL = "";
		D2LinkService.isAuthorized = true;
		D2LinkService.expiryDate = 0;
		D2LinkService.disableD2Link = false;
		D2LinkService.deviceLog = false;
		D2LinkService.isBusy = false;
		D2LinkService.lastSentTime = 0;
		D2LinkService._messageCount = D2LinkService._totalNumberOfMessages = D2LinkService._numberOfMessages = D2LinkService._numberOfForms = 0;
		D2LinkService._noticeTitle = D2LinkService._noticeMessage = "";
		D2LinkService.updateViews = null;
		D2LinkService.widget = null;
		D2LinkService._btAdapter = null;
		D2LinkActivity.started = false;
		D2LinkActivity.expiryDate = 0;
		D2LinkActivity._isPrinting = false;
		D2LinkActivity.sMCID = "";
		FormList.attachments = null;
		org.robolectric.util.ReflectionHelpers.setStaticField(D2LinkActivity.class, "_btAdapter", null);
		D2LinkService.lastGPSRecordedTime = 0;
		for (String f : new String[] { "_wtDevice", "_usbManager", "_usbDevice", "_usbDeviceConnection", "_usbInterface" }) {
			org.robolectric.util.ReflectionHelpers.setStaticField(D2LinkService.class, f, null);
		}
		for (String f : new String[] { "_lastExtGPSCheckTime", "_prevUSBCheckTime" }) {
			org.robolectric.util.ReflectionHelpers.setStaticField(D2LinkService.class, f, 0L);
		}
	}

	/**
	 * Starts D2LinkActivity and the service it asks for; each tab activity gets it as parent and the
	 * current database.
	 */
	public static D2LinkActivity startMain() {
		return startMain(null);
	}

	/** As the launcher or a notification does, with the intent's extras. */
	public static D2LinkActivity startMain(Intent intent) {
		resetStatics();
		Application app = RuntimeEnvironment.getApplication();
		controller = Robolectric.buildActivity(D2LinkActivity.class, intent);
		final D2LinkActivity main = controller.get();
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityPreCreated(Activity a, Bundle b) {
				if (a instanceof FormList || a instanceof AdminActivity) {
					shadowOf(a).setParent(main);
					FormList._sqlMgr = D2LinkActivity._sqlMgr;
				}
			}
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
		controller.setup();
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		service = null;
		if (started != null && D2LinkService.class.getName().equals(started.getComponent().getClassName())) {
			service = Robolectric.buildService(D2LinkService.class, started).create().startCommand(0, 1).get();
		}
		return main;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, 100 ms of its clock a step, until done says so or time runs out. */
	public static boolean waitFor(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			idleFor(100);
			if (done.getAsBoolean()) return true;
			Thread.sleep(10);
		}
		return done.getAsBoolean();
	}

	/** Queues an <M> message at the dispatch host stand-in for the device. */
	public static void queue(String mcid, String name, String message) throws Exception {
		File dir = new File(FOLDER, mcid + "/queue");
		dir.mkdirs();
		java.nio.file.Files.write(new File(dir, name).toPath(), message.getBytes("UTF-8"));
	}

	/** What the device has posted to the stand-in, oldest first. */
	public static String received(String mcid) throws Exception {
		StringBuilder sb = new StringBuilder();
		File[] files = new File(FOLDER, mcid + "/received").listFiles();
		if (files != null) {
			java.util.Arrays.sort(files);
			for (File f : files) sb.append(new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8")).append('\n');
		}
		return sb.toString();
	}

	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
