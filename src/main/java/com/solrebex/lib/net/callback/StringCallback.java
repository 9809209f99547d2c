package com.solrebex.lib.net.callback;

import com.solrebex.lib.AppException;

/**
 * Called on the UI thread with the body of a request, or with the failure.
 */
public interface StringCallback {
	void onCallback(String callback);

	void onFailure(AppException e);
}
