/*
 * Stand-in for the tab activity of the outside "TheMissingTab" library, which no registry serves.
 * Written from D2LinkActivity's calls; it holds only the members the app uses.
 */
package pl.polidea.customwidget;

import android.app.Activity;
import android.app.ActivityGroup;

public class TheMissingTabActivity extends ActivityGroup {
	private TheMissingTabHost _tabHost;

	/**
	 * Makes the tab host the content view the first time it is asked for.
	 */
	public TheMissingTabHost getTabHost() {
		if (_tabHost == null) {
			_tabHost = new TheMissingTabHost(this);
			setContentView(_tabHost);
		}
		return _tabHost;
	}

	@Override
	public Activity getCurrentActivity() {
		return getLocalActivityManager().getCurrentActivity();
	}
}
