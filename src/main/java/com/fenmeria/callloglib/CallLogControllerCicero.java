package com.fenmeria.callloglib;

/**
 * Keeps the call log in the app's own store, CiceroCallLogsCP. It works like the native controller
 * on that provider's URI.
 */
public class CallLogControllerCicero extends CallLogControllerNative {

	public CallLogControllerCicero() {
		callsUri = CiceroCallLogsCP.CONTENT_URI;
	}
}
