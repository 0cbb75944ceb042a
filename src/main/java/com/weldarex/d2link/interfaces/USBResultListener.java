package com.weldarex.d2link.interfaces;

public interface USBResultListener {
	/**
	 * Receives device names and serial numbers as two separate string arrays.
	 */
	public void onUSBResult(String[] dev_name, String[] dev_serial_number);
}
