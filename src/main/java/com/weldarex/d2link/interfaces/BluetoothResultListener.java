/*
 * Callback that reports a Bluetooth operation's outcome as an integer error code.
 */
package com.weldarex.d2link.interfaces;

public interface BluetoothResultListener {
	public void onBluetoothResult(int errorCode);
}
