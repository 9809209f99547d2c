/*
 * Runs one HTTP request on an AsyncTask: doInBackground returns either the body text or an
 * AppException as a plain Object, and onPostExecute picks the callback by the result's type.
 * setCallback must be called before execute, because onPostExecute calls the callback directly.
 */
package com.solrebex.lib.net;

import android.os.AsyncTask;

import com.solrebex.lib.AppException;
import com.solrebex.lib.net.callback.StringCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request run off the UI thread. The UTF-8 body of a 2xx answer goes to onCallback; a
 * failed request or any other status goes to onFailure.
 */
public class RequestInformation extends AsyncTask<Void, Void, Object> {
	private String url;
	private String method;
	private StringCallback callback;

	public RequestInformation(String url, String method) {
		this.url = url;
		this.method = method;
	}

	public void setCallback(StringCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(Void... params) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				connection.setRequestMethod(method);
				int code = connection.getResponseCode();
				if (code / 100 != 2) {
					// Returned rather than thrown, so the failure crosses to the UI thread as the
					// task's result; it has no cause.
					return new AppException("HTTP " + code + " for " + url, null);
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				in.close();
				// The whole body is buffered before decoding, so a multi-byte UTF-8 character
				// split across two reads still decodes.
				return out.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// A bad URL, a refused connection and a read error all end here; e.toString() keeps
			// the exception class in the message.
			return new AppException(e.toString(), e);
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		// Runs on the UI thread; any result that is not an AppException is the body string.
		if (result instanceof AppException) {
			callback.onFailure((AppException) result);
		} else {
			callback.onCallback((String) result);
		}
	}
}
