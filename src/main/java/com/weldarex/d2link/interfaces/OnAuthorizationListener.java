package com.weldarex.d2link.interfaces;

public interface OnAuthorizationListener {
	/**
	 * Called with each authorization response: command code, status, message and time.
	 */
	public void onResponse(int cmd, String status, String message, long time);
}
