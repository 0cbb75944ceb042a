package com.weldarex.d2link.interfaces;

public interface OnAuthorizationListener {
	/**
	 * Called with each authorization response: return code, error message, host URL and expiry
	 * date.
	 */
	public void onResponse(int returnCode, String errorMsg, String hostURL, long expiryDate);
}
