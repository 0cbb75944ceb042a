package com.weldarex.d2link.interfaces;

public interface USBResultListener {
	/**
	 * Receives the commands sent to the device and its replies, paired by index; both are null when
	 * no command was queued.
	 */
	public void onUSBResult(String[] commands, String[] replies);
}
