/*
 * Thread whose run sets a shared static busy flag, then clears it.
 */
package com.weldarex.d2link;

public class WebTechUSBDevice extends Thread {

	@Override
	public synchronized void run() {

		try {
			_isBusy = true;
			
		} catch (Exception e) {

		} finally {
			_isBusy = false;
		}

	}

	/**
	 * Static, so one flag is shared by every instance.
	 */
	static boolean _isBusy = false;

}
