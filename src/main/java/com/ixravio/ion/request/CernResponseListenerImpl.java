package com.ixravio.ion.request;

import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;

/**
 * Default implementation of the CernResponseListener so one doesn't have to implement each callback because they don't use it anyways.
 */
public class CernResponseListenerImpl<T> implements CernResponseListener<T> {
	/**
	 * The tag uses the interface's name, so logs show CernResponseListener. Every callback only
	 * logs at debug level; subclasses override just the callbacks they need.
	 */
	private static final String TAG = CernResponseListener.class.getSimpleName();

	@Override
	public void onResponse(T response) {
		Logger.d(TAG, "Base class onResponse()");

	}

	@Override
	public void onErrorResponse(VolleyError error) {
		Logger.d(TAG, "Base class onErrorResponse()");

	}

	@Override
	public void onNoContent(T response) {
		Logger.d(TAG, "Base class onNoContent()");

	}

	@Override
	public void onRequestFinished() {
		Logger.d(TAG, "Base class onRequestFinished()");

	}

}
