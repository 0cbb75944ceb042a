/*
 * Stand-in for the tab host of the outside "TheMissingTab" library, which no registry serves.
 * Written from D2LinkActivity's calls: a row of tab indicators (icon and label) above a content
 * area that shows the window of the activity started for the chosen tab.
 */
package pl.polidea.customwidget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldarex.d2link.R;

import java.util.ArrayList;

public class TheMissingTabHost extends LinearLayout {
	private final TheMissingTabActivity _activity;
	private final TheMissingTabWidget _tabWidget;
	private final FrameLayout _content;
	private final ArrayList<TabSpec> _tabs = new ArrayList<TabSpec>();

	public TheMissingTabHost(TheMissingTabActivity activity) {
		super(activity);
		_activity = activity;
		setOrientation(VERTICAL);
		_tabWidget = new TheMissingTabWidget(activity);
		_content = new FrameLayout(activity);
		addView(_tabWidget, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(_content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
	}

	public TabSpec newTabSpec(String tag) {
		return new TabSpec(tag);
	}

	public TheMissingTabWidget getTabWidget() {
		return _tabWidget;
	}

	/**
	 * Adds the tab's indicator to the row; the first tab added is shown.
	 */
	public void addTab(TabSpec spec) {
		final int index = _tabs.size();
		_tabs.add(spec);
		ViewGroup indicator = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.tab_indicator, _tabWidget, false);
		((ImageView) indicator.findViewById(R.id.icon)).setImageDrawable(spec._icon);
		((TextView) indicator.getChildAt(1)).setText(spec._label);
		indicator.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setCurrentTab(index);
			}
		});
		_tabWidget.addView(indicator);
		if (index == 0) {
			setCurrentTab(0);
		}
	}

	/**
	 * Starts the tab's intent under its tag and shows that activity's window, which takes the focus
	 * (and so the keys) unless the tab row holds it.
	 */
	public void setCurrentTab(int index) {
		TabSpec spec = _tabs.get(index);
		Window w = _activity.getLocalActivityManager().startActivity(spec._tag, spec._intent);
		View view = w.getDecorView();
		if (view.getParent() != _content) {
			_content.removeAllViews();
			_content.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		view.setFocusableInTouchMode(true);
		if (!_tabWidget.hasFocus()) {
			view.requestFocus();
		}
		for (int i = 0; i < _tabWidget.getChildCount(); i++) {
			View tab = _tabWidget.getChildAt(i);
			tab.setSelected(i == index);
			tab.setBackgroundColor(i == index ? Color.rgb(0x50, 0x60, 0x90) : Color.rgb(0x20, 0x20, 0x30));
		}
	}

	public class TabSpec {
		final String _tag;
		CharSequence _label;
		Drawable _icon;
		Intent _intent;

		TabSpec(String tag) {
			_tag = tag;
		}

		public TabSpec setIndicator(CharSequence label, Drawable icon) {
			_label = label;
			_icon = icon;
			return this;
		}

		public TabSpec setContent(Intent intent) {
			_intent = intent;
			return this;
		}
	}

	public static class TheMissingTabWidget extends LinearLayout {
		public TheMissingTabWidget(Context context) {
			super(context);
		}

		public View getChildTabViewAt(int index) {
			return getChildAt(index);
		}
	}
}
