package com.weldarex.d2link.Activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;

/**
 * Transparent activity that starts Bluetooth discovery, enabling the adapter first when it is off,
 * and closes. The devices found reach the app's receivers as ACTION_FOUND and
 * ACTION_DISCOVERY_FINISHED.
 */
public class BTDiscoveryActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			if (!adapter.isEnabled()) adapter.enable();
			adapter.startDiscovery();
		}
		finish();
	}
}
